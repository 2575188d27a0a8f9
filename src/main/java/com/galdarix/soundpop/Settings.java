package com.galdarix.soundpop;

import android.content.Context;

// locked/disabled: set by the remote config; preferDirect (play/download a track's stream URL as is)
// and offlineMode (the built-in track list instead of a search) are off unless set
public class Settings {

    private static Settings instance;
    public boolean locked, disabled, preferDirect, offlineMode;

    public static synchronized Settings getInstance(Context context) {
        if (instance == null)
            instance = new Settings();
        return instance;
    }
}
