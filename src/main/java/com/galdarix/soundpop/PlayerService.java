/*
 * Runs background media playback around a single ExoPlayer kept in public static fields.
 * onStartCommand picks one of four start paths from the intent's mode extra and the static
 * streaming flag: local audio from an index, one local video, or a first stream or first video
 * resolved over the network on a worker thread. Network paths post the prepare call back to the
 * main thread through mainHandler. Every play method increments playGeneration, so slower workers
 * from an earlier request drop their results. While streaming, preloadNext keeps two tracks queued
 * after the current one, and the player listener ties the wake and Wi-Fi locks, foreground state
 * and MainActivity's title to playback.
 */
package com.galdarix.soundpop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.d.a.a.i_2;

public class PlayerService extends Service {

    public static SimpleExoPlayer player;
    public static MediaSessionCompat mediaSession;
    public static MediaSessionConnector mediaSessionConnector;
    public static PlayerNotificationManager notificationManager;
    /**
     * Rebuilt by every play method; workers append to whichever instance is current when they
     * finish, and onDestroy sets it to null.
     */
    public static ConcatenatingMediaSource playlist;
    /**
     * Read with both currentIndex and getCurrentWindowIndex, and preloadNext appends a resolver
     * here right after adding its source to playlist, so entry n is meant to match player window
     * n.
     */
    public static ArrayList<StreamResolver> tracks;
    public static boolean streaming = false;
    /**
     * Stays -1 until a play method runs; lookups with it are wrapped in try/catch, so an
     * out-of-range value gives a null title or an empty description instead of a crash.
     */
    public static int currentIndex = -1;
    /**
     * Holds the query of each track queued in the current streaming session; onStartCommand
     * replaces it on each streaming start and preloadNext checks it before queueing.
     */
    public static ArrayList<String> playedIds;

    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that the reset in a worker's finally block is seen by the next preloadNext call
     * on another thread.
     */
    private static volatile boolean preloading = false;
    /**
     * A worker captures this value and abandons its result once the counter has moved on: a stream
     * resolved for generation 3 is dropped if another play method has raised it to 4.
     */
    private static int playGeneration = -1;
    /**
     * Lets the notification listener call startForeground and stopForeground only when the ongoing
     * state actually changes.
     */
    private static boolean foreground = false;
    private static NoisyReceiver noisyReceiver = null;

    /**
     * The two mode values that onStartCommand compares with the intent's mode extra: "PLAY" and
     * "PLAYVIDEO".
     */
    static final String modeAudioAction = new String(new char[]{'P', 'L', 'A', 'Y'});
    static final String modeVideoAction = new String(new char[]{'P', 'L', 'A', 'Y', 'V', 'I', 'D', 'E', 'O'});

