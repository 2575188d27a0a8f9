// Stand-in for ExoPlayer 2.x's TimelineQueueNavigator (ExoPlayer is not served here): gives the
// MediaSessionConnector stand-in the description of the current window.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;

public abstract class TimelineQueueNavigator {

    public TimelineQueueNavigator(MediaSessionCompat mediaSession) {
    }

    public abstract MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);
}
