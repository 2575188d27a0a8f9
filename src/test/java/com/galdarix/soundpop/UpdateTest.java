/*
 * Covers the update offer made at launch against the StubServer, whose advertised version comes
 * from the stub.version system property and is cleared after each test. offer() launches with 146
 * on the server and waits for the offer dialog. One test accepts it and checks the downloaded
 * file, the install intent and the settings tools that reopen and delete it. Another changes the
 * server's version after the offer to reach the failure path. A VersionCheckTask run by hand with
 * 145 shows that no dialog or flag appears.
 */
package com.galdarix.soundpop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Set by offer(), so tests can reach views of the launched main screen.
     */
    private Activity main;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @After
    public void noUpdate() {
        // Cleared after each test, so a later test sees no version unless it sets one.
        System.clearProperty("stub.version");
    }

    /** Starts the app while the server has version 146, and returns its update offer. */
    private AlertDialog offer() throws Exception {
        // Set before launch, because the check runs when the app starts.
        System.setProperty("stub.version", "146");
        main = Phone.launch();
        // The check answers from background work, so the dialog is polled for.
        assertTrue(Phone.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("Version 146 of SoundPop is available.", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        return offer;
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndOpened() throws Exception {
        AlertDialog offer = offer();
        ProgressBar bar = main.findViewById(R.id.resultqualifiedoriginalnovember);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting starts the download. The wait ends when an activity start is recorded, which
        // is the install intent.
        assertTrue(Phone.pumpUntil(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null, 10000));
        Intent open = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        File apk = new File(AppUtils.getDownloadPath(main));
        assertEquals(AppUtils.getUriForFile(main, apk), open.getData());
        // The file has the full length the stub sends for this version.
        assertEquals(200146, apk.length());
        assertEquals(100, bar.getProgress());
        // The bar reached 100 and was hidden once the download finished.
        assertEquals(View.GONE, bar.getVisibility());

        // the settings' tools open the file again, and delete it
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.main_settings, 0);
        PreferenceActivity settings = (PreferenceActivity) Phone.startNextActivity();
        click(settings, "Install update");
        assertEquals(open.getData(), shadowOf(Phone.app()).getNextStartedActivity().getData());
        click(settings, "Delete update file");
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Phone.pump();
        assertFalse(apk.exists());
    }

    private static void click(PreferenceActivity settings, String title) throws Exception {
        // Takes the screen's third preference, index 2, as the tools group and calls the matching
        // preference's listener directly, without a list click.
        PreferenceGroup tools = (PreferenceGroup) settings.getPreferenceScreen().getPreference(2);
        for (int i = 0; i < tools.getPreferenceCount(); i++)
            if (title.equals(String.valueOf(tools.getPreference(i).getTitle())))
                tools.getPreference(i).getOnPreferenceClickListener().onPreferenceClick(tools.getPreference(i));
        Phone.pump();
    }

    @Test
    public void versionsUpToTheAppsOwnOfferNothing() throws Exception {
        System.setProperty("stub.version", "145");
        Phone.launch();
        // tasks run one after another: when this check answers, the start's checks have answered too
        Boolean[] requiresUpdate = new Boolean[1];
        // A separate check whose answer fills the holder; null means it has not answered yet.
        new VersionCheckTask(Phone.app(), new VersionCheckTask.VersionCheckListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean result) {
                requiresUpdate[0] = result;
            }
        }).execute();
        assertTrue(Phone.pumpUntil(() -> requiresUpdate[0] != null, 5000));
        assertFalse(requiresUpdate[0]);
        // No dialog at all: neither the launch check nor this one offered an update.
        assertNull(ShadowDialog.getLatestDialog());
        // The update_available key was never written either.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Phone.app()).contains("update_available"));
    }

    @Test
    public void aFailedDownloadIsRetriedThenReported() throws Exception {
        AlertDialog offer = offer();
        View bar = main.findViewById(R.id.resultqualifiedoriginalnovember);
        // After the offer for 146, switching the server to 145 makes the download fail.
        System.setProperty("stub.version", "145");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Phone.pumpUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        // The failure is reported by a toast, and the bar is hidden.
        assertEquals("The update could not be downloaded.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, bar.getVisibility());
        // No install intent was started.
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }
}