    /**
     * Returning null means the service cannot be bound; it is driven only through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds everything onStartCommand relies on: the locks, the channel, the notification
     * manager, the player and its listeners, and the media session. The player is attached to the
     * session connector and the notification only at the end, after all of these exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The locks are only created here; setWakeLockHeld and setWifiLockHeld acquire and release
        // them as playback changes.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PlayerService.class.getSimpleName());
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, PlayerService.class.getSimpleName());
        // Notification channels exist from API 26 onward. Low importance keeps the playback
        // notification silent, and public visibility shows its full content on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = StringResources.getLocalizedString(this, R.string.SwissRetiredGrownAskedWhose);
            String description = StringResources.getLocalizedString(this, R.string.WereCarryPurpose);
            NotificationChannel channel = new NotificationChannel(
                    StringResources.getLocalizedString(this, R.string.ArcArcPerformance),
                    name,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(description);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if(nm != null) {
                nm.createNotificationChannel(channel);
            }
        }

        // Id 900 is the notification id that the listener below passes on to startForeground.
        notificationManager = new PlayerNotificationManager(this, StringResources.getLocalizedString(this, R.string.ArcArcPerformance), 900,
                new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @Override
                    public String getCurrentContentTitle(Player player) {
                        // tracks may be null or currentIndex may be -1 here; the catch turns both
                        // cases into a null title.
                        StreamResolver tr = null;
                        try {
                            tr = tracks.get(currentIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return tr != null ? tr.displayName : null;
                    }

                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        return null;
                    }

                    @Override
                    public String getCurrentContentText(Player player) {
                        return null;
                    }

                    // For streams the album art is fetched on a new thread and delivered later
                    // through callback, so null is returned at once. For local files the embedded
                    // picture is decoded synchronously from the path in track.mime, and any
                    // failure, including a file without a picture, ends in null.
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        try {
                            if (streaming) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The bounds are checked again on the worker because
                                            // currentIndex can change before the thread runs.
                                            if (currentIndex >= 0 && currentIndex <= tracks.size() - 1) {
                                                callback.onBitmap(Picasso.get().load(tracks.get(currentIndex).album).get());
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            } else {
                                StreamResolver track = tracks.get(player.getCurrentWindowIndex());
                                return loadEmbeddedArt(track.mime);
                            }
                        } catch (Exception e) {
                            return null;
                        }

                        return null;
                    }
                },
                new PlayerNotificationManager.NotificationListener() {
                    // startForeground runs once, when an ongoing notification first appears. When
                    // the notification stops being ongoing the service leaves the foreground, and
                    // stopForeground(false) keeps the notification on screen.
                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        if (ongoing && !foreground) {
                            foreground = true;
                            PlayerService.this.startForeground(notificationId, notification);
                        } else if (!ongoing && foreground) {
                            foreground = false;
                            PlayerService.this.stopForeground(false);
                        }
                    }
                }
        );

        // Zero increments remove the fast-forward and rewind buttons, leaving previous, next and
        // play/pause.
        notificationManager.setFastForwardIncrementMs(0);
        notificationManager.setRewindIncrementMs(0);
        notificationManager.setUseNavigationActions(true);
        notificationManager.setUsePlayPauseActions(true);
        notificationManager.setBadgeIconType(0);
        notificationManager.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // An empty playlist is created here so playlist is non-null before the first play method
        // runs.
        playlist = new ConcatenatingMediaSource();
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        
        // The system sends this broadcast when audio is about to switch to the speaker, for
        // example when headphones are unplugged; NoisyReceiver then pauses playback.
        IntentFilter noisyAudioStreamReceiver = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        noisyReceiver = new NoisyReceiver(player);
        registerReceiver(noisyReceiver, noisyAudioStreamReceiver);

        player.addListener(new Player.EventListener() {
            // On a playback error the player pauses and MainActivity is reset.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                player.setPlayWhenReady(false);
                MainActivity.reset();
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The locks are held only while playback is wanted and not ended, and the Wi-Fi
                // lock only for streams. In every other state both are released and the service
                // leaves the foreground while keeping its notification.
                if (playWhenReady && playbackState != Player.STATE_ENDED) {
                    setWakeLockHeld(true);
                    if (streaming) {
                        setWifiLockHeld(true);
                    }
                } else {
                    setWakeLockHeld(false);
                    setWifiLockHeld(false);
                    stopForeground(false);
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                // Fires on track changes. currentIndex follows the player's window index, and once
                // the current track is one of the last two, more streams are preloaded: with 5
                // tracks, index 3 qualifies because 3 >= 5 - 2.
                int latestIndex = player.getCurrentWindowIndex();
                if (latestIndex != currentIndex) {
                    currentIndex = latestIndex;
                    if (MainActivity.titleView != null) {
                        try {
                            MainActivity.titleView.setText(tracks.get(currentIndex).displayName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (streaming && currentIndex >= tracks.size() - 2) {
                        preloadNext();
                    }
                }
            }
        });

        mediaSession = new MediaSessionCompat(this, StringResources.getLocalizedString(this, R.string.KirkvaagRussianParticipateeligibilityIst));
        mediaSession.setActive(true);
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // windowIndex is ignored, so every queue entry gets the description of the track at
        // currentIndex.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                return buildDescription(PlayerService.this);
            }
        });
        mediaSessionConnector.setPlayer(player);
        notificationManager.setPlayer(player);
    }

    /**
     * Releases the locks and the player, drops the static playlist, tracks and connector
     * references, detaches the notification, unregisters the noisy receiver and resets
     * MainActivity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        setWakeLockHeld(false);
        setWifiLockHeld(false);

        if (player != null) {
            try {
            	player.stop();
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (playlist != null) {
        	playlist = null;
        }
        if (tracks != null) {
            tracks = null;
        }
        if (mediaSession != null) {
			mediaSession.release();
        }
        if (mediaSessionConnector != null) {
			mediaSessionConnector = null;
        }
        if (notificationManager != null) {
            notificationManager.setPlayer(null);
        }
        if (noisyReceiver != null) {
            try {
                unregisterReceiver(noisyReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MainActivity.reset();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no mode, so it goes to the default handling and no playback
        // starts.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        // The mode extra is required here, because equals is called on it directly.
        if (intent.getStringExtra(StringResources.getLocalizedString(this, R.string.InterventionGivenRestrictingAffectedThem)).equals(modeAudioAction)) {
            if (!streaming) {
                // The player pauses before the new playlist is built, so the old source does not
                // keep playing while the new one is prepared.
                player.setPlayWhenReady(false);
                playFromIndex(intent.getIntExtra(StringResources.getLocalizedString(this, R.string.LongerCostumesInvitedThoughArchive), 0));
                notificationManager.setPlayer(player);
                MainActivity.setVideoMode(false);
            } else {
                player.setPlayWhenReady(false);
                // Each streaming start begins with an empty playedIds, to which the first track's
                // query is then added.
                playedIds = new ArrayList<>();
                playFirstStream();
                notificationManager.setPlayer(player);
                MainActivity.setVideoMode(false);
            }
        } else if (intent.getStringExtra(StringResources.getLocalizedString(this, R.string.InterventionGivenRestrictingAffectedThem)).equals(modeVideoAction)) {
            if (!streaming) {
                player.setPlayWhenReady(false);
                // In video mode the notification is detached from the player, which removes the
                // playback notification.
                notificationManager.setPlayer(null);
                playFirstTrack();
                MainActivity.setVideoMode(true);
            } else {
                player.setPlayWhenReady(false);
                playedIds = new ArrayList<>();
                notificationManager.setPlayer(null);
                playFirstVideo();
                MainActivity.setVideoMode(true);
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it until
        // another start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays only the first entry, read from the file path in its extra field. The generation is
     * raised first, so pending stream workers give up even if tracks is null. If extra is null or
     * the file is missing, nothing is prepared and the player stays paused.
     */
    void playFirstTrack() {
        playGeneration++;
        currentIndex = 0;
        playlist = new ConcatenatingMediaSource();

        if (tracks == null) return;

        StreamResolver resolver = tracks.get(0);
        if (resolver.extra != null) {
            File file = new File(resolver.extra);
            if (file.exists()) {
                Uri uri = AppUtils.getUriForFile(this, file);
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, StringResources.getLocalizedString(this, R.string.app_name)));
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
                ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri);
                playlist.addMediaSource(videoSource);

