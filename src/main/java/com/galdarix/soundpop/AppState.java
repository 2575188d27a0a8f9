/*
 * Process-wide settings, shared drawables, the typeface and common string constants, kept as
 * static fields. Any class reads and writes them directly, with no synchronisation.
 */
package com.galdarix.soundpop;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

class AppState{
    static boolean soundEnabled, vibrateEnabled,compactLayout,suggestionsEnabled, repeatEnabled,builtinPlayerEnabled;
    static int selectedIndex;
    static String appName,lyricsTextEnd,lyricsTextStart;
    static Drawable pauseIcon,playIcon,placeholderDrawable;
    static AnimationDrawable loadingAnimation;
    static Typeface typeface;
    static String[] searchApiKeys;
    static String empty = "";
    static String space = " ";
    static String newline = "\n";
}
