// Stand-in for ExoPlayer 2.x's MediaSessionConnector (ExoPlayer is not served here): passes the
// session's play, pause and skip-to-next to the player, and publishes the player's state and the
// queue navigator's description of the current window to the session.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.Player;

public class MediaSessionConnector {

    private final MediaSessionCompat mediaSession;
    private TimelineQueueNavigator queueNavigator;
    private Player player;

    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            update();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            update();
        }
    };

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                player.setPlayWhenReady(true);
            }

            @Override
            public void onPause() {
                player.setPlayWhenReady(false);
            }

            @Override
            public void onSkipToNext() {
                player.next();
            }
        });
    }

    public void setQueueNavigator(TimelineQueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
    }

    public void setPlayer(Player player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
            update();
        }
    }

    private void update() {
        // Buffering is reported as playing or paused according to playWhenReady, whereas
        // ExoPlayer's connector reports STATE_BUFFERING while it buffers with playWhenReady set.
        // The position is always given as unknown rather than the player's current position.
        int state = player.getPlaybackState() == Player.STATE_IDLE ? PlaybackStateCompat.STATE_NONE
                : player.getPlaybackState() == Player.STATE_ENDED ? PlaybackStateCompat.STATE_STOPPED
                : player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        // Only play/pause and skip-to-next are offered as actions, fewer than ExoPlayer's
        // connector publishes, such as stop and seek.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
        if (queueNavigator != null) {
            MediaDescriptionCompat description = queueNavigator.getMediaDescription(player, player.getCurrentWindowIndex());
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                    .putText(MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle())
                    .build());
        }
    }
}
