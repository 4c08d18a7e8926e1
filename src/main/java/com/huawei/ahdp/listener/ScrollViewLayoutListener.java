package com.huawei.ahdp.listener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewTreeObserver;

import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.session.VmWindow;

/**
 * Scroll view listener
 *
 */
public class ScrollViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    private final VmWindow vmWindow;

    /**
     * Initializes scroll view layout listener.
     *
     * @param activity Activity
     */
    public ScrollViewLayoutListener(Activity activity)
    {
        this.vmWindow = (VmWindow)activity;
    }

    @Override
    public void onGlobalLayout()
    {
        Rect r = new Rect();
        vmWindow.getScrollView().getWindowVisibleDisplayFrame(r);
        // The area below r.bottom counts as covered. With a root height of 2400 and r.bottom of
        // 1400, 1000 exceeds 800, so the keyboard counts as shown.
        int screenHeight = vmWindow.getScrollView().getRootView().getHeight();
        // The soft keyboard is considered shown when it covers more than a third of the screen height.
        if (screenHeight - r.bottom > screenHeight / 3)
        {
            SessionState.getInstance().requestCaretInfo(0);

            // If the selected window is hidden by soft keyboard, it will return to the vm window which bottom bound
            // at the top of input method
            if (vmWindow.getSelectedAppId() > r.bottom)
            {
                this.vmWindow.getScrollView().scrollTo(vmWindow.getDisplayMode(), r.bottom);
            }

            // Both values are cleared, so later layout passes with the keyboard still shown do not
            // scroll again.
            vmWindow.setDisplayMode(0);
            vmWindow.setSelectedAppId(0);
        }
    }
}
