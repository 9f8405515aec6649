package com.altavel.adsdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * What InterstitialAdActivity shows: the content view and its layout params; stopContent is called
 * once when the activity goes away.
 */
public abstract class AdActivityContentWrapper {

    /**
     * Called once the content view has been added to the activity.
     */
    public abstract void done();

    public abstract View getContentView(Activity activity);

    public ViewGroup.LayoutParams getContentLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    }

    /**
     * The activity has already taken the content view out of its window when this runs.
     */
    public void stopContent() {
    }
}
