/*
 * Exercises playback through PlayerService's static state under Robolectric. Some tests tap rows
 * in MainActivity's result or download lists. Others assign PlayerService.tracks, streaming,
 * currentIndex and playedIds directly and then call the service. Outcomes are read back from the
 * same statics (tracks, playlist and player) and from MainActivity.titleView, the label that
 * assertNowPlaying requires to be shown with the track's name. download() copies stub-server
 * streams into the download folder, so database entries point at files that exist.
 */
package com.galdarix.soundpop;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Phone;
import stub.Catalog;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen: the rows the tests tap are all on it
public class PlaybackTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void tappingAResultStreamsItAsAudioAndLongPressingStreamsItAsVideo() throws Exception {
        MainActivity main = (MainActivity) Phone.launch();
        main.setQuery("music");
        ViewGroup results = main.findViewById(R.id.contributorsbeganlineupjacobs);
        // More than one row is needed because the second row is long-pressed further down.
        assertTrue(Phone.pumpUntil(() -> results.getChildCount() > 1, 20000));

        results.getChildAt(0).findViewById(R.id.accompaniedhandorchestradraw).performClick();
        assertTrue(Phone.pumpUntil(PlaybackTest::ready, 20000));
        StreamResolver track = PlayerService.tracks.get(0);
        assertEquals(name(results.getChildAt(0)), track.displayName);
        // The tapped result plays from its altUrl, while the long-pressed one below plays from its
        // resolvedUrl. The two media-source checks are how the test tells audio mode from video
        // mode.
        assertEquals(track.altUrl, PlayerService.playlist.getMediaSource(0).uri.toString());
        assertNowPlaying(track.displayName);
        // The notification posted under id 900 carries the current track's display name as its
        // title.
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(900);
        assertEquals(track.displayName, notification.extras.getString(Notification.EXTRA_TITLE));

