// Stand-in for ExoPlayer 2.x's SimpleExoPlayer (ExoPlayer is not served here). No media is decoded:
// it keeps the playlist, the window index, playWhenReady and the playback state, opens the current
// item's URI once (READY if it opens, onPlayerError if not) and calls the listeners on the main
// thread as the player would.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private ConcatenatingMediaSource playlist;
    private int windowIndex = 0;
    private boolean playWhenReady = false;
    private int playbackState = STATE_IDLE;
    private int loadGeneration = 0;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public void next() {
        if (playlist != null && windowIndex + 1 < playlist.getSize()) {
            moveTo(windowIndex + 1, DISCONTINUITY_REASON_PERIOD_TRANSITION);
        }
    }

    public void prepare(ConcatenatingMediaSource mediaSource) {
        playlist = mediaSource;
        windowIndex = 0;
        load();
    }

    /**
     * The positionMs argument is ignored, so only the window changes, whereas ExoPlayer also seeks
     * to that position. An index past the playlist is not rejected here, unlike ExoPlayer, which
     * throws; here it makes load report STATE_ENDED.
     */
    public void seekTo(int windowIndex, long positionMs) {
        moveTo(windowIndex, DISCONTINUITY_REASON_SEEK);
    }

    public void stop() {
        loadGeneration++;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    private void moveTo(int index, int reason) {
        windowIndex = index;
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(reason);
        }
        if (playbackState != STATE_IDLE) {
            load();
        }
    }

    // Opens the current item's URI on a background thread, as the player's loader would.
    private void load() {
        final int generation = ++loadGeneration;
        if (windowIndex < 0 || windowIndex >= playlist.getSize()) {
            setState(STATE_ENDED);
            return;
        }
        setState(STATE_BUFFERING);
        final ProgressiveMediaSource source = playlist.getMediaSource(windowIndex);
        new Thread() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    source.open();
                } catch (IOException e) {
                    error = e;
                }
                final IOException loadError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != loadGeneration) {
                            return;
                        }
                        if (loadError == null) {
                            setState(STATE_READY);
                            return;
                        }
                        setState(STATE_IDLE);
                        ExoPlaybackException exception = new ExoPlaybackException(loadError);
                        for (EventListener listener : listeners) {
                            listener.onPlayerError(exception);
                        }
                    }
                });
            }
        }.start();
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
