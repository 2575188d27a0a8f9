// Stand-in for ExoPlayer 2.x's PlayerNotificationManager (ExoPlayer is not served here): while the
// player is not idle it posts a media notification with the description adapter's title, text,
// content intent and large icon, ongoing while playing, and tells the notification listener.
// The play/pause and navigation buttons of the notification are not rebuilt.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.Player;

public class PlayerNotificationManager {

    public interface MediaDescriptionAdapter {

        String getCurrentContentTitle(Player player);

        PendingIntent createCurrentContentIntent(Player player);

        String getCurrentContentText(Player player);

        Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);
    }

    public interface NotificationListener {

        void onNotificationPosted(int notificationId, Notification notification, boolean ongoing);
    }

    public final class BitmapCallback {

        private BitmapCallback() {
        }

        public void onBitmap(final Bitmap bitmap) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    update(bitmap);
                }
            });
        }
    }

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private final MediaDescriptionAdapter mediaDescriptionAdapter;
    private final NotificationListener notificationListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Player player;
    private MediaSessionCompat.Token mediaSessionToken;
    private int badgeIconType;
    private int visibility;

    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            update(null);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            update(null);
        }
    };

    public PlayerNotificationManager(Context context, String channelId, int notificationId, MediaDescriptionAdapter mediaDescriptionAdapter, NotificationListener notificationListener) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.mediaDescriptionAdapter = mediaDescriptionAdapter;
        this.notificationListener = notificationListener;
    }

    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
            NotificationManagerCompat.from(context).cancel(notificationId);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
            update(null);
        }
    }

    public void setMediaSessionToken(MediaSessionCompat.Token token) {
        mediaSessionToken = token;
    }

    public void setBadgeIconType(int badgeIconType) {
        this.badgeIconType = badgeIconType;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    /**
     * The fast-forward and rewind increments are dropped here, while ExoPlayer's manager uses them
     * for the notification's seek actions.
     */
    public void setFastForwardIncrementMs(long fastForwardMs) {
    }

    public void setRewindIncrementMs(long rewindMs) {
    }

    public void setUseNavigationActions(boolean useNavigationActions) {
    }

    public void setUsePlayPauseActions(boolean usePlayPauseActions) {
    }

    private void update(Bitmap largeIcon) {
        if (player == null) {
            return;
        }
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            NotificationManagerCompat.from(context).cancel(notificationId);
            return;
        }
        if (largeIcon == null) {
            largeIcon = mediaDescriptionAdapter.getCurrentLargeIcon(player, new BitmapCallback());
        }
        boolean ongoing = player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
        // The small icon is fixed to the platform's play icon, unlike ExoPlayer's manager, which
        // uses its own default icon.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(mediaDescriptionAdapter.getCurrentContentTitle(player))
                .setContentText(mediaDescriptionAdapter.getCurrentContentText(player))
                .setContentIntent(mediaDescriptionAdapter.createCurrentContentIntent(player))
                .setLargeIcon(largeIcon)
                .setBadgeIconType(badgeIconType)
                .setVisibility(visibility)
                .setOngoing(ongoing)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSessionToken))
                .build();
        NotificationManagerCompat.from(context).notify(notificationId, notification);
        if (notificationListener != null) {
            notificationListener.onNotificationPosted(notificationId, notification, ongoing);
        }
    }
}
