/*
 * Supplies search suggestions on top of the recent-query provider. It first reads the stored
 * recent queries through the parent, then adds rows depending on the typed text. With non-empty
 * input it fetches a remote list, takes element 1 of it as a JSON array of strings, and appends
 * one row per string after the recent queries. With empty input it puts five fixed string-resource
 * rows in front of them. The row shape follows the parent cursor's five or four columns, a
 * disabled flag returns null, and any failure falls back to a fresh parent query.
 */
package com.galdarix.soundpop;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import java.net.URLEncoder;

import org.json.JSONArray;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        // DATABASE_MODE_QUERIES stores only the query text, and the authority string must match
        // the provider's entry in the manifest.
        setupSuggestions("com.galdarix.soundpop.SystemsCurrentBroadcastIntroducedSong", DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Suggestions can be switched off app-wide through a static flag, and null then means no
        // suggestion list at all.
        if (!AppState.suggestionsEnabled) {
            return null;
        }

        // selectionArgs is indexed directly, so the caller must pass at least one argument, and
        // the same array goes on to the parent query.
        String input = selectionArgs[0];
        Cursor cursor = null;
        try {


            cursor = super.query(uri, projection, selection,
                    selectionArgs, sortOrder);

            if (cursor != null) {
                // The five-column branch builds rows that include suggest_icon_1; the four-column
                // branch below builds the same rows without that column.
                if (cursor.getColumnCount() == 5) {

                    if (input != null && input.length() != 0) {
                        // Remote ids continue from the value at column 4 of the first recent row,
                        // the position _id has in the rows built here. For example, a first row
                        // holding 7 gives remote rows 8, 9, 10 and so on, and with no recent rows
                        // they start at 1.
                        int key = cursor.moveToFirst() ? cursor.getInt(4) + 1 : 1;
                        MatrixCursor inputCursor = new MatrixCursor(new String[]{"suggest_format",
                                "suggest_icon_1", "suggest_text_1", "suggest_intent_query", "_id"});

                        // The request URL is a string resource followed by the URL-encoded input,
                        // and the charset name for the encoding also comes from a resource. The
                        // fetch runs synchronously inside query.
                        String content = NetworkHelper.fetchContent(
                                StringResources.getLocalizedString(getContext(),
                                        R.string.CelebrationsAdoptedRenarsLess) +
                                        URLEncoder.encode(input, StringResources.getLocalizedString(
                                                AppUtils.getAppContext(),
                                                R.string.PrimarilyEncouragedCertain)));
                        // Only element 1 of the top-level JSON array is used, and it must itself
                        // be an array; any other shape throws and ends in the catch below.
                        JSONArray json = (JSONArray) new JSONArray(content).get(1);

                        for (int i = 0; i < json.length(); i++) {
                            // Each string is both the text shown and the query submitted when the
                            // row is picked, with no format or icon.
                            inputCursor.addRow(new Object[]{null, null, json.getString(i),
                                    json.getString(i), key + i});
                        }

                        // Recent queries come first here and remote suggestions after them.
                        return new MergeCursor(new Cursor[]{cursor, inputCursor});
                    }

                    // For null or empty input, five fixed entries with ids 0 to 4 are built, each
                    // using one resource string as both text and query.
                    MatrixCursor inputCursor = new MatrixCursor(new String[]{
                            "suggest_format", "suggest_icon_1",
                            "suggest_text_1", "suggest_intent_query", "_id"});

                    inputCursor.addRow(new Object[]{null, null,
                            StringResources.getLocalizedString(getContext(),
                                    R.string.ResultedWorldFifteenQualifyStarting),
                            StringResources.getLocalizedString(getContext(),
                                    R.string.ResultedWorldFifteenQualifyStarting), 0});

                    inputCursor.addRow(new Object[]{null, null,
                            StringResources.getLocalizedString(getContext(),
                                    R.string.GroupsRepresentationWherever),
                            StringResources.getLocalizedString(getContext(),
                                    R.string.GroupsRepresentationWherever), 1});

                    inputCursor.addRow(new Object[]{null, null,
                            StringResources.getLocalizedString(getContext(),
                                    R.string.NearlyMinisterConcert),
                            StringResources.getLocalizedString(getContext(),
                                    R.string.NearlyMinisterConcert), 2});

                    inputCursor.addRow(new Object[]{null, null,
                            StringResources.getLocalizedString(getContext(),
                                    R.string.AdvertisingWillArtistsConceived),
                            StringResources.getLocalizedString(getContext(),
                                    R.string.AdvertisingWillArtistsConceived), 3});

                    inputCursor.addRow(new Object[]{null, null,
                            StringResources.getLocalizedString(getContext(),
                                    R.string.AutomaticScoreboardPreselectionDroppedPrior),
                            StringResources.getLocalizedString(getContext(),
                                    R.string.AutomaticScoreboardPreselectionDroppedPrior), 4});

                    // The fixed entries go ahead of the recent queries, the reverse of the order
                    // used for remote results.
                    MergeCursor mergeCursor = new MergeCursor(
                            new Cursor[]{inputCursor, cursor});
                    return mergeCursor;
                } else if (cursor.getColumnCount() == 4) {

                    if (input != null && input.length() != 0) {
                        // Same id scheme as above, but _id sits at index 3 because there is no
                        // icon column.
                        int key = cursor.moveToFirst() ? cursor.getInt(3) + 1 : 1;
                        MatrixCursor inputCursor = new MatrixCursor(new String[]{
                                "suggest_format", "suggest_text_1", "suggest_intent_query", "_id"});

                        String content = NetworkHelper.fetchContent(
                                StringResources.getLocalizedString(getContext(),
                                        R.string.CelebrationsAdoptedRenarsLess) +
                                        URLEncoder.encode(input,
                                                StringResources.getLocalizedString(
                                                        AppUtils.getAppContext(),
                                                        R.string.PrimarilyEncouragedCertain)));
                        JSONArray json = (JSONArray) new JSONArray(content).get(1);

                        for (int i = 0; i < json.length(); i++) {
                            inputCursor.addRow(new Object[]{null, json.getString(i),
                                    json.getString(i), key + i});
                        }

                        return new MergeCursor(new Cursor[]{cursor, inputCursor});
                    }
                    MatrixCursor inputCursor = new MatrixCursor(new String[]{
                            "suggest_format", "suggest_text_1", "suggest_intent_query", "_id"});

                    inputCursor.addRow(new Object[]{null,
                            StringResources.getLocalizedString(getContext(),
                                    R.string.ResultedWorldFifteenQualifyStarting),
                            StringResources.getLocalizedString(getContext(),
                                    R.string.ResultedWorldFifteenQualifyStarting), 0});

                    inputCursor.addRow(new Object[]{null,
                            StringResources.getLocalizedString(getContext(),
                                    R.string.GroupsRepresentationWherever),
                            StringResources.getLocalizedString(getContext(),
                                    R.string.GroupsRepresentationWherever), 1});

                    inputCursor.addRow(new Object[]{null,
                            StringResources.getLocalizedString(getContext(),
                                    R.string.NearlyMinisterConcert),
                            StringResources.getLocalizedString(getContext(),
                                    R.string.NearlyMinisterConcert), 2});

                    inputCursor.addRow(new Object[]{null,
                            StringResources.getLocalizedString(getContext(),
                                    R.string.AdvertisingWillArtistsConceived),
                            StringResources.getLocalizedString(getContext(),
                                    R.string.AdvertisingWillArtistsConceived), 3});

                    inputCursor.addRow(new Object[]{null,
                            StringResources.getLocalizedString(getContext(),
                                    R.string.AutomaticScoreboardPreselectionDroppedPrior),
                            StringResources.getLocalizedString(getContext(),
                                    R.string.AutomaticScoreboardPreselectionDroppedPrior), 4});

                    MergeCursor mergeCursor = new MergeCursor(new Cursor[]{inputCursor,
                            cursor});
                    return mergeCursor;
                }
                // A cursor of any other width is returned unchanged.
                return cursor;
            }
        } catch (Exception e) {
            // On any failure, such as a network or JSON error, the first parent cursor is closed
            // and a new one is queried below, so recent queries still show. A failure in that
            // second query is not caught here.
            e.printStackTrace();
            if (cursor != null) cursor.close();
        }
        // Also reached when the first parent query returned null, and the same query then simply
        // runs again.
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
