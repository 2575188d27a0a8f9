/*
 * Tests how StreamResolver finds media against StubServer. runSteps tries numbered converter steps
 * 0 to 5 and records which failed and which succeeded, along with streamUrl. saveStepStats keeps
 * per-step counters in preferences. resolveByPage picks a video URL by quality. The step order
 * depends on the active network type, set through the shadow ConnectivityManager, and on a
 * preference holding a comma-separated order; forcedStep and maxAttempts narrow a run.
 */
package com.galdarix.soundpop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.concurrent.FutureTask;

import host.Phone;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules by which a download finds its media: StreamResolver's audio steps and its video path. */
@RunWith(RobolectricTestRunner.class)
public class DownloadStepsTest {

    private static final String ID = "h0DAWw4KHMq";

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void eachStepAloneFindsTheLinkOfItsConverter() throws Exception {
        Context ctx = Phone.launch();
        String[] links = {"/mp3api/dl/" + ID + ".mp3?key=", "/onlineconv/s1/get/" + ID + ".mp3", "/loader/dl/" + ID + ".mp3",
                "/ytmp3/s4/dl/" + ID + ".mp3", "/googlevideo/videoplayback?id=" + ID + "&itag=140", "/feip/node1/download/" + ID + ".mp3"};
        // Forcing each step in turn must succeed with only that step. Step 2, for example, gives a
        // streamUrl starting with BASE + "/loader/dl/" + ID + ".mp3".
        for (int step = 0; step < 6; step++) {
            StreamResolver picked = result(ctx, ID);
            picked.forcedStep = step;
            assertTrue(picked.runSteps(null, ctx, false));
            assertEquals(Arrays.asList(step), picked.succeededSteps);
            // The URL is the failure message, so a mismatch shows what was found.
            assertTrue(picked.streamUrl, picked.streamUrl.startsWith(StubServer.BASE + links[step]));
        }
    }

    @Test
    public void stepsRunInTheirOrderAndAFailedStepGivesWayToTheNext() throws Exception {
        Context ctx = Phone.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // on Wi-Fi the key server (step 0) comes first
        network(ctx, ConnectivityManager.TYPE_WIFI);
        StreamResolver onWifi = result(ctx, ID);
        assertTrue(onWifi.runSteps(null, ctx, false));
        assertEquals(Arrays.asList(0), onWifi.succeededSteps);
        assertTrue(onWifi.streamUrl.startsWith(StubServer.BASE + "/mp3api/dl/" + ID + ".mp3"));

        // the remote configuration's order puts the post converter first
        prefs.edit().putString(ctx.getString(R.string.ElaborateSpecifyGpbSpecificMentioned), "5,4,3,2,1,0").apply();
        StreamResolver ordered = result(ctx, ID);
        assertTrue(ordered.runSteps(null, ctx, false));
        assertEquals(5, ordered.lastSuccessStep);
        assertEquals(StubServer.BASE + "/feip/node1/download/" + ID + ".mp3", ordered.streamUrl);

        // on mobile data step 0 is left out; a download read back from the database has no page, so
        // the converters that take the page fail and the one that takes the id finds the link
        prefs.edit().remove(ctx.getString(R.string.ElaborateSpecifyGpbSpecificMentioned)).apply();
        network(ctx, ConnectivityManager.TYPE_MOBILE);
        StreamResolver saved = new StreamResolver(ID);
        assertTrue(saved.runSteps(null, ctx, false));
        // Step 0 appears in neither list; steps 1 and 2 fail, and the run stops at 3 without
        // trying 4 or 5.
        assertEquals(Arrays.asList(1, 2), saved.failedSteps);
        assertEquals(Arrays.asList(3), saved.succeededSteps);
        assertEquals(StubServer.BASE + "/ytmp3/s4/dl/" + ID + ".mp3", saved.streamUrl);
        // saveStepStats writes counters named failedN and resolvedN. Starting from no earlier
        // values, this run leaves failed1=1, failed2=1, resolved3=1 and failed3=0.
        saved.saveStepStats(ctx);
        assertEquals(Arrays.asList(1, 1, 1, 0), Arrays.asList(prefs.getInt("failed1", 0), prefs.getInt("failed2", 0),
                prefs.getInt("resolved3", 0), prefs.getInt("failed3", 0)));
    }

