/*
 * Fetches pages of track search results on an AsyncTask and hands them to a TaskListener as lists
 * of StreamResolver entries. load either starts a new query, clearing the paging state, or asks
 * for the next page of the last one. Each FetchTask first tries a JSON request built with a key
 * from AppState.searchApiKeys, then the extractor obtained from i_2.a(0), then scraping an HTML
 * page, and stops at the first source that returns a non-null list; offline mode replaces all
 * three with a list read from a string resource. The outer fields nextToken, lastQuery, exhausted,
 * searching, page and serverIndex are shared by every task and carry paging state from one call to
 * the next. The regex patterns and duration formats are static and loaded from string resources by
 * the constructor, so a StreamFetcher must be built before any task runs.
 */
package com.galdarix.soundpop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import androidx.core.text.HtmlCompat;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.d.a.a.d_2;
import org.d.a.a.g_2;
import org.d.a.a.i_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class StreamFetcher {
    /**
     * Gets onFinishedWithResult before each fetch starts, then either onItemsLoaded or onCancelled
     * once it ends.
     */
    private final TaskListener listener;
    private final Context context;
    /**
     * Index into AppState.searchApiKeys for the JSON request. It advances while a response is
     * missing or flagged, drops back to 0 once it passes the last key, and also picks the key
     * handed to onItemsLoaded.
     */
    private int serverIndex = 0;
    /**
     * Next-page token shared by all three fetch paths. It is set from the JSON response, from the
     * extractor's result set or from the HTML regex, and is either appended to lastQuery or passed
     * to the handler. A null or empty value means the first page.
     */
    private String nextToken = null;
    /**
     * In the JSON and HTML paths this is the full request string of the first page, to which the
     * token is appended for later pages. In the extractor path it is the query text itself.
     */
    private String lastQuery = null;
    /**
     * Chooses the extractor's b(query) branch over a(query). It is set only when the query is one
     * of the five fixed values, and cleared on each user-initiated extractor fetch.
     */
    private boolean searching = false;
    /**
     * Set when a fetch finds no further page. Next-page requests then return null at once until
     * load(reset) clears it.
     */
    private boolean exhausted = false;
    /**
     * Page number of the current query, -1 until the first reset. Each entry's bitrate is page *
     * 20 plus its position, so page 2, position 5 gives 45.
     */
    private int page = -1;
    private boolean refresh = false;
    
    /**
     * These statics are written by every constructor call, so the resources of the most recently
     * built StreamFetcher apply to all instances.
     */
    private static String noisePattern;
    private static String[] tokenPatterns;
    private static String dayFormat;
    private static String hourFormat;
    private static String minuteFormat;
    
    /**
     * Stores the listener, context and flag, loads the patterns and formats, and sets up the
     * downloader. All of this is repeated on every construction.
     */
    StreamFetcher(TaskListener listener, Context context, boolean refresh) {
        this.listener = listener;
        this.context = context;
        this.refresh = refresh;
        
        // Must compile as a regex. stripMarkup removes the text of its first match before the
        // token patterns run.
        noisePattern = StringResources.getLocalizedString(context, R.string.SixAccordingEnsuring);
        // extractToken tries these in array order. Each must define capture group 1, because
        // group(1) of the first match is returned.
        tokenPatterns = new String[]{
            StringResources.getLocalizedString(context, R.string.WesternAcknowledgeEarly),
            StringResources.getLocalizedString(context, R.string.LebanesePopularlyParticipantsUse),
            StringResources.getLocalizedString(context, R.string.AppearstheWhereDusseldorfExtended),
            StringResources.getLocalizedString(context, R.string.EventimDraftedBooingNeed)
        };
        // formatDuration picks one of these three. The day format takes four long arguments (days,
        // hours, minutes, seconds), the hour format three and the minute format two, always in
        // that order.
        dayFormat = StringResources.getLocalizedString(context, R.string.SpinoffsDontDecided);
        hourFormat = StringResources.getLocalizedString(context, R.string.IsraelsBeenNumber);
        minuteFormat = StringResources.getLocalizedString(context, R.string.ParticipantsLimitAgainIncludedfor);

        // HttpDownloader gets a fresh OkHttpClient.Builder. Its instance is then passed to i_2.a
        // together with the default locale's country and language codes.
        HttpDownloader.init(new OkHttpClient.Builder());
        i_2.a(HttpDownloader.getInstance(), new org.d.a.a.i.a_2(
            Locale.getDefault().getCountry(),
            Locale.getDefault().getLanguage()
        ));
    }
    
    /**
     * With reset, clears the token, exhausted flag and searching, sets page to 0, and runs a
     * user-initiated task with the query. Without reset, increments page and runs a task with no
     * arguments, which every fetch path treats as a request for the next page of lastQuery.
     * lastQuery and serverIndex are not touched here.
     */
    void load(String query, boolean reset) {
        if (reset) {
            nextToken = null;
            exhausted = false;
            page = 0;
            searching = false;
            new FetchTask(true).execute(query);
        } else {
            // page is incremented on the calling thread before the task starts, so the new value
            // is in place when the background code numbers the results.
            page++;
            new FetchTask(false).execute();
        }
    }
    
    /**
     * Returns capture group 1 of the first token pattern, in array order, that finds a match in
     * the stripped text, or null when none match. Example: if the first pattern fails and the
     * second matches, the second one's group 1 is returned and the rest are never tried. The
     * patterns are compiled again on every call.
     */
    private String extractToken(String content) {
        String clean = stripMarkup(content);
        for (String pattern : tokenPatterns) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(clean);
            if (m.find()) return m.group(1);
        }
        return null;
    }
    
    /**
     * Only the first match of noisePattern is searched for, but String.replace then removes every
     * literal occurrence of that matched text. With no match the input is returned unchanged.
     */
    private String stripMarkup(String content) {
        Pattern pattern = Pattern.compile(noisePattern);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return content.replace(matcher.group(), AppState.empty);
        }
        return content;
    }
    
    /**
     * Splits a second count into days, hours, minutes and seconds and picks the format by the
     * largest nonzero unit; negative input counts as zero. Example: 93784 gives 1 day with 7384
     * left, then 2 hours with 184 left, then 3 minutes and 4 seconds, so dayFormat gets 1, 2, 3,
     * 4. 3725 gives hourFormat with 1, 2, 5, and 59 gives minuteFormat with 0, 59.
     */
    private static String formatDuration(long totalSeconds) {
        if (totalSeconds < 0) totalSeconds = 0;
        long days = totalSeconds / 86400;
        long remaining = totalSeconds % 86400;
        long hours = remaining / 3600;
        remaining %= 3600;
        long minutes = remaining / 60;
        long seconds = remaining % 60;
        if (days > 0) {
            // Locale.US keeps the formatted digits ASCII whatever the device locale is.
            return String.format(Locale.US, dayFormat, days, hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format(Locale.US, hourFormat, hours, minutes, seconds);
        } else {
            return String.format(Locale.US, minuteFormat, minutes, seconds);
        }
    }
    
    /**
     * Fetches one page of results. userInitiated is true for a new query from load(reset) and
     * false for a next-page request, and it changes how fetchViaExtractor and loadSavedTracks
     * handle their input.
     */
    private class FetchTask extends AsyncTask<String, Integer, ArrayList<StreamResolver>> {
        private final boolean userInitiated;
        
        FetchTask(boolean fromUser) {
            this.userInitiated = fromUser;
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and passes only whether this is a new
            // query.
            listener.onFinishedWithResult(userInitiated);
            super.onPreExecute();
        }
        
        @Override
        @SuppressLint("SimpleDateFormat")
        protected ArrayList<StreamResolver> doInBackground(String... args) {
            // In offline mode the network sources are skipped entirely and the saved list is the
            // whole result.
            if (Settings.getInstance(context).offlineMode) {
                return loadSavedTracks();
            }
            
            // Fallback chain: each later source runs only if the earlier one returned null. An
            // empty list counts as a result and stops the chain.
            ArrayList<StreamResolver> result = parseJsonResults(args);
            if (result == null) {
                try {
                    // Exceptions from the extractor are printed and leave result null, so the HTML
                    // scrape still runs.
                    result = fetchViaExtractor(args);
                } catch (org.d.a.a.b.b_2 e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            if (result == null) {
                result = parseHtmlResults(args);
            }
            
            if (userInitiated && (result == null || result.size() == 0)) {
                String.valueOf(-1);
                if (args.length > 0) String.valueOf(args[0]);
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(ArrayList<StreamResolver> results) {
            // Delivery is delegated so the null-versus-list decision lives in one place.
            deliverResults(results);
        }
        
        /**
         * Builds the request URL from the query, fetches it, moves through the API keys while
         * needed, and turns each item of the response's JSON array into a StreamResolver. Any
         * exception that reaches the outer handler clears nextToken and returns null, which sends
         * doInBackground on to the extractor.
         */
        private ArrayList<StreamResolver> parseJsonResults(String... args) {
            ArrayList<StreamResolver> searchQuery = new ArrayList<StreamResolver>();
            String response;
            try {
                JSONObject jsonResponse = null;
                String searchString;
                String query = null;
                // No argument means a next-page request.
                if (args.length > 0) query = args[0];
                
                if (query == null) {
                    // Without a further page or a token there is nothing to continue from, so null
                    // hands over to the next source.
                    if (exhausted) return null;
                    if (nextToken == null) return null;
                    // The next-page URL is the saved first-page URL, then a separator, a parameter
                    // name, another separator and the token. lastQuery already holds a key, so
                    // serverIndex is not appended again.
                    searchString = lastQuery + StringResources.getLocalizedString(context, R.string.LateRespectiveCausedDispensation) +
                            StringResources.getLocalizedString(context, R.string.MarinoOfficiallyDisproportionately) +
                            StringResources.getLocalizedString(context, R.string.ControlWhileSometimes) + nextToken;
                } else if (query.equals(StringResources.getLocalizedString(context, R.string.ResultedWorldFifteenQualifyStarting))) {
                    searchString = StringResources.getLocalizedString(context, R.string.MeetingAppearstheLate) + AppState.searchApiKeys[serverIndex];
                    lastQuery = null; nextToken = null;
                } else if (query.equals(StringResources.getLocalizedString(context, R.string.GroupsRepresentationWherever))) {
                    searchString = StringResources.getLocalizedString(context, R.string.EqualProposalsWouldCompetitorsFlamboyant) + AppState.searchApiKeys[serverIndex];
                    lastQuery = null; nextToken = null;
                } else if (query.equals(StringResources.getLocalizedString(context, R.string.NearlyMinisterConcert))) {
                    searchString = StringResources.getLocalizedString(context, R.string.PromptedWhatUsually) + AppState.searchApiKeys[serverIndex];
                    lastQuery = null; nextToken = null;
                } else if (query.equals(StringResources.getLocalizedString(context, R.string.AdvertisingWillArtistsConceived))) {
                    searchString = StringResources.getLocalizedString(context, R.string.FinalhadLightingBeingAloneErased) + AppState.searchApiKeys[serverIndex];
                    lastQuery = null; nextToken = null;
                } else if (query.equals(StringResources.getLocalizedString(context, R.string.AutomaticScoreboardPreselectionDroppedPrior))) {
                    searchString = StringResources.getLocalizedString(context, R.string.WinsirelandActiveListParticipating) + AppState.searchApiKeys[serverIndex];
                    lastQuery = null; nextToken = null;
                } else {
                    // Free text is URL-encoded with the charset named in a resource; an
                    // unsupported charset throws into the outer handler.
                    searchString = StringResources.getLocalizedString(context, R.string.CruciallyDissolutionHosting) + AppState.searchApiKeys[serverIndex] +
                            StringResources.getLocalizedString(context, R.string.LateRespectiveCausedDispensation) + StringResources.getLocalizedString(context, R.string.SangBstFlowersSeparatelyWeeks) +
                            StringResources.getLocalizedString(context, R.string.ControlWhileSometimes) + URLEncoder.encode(query, StringResources.getLocalizedString(context, R.string.PrimarilyEncouragedCertain));
                    lastQuery = null; nextToken = null;
                }
                
                if (Settings.getInstance(context).offlineMode) {
                    searchString += StringResources.getLocalizedString(context, R.string.LateRespectiveCausedDispensation) +
                            StringResources.getLocalizedString(context, R.string.EasierKirkvaagElicitedMeansAccused) +
                            StringResources.getLocalizedString(context, R.string.ControlWhileSometimes) + StringResources.getLocalizedString(context, R.string.IndependentlyInfluentialKissesFormatMoi);
                }
                
                // lastQuery is null here only for a new query, so the first-page URL becomes the
                // base for later pages.
                if (lastQuery == null) lastQuery = searchString;
                
                try {
                    response = NetworkHelper.fetchContent(searchString);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Runtime.getRuntime().gc();
                    response = NetworkHelper.fetchContent(searchString);
                } catch (Exception e) {
                    e.printStackTrace();
                    response = null;
                }
                
                if (response != null) {
                    // A body that is not a JSON object throws JSONException into the outer
                    // handler.
                    jsonResponse = new JSONObject(response);
                }
                
                // Move on to the next entry of AppState.searchApiKeys while the response is missing or flagged
                while (response == null || (jsonResponse.has(StringResources.getLocalizedString(context, R.string.OnwardsHammersmithArabicProposed)) && serverIndex < AppState.searchApiKeys.length - 1)) {
                    serverIndex++;
                    if (serverIndex >= AppState.searchApiKeys.length) { serverIndex = 0; return null; }
                    
                    // Repeats the URL choice above, now using the advanced serverIndex.
                    if (query == null) {
                        if (exhausted) return null;
                        if (nextToken == null) return null;
                        searchString = lastQuery + StringResources.getLocalizedString(context, R.string.LateRespectiveCausedDispensation) +
                                StringResources.getLocalizedString(context, R.string.MarinoOfficiallyDisproportionately) +
                                StringResources.getLocalizedString(context, R.string.ControlWhileSometimes) + nextToken;
                    } else if (query.equals(StringResources.getLocalizedString(context, R.string.ResultedWorldFifteenQualifyStarting))) {
                        searchString = StringResources.getLocalizedString(context, R.string.MeetingAppearstheLate) + AppState.searchApiKeys[serverIndex];
                        lastQuery = null; nextToken = null;
                    } else if (query.equals(StringResources.getLocalizedString(context, R.string.GroupsRepresentationWherever))) {
                        searchString = StringResources.getLocalizedString(context, R.string.EqualProposalsWouldCompetitorsFlamboyant) + AppState.searchApiKeys[serverIndex];
                        lastQuery = null; nextToken = null;
                    } else if (query.equals(StringResources.getLocalizedString(context, R.string.NearlyMinisterConcert))) {
                        searchString = StringResources.getLocalizedString(context, R.string.PromptedWhatUsually) + AppState.searchApiKeys[serverIndex];
                        lastQuery = null; nextToken = null;
                    } else if (query.equals(StringResources.getLocalizedString(context, R.string.AdvertisingWillArtistsConceived))) {
                        searchString = StringResources.getLocalizedString(context, R.string.FinalhadLightingBeingAloneErased) + AppState.searchApiKeys[serverIndex];
                        lastQuery = null; nextToken = null;
                    } else if (query.equals(StringResources.getLocalizedString(context, R.string.AutomaticScoreboardPreselectionDroppedPrior))) {
                        searchString = StringResources.getLocalizedString(context, R.string.WinsirelandActiveListParticipating) + AppState.searchApiKeys[serverIndex];
                        lastQuery = null; nextToken = null;
                    } else {
                        searchString = StringResources.getLocalizedString(context, R.string.CruciallyDissolutionHosting) + AppState.searchApiKeys[serverIndex] +
                                StringResources.getLocalizedString(context, R.string.LateRespectiveCausedDispensation) + StringResources.getLocalizedString(context, R.string.SangBstFlowersSeparatelyWeeks) +
                                StringResources.getLocalizedString(context, R.string.ControlWhileSometimes) + URLEncoder.encode(query, StringResources.getLocalizedString(context, R.string.PrimarilyEncouragedCertain));
                        lastQuery = null; nextToken = null;
                    }
                    
                    if (Settings.getInstance(context).offlineMode) {
                        searchString += StringResources.getLocalizedString(context, R.string.LateRespectiveCausedDispensation) +
                                StringResources.getLocalizedString(context, R.string.EasierKirkvaagElicitedMeansAccused) +
                                StringResources.getLocalizedString(context, R.string.ControlWhileSometimes) + StringResources.getLocalizedString(context, R.string.IndependentlyInfluentialKissesFormatMoi);
                    }
                    if (lastQuery == null) lastQuery = searchString;
                    
                    // Unlike the first attempt, this fetch has no local catch, so a failure here
                    // goes straight to the outer handler.
                    response = NetworkHelper.fetchContent(searchString);
                    if (response != null) jsonResponse = new JSONObject(response);
                }
                
                // If this key is present it holds the next-page token. If it is absent the query
                // is marked exhausted, so later load(false) calls stop at the early return.
                if (jsonResponse.has(StringResources.getLocalizedString(context, R.string.OperaSwedishlanguageLuganoOirt))) {
                    nextToken = jsonResponse.getString(StringResources.getLocalizedString(context, R.string.OperaSwedishlanguageLuganoOirt)); exhausted = false;
                } else {
                    exhausted = true;
                }
                
                JSONArray items = jsonResponse.getJSONArray(StringResources.getLocalizedString(context, R.string.ArtisticJoiningIncurred));
                // The date pattern and time zone both come from resources. One formatter is reused
                // for every item in this call.
                SimpleDateFormat formatter = new SimpleDateFormat(StringResources.getLocalizedString(context, R.string.BreachFromInvited));
                formatter.setTimeZone(TimeZone.getTimeZone(StringResources.getLocalizedString(context, R.string.AcrossListedCampeyWentFeatured)));
                Date parsedDate = new Date();
                MusicDatabase db = MusicDatabase.getInstance(context);
                
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = (JSONObject) items.get(i);
                    // Items without this object are skipped, but i still advances, so bitrate
                    // numbers can have gaps.
                    if (item.has(StringResources.getLocalizedString(context, R.string.WellknownWellknownTapes))) {
                        JSONObject snippet = item.getJSONObject(StringResources.getLocalizedString(context, R.string.EurovisionVocalseachSubmissionHistoricallyEnd));
                        try {
                            // A date that fails to parse sets parsedDate to null, which leaves
                            // published empty for this item only.
                            parsedDate = formatter.parse(snippet.getString(StringResources.getLocalizedString(context, R.string.UtcFeaturedFeaturing)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            parsedDate = null;
                        }
                        
                        // Items whose field equals the resource value are dropped.
                        if (snippet.has(StringResources.getLocalizedString(context, R.string.VocalseachRatherProgressedWellHosting)) &&
                                snippet.getString(StringResources.getLocalizedString(context, R.string.VocalseachRatherProgressedWellHosting)).equals(StringResources.getLocalizedString(context, R.string.AndinPoupeeAllocationsJamala))) continue;
                        
                        String image = AppState.empty, thumbnail = AppState.empty;
                        String popularity = String.valueOf(0), likeCount = String.valueOf(0);
                        String videoId = AppState.empty, songName = AppState.empty, description = AppState.empty;
                        String published = AppState.empty, diskName = AppState.empty;
                        
                        // The id comes from the item's nested object first. If that is missing or
                        // empty, it comes from an object inside the snippet; that fallback has no
                        // local catch, so one such item makes the whole page null.
                        try {
                            videoId = item.getJSONObject(StringResources.getLocalizedString(context, R.string.WellknownWellknownTapes)).getString(StringResources.getLocalizedString(context, R.string.InterruptionsViewersFourteenWithdrawCapital));
                        } catch (Exception ignored) {}
                        if (videoId == null || videoId.isEmpty()) {
                            videoId = snippet.getJSONObject(StringResources.getLocalizedString(context, R.string.UnlikeAdditionDusseldorfHabaPreventing)).getString(StringResources.getLocalizedString(context, R.string.InterruptionsViewersFourteenWithdrawCapital));
                        }
                        
                        try {
                            // Relative text measured from the current clock, with a minimum
                            // resolution of one day.
                            if (parsedDate != null) published = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
                        } catch (Exception e) { e.printStackTrace(); }
                        
                        try {
                            songName = snippet.getString(StringResources.getLocalizedString(context, R.string.WhatsBelgiumSemifinalHosting));
                            // HtmlCompat turns entities and tags in the title into plain text.
                            songName = HtmlCompat.fromHtml(songName, 0).toString();
                        } catch (Exception e) { e.printStackTrace(); }
                        
                        try {
                            description = snippet.getString(StringResources.getLocalizedString(context, R.string.FeaturesEarliestIssuesMusicas));
                        } catch (Exception e) { e.printStackTrace(); }
                        
                        try {
                            diskName = snippet.getString(StringResources.getLocalizedString(context, R.string.CastleSimplyNorwegianLaunchedLove));
                        } catch (Exception e) { e.printStackTrace(); }
                        
                        String pageUrl = StringResources.getLocalizedString(context, R.string.WelcomingBroadcastertheVisually) + videoId;
                        
                        try {
                            // If any nested lookup fails, image stays empty.
                            image = snippet.getJSONObject(StringResources.getLocalizedString(context, R.string.CountryFrequentlyFiguresAppliedBizarre))
                                    .getJSONObject(StringResources.getLocalizedString(context, R.string.SpecifyEndGivingBreach))
                                    .getString(StringResources.getLocalizedString(context, R.string.CallYearsRepublics));
                        } catch (Exception e) { e.printStackTrace(); }
                        
                        try {
                            // The thumbnail tries one nested object and, only if that yields
                            // nothing, another. If both fail it stays empty.
                            thumbnail = snippet.getJSONObject(StringResources.getLocalizedString(context, R.string.CountryFrequentlyFiguresAppliedBizarre))
                                    .getJSONObject(StringResources.getLocalizedString(context, R.string.LuluOutsideContentWhoMillion))
                                    .getString(StringResources.getLocalizedString(context, R.string.CallYearsRepublics));
                        } catch (Exception ignored) {}
                        
                        if (thumbnail.equals(AppState.empty)) {
                            try {
                                thumbnail = snippet.getJSONObject(StringResources.getLocalizedString(context, R.string.CountryFrequentlyFiguresAppliedBizarre))
                                        .getJSONObject(StringResources.getLocalizedString(context, R.string.LineupHoursDates))
                                        .getString(StringResources.getLocalizedString(context, R.string.CallYearsRepublics));
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                        
                        // The two stored flags go to the constructor. When either is set, the two
                        // stored values, looked up by the entry's query field, fill mime and
                        // extra.
                        boolean[] flags = db.getEntryFlags(videoId);
                        StreamResolver entry = new StreamResolver(1, videoId, published, songName, diskName, pageUrl, image, 0.0f, popularity, likeCount, flags[0], flags[1]);
                        entry.referer = description;
                        // A running position across pages: page 1 with i = 3 gives 23.
                        entry.bitrate = (page * 20) + i;
                        if (flags[0] || flags[1]) {
                            String[] media = db.getEntryValues(entry.query);
                            entry.mime = media[0];
                            entry.extra = media[1];
                        }
                        // subtitle carries the thumbnail URL chosen above.
                        entry.subtitle = thumbnail;
                        searchQuery.add(entry);
                    }
                }
                // An empty list still counts as a result here, so no later source runs.
                return searchQuery;
                
            } catch (Exception e) {
                e.printStackTrace();
                nextToken = null;
                return null;
            }
        }
        
        /**
         * Gets the page through the extractor from i_2.a(0) instead of a hand-built URL. Both
         * declared exceptions and any runtime exception are caught in doInBackground, which leaves
         * the HTML scrape as the last source.
         */
        private ArrayList<StreamResolver> fetchViaExtractor(String... args) throws org.d.a.a.b.b_2, IOException {
            String query = null;
            // A new query clears lastQuery and searching and needs an argument. A next-page
            // request returns at once when the query is exhausted.
            if (userInitiated) {
                lastQuery = null; searching = false;
                if (args.length <= 0) return null;
                query = args[0];
            } else {
                if (exhausted) return null;
            }
            
            if (args.length > 0) query = args[0];
            
            // For a next page the saved lastQuery becomes the query. searching keeps its value
            // from the earlier fetch, so the same branch below is taken again.
            if (query == null) {
                if (exhausted) return null;
                if (nextToken == null) return null;
                query = lastQuery;
            }
            
            if (query == null && userInitiated) return null;
            
            // Each of the five fixed values is replaced by its own resource string and switches to
            // the b(query) branch. Any other text goes to a(query) unchanged.
            if (query.equals(StringResources.getLocalizedString(context, R.string.ResultedWorldFifteenQualifyStarting))) {
                query = StringResources.getLocalizedString(context, R.string.ReadHotelsHammersmith); searching = true;
            } else if (query.equals(StringResources.getLocalizedString(context, R.string.GroupsRepresentationWherever))) {
                query = StringResources.getLocalizedString(context, R.string.SystemAccusedSameAndin); searching = true;
            } else if (query.equals(StringResources.getLocalizedString(context, R.string.NearlyMinisterConcert))) {
                query = StringResources.getLocalizedString(context, R.string.YourAgainstEnd); searching = true;
            } else if (query.equals(StringResources.getLocalizedString(context, R.string.AdvertisingWillArtistsConceived))) {
                query = StringResources.getLocalizedString(context, R.string.FairytalePromotingSundayAnything); searching = true;
            } else if (query.equals(StringResources.getLocalizedString(context, R.string.AutomaticScoreboardPreselectionDroppedPrior))) {
                query = StringResources.getLocalizedString(context, R.string.InstrumentsSlovakiaJoined); searching = true;
            }
            
            // Storing the replaced text lets a later next-page request reuse it directly, without
            // mapping it again.
            lastQuery = query;
            ArrayList<StreamResolver> searchQuery = new ArrayList<StreamResolver>();
            org.d.a.a.k extractor = i_2.a(0);
            
            // Both branches follow the same steps. They call b() on the handler, then take l()
            // when nextToken is empty or a(nextToken) otherwise. If b() on the result is true, d()
            // becomes the next token; otherwise the query is marked exhausted. Each kept item then
            // becomes an entry.
            if (searching) {
                org.d.a.a.e.a_2 handler = extractor.b(query);
                handler.b();
                g_2.a_2<org.d.a.a.h.d> streamSet;
                if (StringUtils.isEmpty(nextToken)) {
                    streamSet = handler.l();
                } else {
                    streamSet = handler.a(nextToken);
                }
                
                if (streamSet.b()) {
                    nextToken = streamSet.d();
                } else {
                    exhausted = true;
                }
                
                MusicDatabase db = MusicDatabase.getInstance(context);
                int count = 0;
                for (d_2 media : streamSet.c()) {
                    // Only items whose a() equals d_2.a_2.STREAM are cast and kept; others are
                    // skipped without using a position.
                    if (media.a() != d_2.a_2.STREAM) continue;
                    org.d.a.a.h.d stream = (org.d.a.a.h.d) media;
                    String videoId = AppState.empty, authorName = AppState.empty, diskName = AppState.empty;
                    String description = AppState.empty, duration = AppState.empty, image = AppState.empty;
                    String title = AppState.empty, detail = AppState.empty, popularity = String.valueOf(0);
                    String likeCount = String.valueOf(0), pageUrl = AppState.empty;
                    
                    String url = stream.c();
                    // extractToken returns null when no token pattern matches the URL, and that
                    // null becomes the id.
                    videoId = extractToken(url);
                    authorName = stream.g();
                    diskName = stream.d();
                    description = stream.f();
                    pageUrl = stream.c();
                    image = stream.e();
                    // The value from h() is passed to formatDuration, which treats it as a count
                    // of seconds.
                    duration = formatDuration(stream.h());
                    
                    boolean[] flags = db.getEntryFlags(videoId);
                    // title, detail and popularity keep their defaults, so entries get an empty
                    // title and subtitle. The formatted duration goes in the slot where
                    // parseJsonResults passes likeCount.
                    StreamResolver entry = new StreamResolver(1, videoId, authorName, diskName, title, pageUrl, image, 0.0f, popularity, duration, flags[0], flags[1]);
                    entry.referer = description;
                    // count advances only for kept items, so positions here have no gaps: page 0
                    // gives 0, 1, 2 and page 1 starts at 20.
                    entry.bitrate = (page * 20) + count;
                    if (flags[0] || flags[1]) {
                        String[] media2 = db.getEntryValues(entry.query);
                        entry.mime = media2[0];
                        entry.extra = media2[1];
                    }
                    entry.subtitle = detail;
                    searchQuery.add(entry);
                    count++;
                }
            } else {
                // Same steps as the branch above, but using a(query) and a result set of d_2
                // items.
                org.d.a.a.f.b_2 searchHandler = extractor.a(query);
                searchHandler.b();
                g_2.a_2<d_2> resultSet;
                if (StringUtils.isEmpty(nextToken)) {
                    resultSet = searchHandler.l();
                } else {
                    resultSet = searchHandler.a(nextToken);
                }
                
                if (resultSet.b()) {
                    nextToken = resultSet.d();
                } else {
                    exhausted = true;
                }
                
                MusicDatabase db = MusicDatabase.getInstance(context);
                int count = 0;
                for (d_2 media : resultSet.c()) {
                    if (media.a() != d_2.a_2.STREAM) continue;
                    org.d.a.a.h.d stream = (org.d.a.a.h.d) media;
                    String videoId = AppState.empty, authorName = AppState.empty, diskName = AppState.empty;
                    String description = AppState.empty, duration = AppState.empty, image = AppState.empty;
                    String title = AppState.empty, detail = AppState.empty, popularity = String.valueOf(0);
                    String likeCount = String.valueOf(0), pageUrl = AppState.empty;
                    
                    String url = stream.c();
                    videoId = extractToken(url);
                    authorName = stream.g();
                    diskName = stream.d();
                    description = stream.f();
                    pageUrl = stream.c();
                    image = stream.e();
                    duration = formatDuration(stream.h());
                    
                    boolean[] flags = db.getEntryFlags(videoId);
                    StreamResolver entry = new StreamResolver(1, videoId, authorName, diskName, title, pageUrl, image, 0.0f, popularity, duration, flags[0], flags[1]);
                    entry.referer = description;
                    entry.bitrate = (page * 20) + count;
                    if (flags[0] || flags[1]) {
                        String[] media2 = db.getEntryValues(entry.query);
                        entry.mime = media2[0];
                        entry.extra = media2[1];
                    }
                    entry.subtitle = detail;
                    searchQuery.add(entry);
                    count++;
                }
            }
            
            return searchQuery;
        }
        
        /**
         * Last source: fetches an HTML page, reads the next-page token with a regex, and builds
         * entries from elements chosen by CSS selectors stored in resources. Unlike the other
         * paths, it sets no bitrate or referer and never marks the query exhausted.
         */
        private ArrayList<StreamResolver> parseHtmlResults(String... args) {
            ArrayList<StreamResolver> searchQuery = new ArrayList<StreamResolver>();
            Document doc = null;
            String query = null, searchString = AppState.empty;
            if (args.length > 0) query = args[0];
            
            // A next-page request appends a different parameter name from the one the JSON path
            // uses, followed by the token, to the saved page URL.
            if (query == null) {
                if (exhausted) return null;
                if (nextToken == null) return null;
                searchString = lastQuery + StringResources.getLocalizedString(context, R.string.LateRespectiveCausedDispensation) +
                        StringResources.getLocalizedString(context, R.string.LargerParkenLightVenueFamous) +
                        StringResources.getLocalizedString(context, R.string.ControlWhileSometimes) + nextToken;
            } else if (query.equals(StringResources.getLocalizedString(context, R.string.ResultedWorldFifteenQualifyStarting))) {
                // The five fixed values map to fixed URLs that carry no API key.
                searchString = StringResources.getLocalizedString(context, R.string.OftenTogetherRequires);
                lastQuery = null; nextToken = null;
            } else if (query.equals(StringResources.getLocalizedString(context, R.string.GroupsRepresentationWherever))) {
                searchString = StringResources.getLocalizedString(context, R.string.EventimBiggestAfricanBroadcastertheIntroduced);
                lastQuery = null; nextToken = null;
            } else if (query.equals(StringResources.getLocalizedString(context, R.string.NearlyMinisterConcert))) {
                searchString = StringResources.getLocalizedString(context, R.string.ParkenDigitalAlbanianRebuilt);
                lastQuery = null; nextToken = null;
            } else if (query.equals(StringResources.getLocalizedString(context, R.string.AdvertisingWillArtistsConceived))) {
                searchString = StringResources.getLocalizedString(context, R.string.RestrictingAnnouncementTheatrics);
                lastQuery = null; nextToken = null;
            } else if (query.equals(StringResources.getLocalizedString(context, R.string.AutomaticScoreboardPreselectionDroppedPrior))) {
                searchString = StringResources.getLocalizedString(context, R.string.RehearsalstheBosniaherzegovinaRelegationTelevisedCommentator);
                lastQuery = null; nextToken = null;
            } else {
                try {
                    // An unsupported charset name ends the scrape with null.
                    searchString = StringResources.getLocalizedString(context, R.string.SinceContinuePreviouslyCommemorate) +
                            URLEncoder.encode(query, StringResources.getLocalizedString(context, R.string.PrimarilyEncouragedCertain));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
                lastQuery = null; nextToken = null;
            }
            
            // As in the JSON path, the first-page URL is kept only for a new query.
            if (lastQuery == null) lastQuery = searchString;
            
            String content = null;
            try {
                // Only an interrupted read is caught here. Null content ends the method with null.
                content = NetworkHelper.fetchContent(searchString);
            } catch (InterruptedIOException e) {
                e.printStackTrace();
            }
            if (content == null) return null;
            
            Pattern pat = Pattern.compile(StringResources.getLocalizedString(context, R.string.DionHotelsPlacesIncludedWixell));
            Matcher m = pat.matcher(content);
            // If there is a second match, nextToken takes its group 1; with one match it takes the
            // first. With no match nextToken keeps its value, which is null for a new query.
            if (m.find()) nextToken = m.group(1);
            if (m.find()) nextToken = m.group(1);
            
            doc = Jsoup.parse(content);
            MusicDatabase db = MusicDatabase.getInstance(context);
            
            // Any exception while walking the elements ends the loop, and the entries gathered so
            // far are still returned.
            try {
                // The two selectors joined by a space select elements matching the second that sit
                // inside elements matching the first.
                Elements elems = doc.select(StringResources.getLocalizedString(context, R.string.AzerbaijanDebutmostReportedLaunched) + AppState.space +
                        StringResources.getLocalizedString(context, R.string.SportsIndependentDelegateWishesNonsporting));
                for (Element e : elems) {
                    String title = AppState.empty, videoId = AppState.empty, description = AppState.empty;
                    String popularity = AppState.empty, duration = AppState.empty, diskName = AppState.empty;
                    String thumbnail = StringResources.getLocalizedString(context, R.string.WhenQuickPerformersCenturyJanuary);
                    
                    Elements subd = e.select(StringResources.getLocalizedString(context, R.string.SingingIntroductionWell));
                    // An element needs at least two matches of this selector. The second match's
                    // attribute must contain the three joined resource strings, or the element is
                    // skipped.
                    if (subd.size() > 1) {
                        String href = subd.get(1).attr(StringResources.getLocalizedString(context, R.string.FacilitiesBannedVoicesJournalistspigeonholesHenceforth));
                        if (href.contains(StringResources.getLocalizedString(context, R.string.UnlikelyComplexPyrotechnicsIncidentAccredited) + StringResources.getLocalizedString(context, R.string.ProblemWatchPopular) + StringResources.getLocalizedString(context, R.string.FavouriteTookRehearse))) {
                            title = subd.get(1).text().trim();
                            try {
                                // Duration is the text of the third match; fewer than three
                                // matches leaves it empty.
                                duration = e.select(StringResources.getLocalizedString(context, R.string.CentreReasonableContestantsBefore)).get(2).text();
                            } catch (Exception ex) { ex.printStackTrace(); }
                            
                            try {
                                // The id is a query parameter of that attribute value.
                                // Uri.getQueryParameter returns null when the parameter is absent.
                                videoId = Uri.parse(href).getQueryParameter(StringResources.getLocalizedString(context, R.string.PolicyStatedHighlighted));
                            } catch (Exception ex) { ex.printStackTrace(); }
                            
                            Elements thumbs = e.select(StringResources.getLocalizedString(context, R.string.TerrestrialCorruptionLeastWerePeriods));
                            // Elements.attr reads the attribute from the first element that has
                            // it. With no match, the default from the resource stays.
                            if (!thumbs.isEmpty()) {
                                thumbnail = thumbs.attr(StringResources.getLocalizedString(context, R.string.HeadIncludesContestants));
                            }
                            
                            String pageUrl = StringResources.getLocalizedString(context, R.string.WelcomingBroadcastertheVisually) + videoId;
                            boolean[] flags = db.getEntryFlags(videoId);
                            // description, diskName and popularity stay empty on this path.
                            StreamResolver entry = new StreamResolver(1, videoId, description, title, diskName, pageUrl, thumbnail, 0.0f, popularity, duration, flags[0], flags[1]);
                            if (flags[0] || flags[1]) {
                                String[] media = db.getEntryValues(entry.query);
                                entry.mime = media[0];
                                entry.extra = media[1];
                            }
                            searchQuery.add(entry);
                        }
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
            
            return searchQuery;
        }
        
        /**
         * Offline source: only a new query gets results, and a next-page request returns null,
         * which leads to onCancelled. Entries come from a JSON array stored in a string resource.
         */
        private ArrayList<StreamResolver> loadSavedTracks() {
            if (!userInitiated) return null;
            ArrayList<StreamResolver> result = new ArrayList<StreamResolver>();
            // A JSONException partway through still returns the entries built before it.
            try {
                // The response of this fetch is not used. An IOException from it skips the whole
                // list and returns it empty.
                NetworkHelper.fetchContent(StringResources.getLocalizedString(context, R.string.AlexanderConcludesDigitalCompletely));
                JSONArray list = new JSONArray(StringResources.getLocalizedString(context, R.string.SpinoffsFinalFireTwentyfive));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject track = list.getJSONObject(i);
                    // The entry is built from the text form of each object's integer field.
                    // randomKey counts up from 100 in list order, so the third track gets 102.
                    StreamResolver entry = new StreamResolver(String.valueOf(track.getInt(StringResources.getLocalizedString(context, R.string.WellknownWellknownTapes))));
                    entry.randomKey = 100 + i;
                    entry.displayName = track.getString(StringResources.getLocalizedString(context, R.string.WhatsBelgiumSemifinalHosting));
                    entry.quality = track.getString(StringResources.getLocalizedString(context, R.string.PrecedingPutinAustralianReduceUkraine));
                    entry.streamUrl = track.getString(StringResources.getLocalizedString(context, R.string.TookPartPlayedBackgroundfrom));
                    // altUrl repeats streamUrl, and the duration and album are the same for every
                    // saved track.
                    entry.altUrl = entry.streamUrl;
                    entry.duration = 100.0f;
                    entry.album = StringResources.getLocalizedString(context, R.string.SingerMidcareerContinueMovements);
                    result.add(entry);
                }
            } catch (JSONException e) { e.printStackTrace(); }
            catch (IOException e) { e.printStackTrace(); }
            return result;
        }
        
        /**
         * A non-null list, even an empty one, goes to onItemsLoaded together with the key at the
         * current serverIndex. Null goes to onCancelled. Called from onPostExecute, so it runs on
         * the UI thread.
         */
        protected void deliverResults(ArrayList<StreamResolver> results) {
            if (results != null) {
                listener.onItemsLoaded(results, AppState.searchApiKeys[serverIndex]);
            } else {
                listener.onCancelled();
            }
            super.onPostExecute(results);
        }
    }
}