        results.getChildAt(1).findViewById(R.id.accompaniedhandorchestradraw).performLongClick();
        // Requiring tracks.get(0) to be a different object from track keeps the poll from passing
        // on the earlier audio, which is still ready.
        assertTrue(Phone.pumpUntil(() -> PlayerService.tracks.get(0) != track && ready(), 20000));
        StreamResolver video = PlayerService.tracks.get(0);
        assertEquals(name(results.getChildAt(1)), video.displayName);
        assertEquals(video.resolvedUrl, PlayerService.playlist.getMediaSource(0).uri.toString());
        assertNowPlaying(video.displayName);
    }

    @Test
    public void tappingDownloadedFilesPlaysTheAudioListFromThatItemAndTheVideoFile() throws Exception {
        Catalog.Video first = Catalog.VIDEOS.get(4), second = Catalog.VIDEOS.get(5), clip = Catalog.VIDEOS.get(6);
        // The two audio entries and the clip are fetched with different itag values and saved
        // under .m4a and .mp4 names.
        File firstFile = download(first, 140, ".m4a"), secondFile = download(second, 140, ".m4a"), clipFile = download(clip, 18, ".mp4");
        // Audio files are saved with savePlaylistEntry and the clip with saveAlbumEntry. All three
        // appear in the downloads list, which the poll below waits to reach three rows.
        MusicDatabase.getInstance(Phone.app()).savePlaylistEntry(first.id, firstFile.getAbsolutePath(), first.title);
        MusicDatabase.getInstance(Phone.app()).savePlaylistEntry(second.id, secondFile.getAbsolutePath(), second.title);
        MusicDatabase.getInstance(Phone.app()).saveAlbumEntry(clip.id, clipFile.getAbsolutePath(), clip.title);
        List<String> audio = new ArrayList<>();
        // Only items with a non-null mime count as audio. Their order here is the order the
        // player's queue is expected to follow.
        for (StreamResolver item : MusicDatabase.getInstance(Phone.app()).getPlaylistItems()) {
            if (item.mime != null) audio.add(item.displayName); // the list's order
        }
        AppState.builtinPlayerEnabled = true; // the settings' built-in player switch

        MainActivity main = (MainActivity) Phone.launch();
        ViewGroup downloads = main.findViewById(R.id.geographicoccasionallytownhardjacobs);
        assertTrue(Phone.pumpUntil(() -> downloads.getChildCount() == 3, 20000));

        row(downloads, audio.get(0)).performClick();
        assertTrue(Phone.pumpUntil(PlaybackTest::ready, 20000));
        assertEquals(2, PlayerService.playlist.getSize());
        // Tapping the first audio row queues both audio files but not the clip, so the size is 2.
        // The expected Uri picks whichever file matches the first listed title, since the test
        // does not assume which entry was listed first.
        assertEquals(AppUtils.getUriForFile(main, audio.get(0).equals(first.title) ? firstFile : secondFile), PlayerService.playlist.getMediaSource(0).uri);
        assertNowPlaying(audio.get(0));
        // The latest wake lock is held while playing. After the noisy broadcast below it must be
        // released as playback pauses.
        assertTrue(shadowOf((PowerManager) main.getSystemService(Context.POWER_SERVICE)).getLatestWakeLock().isHeld());

        PlayerService.player.next(); // what the session's skip-to-next does
        assertTrue(Phone.pumpUntil(() -> PlayerService.player.getCurrentWindowIndex() == 1 && ready(), 20000));
        assertNowPlaying(audio.get(1));
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Phone.pump();
        assertFalse(PlayerService.player.getPlayWhenReady());
        assertFalse(shadowOf((PowerManager) main.getSystemService(Context.POWER_SERVICE)).getLatestWakeLock().isHeld());

        // Tapping the clip's row replaces the two-item audio queue with a playlist of just that
        // file.
        row(downloads, clip.title).performClick();
        assertTrue(Phone.pumpUntil(() -> PlayerService.playlist.getSize() == 1 && ready(), 20000));
        assertEquals(AppUtils.getUriForFile(main, clipFile), PlayerService.playlist.getMediaSource(0).uri);
        assertNowPlaying(clip.title);
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsLeftOutOfTheAudioList() throws Exception {
        Catalog.Video kept = Catalog.VIDEOS.get(4), gone = Catalog.VIDEOS.get(5);
        File keptFile = download(kept, 140, ".m4a");
        MusicDatabase.getInstance(Phone.app()).savePlaylistEntry(kept.id, keptFile.getAbsolutePath(), kept.title);
        Thread.sleep(10); // the newer entry is listed first
        // This path names a file in the same folder that was never downloaded, so only the kept
        // entry has a file behind it.
        MusicDatabase.getInstance(Phone.app()).savePlaylistEntry(gone.id, keptFile.getParent() + "/" + gone.title + ".m4a", gone.title);
        AppState.builtinPlayerEnabled = true;
        MainActivity main = (MainActivity) Phone.launch();
        ViewGroup downloads = main.findViewById(R.id.geographicoccasionallytownhardjacobs);
        // Both entries still appear as rows. Only the player's queue leaves out the entry with no
        // file.
        assertTrue(Phone.pumpUntil(() -> downloads.getChildCount() == 2, 20000));

        row(downloads, kept.title).performClick();
        assertTrue(Phone.pumpUntil(PlaybackTest::ready, 20000));
        // Reading the track at getCurrentWindowIndex rather than at 0 checks what is playing
        // without assuming its position in the queue.
        assertEquals(kept.title, PlayerService.tracks.get(PlayerService.player.getCurrentWindowIndex()).displayName);
        assertEquals(AppUtils.getUriForFile(main, keptFile), PlayerService.playlist.getMediaSource(PlayerService.player.getCurrentWindowIndex()).uri);
        assertNowPlaying(kept.title);
    }

    @Test
    public void aFailingDirectStreamAndTheServiceEndingResetTheNowPlayingBar() throws Exception {
        // No MainActivity is launched here, so titleView is a bare TextView that the test fills
        // and the service is expected to clear.
        MainActivity.titleView = new TextView(Phone.app());
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        StreamResolver track = new StreamResolver(Catalog.VIDEOS.get(7).id);
        track.displayName = Catalog.VIDEOS.get(7).title;
        // The stub URL asks for the id "gone" with the same itag as the audio downloads. The poll
        // below expects playback of it to fail and the label to empty.
        track.streamUrl = StubServer.BASE + "/googlevideo/videoplayback?id=gone&itag=140";
        PlayerService.streaming = true;
        PlayerService.tracks = new ArrayList<>(List.of(track));
        MainActivity.titleView.setText(track.displayName);
        // preferDirect is switched back off in the finally block, so later tests that share the
        // Settings instance see the default.
        Settings.getInstance(Phone.app()).preferDirect = true;
        try {
            service.withIntent(new Intent(Phone.app(), PlayerService.class)
                    .putExtra(Phone.app().getString(R.string.InterventionGivenRestrictingAffectedThem), PlayerService.modeAudioAction)).startCommand(0, 1);
            assertTrue(Phone.pumpUntil(() -> MainActivity.titleView.getText().length() == 0, 20000));
        } finally {
            Settings.getInstance(Phone.app()).preferDirect = false;
        }
        // The media source is streamUrl itself. After the failure the bar is hidden and
        // playWhenReady is dropped.
        assertEquals(Uri.parse(track.streamUrl), PlayerService.playlist.getMediaSource(0).uri);
        assertEquals(View.GONE, MainActivity.titleView.getVisibility());
        assertFalse(PlayerService.player.getPlayWhenReady());

        // The label is refilled first, so the checks after destroy() prove that ending the service
        // alone hides and clears it.
        MainActivity.setVideoMode(false);
        MainActivity.titleView.setText(track.displayName);
        service.destroy();
        assertEquals(View.GONE, MainActivity.titleView.getVisibility());
        assertEquals("", MainActivity.titleView.getText().toString());
    }

    @Test
    public void preloadingAppendsTheNextRelatedItemsAndSkipsIdsAlreadyPlayed() throws Exception {
        Phone.launch(); // the app's start sets up the extractor
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        List<Catalog.Video> related = Catalog.VIDEOS.get(10).related();
        streamOne(Catalog.VIDEOS.get(10));
        // Marking the first related id as played means preloadNext must skip it.
        PlayerService.playedIds.add(related.get(0).id);

        service.preloadNext();
        // Three tracks means the streamed one, the second related item, and that item's own first
        // related item. The playlist holds 2 sources, starting at tracks[1]'s altUrl, so the
        // original track is not among them.
        assertTrue(Phone.pumpUntil(() -> PlayerService.tracks.size() == 3, 20000));
        assertEquals(related.get(1).id, PlayerService.tracks.get(1).query);
        assertEquals(Catalog.byId(related.get(1).id).related().get(0).id, PlayerService.tracks.get(2).query);
        assertEquals(Uri.parse(PlayerService.tracks.get(1).altUrl), PlayerService.playlist.getMediaSource(0).uri);
        assertEquals(2, PlayerService.playlist.getSize());
    }

    @Test
    public void preloadingStopsWhenANewPlayStarts() throws Exception {
        Phone.launch();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        streamOne(Catalog.VIDEOS.get(20));

        service.preloadNext();
        // playedIds growing past its one seeded id shows that preloading has begun before the new
        // play starts.
        assertTrue(Phone.pumpUntil(() -> PlayerService.playedIds.size() > 1, 20000));
        PlayerService.streaming = false;
        PlayerService.tracks = new ArrayList<>(List.of(new StreamResolver(Catalog.VIDEOS.get(25).id)));
        service.playFromIndex(0);
        // preloading is read by reflection, and getBoolean(null) works because it is a static
        // field.
        Field preloading = PlayerService.class.getDeclaredField("preloading");
        preloading.setAccessible(true);
        assertTrue(Phone.pumpUntil(() -> !getBoolean(preloading), 20000));

        // After the new play, tracks still holds only the new play's single track and the playlist
        // has no sources, so the preload that was running added nothing.
        assertEquals(1, PlayerService.tracks.size());
        assertEquals(0, PlayerService.playlist.getSize());
    }

    /**
     * Sets the statics as if one track were being streamed. Its pageUrl is a string resource
     * followed by the id, the current index is 0, and its id already counts as played, so
     * preloadNext works from it.
     */
    private static void streamOne(Catalog.Video video) {
        StreamResolver track = new StreamResolver(video.id);
        track.pageUrl = Phone.app().getString(R.string.WelcomingBroadcastertheVisually) + video.id;
        PlayerService.streaming = true;
        PlayerService.tracks = new ArrayList<>(List.of(track));
        PlayerService.currentIndex = 0;
        PlayerService.playedIds = new ArrayList<>(List.of(video.id));
    }

    /**
     * pumpUntil conditions are lambdas that cannot throw checked exceptions, so
     * IllegalAccessException is rethrown as an AssertionError to fail the test.
     */
    private static boolean getBoolean(Field field) {
        try {
            return field.getBoolean(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean ready() {
        // A player that is loaded but paused does not count, because playWhenReady must also be
        // true.
        return PlayerService.player != null && PlayerService.player.getPlaybackState() == Player.STATE_READY
                && PlayerService.player.getPlayWhenReady();
    }

    private static void assertNowPlaying(String title) {
        assertEquals(title, MainActivity.titleView.getText().toString());
        // isShown also needs every parent to be visible, so a hidden bar fails even when its text
        // matches.
        assertTrue(MainActivity.titleView.isShown());
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.aftershowpresentingsumrepresentation)).getText().toString();
    }

    /**
     * Returns the first row whose title view equals title. It fails with the title in the message
     * when no row matches.
     */
    private static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(name(list.getChildAt(i)))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Files.copy without options throws if the file already exists, so each video and extension
     * pair can be fetched only once per folder.
     */
    private static File download(Catalog.Video video, int itag, String extension) throws Exception {
        File file = new File(AppUtils.getDownloadFolder(Phone.app()), video.title + extension);
        try (InputStream in = new URL(StubServer.BASE + "/googlevideo/videoplayback?id=" + video.id + "&itag=" + itag).openStream()) {
            Files.copy(in, file.toPath());
        }
        return file;
    }
}