    @Test
    public void aForcedStepIsTriedUpToTheAttemptCountAndTheKeyServerOnce() throws Exception {
        Context ctx = Phone.app();
        // A one-element array is the mutable counter that the anonymous receiver can update.
        int[] states = {0};
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(ctx);
        broadcaster.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counts only the broadcasts whose extra under
                // R.string.InterventionGivenRestrictingAffectedThem equals 13.
                if (intent.getIntExtra(ctx.getString(R.string.InterventionGivenRestrictingAffectedThem), 0) == 13) states[0]++;
            }
        }, new IntentFilter(ctx.getString(R.string.AbruptlyRepublicsRuleThatTraditional)));

        StreamResolver saved = new StreamResolver(ID);
        saved.forcedStep = 1;
        saved.maxAttempts = 3;
        assertFalse(saved.runSteps(broadcaster, ctx, false));
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so the looper is
        // idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        // Two such broadcasts per attempt, times three attempts, gives 6.
        assertEquals(3 * 2, states[0]);
        assertEquals(Arrays.asList(1), saved.failedSteps);

        states[0] = 0;
        StreamResolver unknown = new StreamResolver("no-such-video");
        unknown.forcedStep = 0;
        unknown.maxAttempts = 3;
        assertFalse(unknown.runSteps(broadcaster, ctx, false));
        shadowOf(Looper.getMainLooper()).idle();
        // Step 0 reports only twice, one attempt's worth, although maxAttempts is 3.
        assertEquals(2, states[0]);
    }

    @Test
    public void videoTakesThePickedQualityThenTheExtractorThenTheFormatNumbers() throws Exception {
        Context ctx = Phone.launch();
        // a picked quality comes from the converter
        StreamResolver picked = result(ctx, ID);
        // A quality of 720 takes the converter's mp4 link.
        assertTrue(picked.resolveByPage(ctx, false, false, 720));
        assertEquals(StubServer.BASE + "/onlineconv/s1/get/" + ID + ".mp4", picked.resolvedUrl);
        // otherwise the extractor's stream: 360p, or 720p for HD on Wi-Fi
        StreamResolver plain = result(ctx, ID);
        assertTrue(plain.resolveByPage(ctx, false, false, 1));
        assertTrue(plain.resolvedUrl, plain.resolvedUrl.endsWith("id=" + ID + "&itag=18"));
        StreamResolver hd = result(ctx, ID);
        // With the first flag true, the same quality of 1 selects the HD stream.
        assertTrue(hd.resolveByPage(ctx, true, false, 1));
        assertTrue(hd.resolvedUrl, hd.resolvedUrl.endsWith("id=" + ID + "&itag=22"));
        // a video the extractor cannot read: the stream list by format number (its task reports on the main thread)
        StreamResolver unread = result(ctx, "Zz9Zz9Zz9Zz");
        // resolveByPage runs on its own thread, so the test thread stays free to pump the main
        // looper, where the task reports, until the future is done.
        FutureTask<Boolean> found = new FutureTask<>(() -> unread.resolveByPage(ctx, false, false, 1));
        new Thread(found).start();
        assertTrue(Phone.pumpUntil(found::isDone, 20000));
        // get returns the method's result or rethrows its failure wrapped in ExecutionException.
        assertTrue(found.get());
        assertEquals(StubServer.BASE + "/googlevideo/videoplayback?id=Zz9Zz9Zz9Zz&itag=18", unread.resolvedUrl);
    }

    /** A search result as StreamFetcher makes it. */
    private static StreamResolver result(Context ctx, String id) {
        // Builds a resolver that carries the id, a title of "Video " plus the id, and a string
        // from R.string.WelcomingBroadcastertheVisually followed by the id.
        return new StreamResolver(1, id, "", "Video " + id, "", ctx.getString(R.string.WelcomingBroadcastertheVisually) + id,
                "", 0f, "", "", false, false);
    }

    private static void network(Context ctx, int type) {
        // Makes the shadow ConnectivityManager report a connected active network of the given
        // type, such as TYPE_WIFI or TYPE_MOBILE.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }
}
