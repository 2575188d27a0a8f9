/*
 * Drives the settings screen under Robolectric through the host Phone helper: each test launches
 * the app, opens settings from the main toolbar menu, then taps preferences by their visible title
 * and checks the state, dialogs, toasts and activities that follow. The helpers find a
 * preference's list position by its title, click that row and pump the main looper, so the click's
 * work and any started services finish before the next assertion. Dialogs are read back as the
 * latest one shown. All three tests run against one stub server started for the whole class.
 */
package com.galdarix.soundpop;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.provider.SearchRecentSuggestions;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Phone;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The authority under which the test saves a recent query; recentQueries counts rows in
     * suggestions.db, so clearing history can only be seen if the query was stored there.
     */
    private static final String SUGGESTIONS = "com.galdarix.soundpop.SystemsCurrentBroadcastIntroducedSong";

    /**
     * Runs once before the first test, so every test in the class shares the same started stub
     * server.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void settingsFromTheMainMenuChangeWhatTheirTitlesSay() throws Exception {
        // Seeds one download entry and one recent query before launch, so the wait below can
        // require both: the download list showing one item and suggestions.db holding one row.
        MusicDatabase.getInstance(Phone.app()).savePlaylistEntry("wIKyfjS4W4J", "/sdcard/Music/a.mp3", "Artist - Song");
        new SearchRecentSuggestions(Phone.app(), SUGGESTIONS, 1).saveRecentQuery("abba", null);
        Activity main = Phone.launch();
        RecyclerView downloads = main.findViewById(R.id.geographicoccasionallytownhardjacobs);
        // The list may fill after launch returns, so this polls for up to 5000 ms instead of
        // asserting at once.
        assertTrue(Phone.pumpUntil(() -> downloads.getAdapter().getItemCount() == 1 && recentQueries() == 1, 5000));
        SettingsActivity s = openSettings(main);

        // tap clicks the row and then pumps, so each flag and summary checked right after it has
        // already been updated.
        tap(s, "Built-in player");
        assertTrue(AppState.builtinPlayerEnabled);
        assertEquals("Downloads play in SoundPop", pref(s, "Built-in player").getSummary());
        tap(s, "HD video on Wi-Fi");
        assertFalse(AppUtils.isHdEnabled(s));
        tap(s, "Search suggestions");
        assertFalse(AppState.suggestionsEnabled);

        // The count must fall from the seeded 1 to 0, and the confirmation is read from the
        // snackbar's text view.
        tap(s, "Clear search history");
        assertEquals(0, recentQueries());
        assertEquals("Search history cleared", snackbar(s));

        // With no file, the tap only shows a toast; once a file exists at the download path, the
        // same tap starts an ACTION_VIEW intent whose data is that file's content URI.
        tap(s, "Install update");
        assertEquals("No update file has been downloaded", ShadowToast.getTextOfLatestToast());
        File update = new File(AppUtils.getDownloadPath(s));
        assertTrue(update.createNewFile());
        tap(s, "Install update");
        Intent install = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(AppUtils.getUriForFile(s, update), install.getData());
        tap(s, "Delete update file");
        // Deletion waits for confirmation, so the file still exists until the positive button is
        // pressed.
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(update.exists());

        tap(s, "Ads");
        // Item 0 of the ads list must set personalized consent and update the summary to match.
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(s).getConsentStatus());
        assertEquals("Personalized ads", pref(s, "Ads").getSummary());

        tap(s, "Download methods");
        // Item 1 runs a check whose result comes back later as a toast, so this waits up to 10 s
        // for it.
        dialog().getListView().performItemClick(null, 1, 1);
        assertTrue(Phone.pumpUntil(() -> "Converter (JSON) works".equals(ShadowToast.getTextOfLatestToast()), 10000));

        tap(s, "Clear download list");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, MusicDatabase.getInstance(s).getPlaylistItems().size());
        // back pops settings and must return the main activity; its list then has to drop to zero
        // items.
        assertEquals(main, Phone.back());
        assertTrue(Phone.pumpUntil(() -> downloads.getAdapter().getItemCount() == 0, 5000));
    }

    @Test
    public void downloadFolderTakesAWritableFolderAndRejectsAMissingOne() throws Exception {
        SettingsActivity s = openSettings(Phone.launch());
        String appFolder = AppUtils.getDownloadFolder(s);
        // Cuts the app folder at "/Android/data/" and adds SoundPop, so a folder of
        // X/Android/data/Y gives X/SoundPop.
        File mine = new File(appFolder.substring(0, appFolder.indexOf("/Android/data/")), "SoundPop");
        assertTrue(mine.mkdirs());
        // An icon shows before any folder is picked, and none once one is picked, as checked
        // below.
        assertNotNull(pref(s, "Download folder").getIcon());
        tap(s, "Download folder");
        // The tap first shows a dialog; its positive button is what starts the folder picker.
        assertEquals("Choose folder", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        FilePickerActivity picker = (FilePickerActivity) Phone.startNextActivity();
        // The picker opens at the current download folder, with that path as its title; the loop
        // climbs through ".." until the title is the new folder's parent.
        assertEquals(appFolder, picker.getTitle().toString());
        while (!mine.getParent().equals(picker.getTitle().toString())) open(picker, "..");
        open(picker, "SoundPop");
        select(picker);
        assertEquals(s, Phone.back());
        assertEquals(mine.getPath(), pref(s, "Download folder").getSummary());
        assertEquals(mine.getPath(), AppUtils.getDownloadFolder(s));
        assertNull(pref(s, "Download folder").getIcon());

        // Deleting the folder makes it unwritable; picking it again must show the error dialog and
        // keep the saved folder unchanged.
        assertTrue(mine.delete());
        tap(s, "Download folder");
        select((FilePickerActivity) Phone.startNextActivity());
        Phone.back();
        AlertDialog error = dialog();
        assertEquals("SoundPop cannot write to this folder. Please choose another one.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertEquals(mine.getPath(), AppUtils.getDownloadFolder(s));
    }

    @Test
    public void pickedThemeIsSavedAndAppliedWithTheListWhereItWas() throws Exception {
        SettingsActivity s = openSettings(Phone.launch());
        // Scrolls so the first visible row is past 0; the recreated activity must come back at
        // that same position.
        s.getListView().setSelection(8);
        Phone.pump();
        int scrolled = s.getListView().getFirstVisiblePosition();
        assertTrue(scrolled > 0);
        tap(s, "Colour theme");
        ListView cards = find(dialog().getWindow().getDecorView(), ListView.class);
        // The child index subtracts the first visible position: with 0 visible first, item 4 is
        // child 4.
        assertEquals(17, cards.getAdapter().getCount());
        View teal = cards.getChildAt(4 - cards.getFirstVisiblePosition());
        assertTrue(teal instanceof CardView);
        // Picking a theme finishes this settings activity and starts a fresh one, which the test
        // opens next.
        teal.performClick();

        assertTrue(s.isFinishing());
        SettingsActivity next = (SettingsActivity) Phone.startNextActivity();
        Phone.pump();
        assertEquals(4, AppState.selectedIndex);
        // The choice is kept both in AppState and in default preferences under "selected_index".
        assertEquals(4, androidx.preference.PreferenceManager.getDefaultSharedPreferences(next).getInt("selected_index", 0));
        assertEquals("Teal", pref(next, "Colour theme").getSummary());
        TypedValue primary = new TypedValue();
        next.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The new activity's theme must resolve colorPrimary to the value expected for item 4.
        assertEquals(0xFF009688, primary.data);
        assertEquals(scrolled, next.getListView().getFirstVisiblePosition());
    }

    /**
     * Runs the settings action of the main toolbar's menu, then builds the activity the app asked
     * to start.
     */
    private static SettingsActivity openSettings(Activity main) throws Exception {
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.main_settings, 0);
        return (SettingsActivity) Phone.startNextActivity();
    }

    /**
     * A linear search of the root adapter by title; String.valueOf turns a null title into "null",
     * and a missing title fails the test with an AssertionError naming it.
     */
    private static int position(SettingsActivity s, String title) {
        ListAdapter items = s.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(((Preference) items.getItem(i)).getTitle()))) return i;
        }
        throw new AssertionError("no entry " + title);
    }

    private static Preference pref(SettingsActivity s, String title) {
        return (Preference) s.getPreferenceScreen().getRootAdapter().getItem(position(s, title));
    }

    /**
     * Clicks with a null view, using the position as both position and id.
     */
    private static void tap(SettingsActivity s, String title) throws Exception {
        int i = position(s, title);
        s.getListView().performItemClick(null, i, i);
        Phone.pump();
    }

    /**
     * Asserting that the dialog is showing keeps a test from acting on one that was already
     * dismissed.
     */
    private static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void press(int button) throws Exception {
        dialog().getButton(button).performClick();
        Phone.pump();
    }

    @SuppressWarnings("unchecked")
    private static void open(FilePickerActivity picker, String folder) {
        ListView folders = find(picker.getWindow().getDecorView(), ListView.class);
        int i = ((android.widget.ArrayAdapter<String>) folders.getAdapter()).getPosition(folder);
        folders.performItemClick(null, i, i);
    }

    /** Presses "Select this folder". */
    private static void select(FilePickerActivity picker) {
        // Takes the first Button found in the picker's window; finishing shows the choice was
        // accepted.
        find(picker.getWindow().getDecorView(), android.widget.Button.class).performClick();
        assertTrue(picker.isFinishing());
    }

    /**
     * A depth-first search that checks the view itself before its children; returns null when
     * nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns null when no snackbar is shown, so a comparison fails instead of throwing.
     */
    private static String snackbar(Activity a) {
        TextView text = a.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Returns 0 when the database file does not exist yet; the file is opened read-only and closed
     * in finally even if counting fails.
     */
    private static long recentQueries() {
        File db = Phone.app().getDatabasePath("suggestions.db");
        if (!db.exists()) return 0;
        SQLiteDatabase suggestions = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(suggestions, "suggestions");
        } finally {
            suggestions.close();
        }
    }
}
