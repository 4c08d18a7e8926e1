/*
 * Acts on TimerHandler timeouts by timer id. The layout timer, which RootViewLayoutListener starts
 * during a configuration change, is handled on the UI handler: it clears the config-changed flag,
 * resets the zoom to the base zoom, pushes the resulting scale to the surface view, touch pad and
 * keyboard mapper, then sends the display rect as the new resolution. The login timeout shows a
 * prompt, and the connect timer and unknown ids do nothing.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.TimerHandler;

/**
 * Timer listener
 *
 */
public class SessionTimerListener implements TimerHandler.OnTimerListener
{
    private final VmWindow vmWindow;

    /**
     * Taken from the window at construction; layout work is posted to it rather than run on the
     * timer's thread.
     */
    private final Handler handler;

    public static final int TIMER_ID_LAYOUT = 1;
    public static final int TIMER_ID_CONNECT = 2;
    public static final int TIMER_ID_LOGIN_TIMEOUT = 4;

    /**
     * Initializes session timer listener.
     *
     * @param activity Activity
     */
    public SessionTimerListener(Activity activity)
    {
        this.vmWindow = (VmWindow)activity;
        handler = vmWindow.getUiHandler();
    }

    /**
     * Refreshes virtual window layout.
     *
     */
    private void refreshLayout()
    {
        // Set the zoom scale to the base zoom.
        vmWindow.setZoomScale(vmWindow.getBaseZoom());

        // rescale runs between setting and reading back the zoom, so the scale used below is
        // whatever it leaves; e.g. a scale of 2 gives the mapper 0.5.
        vmWindow.getGestureHandler().rescale();

        final float scale = vmWindow.getZoomScale();
        // Update display information.
        if (vmWindow.getSurfaceView() != null)
        {
            vmWindow.getSurfaceView().setZoomScale(scale);
        }
        // Update touch pad.
        vmWindow.getTouchPadView().setZoomScale(scale);
        // Update keyboard mapper with the inverse scale.
        vmWindow.getKeyboardMapper().setScale(1 / scale);
    }

    @Override
    public void onTimeOut(int timerId)
    {
        switch (timerId)
        {
            case TIMER_ID_LAYOUT:
                handler.post(() -> {
                    Log.i("SessionTimerListener", "[solution] TIMER_ID_LAYOUT onTimeOut");
                    // Cleared first, so later layout passes in RootViewLayoutListener take the
                    // keyboard branch instead of restarting the timer.
                    vmWindow.setConfigChanged(false);
                    refreshLayout();
                    // Apply the new display resolution
                    Rect rect = vmWindow.getDisplayRect();
                    // The rect's right and bottom are passed as width and height.
                    vmWindow.updateDisplayResolution(rect.right, rect.bottom);
                });
                break;
            case TIMER_ID_CONNECT:
                break;
            case TIMER_ID_LOGIN_TIMEOUT:
                Log.i("SessionTimerListener", "Recv TIMER_ID_LOGIN msg.");
                // Unlike the layout case, this runs directly on the thread that delivered the
                // timeout, not through the handler.
                vmWindow.showPromptMessage(vmWindow.getResources().getString(R.string.tryuse_timeout), true);

                break;
            default:
                break;
        }
    }
}
