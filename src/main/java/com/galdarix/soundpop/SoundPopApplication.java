/*
 * Runs once at process start, before any activity or service, to set up shared state. It keeps the
 * application context in a static field, initializes FileDownloader, and fills AppState's static
 * fields from resources and the default shared preferences. Classes such as
 * SearchSuggestionProvider then read those settings from AppState instead of from preferences.
 */
package com.galdarix.soundpop;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import androidx.preference.PreferenceManager;

import com.liulishuo.filedownloader.FileDownloader;

public class SoundPopApplication extends Application {

    /**
     * Static, so it lives as long as the process; it is assigned first in onCreate.
     */
    static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        FileDownloader.setup(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppState.searchApiKeys = getResources().getStringArray(R.array.main_search_keys);
        // UrlResolveTask cuts each lyric line out of the page between these two
        AppState.lyricsTextStart = ">";
        AppState.lyricsTextEnd = "<";
        AppState.appName = StringResources.getLocalizedString(this, R.string.app_name);
        AppState.typeface = Typeface.DEFAULT;
        // Defaults when nothing is stored: index 0, suggestions and repeat on, compact layout and
        // built-in player off.
        AppState.selectedIndex = prefs.getInt("selected_index", 0);
        AppState.suggestionsEnabled = prefs.getBoolean(StringResources.getLocalizedString(this, R.string.NumberPassedRichards), true);
        AppState.repeatEnabled = prefs.getBoolean(StringResources.getLocalizedString(this, R.string.AlongLanguagesDionLanguagesSung), true);
        AppState.compactLayout = prefs.getBoolean(StringResources.getLocalizedString(this, R.string.CountPreviousJustWatched), false);
        AppState.builtinPlayerEnabled = prefs.getBoolean(StringResources.getLocalizedString(this, R.string.SergioSouthItalyAreSpotlight), false);
    }
}
