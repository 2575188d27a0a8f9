/*
 * Robolectric tests of the downloads list on the main screen, run against StubServer, which is
 * started once for the class. Each test seeds MusicDatabase with finished entries (playlist or
 * album entries) and unfinished ones made with saveSong, then calls launch, which waits for the
 * expected row count. The tests drive rows through the helpers row, text and clickButton, and
 * check files on disk, database state, dialogs, and started activities and services. Waits go
 * through Phone.pumpUntil with the WAIT ceiling, so slow background work does not fail a test.
 */
package com.galdarix.soundpop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import host.Phone;
import stub.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {

    // catalogue ids of the stand-in server
    static final String AUDIO_ID = "wIKyfjS4W4J", VIDEO_ID = "h0DAWw4KHMq", PARTIAL_ID = "Q2a6VcFfbW3";
    /**
     * Row titles, matched exactly by row(String); the fetched files are named after them with an
     * .mp3 or .mp4 extension.
     */
    static final String AUDIO_NAME = "The Static Hearts - Love Me Like Thunder", VIDEO_NAME = "Iron Lanterns - Rock the Harbour";

    // a ceiling only: the waits end as soon as their condition holds (first loads are slow on a busy machine)
    static final long WAIT = 20000;

    /**
     * db is set in freshDatabase; main and list are set in launch.
     */
    MusicDatabase db;
    Activity main;
    RecyclerView list;

    @BeforeClass
    public static void server() {
        // Started once for the whole class; every media URL below is built on StubServer.BASE.
        StubServer.start();
    }

    @Before
    public void freshDatabase() {
        db = MusicDatabase.getInstance(Phone.app());
        // the system creates Picasso's provider at start; the search list needs it
        Phone.app().getContentResolver().acquireContentProviderClient("com.galdarix.soundpop.com.squareup.picasso");
    }

    /** A finished download: a real file from the stand-in's media URL in the download folder. */
    static File fetch(String url, String name) throws Exception {
        // The file lands in the app's download folder under the given name; Files.copy throws if a
        // file of that name already exists.
        File file = new File(AppUtils.getDownloadFolder(Phone.app()), name);
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /**
     * Fails the test unless the list holds exactly rows items within WAIT; list is the
     * RecyclerView inside the DownloadListFragment.
     */
    void launch(int rows) throws Exception {
        main = Phone.launch();
        DownloadListFragment fragment = (DownloadListFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_downloads);
        list = fragment.getView().findViewById(R.id.geographicoccasionallytownhardjacobs);
        assertTrue(Phone.pumpUntil(() -> list.getAdapter().getItemCount() == rows, WAIT));
    }

    View row(int position) throws Exception {
        // Scrolling and pumping first make RecyclerView lay out and bind the row, so the holder
        // lookup does not return null for a position off screen.
        list.scrollToPosition(position);
        Phone.pump();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    View row(String title) throws Exception {
        // Binds each position in turn and compares its title text; returns null when no row
        // carries the title.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            if (text(row(position), R.id.aftershowpresentingsumrepresentation).equals(title)) return row(position);
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void clickButton(View row, int id) throws Exception {
        // The pump follows the click so that the caller sees its effects, such as the confirmation
        // dialog read through dialog().
        row.findViewById(id).performClick();
        Phone.pump();
    }

    static AlertDialog dialog() {
        // The latest dialog shown anywhere, so it has to be read right after the action that
        // opened it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static byte[] read(Uri uri) throws Exception {
        // Reading through the content resolver checks that a URI handed out by the app really
        // resolves to the file's bytes.
        try (InputStream in = Phone.app().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void listShowsDownloadsAndPlaysOpensAndSharesThem() throws Exception {
        File mp3 = fetch(StubServer.BASE + "/loader/dl/" + AUDIO_ID + ".mp3", AUDIO_NAME + ".mp3");
        File mp4 = fetch(StubServer.BASE + "/googlevideo/videoplayback?id=" + VIDEO_ID + "&itag=18", VIDEO_NAME + ".mp4");
        db.savePlaylistEntry(AUDIO_ID, mp3.getAbsolutePath(), AUDIO_NAME);
        db.saveAlbumEntry(VIDEO_ID, mp4.getAbsolutePath(), VIDEO_NAME);
        // The third row is unfinished: its file was never fetched, and saveSong gives it a resume
        // URL.
        db.saveSong(PARTIAL_ID, mp3.getParent() + "/Mila Hart - Summer Love.mp3", "Mila Hart - Summer Love", 1, 5000, 2000,
                StubServer.BASE + "/loader/dl/" + PARTIAL_ID + ".mp3", null);

        launch(3);
        // the unfinished one first, with its resume button
        assertEquals("Mila Hart - Summer Love", text(row(0), R.id.aftershowpresentingsumrepresentation));
        // The unfinished row shows "× Delete" with a visible resume button; finished rows show
        // "Done · Delete" and hide the resume button.
        assertEquals("× Delete", text(row(0), R.id.conjunctiondefinedfinalsagainstworldwide));
        assertTrue(row(0).findViewById(R.id.drinkinvitedentertainmentmasse).isShown());
        assertEquals("Video", text(row(VIDEO_NAME), R.id.tenetsrestrictinghabaelicitedfinland));
        assertEquals("Audio", text(row(AUDIO_NAME), R.id.tenetsrestrictinghabaelicitedfinland));
        assertEquals("Done · Delete", text(row(AUDIO_NAME), R.id.conjunctiondefinedfinalsagainstworldwide));
        assertFalse(row(AUDIO_NAME).findViewById(R.id.drinkinvitedentertainmentmasse).isShown());

        // built-in player on: the tap plays the file in the app
        AppState.builtinPlayerEnabled = true;
        row(AUDIO_NAME).performClick();
        assertTrue(Phone.pumpUntil(() -> PlayerService.player != null && PlayerService.player.getPlaybackState() == Player.STATE_READY, WAIT));
        // The queued track's mime field holds the file path, and the title view shows the row's
        // title.
        assertEquals(mp3.getAbsolutePath(), PlayerService.tracks.get(PlayerService.currentIndex).mime);
        assertEquals(AUDIO_NAME, MainActivity.titleView.getText().toString());

        // off: the tap hands the file to another app through a content URI
        AppState.builtinPlayerEnabled = false;
        row(VIDEO_NAME).performClick();
        Phone.pump();
        // getNextStartedActivity also removes the intent, so the share check below sees only the
        // chooser.
        Intent view = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("video/*", view.getType());
        assertArrayEquals(Files.readAllBytes(mp4.toPath()), read(view.getData()));

        // long press: share the file
        row(AUDIO_NAME).performLongClick();
        Phone.pump();
        // Share is the first item of the long-press dialog; clicking position 0 starts a chooser
        // wrapping an ACTION_SEND whose stream must read back as the mp3's bytes.
        assertEquals("Share", dialog().getListView().getAdapter().getItem(0));
        dialog().getListView().performItemClick(null, 0, 0);
        Phone.pump();
        Intent chooser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertArrayEquals(Files.readAllBytes(mp3.toPath()), read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** The selection arguments of the app's deletes in the media store. */
    static String[] mediaDeletes() {
        // Returns only the first delete on the media authority, or an empty array until one is
        // recorded, which is what the delete test polls for.
        for (ShadowContentResolver.DeleteStatement delete : shadowOf(Phone.app().getContentResolver()).getDeleteStatements()) {
            if (delete.getUri().getAuthority().equals("media")) return delete.getSelectionArgs();
        }
        return new String[0];
    }

    @Test
    public void deleteAfterConfirmRemovesFilesEntriesMediaAndSearchState() throws Exception {
        File mp3 = fetch(StubServer.BASE + "/loader/dl/" + AUDIO_ID + ".mp3", AUDIO_NAME + ".mp3");
        File partial = fetch(StubServer.BASE + "/loader/dl/" + PARTIAL_ID + ".mp3", "Mila Hart - Summer Love.mp3");
        db.savePlaylistEntry(AUDIO_ID, mp3.getAbsolutePath(), AUDIO_NAME);
        db.saveSong(PARTIAL_ID, partial.getAbsolutePath(), "Mila Hart - Summer Love", 1, 5000, 2000, null, null);
        launch(2);
        MainActivity activity = (MainActivity) main;
        activity.setQuery("Love Me Like Thunder");
        RecyclerView results = main.findViewById(R.id.contributorsbeganlineupjacobs);
        assertTrue(Phone.pumpUntil(() -> results.getAdapter().getItemCount() > 0, WAIT));
        // The result for the same id carries the file path in mime before the delete and null
        // after it, so the delete also reaches results already on screen.
        StreamResolver result = ((SearchResultsFragment.ResultAdapter) results.getAdapter()).findById(AUDIO_ID);
        assertEquals(mp3.getAbsolutePath(), result.mime);

        // "Cancel" keeps everything
        clickButton(row(AUDIO_NAME), R.id.conjunctiondefinedfinalsagainstworldwide);
        // The confirmation message names the full file path.
        assertEquals("Delete this file?\n" + mp3.getAbsolutePath(), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.pump();
        assertTrue(mp3.exists());
        assertEquals(2, list.getAdapter().getItemCount());

        clickButton(row(AUDIO_NAME), R.id.conjunctiondefinedfinalsagainstworldwide);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The media-store delete is polled for rather than checked at once; its only selection
        // argument is the deleted file's path.
        assertTrue(Phone.pumpUntil(() -> mediaDeletes().length > 0, WAIT));
        assertArrayEquals(new String[]{mp3.getAbsolutePath()}, mediaDeletes());
        assertFalse(mp3.exists());
        assertEquals(0, db.getPlaylistItems().size());
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(result.mime);

        // an unfinished row: its partial file and its history entry go
        clickButton(row(0), R.id.conjunctiondefinedfinalsagainstworldwide);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // For the unfinished row, the wait is on the history table emptying, after which the
        // partial file must be gone too.
        assertTrue(Phone.pumpUntil(() -> db.getHistoryItems().isEmpty(), WAIT));
        assertFalse(partial.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void rowWhoseFileIsGoneLeavesListAndDatabase() throws Exception {
        String folder = AppUtils.getDownloadFolder(Phone.app());
        db.savePlaylistEntry(AUDIO_ID, folder + "/" + AUDIO_NAME + ".mp3", AUDIO_NAME);
        db.saveAlbumEntry(VIDEO_ID, folder + "/" + VIDEO_NAME + ".mp4", VIDEO_NAME);
        launch(2);

        // Tapping the second row first leaves one row, which then sits at position 0.
        row(1).performClick();
        Phone.pump();
        assertEquals(1, list.getAdapter().getItemCount());
        row(0).performClick();
        Phone.pump();
        assertEquals(0, list.getAdapter().getItemCount());
        assertArrayEquals(new boolean[]{false, false}, db.getEntryFlags(AUDIO_ID));
        assertArrayEquals(new boolean[]{false, false}, db.getEntryFlags(VIDEO_ID));
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }

    @Test
    public void unfinishedRowsResumeAndCancelThroughTheDownloadService() throws Exception {
        String folder = AppUtils.getDownloadFolder(Phone.app());
        db.saveSong(AUDIO_ID, folder + "/" + AUDIO_NAME + ".mp3", AUDIO_NAME, 1, 5000, 2000, StubServer.BASE + "/loader/dl/" + AUDIO_ID + ".mp3", null);
        db.saveSong(VIDEO_ID, folder + "/" + VIDEO_NAME + ".mp4", VIDEO_NAME, 0, 8000, 1000, StubServer.BASE + "/googlevideo/videoplayback?id=" + VIDEO_ID + "&itag=18", null);
        launch(2);

        // Each pass takes whatever row is at position 0; its kind label picks the expected id and
        // action codes.
        for (int left = 2; left > 0; left--) {
            View row = row(0);
            boolean audio = text(row, R.id.tenetsrestrictinghabaelicitedfinland).equals("Audio");
            String id = audio ? AUDIO_ID : VIDEO_ID;
            row.findViewById(R.id.drinkinvitedentertainmentmasse).performClick();
            // Idling the main looper applies the resume; the row is looked up again because
            // rebinding may give position 0 another view.
            shadowOf(Looper.getMainLooper()).idle();
            row = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("× Cancel", text(row, R.id.conjunctiondefinedfinalsagainstworldwide));
            row.findViewById(R.id.conjunctiondefinedfinalsagainstworldwide).performClick();

            List<Intent> sent = shadowOf(Phone.app()).getAllStartedServices();
            // Two service starts per pass, resume then cancel, both to DownloadQueueService with a
            // request whose query is the row's id. The action extras are 1 then 9 for audio and 2
            // then 10 for video.
            assertEquals(2, sent.size());
            for (Intent intent : sent) {
                assertEquals(DownloadQueueService.class.getName(), intent.getComponent().getClassName());
                assertEquals(id, ((StreamResolver) intent.getSerializableExtra("request")).query);
            }
            assertEquals(audio ? 1 : 2, sent.get(0).getIntExtra("action", 0));
            assertEquals(audio ? 9 : 10, sent.get(1).getIntExtra("action", 0));
            // the service starts the download again, then cancels it: the row goes
            final int rows = left - 1;
            assertTrue(Phone.pumpUntil(() -> list.getAdapter().getItemCount() == rows, WAIT));
        }
    }

    @Test
    public void finishedRowsNeverShowTheResumeButton() throws Exception {
        File mp3 = fetch(StubServer.BASE + "/loader/dl/" + AUDIO_ID + ".mp3", AUDIO_NAME + ".mp3");
        // Three unfinished entries with paths that do not exist plus eight finished ones sharing
        // one real file make 11 rows.
        for (int i = 0; i < 3; i++) db.saveSong("partial" + i, mp3.getAbsolutePath() + i, "Partial " + i, 1, 5000, 2000, null, null);
        for (int i = 0; i < 8; i++) db.savePlaylistEntry("finished" + i, mp3.getAbsolutePath(), "Finished " + i);
        launch(11);
        // scrolling down reuses the rows of unfinished downloads for finished ones
        for (int position = 0; position < 11; position++) {
            View row = row(position);
            // True exactly for positions 0 to 2, where the unfinished rows come first.
            assertEquals(position < 3, row.findViewById(R.id.drinkinvitedentertainmentmasse).isShown());
        }
    }

    @Test
    public void aPendingRefreshChangesTheShownRowsOnlyOnTheMainThread() throws Exception {
        db.savePlaylistEntry(AUDIO_ID, AppUtils.getDownloadFolder(Phone.app()) + "/" + AUDIO_NAME + ".mp3", AUDIO_NAME);
        launch(1);
        // what the settings' "clear all" leaves for the list when the main screen comes back
        db.clearAll();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(main.getString(R.string.TryIsraeliQualificationPrestige), true).apply();
        DownloadListFragment fragment = (DownloadListFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_downloads);
        fragment.checkPendingRefresh();

        // The one-second sleep gives background work time to finish, yet the list still shows the
        // old row; the empty list shows up only once pumpUntil runs the main looper.
        Thread.sleep(1000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(Phone.pumpUntil(() -> list.getAdapter().getItemCount() == 0, WAIT));
    }
}
