/*
 * Callbacks through which loading tasks report that they started, deliver a page of tracks with
 * its next-page token, finish, or are cancelled.
 */
package com.galdarix.soundpop;

import java.util.ArrayList;

interface TaskListener {
    void onStarted();
    void onItemsLoaded(ArrayList<StreamResolver> tracks, String nextPage);
    void onFinishedWithResult(boolean success);
    void onCancelled();
}
