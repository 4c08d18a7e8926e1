package com.huawei.ahdp.listener;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.PcModeUtils;

/**
 * Screen orientation listener class
 *
 */
public class ScreenOrientationListener extends OrientationEventListener
{
    private final VmWindow vmWindow;

    /**
     * Records which landscape variant was last requested: true for LANDSCAPE, false for
     * REVERSE_LANDSCAPE or not yet set.
     */
    private boolean landscape = false;

    /**
     * Initializes screen orientation listener.
     *
     * @param activity Activity object
     */
    public ScreenOrientationListener(Activity activity)
    {
        super(activity);
        this.vmWindow = (VmWindow)activity;
    }

    /**
     * Sets screen orientation state.
     *
     * @param isLandscape true if screen is landscape, otherwise false
     */
    public void setLandscape(boolean isLandscape)
    {
        this.landscape = isLandscape;
    }

    /**
     * Callback method of screen orientation listener.
     *
     * @param orientation Screen orientation degree
     */
    @Override
    public void onOrientationChanged(int orientation)
    {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
        {
            return;
        }

        // Return immediately if current orientation is close to vertical
        if (orientation > 350 || orientation < 10)
        {
            return;
        }
        // Transform from vertical to horizontal
        if (orientation > 60 && orientation < 120)
        {
            // In pc default mode, do not need to switch screen.
            if (!PcModeUtils.isInPCMode(vmWindow) && landscape)
            {
                // Reverse landscape is requested only when the last request was landscape, so the
                // same orientation is not requested again.
                vmWindow.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                // close keyboard directly if exists when change the screen.
                if (vmWindow.isKeyboardShowing())
                {
                    vmWindow.hideAllKeyboards();
                }
            }

            // The flag is updated even in PC mode, where no orientation is requested.
            landscape = false;

            // Transform from horizontal to vertical
        }
        else if (orientation > 150 && orientation < 210)
        {
            // Return immediately if cannot change to vertical orientation
            return;
        }
        else if (orientation > 240 && orientation < 300)
        {
            // In pc default mode, do not need to switch screen.
            if (!PcModeUtils.isInPCMode(vmWindow) && !landscape)
            {
                // Landscape is requested only when the last request was reverse landscape or none.
                vmWindow.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                // close keyboard directly if exists when change the screen.
                if (vmWindow.isKeyboardShowing())
                {
                    vmWindow.hideAllKeyboards();
                }
            }

            landscape = true;
        }
        else
        {
            // The gaps between bands (10-60, 120-150, 210-240, 300-350) leave the state unchanged.
            // Readings that jitter near a boundary therefore do not flip the orientation back and
            // forth.
            return;
        }

    }
}
