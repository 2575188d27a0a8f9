package com.galdarix.soundpop;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

class AppState{
    static boolean soundEnabled, vibrateEnabled,compactLayout,darkThemeEnabled, repeatEnabled,autoPlayEnabled;
    static int selectedIndex;
    static String currentTitle,currentArtist,currentAlbum;
    static Drawable pauseIcon,playIcon,placeholderDrawable;
    static AnimationDrawable loadingAnimation;
    static Typeface typeface;
    static String[] trackNames;
    static String empty = "";
    static String space = " ";
    static String newline = "\n";
}
