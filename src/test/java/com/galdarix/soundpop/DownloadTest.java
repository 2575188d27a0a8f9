/*
 * Drives the download feature end to end under Robolectric against StubServer. Each test shares
 * "thunder" into the app through searchThunder, then taps or long-presses views of the first
 * search result. It then checks the result's text, the first row of the second list, the files in
 * AppUtils.getDownloadFolder, the MusicDatabase entries, the notifications and the default
 * SharedPreferences counters. Every lookup goes through list(), which lays out the window before
 * RecyclerView is queried. text() and downloadRow() return "" for a view that is absent or not
 * shown, so Phone.pumpUntil conditions can poll them with no null checks.
 */
package com.galdarix.soundpop;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import host.Phone;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading a search result as audio or video, from its buttons to the file and both lists. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * ID is compared with the history entry's query after a failed download. TITLE is the first
     * result's title and also, as the assertions show, the downloaded file's base name, its title,
     * artist and album tags, and the notification title that notification() looks for.
     */
    private static final String ID = "wIKyfjS4W4J", TITLE = "Love Me Like Thunder";

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void audioIsDownloadedTaggedAndShownDoneInBothLists() throws Exception {
        Activity main = searchThunder();
        // A plain click downloads with no choice list. Once the file is done, the view whose text
        // is checked below reads "Audio  Play".
        click(main, R.id.picturestraditionallyactuallyreleasedmeets);

        // the transfer moves the result's button and the download row
        assertTrue(Phone.pumpUntil(() -> text(main, R.id.typicallytranscontinentalkirkvaag).matches("Downloading [1-9][0-9]?%")
                && progress(main) > 0 && progress(main) < 100, 20000));
        // The earlier poll needs a percentage of 1 to 99 and a progress strictly between 0 and 100
        // at the same moment, so it only passes while bytes are moving. This poll then needs both
        // the result text and the row's bitrate text before the file checks run.
        assertTrue(Phone.pumpUntil(() -> text(main, R.id.preluderepresentativerespectiveguaranteed).equals("Audio  Play")
                && downloadRow(main, R.id.wartornarcfrancophonetranslatedcome).equals("Bitrate (kbps): 128"), 20000));

        assertEquals("Done · Delete", downloadRow(main, R.id.conjunctiondefinedfinalsagainstworldwide));
        assertEquals(TITLE, downloadRow(main, R.id.aftershowpresentingsumrepresentation));
        File mp3 = new File(AppUtils.getDownloadFolder(main), TITLE + ".mp3");
        // Comparing the whole folder listing with a one-element list proves the .mp3 is the only
        // file there, with no leftover beside it.
        assertEquals(Arrays.asList(mp3), Arrays.asList(mp3.getParentFile().listFiles()));
        Tag tag = AudioFileIO.read(mp3).getTag();
        assertEquals(TITLE, tag.getFirst(FieldKey.TITLE));
        assertEquals(TITLE, tag.getFirst(FieldKey.ARTIST));
        assertEquals(TITLE, tag.getFirst(FieldKey.ALBUM));
        // The BPM field carries "128", the same number the download row shows as its bitrate.
        assertEquals("128", tag.getFirst(FieldKey.BPM));
        assertNotNull(tag.getFirstArtwork());
        // For an audio download the first playlist item's mime field holds the file's path. In the
        // video test the path is in extra instead.
        assertEquals(mp3.getPath(), MusicDatabase.getInstance(main).getPlaylistItems().get(0).mime);
        assertTrue(notified(main, TITLE, "Download complete"));
        // on mobile data the key server (step 0) is left out: the first converter gave the link
        assertEquals(1, prefs(main).getInt("resolved1", 0));
    }

    @Test
    public void videoIsDownloadedAfterThePromptAndShownDoneInBothLists() throws Exception {
        Activity main = searchThunder();
        ((MainActivity) main).promptEnabled = true;
        // promptEnabled is set just before this click, so the click opens an AlertDialog rather
        // than going straight to the transfer.
        click(main, R.id.lordisautomaticbecomeeurorepresentation);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = prompt.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        // The positive button starts disabled. After 3 s of main-looper time its label reads OK(8)
        // or OK(9), so the count began at 11 or 12. After 9 s more (12 s in all) the dialog is
        // gone without any button being pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ok.getText().toString().matches("OK\\([89]\\)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(prompt.isShowing());

        // The poll also waits for exactly one playlist entry, so the later get(0) reads the
        // video's entry.
        assertTrue(Phone.pumpUntil(() -> text(main, R.id.producedenmarktohostcoverageerased).equals("Video  Play")
                && downloadRow(main, R.id.wartornarcfrancophonetranslatedcome).equals("Download complete")
                && MusicDatabase.getInstance(main).getPlaylistItems().size() == 1, 20000));
        assertEquals("Done · Delete", downloadRow(main, R.id.conjunctiondefinedfinalsagainstworldwide));
        File mp4 = new File(AppUtils.getDownloadFolder(main), TITLE + ".mp4");
        assertTrue(mp4.length() > 0);
        assertEquals(mp4.getPath(), MusicDatabase.getInstance(main).getPlaylistItems().get(0).extra);
    }

    @Test
    public void theLongPressListsPickTheMethodAndTheQuality() throws Exception {
        Activity main = searchThunder();
        // audio: method 4 (m4a) alone, tagged by TagWriter
        longClick(main, R.id.picturestraditionallyactuallyreleasedmeets, "Method 4 (m4a)");
        assertTrue(Phone.pumpUntil(() -> text(main, R.id.preluderepresentativerespectiveguaranteed).equals("Audio  Play"), 20000));
        File m4a = new File(AppUtils.getDownloadFolder(main), TITLE + ".m4a");
        // title() turns any read failure into "", so this poll just retries until the .m4a reads
        // back with TITLE as its tag.
        assertTrue(Phone.pumpUntil(() -> title(m4a).equals(TITLE), 10000));
        // resolved4 counted once while resolved1 and failed1 both stayed at 0. This shows the
        // long-press choice ran its method alone and never tried step 1.
        assertEquals(1, prefs(main).getInt("resolved4", 0));
        assertEquals(0, prefs(main).getInt("resolved1", 0) + prefs(main).getInt("failed1", 0));

        // video: 720p from the converter
        longClick(main, R.id.lordisautomaticbecomeeurorepresentation, "Video 720p");
        assertTrue(Phone.pumpUntil(() -> text(main, R.id.producedenmarktohostcoverageerased).equals("Video  Play"), 30000));
        assertTrue(new File(AppUtils.getDownloadFolder(main), TITLE + ".mp4").length() > 0);
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndKeepsTheRowForRetry() throws Exception {
        Activity main = searchThunder();
        // the phone's storage is full
        ShadowStatFs.registerStats(AppUtils.getDownloadFolder(main), 100, 0, 0);
        // The registerStats call just above reports 100 blocks with 0 free and 0 available for the
        // download folder's path, so the click below starts a download that has no room.
        click(main, R.id.picturestraditionallyactuallyreleasedmeets);

        // The failure shows in the row's view reading "Play again". The result view drops back to
        // plain "Audio", and no .mp3 is left in the folder.
        assertTrue(Phone.pumpUntil(() -> downloadRow(main, R.id.drinkinvitedentertainmentmasse).equals("Play again"), 30000));
        assertEquals("Audio", text(main, R.id.picturestraditionallyactuallyreleasedmeets));
        Notification error = notification(main, TITLE);
        String text = error.extras.getString(Notification.EXTRA_TEXT);
        // text is passed as the assertion message, so a failing check prints the notification text
        // that was actually posted.
        assertTrue(text, text.startsWith("Download failed: ") && text.contains("too large to store"));
        assertEquals(ID, MusicDatabase.getInstance(main).getHistoryItems().get(0).query);
        assertFalse(new File(AppUtils.getDownloadFolder(main), TITLE + ".mp3").exists());

        // Sending the notification's contentIntent opens ErrorActivity. Its dialog must show the
        // same error with the "Download failed: " prefix removed, as the substring below computes.
        error.contentIntent.send();
        Activity errorScreen = Phone.startNextActivity();
        assertTrue(errorScreen instanceof ErrorActivity);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(text.substring("Download failed: ".length()), message.getText().toString());

        // with room again, the row's retry finishes the download
        ShadowStatFs.registerStats(AppUtils.getDownloadFolder(main), 1 << 18, 1 << 17, 1 << 17);
        // Storage now reports 262144 blocks (1 << 18) with 131072 (1 << 17) free and available.
        // The failed row is still at position 0, so its "Play again" view is clicked directly to
        // retry.
        list(main, R.id.geographicoccasionallytownhardjacobs).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.drinkinvitedentertainmentmasse).performClick();
        assertTrue(Phone.pumpUntil(() -> downloadRow(main, R.id.conjunctiondefinedfinalsagainstworldwide).equals("Done · Delete"), 20000));
        assertTrue(new File(AppUtils.getDownloadFolder(main), TITLE + ".mp3").exists());
    }

    @Test
    public void cancellingDuringTheTransferRemovesThePartialFile() throws Exception {
        Activity main = searchThunder();
        // audio and video queued together; the (small) video is done while the audio is still coming
        click(main, R.id.picturestraditionallyactuallyreleasedmeets);
        // Audio and video are queued back to back from the same result, before any pumping lets
        // either finish.
        click(main, R.id.lordisautomaticbecomeeurorepresentation);
        assertTrue(Phone.pumpUntil(() -> text(main, R.id.typicallytranscontinentalkirkvaag).matches("Downloading [1-9][0-9]?%")
                && text(main, R.id.producedenmarktohostcoverageerased).equals("Video  Play"), 20000));
        File folder = new File(AppUtils.getDownloadFolder(main));
        // sorted() fixes the order of File.list, which is otherwise unspecified. While the audio
        // is in transfer it exists only under the .mp3.temp name.
        assertEquals(Arrays.asList(TITLE + ".mp3.temp", TITLE + ".mp4"), sorted(folder.list()));

        // Clicking the result view that shows the percentage cancels the running audio transfer.
        click(main, R.id.typicallytranscontinentalkirkvaag);
        assertTrue(Phone.pumpUntil(() -> text(main, R.id.picturestraditionallyactuallyreleasedmeets).equals("Audio")
                && list(main, R.id.geographicoccasionallytownhardjacobs).getAdapter().getItemCount() == 1
                && folder.list().length == 1, 10000));
        // Pumping 500 ms more and listing again shows the folder stays at the .mp4 alone, rather
        // than having passed the poll at one instant only.
        Phone.pumpFor(500);
        assertEquals(Arrays.asList(TITLE + ".mp4"), sorted(folder.list()));
        assertEquals(1, MusicDatabase.getInstance(main).getPlaylistItems().size());
    }

    /** Shares "thunder" to the app, as a user would from another app, and waits for the results. */
    private static Activity searchThunder() throws Exception {
        // ACTION_SEND with type text/plain and EXTRA_TEXT is how another app shares text.
        Activity main = Phone.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "thunder"));
        // The storage permission is granted after launch and before any test clicks a download.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(Phone.pumpUntil(() -> list(main, R.id.contributorsbeganlineupjacobs).getAdapter().getItemCount() > 0, 10000));
        // Checking the first row's title here lets every caller treat result position 0 as the
        // TITLE entry.
        assertEquals(TITLE, text(main, R.id.aftershowpresentingsumrepresentation));
        return main;
    }

    private static RecyclerView list(Activity main, int id) {
        // The decor view is measured and laid out at a fixed 1080×1920 on each call. This makes
        // RecyclerView bind view holders for its visible positions, so callers'
        // findViewHolderForAdapterPosition(0) finds the current row.
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return main.findViewById(id);
    }

    /** A view of the first search result. */
    private static View result(Activity main, int id) {
        // Unlike downloadRow, this does not check for a missing holder. It relies on searchThunder
        // having seen at least one result.
        return list(main, R.id.contributorsbeganlineupjacobs).findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    private static String text(Activity main, int id) {
        View view = result(main, id);
        // A view that is not shown reads as "", so a poll cannot match the label of a hidden view.
        return view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    /** The text of a shown view of the first download row. */
    private static String downloadRow(Activity main, int id) {
        // Returns "" while the second list has no row at position 0 or the view is missing or
        // hidden. This lets polls start before the first download row exists.
        RecyclerView.ViewHolder row = list(main, R.id.geographicoccasionallytownhardjacobs).findViewHolderForAdapterPosition(0);
        View view = row == null ? null : row.itemView.findViewById(id);
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    private static int progress(Activity main) {
        RecyclerView.ViewHolder row = list(main, R.id.geographicoccasionallytownhardjacobs).findViewHolderForAdapterPosition(0);
        // -1 stands for no row yet, which fails the progress > 0 part of the poll.
        return row == null ? -1 : ((ProgressBar) row.itemView.findViewById(R.id.accompaniedexistingcareer)).getProgress();
    }

    private static void click(Activity main, int id) throws Exception {
        result(main, id).performClick();
        Phone.pump();
    }

    private static void longClick(Activity main, int id, String item) throws Exception {
        // The long press opens an AlertDialog list. The item whose label equals the given text is
        // clicked by position, with the position also passed as id. A label not in the list clicks
        // nothing, and the test then fails on its later poll.
        result(main, id).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(item)) items.performItemClick(null, i, i);
        }
        Phone.pump();
    }

    private static Notification notification(Context context, String title) {
        // Returns the first posted notification whose EXTRA_TITLE equals title, or null when none
        // does. notified() treats null as not notified.
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    private static boolean notified(Context context, String title, String text) {
        Notification n = notification(context, title);
        return n != null && text.equals(n.extras.getString(Notification.EXTRA_TEXT));
    }

    private static java.util.List<String> sorted(String[] names) {
        // Sorts in place the array that File.list returned, then wraps it for comparison with an
        // expected list.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static String title(File file) {
        try {
            return AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE);
        } catch (Exception e) {
            return "";
        }
    }

    private static android.content.SharedPreferences prefs(Context context) {
        // The default preferences hold the per-method counters the tests read, such as resolved1,
        // failed1 and resolved4.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
