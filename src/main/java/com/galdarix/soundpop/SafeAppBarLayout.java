/*
 * An AppBarLayout that restores saved view state defensively. A null state is ignored, a Bundle
 * state gets this class's class loader before it is read, and any Exception or Error thrown during
 * the restore is printed instead of propagated.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class SafeAppBarLayout extends AppBarLayout {
    public SafeAppBarLayout(Context context) {
        super(context);
    }

    public SafeAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            try {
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
