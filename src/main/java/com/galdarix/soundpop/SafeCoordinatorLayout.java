/*
 * A CoordinatorLayout that restores saved view state defensively. A null state skips the restore
 * entirely, a Bundle state gets this class's class loader first, and any Exception or Error thrown
 * by the superclass restore is printed rather than propagated, so the view keeps its current
 * state.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class SafeCoordinatorLayout extends CoordinatorLayout {
    public SafeCoordinatorLayout(Context context) {
        super(context);
    }

    public SafeCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeCoordinatorLayout(Context context, AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            try {
                // The loader is set before the superclass reads the state, because unparcelling a
                // Bundle's contents needs a loader that can find the app's classes.
                if (state instanceof Bundle) {
                    ((Bundle) state).setClassLoader(getClass().getClassLoader());
                }
                super.onRestoreInstanceState(state);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }
}
