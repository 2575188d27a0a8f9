/*
 * Drives the feedback dialog through the toolbar menu, against a stub server started once for the
 * class. openFeedback fires the menu action, pumps the main thread and finds the FeedbackDialog
 * among the activity's fragments; it returns null if none was added. Each test then fills the
 * form's text fields and taps its send view. A long enough message passes through a "Sending…"
 * progress dialog to a "Thank you" dialog and removes the fragment. A short one raises a snackbar
 * inside the feedback dialog and opens no other dialog.
 */
package com.galdarix.soundpop;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Phone;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    private static FeedbackDialog openFeedback(FragmentActivity main) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.main_feedback, 0);
        Phone.pump();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FeedbackDialog) return (FeedbackDialog) f;
        return null;
    }

    /**
     * Reads the appcompat alert layout's title view; on a dialog without that layout findViewById
     * returns null and the call throws.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void feedbackFromTheMenuIsPostedAndThanked() throws Exception {
        FragmentActivity main = (FragmentActivity) Phone.launch();
        FeedbackDialog feedback = openFeedback(main);
        View form = feedback.getView();
        ((EditText) form.findViewById(R.id.georgecoordinateencouragedjointnames)).setText("Playback");
        ((EditText) form.findViewById(R.id.hopedprestigewestern)).setText("The player stops after a song.");
        form.findViewById(R.id.preselectiononebothperceptionrehearsalsstores).performClick();

        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Sending…", title(progress));
        // The send counts as finished once some other dialog becomes the latest, with a
        // five-second limit; the progress dialog must by then be dismissed.
        assertTrue(Phone.pumpUntil(() -> ShadowDialog.getLatestDialog() != progress, 5000));
        assertFalse(progress.isShowing());
        assertEquals("Thank you", title(ShadowDialog.getLatestDialog()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The feedback fragment must be removed once the thank-you dialog shows.
        assertFalse(feedback.isAdded());
    }

    @Test
    public void aBodyOfTwoCharactersShowsTheSnackbarAndSendsNothing() throws Exception {
        FragmentActivity main = (FragmentActivity) Phone.launch();
        FeedbackDialog feedback = openFeedback(main);
        View form = feedback.getView();
        ((EditText) form.findViewById(R.id.hopedprestigewestern)).setText(" ok ");
        form.findViewById(R.id.preselectiononebothperceptionrehearsalsstores).performClick();
        Phone.pump();

        // The snackbar is looked up in the dialog's own window, not the activity's, since it is
        // shown over the dialog.
        TextView snackbar = feedback.getDialog().getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(snackbar);
        assertEquals("Please write a longer message.", snackbar.getText().toString());
        // The identity check confirms that no progress dialog replaced the form's dialog, so the
        // send did not start.
        assertTrue(ShadowDialog.getLatestDialog() == feedback.getDialog());
        assertTrue(feedback.getDialog().isShowing());
    }
}
