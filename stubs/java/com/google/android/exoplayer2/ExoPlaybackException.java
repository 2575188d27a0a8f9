// Stand-in for ExoPlayer 2.x's ExoPlaybackException (ExoPlayer is not served here): the error the
// stand-in player hands to Player.EventListener.onPlayerError when an item's URI cannot be opened.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(IOException cause) {
        super(cause);
    }
}
