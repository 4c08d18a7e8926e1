/*
 * Carries out the session's extend key bar: each bar action code becomes key events through the
 * window's KeyboardMapper. The bar's position and the content frame's height are recalculated as
 * the bar and the soft keyboard come and go. keyPressed records whether a holdable modifier (Alt,
 * Shift, Ctrl or Meta) is down, and EditTextViewListener reads it through isKeyPressed to choose
 * how typed characters are sent. Sizes come from the window, FullScreenUtils and ModelUtils, and
 * the layout methods other than hideKeyBar return at once in PC mode.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.session.SessionExtendKeyBar;
import com.huawei.ahdp.session.SrFrameLayout;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.settings.ExtendKeySettings;
import com.huawei.ahdp.utils.ModelUtils;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;

/**
 * key bar event handler.
 *
 */
public class ExtendKeyBarHandler implements SessionExtendKeyBar.ExtendKeyBarListener {
    private final VmWindow vmWindow;
    /**
     * Supplies the full-screen and screen heights the bar is positioned against.
     */
    private final FullScreenUtils fullScreenUtils;
    private final KeyboardMapper keyboardMapper;
    /**
     * True while Alt, Shift, Ctrl or Meta is held from the bar; set to keyDown on both press and
     * release of codes 0, 2, 3 and 36.
     */
    private boolean keyPressed = false;

    public ExtendKeyBarHandler(@NonNull Activity activity) {
        vmWindow = (VmWindow) activity;
        fullScreenUtils = new FullScreenUtils(activity);
        // The mapper is read once here and kept, so a mapper the window creates later is not seen.
        keyboardMapper = vmWindow.getKeyboardMapper();
    }