                player.prepare(playlist);
                player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Queues every track whose mime path is non-null, exists and maps to a URI, then seeks to
     * window index at position 0 and starts playback; index 2, for example, plays the third queued
     * file.
     */
    void playFromIndex(int index) {
        playGeneration++;
        playlist = new ConcatenatingMediaSource();

        if (tracks == null) return;

        for (StreamResolver resolver : tracks) {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, StringResources.getLocalizedString(this, R.string.app_name)));
            if (resolver.mime != null) {
                File file = new File(resolver.mime);
                if (file.exists()) {
                    Uri uri = AppUtils.getUriForFile(this, file);
                    if (uri != null) {
                        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
                        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri);
                        playlist.addMediaSource(videoSource);
                    }
                }
            }
        }

        player.prepare(playlist);
        player.seekTo(index, 0);
        player.setPlayWhenReady(true);
        currentIndex = index;
    }

    /**
     * Resolves and starts only the first track, then leaves the following tracks to preloadNext.
     * The Wi-Fi lock is taken up front because the network work happens before the player reports
     * that it is playing.
     */
    void playFirstStream() {
        setWifiLockHeld(true);
        playGeneration++;
        playlist = new ConcatenatingMediaSource();
        currentIndex = 0;

        if (tracks == null) return;

        StreamResolver track = tracks.get(0);
        playedIds.add(track.query);

        final int generation = playGeneration;

        new Thread() {
            @Override
            public void run() {
                try {
                    ProgressiveMediaSource stream = null;

                    // Every data source this factory creates sends track.altUrl as a request
                    // property whose name is a localized string.
                    HttpDataSource.BaseFactory dataSourceFactory = new HttpDataSource.BaseFactory() {
                        @Override
                        protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
                            HttpDataSource dataSource = new DefaultHttpDataSource(StringResources.getLocalizedString(PlayerService.this, R.string.InternationallyWhatsVishesControl), null);
                            dataSource.setRequestProperty(StringResources.getLocalizedString(PlayerService.this, R.string.TapesTextParticular), track.altUrl);
                            return dataSource;
                        }
                    };

                    // A newer play call has already replaced playlist, so this worker must not
                    // touch it.
                    if (generation != playGeneration) return;

                    boolean preferDirect = Settings.getInstance(PlayerService.this).preferDirect;

                    // With preferDirect the stored streamUrl is played as is. Otherwise a source
                    // is built from altUrl only when runSteps returns true; if it returns false,
                    // stream stays null and nothing is queued.
                    if (preferDirect) {
                        stream = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)).createMediaSource(Uri.parse(track.streamUrl));
                    } else {
                        boolean success = track.runSteps(null, PlayerService.this, true);
                        if (success) {
                            stream = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)).createMediaSource(Uri.parse(track.altUrl));
                        }
                    }

                    if (generation != playGeneration) return;

                    // playlist is null after onDestroy.
                    if (stream != null && PlayerService.playlist != null) {
                        PlayerService.playlist.addMediaSource(stream);
                        // prepare and setPlayWhenReady are posted to the main looper, the thread
                        // on which onCreate created the player, instead of being called from this
                        // worker.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                player.prepare(playlist);
                                player.setPlayWhenReady(true);
                            }
                        });

                        // Called from the worker; preloadNext returns at once when preferDirect is
                        // set.
                        preloadNext();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (InterruptedIOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Resolves the first track through resolveByPage, passing the current Wi-Fi and mobile
     * connectivity. resolvedUrl then serves both as the media URI and as the request property. The
     * player is prepared even when resolution fails, in which case the playlist is empty.
     */
    void playFirstVideo() {
        setWifiLockHeld(true);
        playGeneration++;
        playlist = new ConcatenatingMediaSource();
        currentIndex = 0;

        if (tracks == null) return;

        final StreamResolver track = tracks.get(0);
        final int generation = playGeneration;

        playedIds.add(tracks.get(0).query);

        new Thread() {
            @Override
            public void run() {
                try {
                    if (track.resolveByPage(PlayerService.this, NetworkHelper.isWifiConnected(PlayerService.this), NetworkHelper.isMobileConnected(PlayerService.this), 1)) {
                        HttpDataSource.BaseFactory dataSourceFactory = new HttpDataSource.BaseFactory() {
                            @Override
                            protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
                                HttpDataSource dataSource = new DefaultHttpDataSource(StringResources.getLocalizedString(PlayerService.this, R.string.InternationallyWhatsVishesControl), null);
                                dataSource.setRequestProperty(StringResources.getLocalizedString(PlayerService.this, R.string.TapesTextParticular), track.resolvedUrl);
                                return dataSource;
                            }
                        };

                        // The generation is checked again around each step because resolveByPage
                        // can block. A failed check drops the result without preparing anything.
                        if (generation != playGeneration) return;

                        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)).createMediaSource(Uri.parse(track.resolvedUrl));

                        if (generation != playGeneration) return;

                        PlayerService.playlist.addMediaSource(mediaSource);
                    }

                    if (generation != playGeneration) return;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            player.prepare(playlist);
                            player.setPlayWhenReady(true);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (InterruptedIOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Tops up the stream queue so that two tracks follow the current one. The synchronized
     * modifier together with the preloading flag keeps at most one preload worker running, and the
     * flag is cleared only in that worker's finally block.
     */
    synchronized void preloadNext() {
        // Do not preload if stream direct
        boolean preferDirect = Settings.getInstance(this).preferDirect;
        if (preferDirect) return;

        if (preloading) return;
        if (!streaming) return;
        if (playlist == null) return;
        if (tracks == null) return;

        // The count to load is 2 minus the number of tracks after the current one. With 4 tracks
        // and currentIndex 2, one track follows, so 1 is loaded; with currentIndex 0 the value is
        // -1 and the loop never runs. The one-element array lets the anonymous thread decrement
        // it.
        final int[] tracksToLoad = new int[] { 2 - (tracks.size() - 1 - currentIndex) };
        // set before the thread starts, so that a second call right after this one does not preload too
        preloading = true;
        new Thread() {
            @Override
            public void run() {
                // The generation is read when the worker starts, not when preloadNext was called.
                int expectedGeneration = playGeneration;

                try {
                    while (tracksToLoad[0] > 0 && expectedGeneration == playGeneration) {
                        // Each pass starts from the page URL of the last track in the list, so
                        // after a track is appended the next pass continues from it.
                        StreamResolver lastResolver = tracks.get(tracks.size() - 1);

                        org.d.a.a.k service = i_2.a(0);

                        org.d.a.a.h.c doc = service.c(lastResolver.pageUrl);
                        doc.b();

                        org.d.a.a.h.d nextTrackLink = doc.p();

                        if (nextTrackLink != null) {
                            doc = service.c(nextTrackLink.c());
                            doc.b();

                            String trackUrl = doc.d();

                            // If the value found is already in playedIds, up to four more links
                            // are followed (attempts 0 through 3). After that, or if the
                            // generation changes, the loop exits and the last value is accepted.
                            int attempts = 0;
                            while (playedIds.contains(trackUrl)) {
                                if (attempts > 3)
                                    break;

                                if (expectedGeneration != playGeneration)
                                    break;

                                attempts++;

                                nextTrackLink = doc.p();
                                // A missing further link ends the whole worker; the finally block
                                // still clears preloading.
                                if (nextTrackLink == null)
                                    return;

                                doc = service.c(nextTrackLink.c());
                                doc.b();
                                trackUrl = doc.d();
                            }
                            // Recorded before the source is built, so later passes skip this value
                            // even if building the source throws.
                            playedIds.add(trackUrl);

                            final StreamResolver newTrack = new StreamResolver(doc.d());
                            newTrack.album = doc.l();
                            newTrack.displayName = doc.e();
                            newTrack.pageUrl = StringResources.getLocalizedString(PlayerService.this, R.string.WelcomingBroadcastertheVisually) + newTrack.query;
                            newTrack.runSteps(null, PlayerService.this, true);

                            HttpDataSource.BaseFactory dataSourceFactory = new HttpDataSource.BaseFactory() {
                                @Override
                                protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
                                    HttpDataSource dataSource = new DefaultHttpDataSource(StringResources.getLocalizedString(PlayerService.this, R.string.InternationallyWhatsVishesControl), null);
                                    dataSource.setRequestProperty(StringResources.getLocalizedString(PlayerService.this, R.string.TapesTextParticular), newTrack.altUrl);
                                    return dataSource;
                                }
                            };
                            try {
                                ProgressiveMediaSource stream = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)).createMediaSource(Uri.parse(newTrack.altUrl));

                                // Checked after the source is built and before anything is
                                // appended, so a stale worker does not add to a newer playlist.
                                if (expectedGeneration != playGeneration)
                                    return;

                                if (playlist == null)
                                    return;

                                // playlist and tracks are appended together so that player window
                                // n keeps matching tracks entry n.
                                playlist.addMediaSource(stream);
                                tracks.add(newTrack);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The count also drops when building the source threw, so a track that
                            // keeps failing cannot make the loop repeat forever.
                            tracksToLoad[0]--;
                        } else {
                            return;
                        }
                    }
                } catch (org.d.a.a.b.b_2 e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit, including early returns and exceptions, so the next
                    // preloadNext call can start a new worker.
                    preloading = false;
                }
            }
        }.start();
    }

    /**
     * acquire or release is called only when the held state actually changes. Repeated calls with
     * the same value therefore do nothing, and release is never called on a lock that isn't held;
     * a null lock is ignored.
     */
    private void setWifiLockHeld(boolean held) {
        if (wifiLock != null) {
            if (held) {
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            } else {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
    }

    /**
     * Applies the same rule as setWifiLockHeld, here to the CPU wake lock.
     */
    private void setWakeLockHeld(boolean held) {
        if (wakeLock != null) {
            if (held) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Reads the embedded picture from the media file at path; the retriever is released in finally
     * even if reading fails. A file without a picture gives null data, so data.length throws, and
     * every throwable is rethrown unchecked through sneakyThrow, which getCurrentLargeIcon
     * catches.
     */
    static Bitmap loadEmbeddedArt(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            byte [] data;
            try {
                retriever.setDataSource(path);
                data = retriever.getEmbeddedPicture();
            } finally {
                retriever.release();
            }
            return BitmapFactory.decodeByteArray(data , 0, data.length);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Describes the track at currentIndex, with query as media id, displayName as title and an
     * artist extra. Streams take the artist from referer. Local files read artist metadata from
     * the mime path, or from extra when mime is empty. Any failure, such as currentIndex -1 or
     * tracks null, gives an empty description.
     */
    public static MediaDescriptionCompat buildDescription(Context context) {
        try {
            StreamResolver track = tracks.get(currentIndex);

            Bundle extras = new Bundle();
            if (streaming) {
                extras.putString(MediaMetadata.METADATA_KEY_ARTIST, track.referer);
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Uri uri = Uri.fromFile(new File(StringUtils.isEmpty(track.mime) ? track.extra : track.mime));
                try {
                    retriever.setDataSource(context, uri);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    extras.putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } finally {
                    retriever.release();
                }
            }

            return new MediaDescriptionCompat.Builder()
                    .setMediaId(track.query)
                    .setTitle(track.displayName)
                    .setExtras(extras)
                    .build();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return new MediaDescriptionCompat.Builder().build();
    }

    // Rethrows any throwable without declaring it as checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Under erasure the cast is unchecked, so the original throwable is thrown unchanged. The
        // declared RuntimeException return only lets callers write throw sneakyThrow(t); the
        // method never actually returns.
        throw (T) thrown;
    }

    /**
     * Pauses the player it was built with on each broadcast it receives. onCreate registers it
     * only for the becoming-noisy action, and onDestroy unregisters it.
     */
    static class NoisyReceiver extends android.content.BroadcastReceiver {
        private final SimpleExoPlayer player;

        NoisyReceiver(SimpleExoPlayer player) {
            this.player = player;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            player.setPlayWhenReady(false);
        }
    }
}
