/*
 * Checks the lyrics sheet that opens from the now-playing bar, against the stub server. lyricsFor
 * launches the main screen, turns video mode off, sets the bar's text and taps it. It then finds
 * the BottomSheetFragment among the activity's fragments and the ProgressFragment in that sheet's
 * child manager. It waits up to five seconds for the status line to stop starting with
 * "Searching". The tests then read the status and lyrics views: a known song shows its cleaned
 * name and its words, and an unknown name shows the failure text.
 */
package com.galdarix.soundpop;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Phone;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** Plays a name on the now-playing bar, taps the bar and waits for the sheet's status line to leave "Searching". */
    private static ProgressFragment lyricsFor(String playing) throws Exception {
        FragmentActivity main = (FragmentActivity) Phone.launch();
        MainActivity.setVideoMode(false);
        MainActivity.titleView.setText(playing);
        MainActivity.titleView.performClick();
        Phone.pump();
        BottomSheetFragment sheet = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof BottomSheetFragment) sheet = (BottomSheetFragment) f;
        // If no BottomSheetFragment was added, sheet is still null here and this line throws, so
        // the test fails before any waiting.
        ProgressFragment lyrics = (ProgressFragment) sheet.getChildFragmentManager().findFragmentById(R.id.facilitiessingermuchsubmitting);
        TextView status = lyrics.getView().findViewById(R.id.nortonsentfestivaltend);
        // The wait keys on the status prefix, so it covers both outcomes, a found song and the
        // failure text.
        assertTrue(Phone.pumpUntil(() -> !status.getText().toString().startsWith("Searching"), 5000));
        return lyrics;
    }

    private static String text(ProgressFragment lyrics, int id) {
        return ((TextView) lyrics.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void tappingTheNowPlayingBarShowsTheSongsLyrics() throws Exception {
        ProgressFragment lyrics = lyricsFor("The Static Hearts - Love Me Like Thunder (Official Video)");

        // The expected status is the playing name with its trailing "(Official Video)" removed.
        assertEquals("The Static Hearts - Love Me Like Thunder", text(lyrics, R.id.nortonsentfestivaltend));
        String words = text(lyrics, R.id.veryukrainesreasonsqualifiedvoting);
        // Only the opening lines are compared, with the lyrics text included in the failure
        // message to ease diagnosis.
        assertTrue(words, words.startsWith("Here we go again, love me like thunder\nThe Static Hearts on the radio all night\n"));
    }

    @Test
    public void aNameWithNoSongShowsTheFailureText() throws Exception {
        ProgressFragment lyrics = lyricsFor("Unknown Band - Nothing Here");

        assertEquals("No lyrics found", text(lyrics, R.id.nortonsentfestivaltend));
    }
}