    // CHECKSTYLE:OFF "onExtendKeyAction" cannot be decomposed
    @Override
    public void onExtendKeyAction(int code, boolean keyDown) {
        // sendKey 的第二个参数：5 为按下，6 为抬起
        switch (code) {
            // Codes 0, 2, 3 and 36 are held keys: press and release arrive separately, so the
            // modifier stays down on the remote side until released and can combine with other
            // input.
            case 0:
                if (keyDown) {
                    keyboardMapper.sendKey(KeyEvent.KEYCODE_ALT_LEFT, 5);
                } else {
                    keyboardMapper.sendKey(KeyEvent.KEYCODE_ALT_LEFT, 6);
                }
                keyPressed = keyDown;
                break;
            // Taps left Meta, then closes the bar.
            case 1:
                keyboardMapper.tapKey(KeyEvent.KEYCODE_META_LEFT);
                vmWindow.hideExtendKeyBarIfOpen();
                break;
            case 2:
                if (keyDown) {
                    keyboardMapper.sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, 5);
                } else {
                    keyboardMapper.sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, 6);
                }
                keyPressed = keyDown;
                break;
            case 3:
                if (keyDown) {
                    keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 5);
                } else {
                    keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 6);
                }
                keyPressed = keyDown;
                break;
            // Shortcut codes press the modifier, press and release the key, then release the
            // modifier, so the remote side sees a chord; here it is Ctrl+C.
            case 4:
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_C, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_C, 6);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 6);
                break;
            // Cases 5, 6, 7 and 9 use the same order for Ctrl+V, Ctrl+Z, Ctrl+S and Ctrl+Esc.
            case 5:
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_V, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_V, 6);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 6);
                break;
            case 6:
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_Z, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_Z, 6);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 6);
                break;
            case 7:
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_S, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_S, 6);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 6);
                break;
            // Ctrl+Alt+Del goes through the session state rather than the key mapper.
            case 8:
                SessionState.getInstance().sendCtrlAltDel();
                break;
            case 9:
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_ESCAPE, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_ESCAPE, 6);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 6);
                break;
            // Single keys such as Esc, the function keys and Tab are tapped and close the bar. The
            // navigation keys of codes 25 to 31 are tapped while the bar stays open.
            case 10:
                keyboardMapper.tapKey(KeyEvent.KEYCODE_ESCAPE);
                vmWindow.hideExtendKeyBarIfOpen();
                break;
            // KEYCODE_F1 to KEYCODE_F12 are consecutive, so code 11 maps to F1, code 15 to F5 and
            // code 22 to F12.
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                // F1 ~ F12
                keyboardMapper.tapKey(code - 11 + KeyEvent.KEYCODE_F1);
                vmWindow.hideExtendKeyBarIfOpen();
                break;
            case 23:
                keyboardMapper.tapKey(KeyEvent.KEYCODE_TAB);
                vmWindow.hideExtendKeyBarIfOpen();
                break;
            // Alt+Tab, with Alt held around a full Tab press.
            case 24:
                keyboardMapper.sendKey(KeyEvent.KEYCODE_ALT_LEFT, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_TAB, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_TAB, 6);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_ALT_LEFT, 6);
                break;
            case 25:
                keyboardMapper.tapKey(KeyEvent.KEYCODE_MOVE_HOME);
                break;
            case 26:
                keyboardMapper.tapKey(KeyEvent.KEYCODE_PAGE_DOWN);
                break;
            case 27:
                keyboardMapper.tapKey(KeyEvent.KEYCODE_PAGE_UP);
                break;
            case 28:
                keyboardMapper.tapKey(KeyEvent.KEYCODE_DPAD_UP);
                break;
            case 29:
                keyboardMapper.tapKey(KeyEvent.KEYCODE_DPAD_DOWN);
                break;
            case 30:
                keyboardMapper.tapKey(KeyEvent.KEYCODE_DPAD_LEFT);
                break;
            case 31:
                keyboardMapper.tapKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            case 32:
                keyboardMapper.sendCtrlSpace();
                break;
            // Presses and releases Ctrl and Shift alone, with no other key in between.
            case 33:
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, 5);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, 6);
                keyboardMapper.sendKey(KeyEvent.KEYCODE_CTRL_LEFT, 6);
                break;
            case 34:
                keyboardMapper.sendCtrlShiftEsc();
                break;
            // Meta is held like the other modifiers, but its press also closes the bar.
            case 36:
                if (keyDown) {
                    keyboardMapper.sendKey(KeyEvent.KEYCODE_META_LEFT, 5);
                    vmWindow.hideExtendKeyBarIfOpen();
                } else {
                    keyboardMapper.sendKey(KeyEvent.KEYCODE_META_LEFT, 6);
                }
                keyPressed = keyDown;
                break;

            // Any other code, including 35, does nothing.
            default:
                break;
        }
    }

    @Override
    public void onOpenSettings() {
        // Settings open as a separate activity after the keyboards are hidden and the system
        // keyboard is forced. REORDER_TO_FRONT brings an existing instance forward, and the result
        // returns under REQ_EXTEND_KEYBAR_SETTINGS.
        vmWindow.hideAllKeyboards();
        vmWindow.setForceSystemKeyboard(true);
        Intent intent = new Intent(vmWindow, ExtendKeySettings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        vmWindow.startActivityForResult(intent, VmWindow.REQ_EXTEND_KEYBAR_SETTINGS);
    }
    // CHECKSTYLE:ON

    @Override
    public void onKeyBarStateChanged(boolean isOpening) {
        // In PC mode the bar and the content layout are never touched here.
        if (PcModeUtils.isInPCMode(vmWindow)) {
            return;
        }
        // Only a closing bar with no system keyboard on screen gives the content back the root
        // layout's full height. While the keyboard is up, the cut height from showKeyBar stays.
        if (!isOpening && !vmWindow.isSystemKeyboardShown()) {
            hideKeyBar();
            ViewGroup.LayoutParams layoutParams = vmWindow.getContentLayout().getLayoutParams();
            layoutParams.height = vmWindow.getSessionRootLayout().getHeight();
            SrFrameLayout frameLayout = vmWindow.getContentLayout();
            frameLayout.setLayoutParams(layoutParams);
            vmWindow.setContentLayout(frameLayout);
            vmWindow.refreshPointerCapture();
        }
    }

    /**
     * 隐藏快捷键栏
     *
     */
    public void hideKeyBar() {
        vmWindow.getExtendKeyBar().setVisibility(View.GONE);
    }

    /**
     * 更新快捷键栏布局
     *
     */
    public void updateKeyBarLayout() {
        if (PcModeUtils.isInPCMode(vmWindow)) {
            return;
        }
        int circularHeight = ModelUtils.getNotchSize(vmWindow);
        // 44 dp converted to pixels; at density 3.0 this is 132.
        int extendKeyBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0F, vmWindow.getResources().getDisplayMetrics());
        ViewGroup.LayoutParams layoutParams = vmWindow.getContentLayout().getLayoutParams();
        layoutParams.height = vmWindow.getSessionRootLayout().getHeight();
        // 快捷键栏没有关闭时需要减去对应高度
        if (vmWindow.getExtendKeyBar().isKeyBarOpen()) {
            layoutParams.height -= extendKeyBarHeight;
        }
        SrFrameLayout frameLayout = vmWindow.getContentLayout();
        frameLayout.setLayoutParams(layoutParams);
        vmWindow.setContentLayout(frameLayout);
        int circleMargin = 0;
        // The circle margin only applies in portrait.
        if (vmWindow.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            circleMargin = vmWindow.getCircleMargin();
        }
        // With full-screen height 2400, bar 132, notch 80 and margin 0, the bar sits at 2188,
        // against the bottom of the screen.
        int keyBarHeight = fullScreenUtils.getFullScreenHeight() - extendKeyBarHeight - circularHeight - circleMargin;
        SessionExtendKeyBar extendKeyBar = vmWindow.getExtendKeyBar();
        // The bar is moved but its visibility is left as is, so a hidden bar stays hidden.
        extendKeyBar.setTranslationY(keyBarHeight);
        vmWindow.setExtendKeyBar(extendKeyBar);
    }

    /**
     * Read by EditTextViewListener to choose between Unicode insertion and the key mapper.
     */
    public boolean isKeyPressed() {
        return keyPressed;
    }

    public boolean isKeyBarShowing() {
        return vmWindow.getExtendKeyBar().getVisibility() == View.VISIBLE;
    }

    /**
     * The soft keyboard came up: the bar is shown above it.
     */
    public void onKeyboardShown() {
        showKeyBar();
    }

    /**
     * The soft keyboard went away: a pinned bar moves to the bottom of the screen, otherwise the
     * content gets its full height back.
     */
    public void onKeyboardHidden() {
        updateKeyBarLayout();
    }

    /**
     * 显示快捷键栏
     *
     */
    public void showKeyBar() {
        // Nothing happens in PC mode or while getKeyboardHeight() is below 100. The same value is
        // subtracted from the screen height below.
        if (PcModeUtils.isInPCMode(vmWindow) || vmWindow.getKeyboardHeight() < 100) {
            return;
        }
        int realHeight = fullScreenUtils.getScreenHeight();
        int circularHeight = ModelUtils.getNotchSize(vmWindow);
        int extendKeyBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0F, vmWindow.getResources().getDisplayMetrics());
        int circleMargin = 0;
        if (vmWindow.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            circleMargin = vmWindow.getCircleMargin();
        }
        // With screen 2400, keyboard 900, bar 132, notch 80 and margin 0, the height is 1288. The
        // bar is placed there and the content frame is cut to that height.
        int height = realHeight - vmWindow.getKeyboardHeight() - extendKeyBarHeight - circularHeight - circleMargin;
        SessionExtendKeyBar extendKeyBar = vmWindow.getExtendKeyBar();
        extendKeyBar.setTranslationY(height);
        // showKeyBar makes the bar visible, while updateKeyBarLayout only moves it.
        extendKeyBar.setVisibility(View.VISIBLE);
        vmWindow.setExtendKeyBar(extendKeyBar);
        ViewGroup.LayoutParams layoutParams = vmWindow.getContentLayout().getLayoutParams();
        // The content frame ends where the bar begins, so neither the bar nor the keyboard covers
        // the remote view.
        layoutParams.height = height;
        SrFrameLayout frameLayout = vmWindow.getContentLayout();
        frameLayout.setLayoutParams(layoutParams);
        vmWindow.setContentLayout(frameLayout);
    }
}
