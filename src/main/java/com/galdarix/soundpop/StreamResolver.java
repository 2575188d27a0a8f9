/*
 * Resolves a playable stream URL for one media item by trying several resolution steps in turn.
 * Each step either talks to a remote service or reads the item's page, and accepts a candidate
 * only after NetworkHelper.probeContentLength reports a positive length. runSteps either runs one
 * forced step or walks an order and a disabled list supplied by AppUtils, repeating whole rounds
 * up to maxAttempts. Each wrapper in steps records success or failure in shared lists and
 * broadcasts the object before and after its resolver. Resolvers write their result into
 * streamUrl, altUrl or resolvedUrl, and saveStepStats later turns the recorded outcomes into
 * persisted per-step counters.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.URLUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.d.a.a.i_2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable because broadcastState puts the instance itself into an Intent extra; the anonymous
 * step objects in steps and the parser callbacks all hold a reference back to it.
 */
public class StreamResolver implements Serializable {
    /**
     * Used only by the Log.e call in resolveViaPostApi.
     */
    private final static String TAG = "af";

    /**
     * One resolution strategy. run returns true once a probed URL was stored, and declares the
     * interruption exceptions so a cancelled thread aborts runSteps instead of falling through to
     * the next step.
     */
    interface ResolveStep extends Serializable {
        boolean run(LocalBroadcastManager broadcaster, Context context) throws InterruptedIOException, InterruptedException;
    }

    long delay;
    long latency;
    /**
     * streamUrl receives the result of the six steps, altUrl the result of a retry-mode
     * scanPageLinks, and resolvedUrl the result of resolveByPage.
     */
    String streamUrl, altUrl, resolvedUrl;
    /**
     * Stays -1 until step 0 succeeds, which is the only place it is set to the current time.
     */
    long lastCheckedAt = -1;
    /**
     * attempt counts rounds from 1 and is compared inclusively with maxAttempts; forcedStep of -1
     * means no forced step, while 0 or more makes runSteps run only that entry of steps.
     */
    int bitrate, attempts = 0, forcedStep = -1, minStep = 1, width = 0, height = 0, attempt = 1;
    /**
     * Round limit for runSteps; with the default of 1 the step order is walked once.
     */
    public int maxAttempts = 1;
    String mediaType;
    String referer, sourceId;
    /**
     * Passed to every probeContentLength call; nothing in this class assigns it, so it holds
     * whatever a caller stored.
     */
    AtomicReference<HttpURLConnection> connectionRef;
    /**
     * resolved is set only by a successful resolver; verifyTls defaults to true and is handed to
     * every probe.
     */
    boolean isVideo = false, isLive = false, useProxy = false, checked = false, failed = false, resolving = false, finished = false, cancelled = false, preferred = false, resolved = false, verifyTls = true;
    Exception lastError = null;
    int stepIndex = 0;
    int lastStep = 0;
    /**
     * Index of the step in progress, set at the start of the resolvers for steps 1 to 5 and reset
     * to -1 by recordStep; -1 means no step is running.
     */
    int currentStep = -1;
    /**
     * Most recent step index that succeeded, or -1 if none has.
     */
    int lastSuccessStep = -1;
    /**
     * Step indexes that failed or succeeded during this object's life, each stored at most once; a
     * step can appear in both lists if it fails in one round and succeeds in a later one.
     */
    ArrayList<Integer> failedSteps = new ArrayList<>();
    ArrayList<Integer> succeededSteps = new ArrayList<>();

    /**
     * Sets only query; randomKey stays 0 and every other field keeps its default.
     */
    public StreamResolver(String query) {
        this.query = query;
    }

    /**
     * Math.random() is below 1, so randomKey is a non-negative int below Integer.MAX_VALUE; it is
     * negated when artist is non-empty, so its sign shows whether that argument was given. title
     * goes to displayName, name to mime and artist to extra, and both dimensions start at 100.
     */
    public StreamResolver(String query, String title, String name, String artist) {
        this.randomKey = (int) (Math.random() * Integer.MAX_VALUE);
        if (artist != null && !artist.isEmpty()) {
            this.randomKey *= -1;
        }
        this.query = query;
        this.displayName = title;
        this.mime = name;
        this.extra = artist;
        this.width = 100;
        this.height = 100;
    }

    /**
     * Copies identity, metadata and flags but no resolution state (URLs, step lists, attempt
     * counters, forcedStep), so the copy starts resolving from scratch with the defaults.
     */
    public StreamResolver(StreamResolver original) {
        this.randomKey = original.randomKey;
        this.query = original.query;
        this.title = original.title;
        this.displayName = original.displayName;
        this.artist = original.artist;
        this.pageUrl = original.pageUrl;
        this.album = original.album;
        this.subtitle = original.subtitle;
        this.duration = original.duration;
        this.coverUrl = original.coverUrl;
        this.quality = original.quality;
        this.sequence = original.sequence;
        this.sessionId = original.sessionId;
        this.width = original.width;
        this.height = original.height;
        this.mime = original.mime;
        this.extra = original.extra;
        this.isVideo = original.isVideo;
        this.isLive = original.isLive;
        this.useProxy = original.useProxy;
        this.checked = original.checked;
        this.ready = original.ready;
        this.paused = original.paused;
        this.preferred = original.preferred;
    }

    /**
     * Builds a fully described item with a fresh randomKey; unlike the four-argument constructor,
     * its sign is never flipped, so it is always non-negative here.
     */
    public StreamResolver(int sessionId, String query, String displayName, String title, String artist, String pageUrl, String album, float duration, String coverUrl, String quality, boolean isVideo, boolean useProxy) {
        this.randomKey = (int) (Math.random() * Integer.MAX_VALUE);
        this.sessionId = sessionId;
        this.query = query;
        this.title = displayName;
        this.displayName = title;
        this.artist = artist;
        this.pageUrl = pageUrl;
        this.album = album;
        this.duration = duration;
        this.coverUrl = coverUrl;
        this.quality = quality;
        this.isVideo = isVideo;
        this.useProxy = useProxy;
    }

    /**
     * On success the index becomes lastSuccessStep and is added to succeededSteps unless it is
     * already there; on failure currentStep is cleared and the index is added to failedSteps once.
     */
    private void recordStep(boolean succeeded, int step) {
        if (succeeded) {
            this.lastSuccessStep = step;
            if (!this.succeededSteps.contains(step)) {
                this.succeededSteps.add(step);
                this.currentStep = -1;
            }
        } else {
            this.currentStep = -1;
            if (!this.failedSteps.contains(step)) {
                this.failedSteps.add(step);
            }
        }
    }

