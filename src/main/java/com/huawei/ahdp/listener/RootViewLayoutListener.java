/*
 * Reacts to each global layout pass of the session activity by comparing the root layout's width,
 * height and left edge with the values saved at the end of the previous pass. A size change
 * recenters the touch-pad cursor unless the cursor position is locked. Growth in height without a
 * pending configuration change is treated as the soft keyboard closing. With a configuration
 * change pending, any change in geometry or in fold status starts the layout timer (if none is
 * running) and tells the floating button to relayout. The three last* fields are the only state
 * carried between passes and are written last.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.session.ScrollView2D;
import com.huawei.ahdp.session.SessionExtendKeyBar;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

/**
 * Root view layout listener
 *
 */
public class RootViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    private final VmWindow vmWindow;

    private SessionExtendKeyBar keyBar;
    private ScrollView2D scrollView;

    /**
     * Geometry from the previous pass, all starting at 0, so on the first pass any non-empty
     * layout counts as changed, and a height above 0 takes the keyboard-hiding branch when no
     * configuration change is pending.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    private int lastLeft = 0;

    public RootViewLayoutListener(Activity activity)
    {
        this.vmWindow = (VmWindow)activity;
    }

    @Override
    public void onGlobalLayout()
    {
        keyBar = vmWindow.getExtendKeyBar();
        scrollView = vmWindow.getScrollView();

        FrameLayout sessionRootLayout = vmWindow.getSessionRootLayout();
        boolean isFoldScreenExpand = PcModeUtils.isFolderScreenExpandStatus(vmWindow);
        final boolean isLocked = vmWindow.isCursorPositionLocked();

        Rect visibleFrame = new Rect();
        vmWindow.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        // Example: a first pass at 1080x1920 with the cursor unlocked moves the cursor to (540,
        // 960).
        if ((lastWidth != sessionRootLayout.getWidth() || lastHeight != sessionRootLayout.getHeight()) && !isLocked)
        {
            vmWindow.getTouchPadView().setCursorPosition(sessionRootLayout.getWidth() / 2, sessionRootLayout.getHeight() / 2);
        }

        // Only growth counts here, so a shrinking height (keyboard opening) falls through; the key
        // bar is hidden only when it is not pinned.
        if (!vmWindow.isConfigChanged() && lastHeight < sessionRootLayout.getHeight()) // Keyboard hiding
        {
            if (!keyBar.isPinned())
            {
                vmWindow.getExtendKeyBarHandler().hideKeyBar();
            }
            if (scrollView != null)
            {
                scrollView.setKeyboardVisible(false);
            }
            vmWindow.setKeyboardShowing(false);
        }
        else if (vmWindow.isConfigChanged()
                && ((lastWidth == sessionRootLayout.getWidth() && lastHeight == sessionRootLayout.getHeight()
                && lastLeft == sessionRootLayout.getLeft() ? false : true)
                || isFoldScreenExpand != PcModeUtils.isFolderScreenExpandStatus(vmWindow)))
        {
            // The application instance is required outside PC mode.
            if (!PcModeUtils.isInPCMode(vmWindow) && HwHdpApplication.getInstance() == null)
            {
                throw new NullPointerException();
            }
            // The timer is started only when none is running, so repeated passes during one change
            // neither restart it nor hide the keyboards again.
            if (!vmWindow.getTimerHandler().isInTimer())
            {
                Log.v("RootViewLayoutListener", "[solution] startTimer");
                vmWindow.getTimerHandler().startTimer(false);
                vmWindow.hideAllKeyboards();
            }
            // 将float btn置顶信息更新
            if (vmWindow.getFab() != null)
            {
                Log.i("RootViewLayoutListener", "float btn windows resize");
                vmWindow.getFab().onLayoutChange();
            }
        }
        // Saved after both branches so the next pass compares against this one.
        lastLeft = sessionRootLayout.getLeft();
        lastWidth = sessionRootLayout.getWidth();
        lastHeight = sessionRootLayout.getHeight();
    }
}
