/*
 * Tests the start-up remote config task against the stub server. The server's answers are chosen
 * through system properties. launch waits up to five seconds for a main-screen view to become
 * GONE, and again runs a fresh RemoteConfigTask, as the next app start does. Results are read from
 * the default shared preferences, such as saved values, the stat counter and config_time, and from
 * the Settings singleton. The @After method clears the properties and resets that singleton's
 * disabled and locked flags.
 */
package com.galdarix.soundpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import host.Phone;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @After
    public void reset() {
        // System properties are process-wide, so each one is cleared or the next test would get
        // this test's stub answers.
        for (String p : new String[] {"stub.config", "stub.status", "stub.disable", "stub.blacklist", "stub.flags"})
            System.clearProperty(p);
        Settings.getInstance(Phone.app()).disabled = false;
        Settings.getInstance(Phone.app()).locked = false;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    private static MainActivity launch() throws Exception {
        MainActivity main = (MainActivity) Phone.launch();
        assertTrue(Phone.pumpUntil(() -> main.findViewById(R.id.resultqualifiedoriginalnovember).getVisibility() == View.GONE, 5000));
        return main;
    }

    /** Runs the config task again, as the next start of the app does. */
    private static void again(MainActivity main) throws Exception {
        // A new task is built each time, because an AsyncTask instance can be executed only once.
        RemoteConfigTask task = new RemoteConfigTask(main, null);
        task.execute();
        assertTrue(Phone.pumpUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
    }

    @Test
    public void theStartsConfigSavesItsValuesAndItsMessageCanBeHiddenForGood() throws Exception {
        System.setProperty("stub.config", "1");
        // The answer "bad1,x,bad22" must be saved as the set of bad1 and bad22 alone, so the
        // one-character entry x is dropped.
        System.setProperty("stub.blacklist", "bad1,x,bad22");
        System.setProperty("stub.flags", "2,4");
        MainActivity main = launch();

        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertEquals("SoundPop news", ((TextView) message.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // token_a must start with "k", while token_b and token_c only need to be present.
        assertTrue(prefs().getString("token_a", "").startsWith("k"));
        assertTrue(prefs().contains("token_b") && prefs().contains("token_c"));
        assertEquals(Set.of("bad1", "bad22"), prefs().getStringSet("blacklist_set", null));
        assertEquals("0,1,2,3,4,5", prefs().getString("launch_list", null));
        assertEquals(Set.of("2", "4"), prefs().getStringSet("disabled_steps", null));
        assertFalse(prefs().contains("notice"));
        // No saved preference value may equal AesHelper's keyText.
        assertFalse(prefs().getAll().containsValue(new AesHelper().keyText));

        // The negative button must record message_hidden_145 as true.
        message.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.pump();
        assertTrue(prefs().getBoolean("message_hidden_145", false));
        // Zeroing config_time forces a new fetch, and the latest dialog staying the dismissed one
        // shows that the hidden message was not shown again.
        prefs().edit().putLong("config_time", 0).apply();
        again(main);
        assertTrue(ShadowDialog.getLatestDialog() == message);
    }

    @Test
    public void optionTwoHandsTheConfigToTheMainScreen() throws Exception {
        System.setProperty("stub.config", "2");
        launch();

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // With config option 2, the offer's positive button must start an ACTION_VIEW intent for
        // the APK at the stub's address.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pump();
        Intent view = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(StubServer.BASE + "/soundpop/SoundPop.apk", view.getDataString());
    }

    @Test
    public void theConfigIsAskedAtMostOnceADay() throws Exception {
        MainActivity main = launch();
        String stat = prefs().getString("stat", null);

        // Right after launch another run does not fetch, so stat is unchanged.
        again(main);
        assertEquals(stat, prefs().getString("stat", null));

        // A config_time exactly 24 hours back counts as a day old, so the next run fetches and
        // stat rises by one.
        prefs().edit().putLong("config_time", System.currentTimeMillis() - 24 * 3600 * 1000L).apply();
        again(main);
        assertEquals(String.valueOf(Integer.parseInt(stat) + 1), prefs().getString("stat", null));
    }

    @Test
    public void anAnswerThatIsNoConfigIsNotKeptForTheDay() throws Exception {
        MainActivity main = launch();
        String stat = prefs().getString("stat", null);
        // The "busy" answer is not kept for the day; after the property is cleared, the next run
        // fetches a real config, and stat ends one above its start.
        System.setProperty("stub.config", "busy");
        prefs().edit().putLong("config_time", 0).apply();
        again(main);
        System.clearProperty("stub.config");
        again(main);
        assertEquals(String.valueOf(Integer.parseInt(stat) + 1), prefs().getString("stat", null));
    }

    @Test
    public void statusMinusOneDisablesTheConfigTask() throws Exception {
        // Status -1 must set disabled, turn vibration off and save the notice text.
        System.setProperty("stub.status", "-1");
        MainActivity main = launch();
        assertTrue(Settings.getInstance(main).disabled);
        assertFalse(AppState.vibrateEnabled);
        assertEquals("SoundPop is not available at the moment.", prefs().getString("notice", null));
        String stat = prefs().getString("stat", null);

        // Later runs must then do nothing: stat stays unchanged and config_time is never written.
        again(main);
        assertEquals(stat, prefs().getString("stat", null));
        assertFalse(prefs().contains("config_time"));
    }

    @Test
    public void aDisableAnswerLocksTheSearch() throws Exception {
        System.setProperty("stub.disable", "1");
        MainActivity main = launch();
        assertTrue(Settings.getInstance(main).locked);
        // Rebuilding the menu applies the locked flag, after which the item
        // R.id.prixdetailedlogossobral must be gone.
        main.invalidateOptionsMenu();
        Phone.pump();
        assertNull(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.prixdetailedlogossobral));
    }
}