    /**
     * Entry i wraps the resolver for step i and records its outcome under the same i, which is the
     * numbering used by forcedStep, AppUtils.getStepOrder and the disabled list. There are six
     * entries, so valid indexes are 0 to 5. Each entry broadcasts before its resolver runs and
     * again after recordStep, so listeners see the state before the attempt and after its outcome.
     */
    public final ResolveStep[] steps = {
            new ResolveStep() {
                @Override
                public boolean run(LocalBroadcastManager broadcaster, Context ctx) throws InterruptedIOException, InterruptedException {
                    broadcastState(broadcaster);
                    boolean result = resolveViaCachedApi(ctx);
                    recordStep(result, 0);
                    broadcastState(broadcaster);
                    return result;
                }
            },
            new ResolveStep() {
                @Override
                public boolean run(LocalBroadcastManager broadcaster, Context ctx) {
                    broadcastState(broadcaster);
                    boolean result = resolveViaJsonApi(ctx);
                    recordStep(result, 1);
                    broadcastState(broadcaster);
                    return result;
                }
            },
            new ResolveStep() {
                @Override
                public boolean run(LocalBroadcastManager broadcaster, Context ctx) throws InterruptedIOException, InterruptedException {
                    broadcastState(broadcaster);
                    boolean result = resolveViaPolling(ctx);
                    recordStep(result, 2);
                    broadcastState(broadcaster);
                    return result;
                }
            },
            new ResolveStep() {
                @Override
                public boolean run(LocalBroadcastManager broadcaster, Context ctx) throws InterruptedIOException, InterruptedException {
                    broadcastState(broadcaster);
                    boolean result = resolveViaSearchPage(ctx);
                    recordStep(result, 3);
                    broadcastState(broadcaster);
                    return result;
                }
            },
            new ResolveStep() {
                @Override
                public boolean run(LocalBroadcastManager broadcaster, Context ctx) throws InterruptedIOException, InterruptedException {
                    broadcastState(broadcaster);
                    boolean valueResult;
                    try {
                        valueResult = scanPageLinks(ctx, false);
                    } catch (InterruptedIOException | InterruptedException e) {
                        // Interruption is rethrown unchanged so runSteps can stop; recordStep is
                        // skipped on that path, so an interrupted step is counted neither as
                        // success nor as failure.
                        e.printStackTrace();
                        throw e;
                    }
                    recordStep(valueResult, 4);
                    broadcastState(broadcaster);
                    return valueResult;
                }
            },
            new ResolveStep() {
                @Override
                public boolean run(LocalBroadcastManager broadcaster, Context ctx) throws InterruptedIOException {
                    broadcastState(broadcaster);
                    boolean result = false;
                    try {
                        result = resolveViaPostApi(ctx);
                    } catch (InterruptedIOException e) {
                        e.printStackTrace();
                        throw e;
                    }
                    recordStep(result, 5);
                    broadcastState(broadcaster);
                    return result;
                }
            }
    };
    /**
     * Page address read by every resolver; the remote services all receive it as one of their
     * request fields.
     */
    String pageUrl;
    String displayName, album;
    String title;
    String artist;
    /**
     * Search text used by step 0 and step 3; it is final and set by every constructor.
     */
    final String query;
    String coverUrl;
    float duration;
    String subtitle;
    private int sequence = 0;
    int sessionId;
    String quality;
    String mime;
    String extra;
    /**
     * Copied by the copy constructor; nothing else in this class reads them.
     */
    private boolean ready = false, paused = false;
    int randomKey;

    /**
     * Returns displayName, which is null for objects built with the one-argument constructor.
     */
    @Override
    public String toString() {
        return displayName;
    }

