// Stand-in for ExoPlayer 2.x's ConcatenatingMediaSource (ExoPlayer is not served here): the playlist,
// which may grow from other threads while the player uses it.
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.List;

public class ConcatenatingMediaSource {

    private final List<ProgressiveMediaSource> mediaSources = new ArrayList<>();

    public synchronized void addMediaSource(ProgressiveMediaSource mediaSource) {
        mediaSources.add(mediaSource);
    }

    public synchronized int getSize() {
        return mediaSources.size();
    }

    public synchronized ProgressiveMediaSource getMediaSource(int index) {
        return mediaSources.get(index);
    }
}
