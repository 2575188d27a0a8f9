/*
 * Fills in statistics for tracks already in the result list, on a background thread. Up to 50
 * track query ids are joined into one request URL and fetched with NetworkHelper.fetchContent. For
 * each returned JSON item, the matching track is found through callback.findById. Its title,
 * quality, coverUrl and duration fields are then overwritten with a relative release time, a
 * formatted length, a formatted count and a percentage. Failures are printed and swallowed, and
 * onPostExecute always reports through listener.onStarted.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class ParseTask extends AsyncTask<Void, Void, Void> {

    private final TaskListener listener;
    private final SearchResultsFragment.ResultAdapter callback;
    /**
     * Shared with the caller: the list is read here and its elements' fields are written on the
     * background thread.
     */
    private final ArrayList<StreamResolver> items;
    private final String nextPageToken;
    /**
     * Held weakly so the running task does not keep the Context from being collected. Every
     * resource lookup calls get() again.
     */
    private final WeakReference<Context> contextRef;

    ParseTask(String nextPage, TaskListener listener, SearchResultsFragment.ResultAdapter callback, ArrayList<StreamResolver> items, WeakReference<Context> contextWeakReference) {

        this.nextPageToken = nextPage;
        this.listener = listener;
        this.callback = callback;
        this.items = items;
        this.contextRef =contextWeakReference;
    }

    protected Void doInBackground(Void... params) {

        // An empty list sends no request, but onPostExecute still runs and calls onStarted.
        if (items.size() == 0) {
            return null;
        }
        // Counts the ids appended so far. The loop breaks after the 50th, so with 120 items only
        // the first 50 are requested and the rest keep their old fields.
        int i = 0;
        try {

            StringBuilder sb = new StringBuilder();

            // At most 50 ids per request
            for (StreamResolver track : items) {
                sb.append(track.query);
                // Each id is followed by the separator, which leaves one extra separator after the
                // last id.
                sb.append(StringResources.getLocalizedString(contextRef.get(), R.string.UseAroundKatrinaFifteen));
                i++;
                if (i >= 50) {
                    break;
                }
            }


            String pageUrl = StringResources.getLocalizedString(contextRef.get(), R.string.ClustersApolloYearthe) + nextPageToken + StringResources.getLocalizedString(contextRef.get(), R.string.LateRespectiveCausedDispensation) + StringResources.getLocalizedString(contextRef.get(), R.string.WellknownWellknownTapes) + StringResources.getLocalizedString(contextRef.get(), R.string.ControlWhileSometimes) + sb;

            // Drop the trailing separator
            String response = NetworkHelper.fetchContent(pageUrl.substring(0,pageUrl.length()-1));
            JSONObject jsonResponse = new JSONObject(response);
            // If the response is not JSON or lacks this array, the outer catch ends the task with
            // no track updated.
            JSONArray jsonItemArray = jsonResponse.getJSONArray(StringResources.getLocalizedString(contextRef.get(), R.string.ArtisticJoiningIncurred));

            SimpleDateFormat sdf = new SimpleDateFormat(StringResources.getLocalizedString(contextRef.get(), R.string.BreachFromInvited));
            sdf.setTimeZone(TimeZone.getTimeZone(StringResources.getLocalizedString(contextRef.get(), R.string.AcrossListedCampeyWentFeatured)));

            for (int j = 0; j < jsonItemArray.length(); j++) {

                // The per-item try means a malformed item skips only that item.
                try {
                    JSONObject jsonItem = (JSONObject) jsonItemArray.get(j);
                    JSONObject jsonStats = jsonItem.getJSONObject(StringResources.getLocalizedString(contextRef.get(), R.string.EurovisionVocalseachSubmissionHistoricallyEnd));
                    JSONObject jsonReleaseDate = ((JSONObject) jsonItemArray.get(j)).getJSONObject(StringResources.getLocalizedString(contextRef.get(), R.string.ProtectedDraftedScoringDion));

                    JSONObject jsonLikes = ((JSONObject) jsonItemArray.get(j)).getJSONObject(StringResources.getLocalizedString(contextRef.get(), R.string.ConductedSelectionsCliff));
                    String id = ((JSONObject) jsonItemArray.get(j)).getString(StringResources.getLocalizedString(contextRef.get(), R.string.WellknownWellknownTapes));
                    // Only ids that the adapter already holds are updated; unknown ids in the
                    // response are ignored.
                    StreamResolver track = callback.findById(id);
                    if (track != null) {

                        // Defaults used when a field is missing: counts of 0, an empty length, and
                        // the current time, so a failed date reads as the present day.
                        int views = 0;
                        String duration= AppState.empty;
                        Date releaseDate = new Date();
                        float likes = 0F;

                        try {
                            // The release time comes from the object held in jsonStats.
                            // jsonReleaseDate supplies the length below, and jsonLikes supplies
                            // the three counts.
                            releaseDate = sdf.parse(jsonStats.getString(StringResources.getLocalizedString(contextRef.get(), R.string.UtcFeaturedFeaturing)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        try {
                            views = jsonLikes.getInt(StringResources.getLocalizedString(contextRef.get(), R.string.OthersWonForAchieveParticipating));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            duration = normalizeTime(jsonReleaseDate.getString(StringResources.getLocalizedString(contextRef.get(), R.string.PrecedingPutinAustralianReduceUkraine)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int comments = 0;
                        try {
                            comments = jsonLikes.getInt(StringResources.getLocalizedString(contextRef.get(), R.string.ComesExceptionsTracksFans));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int dislikes = 0;
                        try {
                            dislikes = jsonLikes.getInt(StringResources.getLocalizedString(contextRef.get(), R.string.MeritsClosedAttemptNorthBallads));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // With DAY_IN_MILLIS as the minimum resolution, the span is expressed
                            // in whole days or coarser, relative to now.
                            track.title = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
                            track.quality = duration;
                            track.coverUrl = NumberFormat.getIntegerInstance().format(comments);
                            // The percentage is views / (views + dislikes) * 100: 90 and 10 give
                            // 90.0. When both are 0 the guard keeps likes at 0 and avoids a
                            // division by zero.
                            if (views + dislikes > 0) likes = ((float) views) / (views + dislikes) * 100F;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Skips this track's duration assignment, leaving its previous value.
                            continue;
                        }

                        try {
                            track.duration = likes;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                   e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

       return   null;

    }

    /**
     * Builds a display length from up to three regex groups, joined by the separator resource. A
     * missing group 1 is omitted, and a missing group 2 becomes "00". Group 3 is padded to two
     * digits, or "00" if absent. For example, groups "1", absent and "5" give "1", separator,
     * "00", separator, "05". No match returns an empty string.
     */
    private String normalizeTime(String trackTime) {

        String time = AppState.empty;
        Pattern pattern = Pattern.compile(StringResources.getLocalizedString(contextRef.get(), R.string.AnnounceReceptionDeum));
        Matcher matcher = pattern.matcher(trackTime);

        if (matcher.find()) {
            MatchResult result = matcher.toMatchResult();
            time += (result.group(1) != null ? result.group(1) + StringResources.getLocalizedString(contextRef.get(),R.string.NinthMetalCalledContinue) : AppState.empty);
            // 0 + AppState.empty + 0 concatenates to the text "00", not the number 0.
            time += (result.group(2) != null ? result.group(2) + StringResources.getLocalizedString(contextRef.get(),R.string.NinthMetalCalledContinue) : 0 + AppState.empty + 0 + StringResources.getLocalizedString(contextRef.get(),R.string.NinthMetalCalledContinue));
            time += (result.group(3) != null ? (result.group(3).length() == 1 ? 0 + result.group(3) : result.group(3)) : 0 + AppState.empty + 0);
        }

        return time;
    }

    protected void onPostExecute(Void params) {

        super.onPostExecute(params);

        // Runs on the UI thread after every outcome, including an empty list or a failed request.
        this.listener.onStarted();
    }
}