    /**
     * The action and both extra keys come from string resources. One extra is the fixed int 13 and
     * the other is this object, serialized. A null broadcaster sends nothing, which is how runStep
     * runs steps silently.
     */
    private void broadcastState(LocalBroadcastManager broadcaster) {
        if (broadcaster != null) {
            Intent intent = new Intent(StringResources.getLocalizedString(AppUtils.getAppContext(), R.string.AbruptlyRepublicsRuleThatTraditional));
            intent.putExtra(StringResources.getLocalizedString(AppUtils.getAppContext(), R.string.InterventionGivenRestrictingAffectedThem), 13);
            intent.putExtra(StringResources.getLocalizedString(AppUtils.getAppContext(), R.string.AustraliaBiasOrganisationsWar), this);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * With gateFirstStep set, index 0 is never run: the thread sleeps two seconds and reports
     * success. Any other index runs with a null broadcaster, so no state broadcasts go out. An
     * index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    boolean runStep(int index, Context ctx, boolean gateFirstStep) throws InterruptedIOException, InterruptedException {
        if (gateFirstStep && index == 0) {
            Thread.sleep(2000);
            return true;
        }
        return this.steps[index].run(null, ctx);
    }

    boolean runSteps(LocalBroadcastManager broadcaster, Context ctx, boolean useAltMethod) throws InterruptedException, InterruptedIOException {
        boolean valueResult;
        try {
            // Reset on every call so rounds always count from 1, even on a reused object.
            this.attempt = 1;
            // Alternative mode ignores steps and maxAttempts. scanPageLinks runs in retry mode up
            // to three times: once with attempt at 1, then again as attempt goes to 2 and then 3.
            // A success fills altUrl and keeps the current streamUrl.
            if (useAltMethod) {
                boolean subResult = scanPageLinks(ctx, true);
                while (this.attempt < 3 && !subResult) {
                    subResult = scanPageLinks(ctx, true);
                    this.attempt++;
                }
                return subResult;
            }
            // Indexes listed here are skipped only by the ordered loop below; the forced-step
            // branch ignores them.
            ArrayList<Integer> failedStepsList = AppUtils.getDisabledSteps(ctx);
            // A forced step is repeated up to maxAttempts times, except step 0, which is tried
            // once. For example, with maxAttempts 3 and forcedStep 2, step 2 runs at attempts 1, 2
            // and 3, and then false is returned.
            if (this.forcedStep >= 0) {
                while (this.attempt <= this.maxAttempts) {
                    if (this.steps[this.forcedStep].run(broadcaster, ctx)) {
                        return true;
                    }
                    if (this.forcedStep == 0) {
                        break;
                    }
                    this.attempt++;
                }
                return false;
            }
            valueResult = false;
            while (this.attempt <= this.maxAttempts) {
                // getStepOrder is read again for each position. Its array needs at least six
                // entries, each in the range 0 to 5, or the indexing throws.
                for (int i = 0; i < this.steps.length; i++) {
                    int stepIndex = AppUtils.getStepOrder(ctx)[i];
                    // Skips disabled steps, and also step 0 whenever NetworkHelper reports a
                    // mobile connection. The first step that succeeds ends both the round and the
                    // call.
                    if (!failedStepsList.contains(stepIndex) && (!NetworkHelper.isMobileConnected(ctx) || stepIndex != 0)) {
                        if (steps[stepIndex].run(broadcaster, ctx)) {
                            valueResult = true;
                            break;
                        }
                    }
                }
                if (valueResult) {
                    return valueResult;
                }
                // A round without success counts as one attempt; with maxAttempts 2 the whole
                // order is walked twice before false is returned.
                this.attempt++;
            }
            return valueResult;
        } catch (InterruptedException | InterruptedIOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Not used by steps; it fills resolvedUrl through up to three fallbacks. First comes
     * requestDirectUrl, but only when currentMethod is above 1. Then the page is read through i_2
     * and a host entry is chosen from o(). Last, the b.a.a.c subclass is run and polled for up to
     * 15 seconds. Each candidate counts only if its probe reports a positive length.
     */
    boolean resolveByPage(final Context ctx, final boolean preferHd, final boolean allowDash, int currentMethod) throws InterruptedException, InterruptedIOException {
        // Cleared first so the polling loop further down can tell when the parser callback has
        // written a value.
        this.resolvedUrl = null;

        if (currentMethod > 1)
            this.resolvedUrl = requestDirectUrl(ctx, currentMethod);

        if (this.resolvedUrl != null)
            return true;

        // True when the HD setting is on and preferHd is set, or when the DASH setting is on and
        // allowDash is set. The parser callback below repeats the same test.
        boolean useDash = (AppUtils.isHdEnabled(ctx) && preferHd) || (AppUtils.isDashEnabled(ctx) && allowDash);

        try {
            org.d.a.a.h.c doc = i_2.a(0).c(this.pageUrl);
            doc.b();
            org.d.a.a.h.h host = null;

            // Takes the first usable stream, then moves on to later ones that match the wanted format
            for (Iterator it = doc.o().iterator(); it.hasNext(); ) {
                org.d.a.a.h.h el = (org.d.a.a.h.h) it.next();

                if (!el.e()) {
                    if (host == null) {
                        host = el;
                        continue;
                    }

                    // After the first entry whose e() is false, a later entry replaces host only
                    // if its d() equals one resource value, or a second resource value when
                    // useDash is on. So the last matching entry wins, and the first entry stays
                    // when nothing matches.
                    if ((!useDash || !el.d().equals(StringResources.getLocalizedString(ctx, R.string.AssociateSetJoiningPortugal))) && !el.d().equals(StringResources.getLocalizedString(ctx, R.string.ResultUseAlreadyBritish)))
                        continue;

                    host = el;
                }
            }

            // The chosen entry's a() is taken as the URL and returned only when the probe gives a
            // positive length; otherwise control continues to the parser fallback.
            if (host != null) {
                this.resolvedUrl = host.a();
                long length;

                try {
                    length = NetworkHelper.probeContentLength(this.resolvedUrl, this.verifyTls, false, this.connectionRef, 50);
                } catch (InterruptedIOException e) {
                    e.printStackTrace();
                    throw e;
                }

                if (length > 0) {
                    return true;
                }
            }
        } catch (org.d.a.a.b.b_2 e) {
                e.printStackTrace();
        } catch (IOException e) {
                NetworkHelper.rethrowInterrupt(e);
                e.printStackTrace();
        }

        // The b.a.a.c subclass forwards onPostExecute's result to a(list). That override calls the
        // superclass handler, then cancel(true) and onCancelled(), which the wait loop detects
        // through isCancelled(). The three-argument a picks the URL from the keyed list.
        b.a.a.c parser = new b.a.a.c(ctx) {
            @Override
            protected void onPostExecute(Object list) {
                a((SparseArray<b.a.a.d>) list);
            }

            @Override
            protected void a(SparseArray<b.a.a.d> list) {
                super.a(list);
                cancel(true);
                onCancelled();
            }

            @Override
            public void a(SparseArray<b.a.a.d> sparseArray, b.a.a.b_2 meta) {
                // Starts at key 18 and switches to 22 under the same HD or DASH condition as
                // useDash, falling back to 18 when 22 has no entry. If the chosen key is also
                // missing, resolvedUrl stays null. For example, with HD on, preferHd true and only
                // key 18 present, key 18 is used.
                int selectedFormat = 18;

                if (sparseArray != null) {
                    if ((AppUtils.isHdEnabled(ctx) && preferHd) || (AppUtils.isDashEnabled(ctx) && allowDash))
                        selectedFormat = 22;

                    if (selectedFormat == 22 && sparseArray.get(22) == null)
                        selectedFormat = 18;

                    if (sparseArray.get(selectedFormat) != null)
                        StreamResolver.this.resolvedUrl = sparseArray.get(selectedFormat).a();
                }
            }
        };

        // Both flags are false here, whereas scanPageLinks starts the same kind of parser with
        // true and true.
        parser.a(this.pageUrl, false, false);
        long startTime = System.currentTimeMillis();

        // Waits in 100 ms slices until the callback sets resolvedUrl, more than 15 seconds pass,
        // or the parser is cancelled; that is about 150 slices at most.
        while (this.resolvedUrl == null)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                throw e;
            }

            if ((AppUtils.secondsSince(startTime) > 15) || parser.isCancelled())
            {
                break;
            }
        }

        // The parser result must also probe to a positive length; otherwise resolvedUrl is set
        // back to null so callers can test it.
        long length = 0;

        try
        {
            length = NetworkHelper.probeContentLength(this.resolvedUrl, this.verifyTls, false, this.connectionRef, 50);
        }
        catch (InterruptedIOException e)
        {
            e.printStackTrace();
            throw e;
        }

        if (length > 0)
        {
            return true;
        }

        this.resolvedUrl = null;

        return false;
    }

    /**
     * Resolves through a remote conversion service using form POSTs. A first request carries a
     * fixed field set, and an optional second one carries four values copied from the first reply.
     * A status request is then polled at serviceUrl, a final value is posted to a second endpoint,
     * and a resource regex extracts the URL from that reply. The URL is returned only when its
     * probe length is positive; that length is stored in latency. Any exception, including
     * interruption, yields null.
     */
    private String requestDirectUrl(Context context, int method) {
        String transferBase = StringResources.getLocalizedString(context, R.string.EnsuringSubmitsAcrossUkraine);
        String keyPart = StringResources.getLocalizedString(context, R.string.SpokespersonSubmissionRequires);
        String detailsSuffix = StringResources.getLocalizedString(context, R.string.OfficialFamousGraphicMillennium);
        String mediaReady;
        org.json.JSONObject parsed;

        try {

            Map<String, String> fetchForm = new HashMap<>();

            fetchForm.put(StringResources.getLocalizedString(context, R.string.IntroducedIbaMidsAlongRelatively), StringResources.getLocalizedString(context, R.string.GreeceHeardManipulatedImposed));
            // Every field key is transferBase + keyPart + a varying name + detailsSuffix. Compared
            // with resolveViaJsonApi's form, one value comes from a different resource, another is
            // 1920 and 1080 joined by a resource separator, and one flag is true instead of false.
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.SpinoffsAssociatedLaterProvideNative) + detailsSuffix, String.valueOf(1));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.FinalRatherMinisterArc) + detailsSuffix, pageUrl);
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.EarlyContributingJudgesSuitableJudges) + detailsSuffix, StringResources.getLocalizedString(context, R.string.InterventionProcedurePutin));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.IntroducedCommercialInfluence) + detailsSuffix, StringResources.getLocalizedString(context, R.string.StartingPowerOfficers));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.TransportRockCapital) + detailsSuffix, String.valueOf(0));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.HoldsThirteenCoincideExtremely) + detailsSuffix, String.valueOf(1920) + StringResources.getLocalizedString(context, R.string.VoicesHimCannotEligibleExperimented) + String.valueOf(1080));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.NonvocalAlreadyAccreditedComplex) + detailsSuffix, String.valueOf(0));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.TotalledAdvantageSwitzerlandtheNorTake) + detailsSuffix, String.valueOf(0));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.BoomRichardsConsideredWellknownGermany) + detailsSuffix, StringResources.getLocalizedString(context, R.string.ConfirmedNightclubAwardsPlaces));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.LessUseCornelisQualifiersNotable) + detailsSuffix, String.valueOf(0));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.LikelyAccompanyingFourthSimplyBooed) + detailsSuffix, String.valueOf(-1));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.AccreditedManyJudgesAdvertisingNonqualifying) + detailsSuffix, String.valueOf(-1));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.TimesAfternoonRecorded) + detailsSuffix, String.valueOf(-1));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.TakesMoreDragovicBecoming) + detailsSuffix, String.valueOf(-1));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.ShortScoredWinningMemberOptional) + detailsSuffix, String.valueOf(true));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.BrotherhoodPoleRoomsGrown) + detailsSuffix, String.valueOf(-1));


            mediaReady = NetworkHelper.postForm(StringResources.getLocalizedString(context, R.string.MarcelArgueReach), fetchForm, null);

            // The reply must be JSON holding an object under the resource key; if it does not,
            // JSONException is thrown and the method returns null.
            parsed = new org.json.JSONObject(mediaReady).getJSONObject(StringResources.getLocalizedString(context, R.string.WestParticipateeligibilityRelativelyFrench));

            String serviceUrl;
            // A non-"0" value under the first key lets serviceUrl be read from this reply.
            // Otherwise four fields are copied from the reply into the form and the request is
            // sent again.
            if (parsed.has(StringResources.getLocalizedString(context, R.string.NorTookRound)) && !parsed.getString(StringResources.getLocalizedString(context, R.string.NorTookRound)).equals(String.valueOf(0))) {
                parsed.getString(StringResources.getLocalizedString(context, R.string.NorTookRound));
                serviceUrl = parsed.getString(StringResources.getLocalizedString(context, R.string.EbusBoundaryAssociate));
            } else {

                String relativeUrl = parsed.getString(StringResources.getLocalizedString(context, R.string.DominatedVickyNorCombined));
                String thumbnail = parsed.getString(StringResources.getLocalizedString(context, R.string.GeographicallyAftershowElaborateCroatiaTop));
                serviceUrl = parsed.getString(StringResources.getLocalizedString(context, R.string.EbusBoundaryAssociate));
                String params = parsed.getString(StringResources.getLocalizedString(context, R.string.HaventMembersHeard));

                String metaLevel = StringResources.getLocalizedString(context, R.string.CareersEuropeanCornelisSponsoredVery);
                String hlsPlaylistUrl = StringResources.getLocalizedString(context, R.string.IntroducedIbaMidsAlongRelatively);
                // put replaces the value of the key set at the start of the form, so every earlier
                // field is resent together with the four copied ones.
                fetchForm.put(hlsPlaylistUrl, metaLevel);
                fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.DominatedVickyNorCombined) + detailsSuffix, relativeUrl);
                fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.GeographicallyAftershowElaborateCroatiaTop) + detailsSuffix, thumbnail);
                fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.EbusBoundaryAssociate) + detailsSuffix, serviceUrl);
                fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.HaventMembersHeard) + detailsSuffix, params);

                mediaReady = NetworkHelper.postForm(StringResources.getLocalizedString(context, R.string.MarcelArgueReach), fetchForm, null);

                new org.json.JSONObject(mediaReady).getJSONObject(StringResources.getLocalizedString(context, R.string.WestParticipateeligibilityRelativelyFrench)).getString(StringResources.getLocalizedString(context, R.string.NorTookRound));

            }

            // Polls the job status; the countdown restarts whenever the reported status changes
            int remainingPolls = 5;
            // The same form is reused for the status request, with only its first field switched
            // to another resource value.
            fetchForm.put(StringResources.getLocalizedString(context, R.string.IntroducedIbaMidsAlongRelatively), StringResources.getLocalizedString(context, R.string.FacilityOfficersStart));
            mediaReady = NetworkHelper.postForm(serviceUrl + StringResources.getLocalizedString(context, R.string.UnlikelyComplexPyrotechnicsIncidentAccredited) + StringResources.getLocalizedString(context, R.string.CitedReferenceFifteen), fetchForm, null);
            parsed = new org.json.JSONObject(mediaReady).getJSONObject(StringResources.getLocalizedString(context, R.string.WestParticipateeligibilityRelativelyFrench));

            // A status equal to this resource value ends the method at once with null.
            if (parsed.getString(StringResources.getLocalizedString(context, R.string.ThroughoutAffectedPromptedScoresInauguration)).equals(StringResources.getLocalizedString(context, R.string.MerelySportsReactions))) {
                return null;
            }

            // Waits 2 seconds between requests. With no change in the reply this makes at most 5
            // extra requests, about 10 seconds; each change resets the budget to 10. The loop ends
            // on the other status value or an empty budget, and either way the method continues.
            while (!parsed.getString(StringResources.getLocalizedString(context, R.string.ThroughoutAffectedPromptedScoresInauguration)).equals(StringResources.getLocalizedString(context, R.string.SupplySixteenOpposedAllegedMethod)) && remainingPolls > 0) {
                Thread.sleep(2000);
                remainingPolls--;
                String pollResult = NetworkHelper.postForm(serviceUrl + StringResources.getLocalizedString(context, R.string.UnlikelyComplexPyrotechnicsIncidentAccredited) + StringResources.getLocalizedString(context, R.string.CitedReferenceFifteen), fetchForm, null);
                org.json.JSONObject latest = new org.json.JSONObject(pollResult).getJSONObject(StringResources.getLocalizedString(context, R.string.WestParticipateeligibilityRelativelyFrench));
                if (!latest.toString().equals(parsed.toString())) {
                    remainingPolls = 10;
                    parsed = latest;
                }
            }

            // The first field is switched again and the form posted; the value under the first key
            // of the reply then becomes the value of another field before the post to the second
            // endpoint.
            fetchForm.put(StringResources.getLocalizedString(context, R.string.IntroducedIbaMidsAlongRelatively), StringResources.getLocalizedString(context, R.string.CareerNonparticipationRarelyCommenced));
            mediaReady = NetworkHelper.postForm(StringResources.getLocalizedString(context, R.string.MarcelArgueReach), fetchForm, null);
            mediaReady = new org.json.JSONObject(mediaReady).getJSONObject(StringResources.getLocalizedString(context, R.string.WestParticipateeligibilityRelativelyFrench)).getString(StringResources.getLocalizedString(context, R.string.NorTookRound));

            fetchForm.put(StringResources.getLocalizedString(context, R.string.WellknownWellknownTapes), mediaReady);

            String mediaStream = NetworkHelper.postForm(StringResources.getLocalizedString(context, R.string.PerformancesAlexanderNonenglishspeakingGestures), fetchForm, null);
            // find()'s result is not checked; when nothing matches, group(1) throws
            // IllegalStateException, which the catch below turns into null.
            Pattern urlPattern = Pattern.compile(StringResources.getLocalizedString(context, R.string.KaupersinExcitingPose));
            Matcher matcher = urlPattern.matcher(mediaStream);
            matcher.find();
            String directUrl = matcher.group(1);
            long length = NetworkHelper.probeContentLength(directUrl, this.verifyTls, false, this.connectionRef, 50);

            if (length > 0) {
                // Stores the probed content length, the same value every successful step puts into
                // latency.
                latency = length;

                return directUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Step 1 runs the same request chain as requestDirectUrl but without status polling. It sends
     * the first POST and, when needed, the second POST with four copied fields. The value under
     * the first key then goes to the second endpoint, and the regex match is probed. Success sets
     * streamUrl, resolved and latency.
     */
    private boolean resolveViaJsonApi(Context context) {
        this.currentStep = 1;

        String transferBase = StringResources.getLocalizedString(context, R.string.EnsuringSubmitsAcrossUkraine);
        String keyPart = StringResources.getLocalizedString(context, R.string.SpokespersonSubmissionRequires);
        String detailsSuffix = StringResources.getLocalizedString(context, R.string.OfficialFamousGraphicMillennium);
        String relativeUrl, thumbnail, streamUrl, params;
        org.json.JSONObject parsed;
        String mediaReady;

        try {
            Matcher matcher;

            this.currentStep = 1;

            Map<String, String> fetchForm = new HashMap<>();

            String metaLevel = StringResources.getLocalizedString(context, R.string.GreeceHeardManipulatedImposed);
            String hlsPlaylistUrl = StringResources.getLocalizedString(context, R.string.IntroducedIbaMidsAlongRelatively);
            fetchForm.put(hlsPlaylistUrl, metaLevel);
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.SpinoffsAssociatedLaterProvideNative) + detailsSuffix, String.valueOf(1));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.FinalRatherMinisterArc) + detailsSuffix, pageUrl);
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.EarlyContributingJudgesSuitableJudges) + detailsSuffix, StringResources.getLocalizedString(context, R.string.InterventionProcedurePutin));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.IntroducedCommercialInfluence) + detailsSuffix, StringResources.getLocalizedString(context, R.string.SmsIssuesUse));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.TransportRockCapital) + detailsSuffix, String.valueOf(0));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.HoldsThirteenCoincideExtremely) + detailsSuffix, String.valueOf(-1));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.NonvocalAlreadyAccreditedComplex) + detailsSuffix, String.valueOf(0));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.TotalledAdvantageSwitzerlandtheNorTake) + detailsSuffix, String.valueOf(0));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.BoomRichardsConsideredWellknownGermany) + detailsSuffix, StringResources.getLocalizedString(context, R.string.ConfirmedNightclubAwardsPlaces));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.LessUseCornelisQualifiersNotable) + detailsSuffix, String.valueOf(0));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.LikelyAccompanyingFourthSimplyBooed) + detailsSuffix, String.valueOf(-1));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.AccreditedManyJudgesAdvertisingNonqualifying) + detailsSuffix, String.valueOf(-1));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.TimesAfternoonRecorded) + detailsSuffix, String.valueOf(-1));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.TakesMoreDragovicBecoming) + detailsSuffix, String.valueOf(-1));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.ShortScoredWinningMemberOptional) + detailsSuffix, String.valueOf(false));
            fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.BrotherhoodPoleRoomsGrown) + detailsSuffix, String.valueOf(-1));

            mediaReady = NetworkHelper.postForm(StringResources.getLocalizedString(context, R.string.MarcelArgueReach), fetchForm, null);

            parsed = new org.json.JSONObject(mediaReady).getJSONObject(StringResources.getLocalizedString(context, R.string.WestParticipateeligibilityRelativelyFrench));
            // A non-"0" value under the first key is used directly; otherwise the second request
            // supplies it.
            if (parsed.has(StringResources.getLocalizedString(context, R.string.NorTookRound)) && !parsed.getString(StringResources.getLocalizedString(context, R.string.NorTookRound)).equals(String.valueOf(0))) {
                mediaReady = parsed.getString(StringResources.getLocalizedString(context, R.string.NorTookRound));
            } else {
                relativeUrl = parsed.getString(StringResources.getLocalizedString(context, R.string.DominatedVickyNorCombined));
                thumbnail = parsed.getString(StringResources.getLocalizedString(context, R.string.GeographicallyAftershowElaborateCroatiaTop));
                streamUrl = parsed.getString(StringResources.getLocalizedString(context, R.string.EbusBoundaryAssociate));
                params = parsed.getString(StringResources.getLocalizedString(context, R.string.HaventMembersHeard));
                // The first field is removed and put back with a new value; every other field of
                // the first request stays in the form and is sent again.
                fetchForm.remove(StringResources.getLocalizedString(context, R.string.IntroducedIbaMidsAlongRelatively));
                metaLevel = StringResources.getLocalizedString(context, R.string.CareersEuropeanCornelisSponsoredVery);
                hlsPlaylistUrl = StringResources.getLocalizedString(context, R.string.IntroducedIbaMidsAlongRelatively);
                fetchForm.put(hlsPlaylistUrl, metaLevel);
                fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.DominatedVickyNorCombined) + detailsSuffix, relativeUrl);
                fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.GeographicallyAftershowElaborateCroatiaTop) + detailsSuffix, thumbnail);
                fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.EbusBoundaryAssociate) + detailsSuffix, streamUrl);
                fetchForm.put(transferBase + keyPart + StringResources.getLocalizedString(context, R.string.HaventMembersHeard) + detailsSuffix, params);
                mediaReady = NetworkHelper.postForm(StringResources.getLocalizedString(context, R.string.MarcelArgueReach), fetchForm, null);
                parsed = new org.json.JSONObject(mediaReady).getJSONObject(StringResources.getLocalizedString(context, R.string.WestParticipateeligibilityRelativelyFrench));
                mediaReady = parsed.getString(StringResources.getLocalizedString(context, R.string.NorTookRound));
            }



            fetchForm.put(StringResources.getLocalizedString(context, R.string.WellknownWellknownTapes), mediaReady);

            // find()'s result is not checked, so a reply without a match throws at group(1) and
            // ends in false through the catch.
            String mediaStream = NetworkHelper.postForm(StringResources.getLocalizedString(context, R.string.PerformancesAlexanderNonenglishspeakingGestures), fetchForm, null);
            Pattern urlPattern = Pattern.compile(StringResources.getLocalizedString(context, R.string.KaupersinExcitingPose));
            matcher = urlPattern.matcher(mediaStream);
            matcher.find();
            String directUrl = matcher.group(1);
            long length = NetworkHelper.probeContentLength(directUrl, this.verifyTls, false, this.connectionRef, 50);

            if (length > 0) {
                this.streamUrl = directUrl;
                this.resolved = true;
                this.latency = length;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Step 2 posts pageUrl and a fixed value to a gateway and forwards the reply's nested members
     * to a query endpoint, which returns a token. The method then repeatedly GETs that endpoint
     * with the token appended until the status equals a resource value. Another member of the last
     * reply is probed as the stream URL.
     */
    private boolean resolveViaPolling(Context context) throws InterruptedIOException, InterruptedException {
        this.currentStep = 2;

        Map<String, String> form = new HashMap<>();

        Iterator it;
        String contentResult;
        String encrypted;
        String cleanPageUrl;
        Object value;
        // Base poll budget. Polls run 1 second apart, and a changed status resets the budget to
        // twice this value, 20.
        final int maxRetries = 10;
        String cleanPageUrlResult;
        org.json.JSONObject parsed;
        String mediaReady;
        String promiseToken;
        int retries;

        form.put(StringResources.getLocalizedString(context, R.string.RatherPeriodsCentraliseSentAttempt), StringResources.getLocalizedString(context, R.string.SmsIssuesUse));
        form.put(StringResources.getLocalizedString(context, R.string.CallYearsRepublics), this.pageUrl);

        Map<String, String> nestedMap;

        try {
            String gateway = StringResources.getLocalizedString(context, R.string.RelativelyDroppedFansSurvivedUkrainian);
            // cleanPageUrl holds the last status seen; because it starts null, the first poll
            // always counts as a change. When the status never changes after that, the loop makes
            // 1 + 20 polls, about 21 seconds.
            cleanPageUrl = null;
            contentResult = NetworkHelper.postForm(gateway, form, null);
            org.json.JSONObject nested = new org.json.JSONObject(contentResult).getJSONObject(StringResources.getLocalizedString(context, R.string.DecemberOutThenceMoreQuestions));
            nestedMap = new HashMap<>();

            // Only the string values are forwarded to the next request
            it = nested.keys();
            while (it.hasNext()) {
                // Keys from JSONObject.keys() are cast to String; each key is read back with get
                // so its value's type can be checked.
                encrypted = (String) it.next();
                value = nested.get(encrypted);
                if (value instanceof String) {
                    nestedMap.put(encrypted, (String) value);
                }
            }

            String queryEndpoint = StringResources.getLocalizedString(context, R.string.ContributionsTechnologyWithoutScoredSummer);
            contentResult = NetworkHelper.postForm(queryEndpoint, nestedMap, null);
            promiseToken = new org.json.JSONObject(contentResult).getString(StringResources.getLocalizedString(context, R.string.DecemberOutThenceMoreQuestions));
            // The token is appended directly to the endpoint string, with no separator added here.
            mediaReady = NetworkHelper.fetchContent(StringResources.getLocalizedString(context, R.string.ContributionsTechnologyWithoutScoredSummer) + promiseToken);
            parsed = new org.json.JSONObject(mediaReady).getJSONObject(StringResources.getLocalizedString(context, R.string.DecemberOutThenceMoreQuestions));
            retries = maxRetries;


            while (!parsed.getString(StringResources.getLocalizedString(context, R.string.ThroughoutAffectedPromptedScoresInauguration)).equals(StringResources.getLocalizedString(context, R.string.AdvertisingContributionsFrom))) {
                if (retries <= 0)
                    break;

                Thread.sleep(1000);
                retries--;

                mediaReady = NetworkHelper.fetchContent(StringResources.getLocalizedString(context, R.string.ContributionsTechnologyWithoutScoredSummer) + promiseToken);
                parsed = new org.json.JSONObject(mediaReady).getJSONObject(StringResources.getLocalizedString(context, R.string.DecemberOutThenceMoreQuestions));
                cleanPageUrlResult = parsed.getString(StringResources.getLocalizedString(context, R.string.ThroughoutAffectedPromptedScoresInauguration));

                if (!cleanPageUrlResult.equals(cleanPageUrl)) {
                    cleanPageUrl = cleanPageUrlResult;
                    retries = maxRetries * 2;
                }
            }

            // Reached both on the done status and when the budget runs out; the URL member is read
            // either way, and when it is absent JSONException leads to false.
            mediaReady = parsed.getString(StringResources.getLocalizedString(context, R.string.WonalthoughRelativelyFinal));

            long length = NetworkHelper.probeContentLength(mediaReady, this.verifyTls, false, this.connectionRef, 50);

            if (length > 0) {
                this.streamUrl = mediaReady;
                this.resolved = true;
                this.latency = length;
                return true;
            }
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw e;
        } catch (Error | Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Step 3 fetches a search page built from a format resource and query, and takes a base URL
     * from regex group 1. It then repeatedly fetches that base plus a second formatted path,
     * passing two params, until the body starts with a completion prefix. The text after a
     * separator is probed as the stream URL.
     */
    private boolean resolveViaSearchPage(Context context) throws InterruptedIOException, InterruptedException {
        Map<String, String> params;
        try {
            this.currentStep = 3;
            long startTime = System.currentTimeMillis();
            // Inactivity limit: 10 seconds without a changed response, raised to 30 seconds once
            // any response starts with a particular prefix. The clock restarts on each change.
            int timeoutMs = 10000;

            String cacheKey = String.format(StringResources.getLocalizedString(context, R.string.LargerGroupGreatestTheatricsOrganisation), StringResources.getLocalizedString(context, R.string.SmsIssuesUse), this.query);

            String searchRawContent = NetworkHelper.fetchContent(cacheKey);

            // A null search response, or no regex match further down, ends the step with false
            // before any polling.
            if (searchRawContent == null)
                return false;

            Pattern pattern = Pattern.compile(StringResources.getLocalizedString(context, R.string.CampeyFinalbecauseWinsProgrammeSuccessful));
            Matcher matcher = pattern.matcher(searchRawContent);

            String language;
            if (matcher.find()) {
                language = String.format(StringResources.getLocalizedString(context, R.string.IrelandSeparatelyIngvarItalyfromSometimes), StringResources.getLocalizedString(context, R.string.SmsIssuesUse), this.query);

                params = new HashMap<>();
                // Built from the same format and arguments as cacheKey, so one param carries the
                // search URL itself and the other carries the host of the polling URL.
                String headCacheKey = String.format(StringResources.getLocalizedString(context, R.string.LargerGroupGreatestTheatricsOrganisation), StringResources.getLocalizedString(context, R.string.SmsIssuesUse), this.query);

                params.put(StringResources.getLocalizedString(context, R.string.TapesTextParticular), headCacheKey);
                // The host comes from the full polling URL, group 1 plus the formatted path; a
                // malformed result throws MalformedURLException and the step returns false.
                String authority = new URL(matcher.group(1) + language).getHost();
                params.put(StringResources.getLocalizedString(context, R.string.EndRecordedMakeContinentDue), authority);

                language = matcher.group(1) + language;
            } else {
                return false;
            }

            String currentContent = NetworkHelper.fetchContentWithHeaders(language, params);

            if (currentContent == null)
                return false;

            // Polls until the response reports completion; the timeout restarts whenever the response changes
            while (!currentContent.toLowerCase(Locale.ENGLISH).startsWith(StringResources.getLocalizedString(context, R.string.SingingIntroductionWell))) {
                Thread.sleep(1000);
                String nextContent = NetworkHelper.fetchContentWithHeaders(language, params);

                if (nextContent != null && !nextContent.equals(currentContent)) {
                    startTime = System.currentTimeMillis();

                    // A changed response that starts with this other prefix is also accepted as
                    // final, ending the loop without the completion prefix.
                    if (nextContent.toLowerCase(Locale.ENGLISH).startsWith(StringResources.getLocalizedString(context, R.string.MaltaMindsInsteadAndFlowers))) {
                        currentContent = nextContent;
                        break;
                    }

                    currentContent = nextContent;
                }

                // Applies on any poll whose body has this prefix, changed or not, and the limit
                // never drops back to 10 seconds within the call.
                if (nextContent != null && nextContent.toLowerCase(Locale.ENGLISH).startsWith(StringResources.getLocalizedString(context, R.string.SpecialisedEdtPartMonthHead)))
                    timeoutMs = 30000;

                long elapsed = System.currentTimeMillis() - startTime;

                if (elapsed > timeoutMs)
                    return false;
            }


            // Pattern.quote makes the separator literal. For example, "A", separator, "B",
            // separator, "C" yields "B"; fewer than two parts means false.
            String[] splitContent = currentContent.split(Pattern.quote(StringResources.getLocalizedString(context, R.string.CreatesParticipateeligibilitySuccessfulListPopular)));

            if (splitContent.length < 2)
                return false;

            String directUrl = splitContent[1];
            long length = NetworkHelper.probeContentLength(directUrl, this.verifyTls, false, this.connectionRef, 50);

            if (length > 0) {
                this.resolved = true;
                this.streamUrl = directUrl;
                this.latency = length;
                return true;
            }

            return false;
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            throw e;
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw e;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Step 0 obtains an app key, caching it in the default shared preferences with a timestamp,
     * and fetches a formatted URL built from query and that key. A reply code of 100 carries a URL
     * that is rebuilt and probed. Two preference counters track how many calls reached the request
     * and how many succeeded.
     */
    private boolean resolveViaCachedApi(Context context) throws InterruptedIOException, InterruptedException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to 0 when nothing is stored, so the first call on a device always fetches a new
        // key.
        long lastFetchTime = prefs.getLong(StringResources.getLocalizedString(context, R.string.DelegationsComposersTurnMysenTimes), 0);

        long elapsed = System.currentTimeMillis() - lastFetchTime;

        String appKey = null;

        // The key is fetched again only after the cached one is older than 90 minutes
        if (elapsed > 5400000L) {
            // The request carries query, the package name and query encrypted by AesHelper as hex.
            // If encryption throws, that third field is left out but the request is still sent.
            Map<String, String> nameValuePairs = new HashMap<>();

            try {
                nameValuePairs.put(StringResources.getLocalizedString(context, R.string.PolicyStatedHighlighted), this.query);
                nameValuePairs.put(StringResources.getLocalizedString(context, R.string.ShuttlebusTermOriginal), "com.galdarix.soundpop");
                byte[] encryptedBytes = (new AesHelper()).encrypt(this.query);
                nameValuePairs.put(StringResources.getLocalizedString(context, R.string.DelegateArewithWherever), AesHelper.toHexString(encryptedBytes));
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }

            String fullCacheKey;
            try {
                fullCacheKey = StringResources.getLocalizedString(context, R.string.PrimeNeverthelessVillageDedicatedBig) + StringResources.getLocalizedString(context, R.string.DedicatedEdtThenceRecorded);
                appKey = NetworkHelper.postForm(fullCacheKey, nameValuePairs, null);
                AesHelper crypto = new AesHelper();
                // The reply is decrypted and its last two characters dropped. Only a non-empty key
                // is saved, together with the current time, which restarts the 90-minute window. A
                // failed fetch leaves the old timestamp, so the next call tries again.
                appKey = new String(crypto.decrypt(appKey));
                appKey = appKey.substring(0, appKey.length() - 2);
                if (StringUtils.isNotEmpty(appKey)) {
                    prefs.edit().putString(StringResources.getLocalizedString(context, R.string.MaximumSideBoom), appKey).putLong(StringResources.getLocalizedString(context, R.string.DelegationsComposersTurnMysenTimes), System.currentTimeMillis()).apply();
                }
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
        } else {
            appKey = prefs.getString(StringResources.getLocalizedString(context, R.string.MaximumSideBoom), null);
        }

        if (StringUtils.isEmpty(appKey)) {
            return false;
        }

        String videoResult;
        videoResult = NetworkHelper.fetchContent(String.format(StringResources.getLocalizedString(context, R.string.IsraelWithdrewBubblegumPrecedingCompetition), this.query, appKey));
        boolean isSuccess = false;

        try {
            JSONObject json = new JSONObject(videoResult);

            // Only code 100 counts; any other code leaves isSuccess false without an exception.
            if (json.getInt(StringResources.getLocalizedString(context, R.string.ViaRuleTimeestonia)) == 100) {

                Uri uri = Uri.parse(json.getString(StringResources.getLocalizedString(context, R.string.CallYearsRepublics)));
                String combined = uri.getAuthority() + uri.getPath() + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse) + uri.getQuery();
                String cached = "http://" + combined;

                long length = NetworkHelper.probeContentLength(cached, this.verifyTls, false, this.connectionRef, 50);

                if (length > 0) {

                    this.streamUrl = cached;
                    this.resolved = true;
                    this.lastCheckedAt = System.currentTimeMillis();
                    isSuccess = true;

                } else {
                    isSuccess = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so every call that got past the empty-key check is counted,
            // including ones that hit JSONException or a failed probe.
            int attemptCount = prefs.getInt(StringResources.getLocalizedString(context, R.string.MuchSuitableEventSwitzerlandConditions), 0);

            attemptCount = attemptCount + 1;
            prefs.edit().putInt(StringResources.getLocalizedString(context, R.string.MuchSuitableEventSwitzerlandConditions), attemptCount).apply();
        }

        if (isSuccess) {
            // Incremented only after a positive probe, so the ratio of this counter to the attempt
            // counter is the success rate of step 0.
            int successCount = prefs.getInt(StringResources.getLocalizedString(context, R.string.TracksSameAbsenceJoin), 0);

            successCount = successCount + 1;
            prefs.edit().putInt(StringResources.getLocalizedString(context, R.string.TracksSameAbsenceJoin), successCount).apply();
        }

        return isSuccess;
    }

    /**
     * Serves as step 4 and as the retry mode of runSteps. It first looks for a page link whose
     * lowercased text equals a resource value and probes its a(). If that fails, it runs the
     * b.a.a.c subclass and waits up to 10 seconds for one of four keyed entries. In retry mode a
     * found URL goes to altUrl while streamUrl is restored.
     */
    private boolean scanPageLinks(Context context, boolean isRetry) throws InterruptedIOException, InterruptedException {
        String altUrlTemp = null;
        try {
            if (isRetry) {
                // Retry mode keeps the current streamUrl so it can be put back after the search
                // overwrites the field; normal mode clears it first.
                altUrlTemp = this.streamUrl;
            } else {
                this.streamUrl = null;
                this.currentStep = 4;
            }

            org.d.a.a.h.c doc = i_2.a(0).c(this.pageUrl);
            doc.b();

            for (org.d.a.a.h.a_2 link : doc.n()) {
                String recommendRowId = link.b().toString();
                // Only the link's text is lowercased, using the default locale, and it must equal
                // the resource string exactly; the first matching link wins.
                if (recommendRowId.toLowerCase().equals(StringResources.getLocalizedString(context, R.string.NovemberToiFactEdinburgh))) {
                    this.streamUrl = link.a();
                    break;
                }
            }

            // The probe runs even when no link matched and streamUrl is null; the null test is
            // made afterwards.
            long lengthAlt = NetworkHelper.probeContentLength(this.streamUrl, this.verifyTls, false, this.connectionRef, 50);

            if (this.streamUrl != null && lengthAlt > 0) {
                if (!isRetry) {
                    this.resolved = true;
                    this.latency = lengthAlt;

                    return true;
                }

                // A retry keeps the current stream and stores the new one as the alternative
                this.altUrl = this.streamUrl;
                this.streamUrl = altUrlTemp;

                return true;
            }

            // Cleared so the wait loop below can tell when the parser callback has written a URL.
            this.streamUrl = null;


            b.a.a.c parser = new b.a.a.c(context) {
                @Override
                protected void onPostExecute(Object list) {
                    a((SparseArray<b.a.a.d>) list);
                }

                @Override
                protected void a(SparseArray<b.a.a.d> list) {
                    super.a(list);
                    cancel(true);
                    onCancelled();
                }

                @Override
                public void a(SparseArray<b.a.a.d> sparseArray, b.a.a.b_2 meta) {
                    // Keys are tried in the order 141, 140, 172, 171; if none has an entry,
                    // streamUrl stays null. A non-null meta fills subtitle and mediaType either
                    // way.
                    if (sparseArray != null) {
                        if (sparseArray.get(141) != null) {
                            StreamResolver.this.streamUrl = sparseArray.get(141).a();
                        } else if (sparseArray.get(140) != null) {
                            StreamResolver.this.streamUrl = sparseArray.get(140).a();
                        } else if (sparseArray.get(172) != null) {
                            StreamResolver.this.streamUrl = sparseArray.get(172).a();
                        } else if (sparseArray.get(171) != null) {
                            StreamResolver.this.streamUrl = sparseArray.get(171).a();
                        }
                    }
                    if (meta != null) {
                        StreamResolver.this.subtitle = meta.a();
                        StreamResolver.this.mediaType = meta.b();
                    }
                }
            };

            parser.a(this.pageUrl, true, true);
            long startTime = System.currentTimeMillis();

            // Waits in 1 second slices while streamUrl is null, stopping after more than 10
            // seconds or once the parser is cancelled, so about 11 sleeps at most.
            while (this.streamUrl == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw e;
                }
                if ((AppUtils.secondsSince(startTime) <= 10) && !parser.isCancelled())
                    continue;

                break;
            }

            long length = NetworkHelper.probeContentLength(this.streamUrl, this.verifyTls, false, this.connectionRef, 50);


            // A missing or non-positive probe result leaves streamUrl null and the method returns
            // false below.
            if (this.streamUrl == null || length <= 0) {
                this.streamUrl = null;
            } else {
                if (!isRetry) {
                    this.resolved = true;
                    this.latency = length;

                    return true;
                }

                this.altUrl = this.streamUrl;
                this.streamUrl = altUrlTemp;

                return true;
            }
        } catch (InterruptedException | InterruptedIOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Step 5 chains POSTs, most of which send a JSON string under one form field. The first sends
     * pageUrl with one type value and returns a token. The second sends that token with another
     * type and returns a service URL and a parameter object, which is posted flat to the service.
     * A regex then extracts a long URL, and a final POST must confirm with status 1. The URL
     * formatted from the service URL and long URL is probed with the third probe argument true,
     * unlike the other steps.
     */
    private boolean resolveViaPostApi(Context context) throws InterruptedIOException {
        try {
            this.currentStep = 5;

            org.json.JSONObject form = new JSONObject();
            form.put(StringResources.getLocalizedString(context, R.string.CallYearsRepublics), this.pageUrl);
            form.put(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), StringResources.getLocalizedString(context, R.string.CampeyWishesMeetsInto));
            Map<String, String> nameValuePairs = new HashMap<>();
            nameValuePairs.put(StringResources.getLocalizedString(context, R.string.DecemberOutThenceMoreQuestions), form.toString());

            String feipContent;
            feipContent = NetworkHelper.postForm(StringResources.getLocalizedString(context, R.string.BubblegumCalculatedEarliestPer) + StringResources.getLocalizedString(context, R.string.LawVillageDisplayedAllocate), nameValuePairs, null);
            if (feipContent != null) {
                JSONObject feipObject = new JSONObject(feipContent);

                if (feipObject.has(StringResources.getLocalizedString(context, R.string.JohnnyWideareaComplexOirtEurope))) {

                    String feipToken = feipObject.getString(StringResources.getLocalizedString(context, R.string.JohnnyWideareaComplexOirtEurope));

                    // Removing the type and URL members and then adding the token and a new type
                    // leaves the JSON with exactly those two members.
                    form.remove(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem));
                    form.remove(StringResources.getLocalizedString(context, R.string.CallYearsRepublics));
                    form.put(StringResources.getLocalizedString(context, R.string.WellknownWellknownTapes), feipToken);
                    form.put(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), StringResources.getLocalizedString(context, R.string.RecentlySawFormatTook));
                    nameValuePairs.remove(StringResources.getLocalizedString(context, R.string.DecemberOutThenceMoreQuestions));
                    nameValuePairs.put(StringResources.getLocalizedString(context, R.string.DecemberOutThenceMoreQuestions), form.toString());
                    feipContent = NetworkHelper.postForm(StringResources.getLocalizedString(context, R.string.BubblegumCalculatedEarliestPer) + StringResources.getLocalizedString(context, R.string.LawVillageDisplayedAllocate), nameValuePairs, null);

                    if (feipContent != null) {
                        feipObject = new JSONObject(feipContent);
                        if (feipObject.has(StringResources.getLocalizedString(context, R.string.WhenAutomaticEmerge)) && feipObject.has(StringResources.getLocalizedString(context, R.string.OftenLocatedDontArabicMatter))) {

                            String svcUrl = URLUtil.guessUrl(feipObject.getString(StringResources.getLocalizedString(context, R.string.WhenAutomaticEmerge)));

                            // A non-HTTPS guess has one resource substring replaced with another
                            // before it is used as the base of later requests.
                            if (!URLUtil.isHttpsUrl(svcUrl)) {
                                svcUrl = svcUrl.replace(StringResources.getLocalizedString(context, R.string.MacedoniaPulledProtest), StringResources.getLocalizedString(context, R.string.CountedUnlessHoldsGlensLong));
                            }

                            JSONObject paramsObject = feipObject.getJSONObject(StringResources.getLocalizedString(context, R.string.OftenLocatedDontArabicMatter));

                            // The single JSON field is replaced by the parameter object's members,
                            // each value in its toString() form, so nested values are sent as JSON
                            // text.
                            nameValuePairs.remove(StringResources.getLocalizedString(context, R.string.DecemberOutThenceMoreQuestions));
                            Iterator<String> keys = paramsObject.keys();

                            while (keys.hasNext()) {
                                String key = keys.next();
                                String val = paramsObject.get(key).toString();
                                nameValuePairs.put(key, val);
                            }

                            feipContent = NetworkHelper.postForm(svcUrl + StringResources.getLocalizedString(context, R.string.SynthesisedTrainedBroadcastreadyFranceBangabang), nameValuePairs, null);

                            if (feipContent != null) {

                                Pattern feipPattern = Pattern.compile(StringResources.getLocalizedString(context, R.string.PointsReachFinishingRegularly));
                                Matcher feipMatcher = feipPattern.matcher(feipContent);
                                if (feipMatcher.find()) {
                                    String longUrl = feipMatcher.group(1);


                                    Map<String, String> nameValuePairs2 = new HashMap<>();
                                    JSONObject params = new JSONObject()
                                            .put(StringResources.getLocalizedString(context, R.string.JohnnyWideareaComplexOirtEurope), longUrl)
                                            .put(StringResources.getLocalizedString(context, R.string.InterventionGivenRestrictingAffectedThem), StringResources.getLocalizedString(context, R.string.ParallelMasseArchiving));
                                    nameValuePairs2.put(StringResources.getLocalizedString(context, R.string.DecemberOutThenceMoreQuestions), params.toString());

                                    String result = NetworkHelper.postForm(svcUrl + StringResources.getLocalizedString(context, R.string.LawVillageDisplayedAllocate), nameValuePairs2, null);

                                    if (result != null) {
                                        feipObject = new JSONObject(result);
                                        // The reply must hold a status member equal to 1 and a URL
                                        // member, yet the URL probed is built from svcUrl and
                                        // longUrl rather than read from this reply.
                                        if (feipObject.has(StringResources.getLocalizedString(context, R.string.MovementsSingFirsttime)) && feipObject.getInt(StringResources.getLocalizedString(context, R.string.MovementsSingFirsttime)) == 1 && feipObject.has(StringResources.getLocalizedString(context, R.string.CallYearsRepublics))) {

                                            String resultUrl = (String.format(StringResources.getLocalizedString(context, R.string.VictoryGrandDecideImitatorsInstead), svcUrl, longUrl));
                                            Log.e(TAG, resultUrl);
                                            long lengthAlt2 = NetworkHelper.probeContentLength(resultUrl, this.verifyTls, true, this.connectionRef, 50);


                                            if (lengthAlt2 > 0) {
                                                this.streamUrl = resultUrl;
                                                this.resolved = true;
                                                this.latency = lengthAlt2;

                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Adds one to a preference counter per recorded step, keyed by a resource prefix plus the
     * index; a success at step 3, for example, increments the success prefix followed by "3". It
     * returns at once when both lists are empty. All updates go through one editor and a single
     * apply(). The lists are not cleared, so calling this twice on the same object counts the same
     * outcomes twice.
     */
    void saveStepStats(Context context) {
        if ((this.succeededSteps.size() == 0) && (this.failedSteps.size() == 0)) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        for (Iterator localIterator1 = this.succeededSteps.iterator(); localIterator1.hasNext(); ) {
            int x = ((Integer) localIterator1.next()).intValue();
            // Current values are read from the preferences, not the editor, which is safe here
            // because each index appears at most once per list.
            int xResolvedCount = prefs.getInt(StringResources.getLocalizedString(AppUtils.getAppContext(), R.string.ListedLessDutch) + String.valueOf(x), 0);


            editor.putInt(StringResources.getLocalizedString(AppUtils.getAppContext(), R.string.ListedLessDutch) + String.valueOf(x), xResolvedCount + 1);
        }

        for (Iterator iterator = this.failedSteps.iterator(); iterator.hasNext(); ) {
            int x = ((Integer) iterator.next()).intValue();
            int xFailCount = prefs.getInt(StringResources.getLocalizedString(AppUtils.getAppContext(), R.string.MinoritiesCenturyAwardingRevealing) + String.valueOf(x), 0);
            editor.putInt(StringResources.getLocalizedString(AppUtils.getAppContext(), R.string.MinoritiesCenturyAwardingRevealing) + String.valueOf(x), xFailCount + 1);
        }

        editor.apply();
    }
}
