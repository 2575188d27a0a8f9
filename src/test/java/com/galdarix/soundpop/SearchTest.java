/*
 * Checks searching from MainActivity against StubServer. search() types into the toolbar's
 * SearchView, submits, and expects the search to come back to the same activity. The tests then
 * read rows of the result RecyclerView. Fallback tests set AppState.searchApiKeys to keys named as
 * spent and, in one case, the stub.extractor system property, then compare which fields the rows
 * carry. Suggestion tests read the SearchView's suggestion cursor by its suggest_text_1 column,
 * and one clears history through the settings screen.
 */
package com.galdarix.soundpop;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Phone;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search job: the main screen's search box, the result list with statistics, paging, keys, fallbacks, suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The built-in lists offered for an empty box, in the order the cursor is expected to list
     * them.
     */
    private static final List<String> LISTS = Arrays.asList("Trending", "Rock", "Pop", "Love songs", "Dance");

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void searchTypedInTheMainScreenListsTheMatchesWithTheirStatistics() throws Exception {
        Activity main = Phone.launch();
        RecyclerView list = main.findViewById(R.id.contributorsbeganlineupjacobs);

        search(main, "love");

        // Polling on the first row's duration text, not just the child count, waits until that row
        // is bound with its data.
        assertTrue(Phone.pumpUntil(() -> list.getChildCount() > 0 && text(list, 0, R.id.recentlogotapewithheldhighestplaced).equals("5:47"), 10000));
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("Love Me Like Thunder", text(list, 0, R.id.aftershowpresentingsumrepresentation));
        // published 2016-07-16T03:01Z, shown as a date in the phone's time zone
        assertTrue(text(list, 0, R.id.intendedreplicatedrelegationskippingbooing).matches("Jul 1[56], 2016"));
        // The view count is formatted with thousands separators.
        assertEquals("155,935", text(list, 0, R.id.attendnonsportingandorintroducedprocedure));
        assertEquals(95, ((ProgressBar) list.getChildAt(0).findViewById(R.id.internationalsimilarlibanvaryingdaybus)).getProgress());
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.tenetsrestrictinghabaelicitedfinland);
        // The thumbnail arrives later than the row, so its bitmap width is polled until it reaches
        // 320.
        assertTrue(Phone.pumpUntil(() -> bitmapWidth(thumbnail.getDrawable()) == 320, 5000));
        assertEquals("love", main.getTitle().toString());
        assertEquals(View.GONE, main.findViewById(R.id.resultqualifiedoriginalnovember).getVisibility());

        search(main, "zzqx");

        // A search with no matches is waited on through the same view becoming GONE, and it leaves
        // the adapter empty.
        assertTrue(Phone.pumpUntil(() -> main.findViewById(R.id.resultqualifiedoriginalnovember).getVisibility() == View.GONE, 10000));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilThereIsNone() throws Exception {
        Activity main = Phone.launch();
        RecyclerView list = main.findViewById(R.id.contributorsbeganlineupjacobs);
        search(main, "music");
        // The first page brings 20 results.
        assertTrue(Phone.pumpUntil(() -> list.getAdapter().getItemCount() == 20, 10000));

        // Scrolling by a huge offset reaches the end of the list whatever the row height, which
        // triggers the next page.
        list.scrollBy(0, 1000000);
        // 30 videos match; the live stream among them is left out
        assertTrue(Phone.pumpUntil(() -> list.getAdapter().getItemCount() == 29, 10000));

        // A second scroll finds no further page, so the count stays at 29.
        list.scrollBy(0, 1000000);
        assertTrue(Phone.pumpUntil(() -> main.findViewById(R.id.resultqualifiedoriginalnovember).getVisibility() == View.GONE, 10000));
        assertEquals(29, list.getAdapter().getItemCount());
    }

    @Test
    public void aKeyOverItsQuotaPassesTheSearchToTheNextKey() throws Exception {
        Activity main = Phone.launch();
        // Only the first key is named as spent, so the results must come through the second key.
        AppState.searchApiKeys = new String[]{"soundpop-key-1-spent", "soundpop-key-2"};
        RecyclerView list = main.findViewById(R.id.contributorsbeganlineupjacobs);

        search(main, "rock");

        // the statistics come too: they are asked for with the key that worked
        assertTrue(Phone.pumpUntil(() -> list.getChildCount() > 0 && text(list, 0, R.id.attendnonsportingandorintroducedprocedure).equals("31,884"), 10000));
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("Rock the Harbour", text(list, 0, R.id.aftershowpresentingsumrepresentation));
    }

    @Test
    public void whenEveryKeyIsSpentTheExtractorFindsTheResults() throws Exception {
        Activity main = Phone.launch();
        // With both keys named as spent, the results come from the extractor, whose rows carry no
        // statistics.
        AppState.searchApiKeys = new String[]{"key-1-spent", "key-2-spent"};
        RecyclerView list = main.findViewById(R.id.contributorsbeganlineupjacobs);

        search(main, "dance");

        assertTrue(Phone.pumpUntil(() -> list.getAdapter().getItemCount() == 7 && list.getChildCount() > 0, 10000));
        assertEquals("Dance Until Sunrise", text(list, 0, R.id.aftershowpresentingsumrepresentation));
        // the extractor's own date text and duration, no statistics
        assertEquals("2013-06-02", text(list, 0, R.id.intendedreplicatedrelegationskippingbooing));
        assertEquals("4:33", text(list, 0, R.id.recentlogotapewithheldhighestplaced));
    }

    @Test
    public void whenTheExtractorIsDownTooTheResultPageFindsTheResults() throws Exception {
        Activity main = Phone.launch();
        AppState.searchApiKeys = new String[]{"key-1-spent", "key-2-spent"};
        RecyclerView list = main.findViewById(R.id.contributorsbeganlineupjacobs);
        // The property is cleared in finally, so later tests in the same JVM see the extractor up
        // again.
        System.setProperty("stub.extractor", "down");
        try {
            search(main, "dance");

            assertTrue(Phone.pumpUntil(() -> list.getAdapter().getItemCount() == 7 && list.getChildCount() > 0, 10000));
        } finally {
            System.clearProperty("stub.extractor");
        }
        assertEquals("Dance Until Sunrise", text(list, 0, R.id.aftershowpresentingsumrepresentation));
        // the page's duration span; the page has no date, where the extractor gives one
        assertEquals("4:33", text(list, 0, R.id.recentlogotapewithheldhighestplaced));
        // "" here is the date view's own text, since this helper does not check whether the view
        // is shown.
        assertEquals("", text(list, 0, R.id.intendedreplicatedrelegationskippingbooing));
    }

    @Test
    public void suggestionsOfferTheListsForAnEmptyBoxAndRecentQueriesWithCompletionsForText() throws Exception {
        Activity main = Phone.launch();
        SearchView box = searchBox(main);
        search(main, "rock");
        box.setIconified(false);

        // An empty box after one search gives the five LISTS followed by the recent query "rock".
        box.setQuery("", false);
        List<String> listsAndRecent = new ArrayList<>(LISTS);
        listsAndRecent.add("rock");
        assertTrue(Phone.pumpUntil(() -> suggestions(box).equals(listsAndRecent), 5000));

        box.setQuery("ro", false);
        // Typed text gives ten rows: the matching recent query "rock" comes first, then the
        // completions.
        assertTrue(Phone.pumpUntil(() -> suggestions(box).size() == 10, 5000));
        assertEquals(Arrays.asList("rock", "rock the harbour", "rock and roll radio", "midnight rock anthem", "hard rock heart",
                "rock bottom blues", "stone cold rock", "rock lullaby", "dance floor royalty", "highway rock tour"), suggestions(box));

        clearHistoryInSettings(main);
        box.setQuery("roc", false);
        // After the history is cleared, "roc" gives eight rows, and "rock" is no longer among them
        // as a recent query.
        assertTrue(Phone.pumpUntil(() -> suggestions(box).size() == 8 && !suggestions(box).contains("rock"), 5000));
    }

    @Test
    public void choosingABuiltInListFromTheSuggestionsLoadsIt() throws Exception {
        Activity main = Phone.launch();
        SearchView box = searchBox(main);
        box.setQuery("p", false);
        // The query goes from "p" to "", so the empty-box suggestions are requested. With no
        // search made in this test, they are the lists alone.
        box.setQuery("", false);
        assertTrue(Phone.pumpUntil(() -> suggestions(box).equals(LISTS), 5000));
        RecyclerView list = main.findViewById(R.id.contributorsbeganlineupjacobs);

        SearchView.SearchAutoComplete field = box.findViewById(androidx.appcompat.R.id.search_src_text);
        // The listener is called directly, with the position taken from LISTS because the cursor
        // rows follow that order.
        field.getOnItemClickListener().onItemClick(null, null, LISTS.indexOf("Pop"), 0);
        // The chosen list is delivered back to the already open main screen, not a new activity.
        assertSame(main, Phone.startNextActivity());

        assertTrue(Phone.pumpUntil(() -> list.getChildCount() > 0, 10000));
        assertEquals("Pop", main.getTitle().toString());
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Neon Pop Dreams", text(list, 0, R.id.aftershowpresentingsumrepresentation));
    }

    private static SearchView searchBox(Activity main) {
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.prixdetailedlogossobral).getActionView();
    }

    /** Taps the search icon, types the text and submits it; the system hands the search to the open main screen. */
    private static void search(Activity main, String text) throws Exception {
        SearchView box = searchBox(main);
        box.setIconified(false);
        box.setQuery(text, true);
        assertSame(main, Phone.startNextActivity());
    }

    private static List<String> suggestions(SearchView box) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = box.getSuggestionsAdapter().getCursor();
        // A missing or closed cursor gives an empty list, so polls simply keep waiting.
        if (cursor == null || cursor.isClosed()) return rows;
        // moveToPosition returns false past the last row, which ends the loop.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            rows.add(cursor.getString(cursor.getColumnIndex("suggest_text_1")));
        }
        return rows;
    }

    private static void clearHistoryInSettings(Activity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.main_settings);
        PreferenceActivity settings = (PreferenceActivity) Phone.startNextActivity();
        ListView items = settings.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            // Adapter items that are not Preferences are skipped, and every item titled "Clear
            // search history" is clicked.
            if (item instanceof Preference && "Clear search history".equals(String.valueOf(((Preference) item).getTitle()))) {
                items.performItemClick(null, i, 0);
            }
        }
        Phone.pump();
    }

    private static String text(RecyclerView list, int child, int id) {
        // Unlike DownloadTest's helper, this reads the text whether or not the view is shown.
        return ((TextView) list.getChildAt(child).findViewById(id)).getText().toString();
    }

    private static int bitmapWidth(Drawable drawable) {
        // -1 for a null or non-bitmap drawable keeps the thumbnail poll waiting until the real
        // bitmap is set.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }
}
