// Stand-in for ExoPlayer 2.x's DefaultTrackSelector (ExoPlayer is not served here): the stand-in
// player selects no tracks.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
