// Stand-in for ExoPlayer 2.x's DefaultExtractorsFactory (ExoPlayer is not served here): the stand-in
// player extracts nothing, so the setting is accepted and dropped.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {

    public DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean constantBitrateSeekingEnabled) {
        return this;
    }
}
