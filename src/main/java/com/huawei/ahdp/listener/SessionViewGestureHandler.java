/*
 * Turns gestures on the session surface into mouse, wheel and key events for the remote desktop.
 * Most go through the window's keyboard mapper; server gestures go straight to the native touch
 * input. Each pointer callback works in one of two modes chosen by isTouchPadMode: in touch-pad
 * mode the target is the touch-pad cursor plus the scroll view's offset, otherwise it is the
 * gesture's own coordinates. A press-and-drag is spread over three callbacks that share the flag
 * fields: onLongPress2 arms a press, onDrag sends it once the finger really moves, and
 * onPressRelease sends the matching release.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.session.HdpSurfaceView;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.session.gesture.PointerInfo;
import com.huawei.ahdp.session.gesture.TouchIndicatorView;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.List;

public class SessionViewGestureHandler implements HdpSurfaceView.SessionViewGestureListener,
        TouchIndicatorView.TouchIndicatorListener {

    private static final String TAG = "SessionViewGestureHandler";

    private final VmWindow window;

    /**
     * Scroll position seen by the previous onTwoFingerScroll call, so each call adds only the
     * change since then; onTapUp and rescale reset it to 0.
     */
    private float lastScrollY;

    /**
     * Content coordinates (scroll offset included) where the long press began; onDrag sends the
     * delayed press here, not at the current finger position.
     */
    private float startX;

    private float startY;

    /**
     * Point of the last single-tap click; onDoubleTap2 clicks here again instead of at its own
     * arguments, so both clicks of a double tap land on one point.
     */
    private float lastSentX;

    private float lastSentY;

    /**
     * Latest pointer position of a press gesture; onRightClickGesture in direct mode clicks here.
     */
    private float posX;

    private float posY;

    /**
     * False while the indicator shown by onLongPress2 is active; the first drag, right click or
     * release cancels it once and sets this back to true.
     */
    private boolean touchIdle = true;

    /**
     * Set by a right click so onDrag stops moving the indicator; the next long press clears it.
     */
    private boolean gestureEnded = false;

    /**
     * True from a long press until a drag moves at least 5 dp, a right click, or the release.
     */
    private boolean pendingDown = false;

    /**
     * Records whether onDrag actually sent the press, so onPressRelease sends a release only to
     * match one; onLongPress2 resets it.
     */
    private boolean sentDown = false;

    /**
     * Scroll distance in dp not yet turned into a wheel step.
     */
    private float scrollAccumulator;

    public SessionViewGestureHandler(Activity activity) {
        // The activity must be a VmWindow; the cast throws ClassCastException otherwise.
        window = (VmWindow) activity;
    }

    @Override
    public boolean isSessionActive() {
        return false;
    }

    @Override
    public void onServerGesture(List<PointerInfo> list, int distance) {
        window.tryDismissFabMenu();
        window.updateGestureHelp(false);
        // Each axis factor is the window ratio divided by the zoom scale, e.g. ratio 2 at zoom 2
        // passes 1.0.
        HdpNatives.nHdpInputTouchEvent(list, window.getWidthRatio() / window.getZoomScale(), window.getHeightRatio()
                / window.getZoomScale());
    }

    @Override
    public void onTripleGesture(int multiTouchType) {
        Log.d(TAG, "onTripleScroll get parameter " + multiTouchType);
        // Each case sends a fixed key sequence. The sendKey calls nest: the first key goes down
        // with 5, the second goes down with 5 and up with 6, then the first goes up with 6, so the
        // second key is tapped while the first is held.
        switch (multiTouchType) {
            case 3:
            case 4:
                KeyboardMapper mapper = window.getKeyboardMapper();
                mapper.sendKey(117, 5);
                mapper.sendKey(61, 5);
                mapper.sendKey(61, 6);
                mapper.sendKey(117, 6);
                break;
            case 1:
                window.getKeyboardMapper().sendWinShiftM();
                break;
            case 2:
                mapper = window.getKeyboardMapper();
                mapper.sendKey(117, 5);
                mapper.sendKey(41, 5);
                mapper.sendKey(41, 6);
                mapper.sendKey(117, 6);
                break;
            default:
                Log.d(TAG, "onTripleScroll get parameter " + multiTouchType);
                break;
        }
    }

    @Override
    public boolean isServerGestureEnabled() {
        return window.isKeyboardShowing();
    }

    @Override
    public void onServerReady() {
        if (window == null) {
            throw null;
        }
    }

    @Override
    public void onTripleTap() {
        window.changeSystemKeyboard(false);
    }

    @Override
    public void onDrag(float newX, float newY, float deltaX, float deltaY) {
        float dragSeps = 5f;
        float deltaXInDp = DisplayUtil.px2dip(window, deltaX);
        float deltaYInDp = DisplayUtil.px2dip(window, deltaY);
        // Deltas are converted to dp so the 5 dp threshold does not depend on screen density. With
        // a press pending, a 3 dp jitter on both axes is ignored and the press stays pending; with
        // none pending, every drag is handled.
        if (!pendingDown || Math.abs(deltaXInDp) >= dragSeps || Math.abs(deltaYInDp) >= dragSeps) {
            if (!touchIdle) {
                window.getTouchIndicator().cancel();
                touchIdle = true;
            }
            if (window.isTouchPadMode()) {
                if (!gestureEnded) {
                    window.getTouchIndicator().moveIndicator(window.getTouchPadView().getCursorX(),
                            window.getTouchPadView().getCursorY());
                }
                posX = window.getTouchPadView().getCursorX() + window.getScrollView().getScrollX();
                posY = window.getTouchPadView().getCursorY() + window.getScrollView().getScrollY();
                // On the first qualifying drag after a long press, the press goes out at the start
                // point, so the remote drag begins where the long press was.
                if (pendingDown) {
                    posX = startX;
                    posY = startY;
                    window.getKeyboardMapper().handleMouseEvent(0, 1, posX, posY,
                            0);
                    pendingDown = false;
                    sentDown = true;
                }
                // In touch-pad mode the cursor is moved with the touch-pad view's coordinates,
                // without the scroll offset that posX and posY include.
                window.moveCursorTo(window.getTouchPadView().getCursorX(), window.getTouchPadView().getCursorY(),
                        window.isTouchPadMode());
            } else {
                if (!gestureEnded) {
                    window.getTouchIndicator().moveIndicator(newX - window.getScrollView().getScrollX(),
                            newY - window.getScrollView().getScrollY());
                }
                posX = newX;
                posY = newY;
                if (pendingDown) {
                    posX = startX;
                    posY = startY;
                    // The cursor goes to the start point before the press is sent, then on to the
                    // current point below.
                    window.moveCursorTo(posX, posY, window.isTouchPadMode());
                    window.getKeyboardMapper().handleMouseEvent(0, 1, posX, posY,
                            0);
                    pendingDown = false;
                    sentDown = true;
                }
                window.moveCursorTo(posX, posY, window.isTouchPadMode());
            }
        }
    }

    @Override
    public void onGestureEnd() {
        Log.i(TAG, "onDoubleTouchDoubleTap");
        // The flag is flipped first because every following line reads the new value; the scroll
        // view mode needs both that flag and pointer capture, and the new value is stored as the
        // user setting, 1 or 0.
        window.setServerGestureEnabled(!window.isServerGestureEnabled());
        window.getScrollView().setServerGestureMode(
                window.isServerGestureEnabled() && window.isCapturePointerEnabled());
        window.updateServerGesture();
        if (window.isServerGestureEnabled()) {
            window.updateServerGesture(HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, 1);
        } else {
            window.updateServerGesture(HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, 0);
        }
    }

    @Override
    public void onDoubleTap2(float newX, float newY) {
        // Both branches click at the preceding single tap's point and ignore newX and newY; direct
        // mode also moves the cursor there first.
        if (window.isTouchPadMode()) {
            window.getKeyboardMapper().sendLeftClick(lastSentX, lastSentY);
        } else {
            window.moveCursorTo(lastSentX, lastSentY, window.isTouchPadMode());
            window.getKeyboardMapper().sendLeftClick(lastSentX, lastSentY);
        }
    }

    @Override
    public void onRightClickGesture() {
        // Both branches cancel the indicator and clear the pending press, so a later drag or
        // release sends no press. Touch-pad mode clicks only when the surface view exists and has
        // tap enabled; direct mode sends a handleMouseEvent at posX, posY before the right click.
        if (window.isTouchPadMode()) {
            window.getTouchIndicator().cancel();
            touchIdle = true;
            gestureEnded = true;
            pendingDown = false;
            if (window.getSurfaceView() != null
                    && window.getSurfaceView().isTapEnabled()) {
                int cursorX = window.getTouchPadView().getCursorX()
                        + window.getScrollView().getScrollX();
                int cursorY = window.getTouchPadView().getCursorY()
                        + window.getScrollView().getScrollY();
                window.getKeyboardMapper().sendRightClick(cursorX, cursorY);
            }
        } else {
            window.getTouchIndicator().cancel();
            touchIdle = true;
            gestureEnded = true;
            pendingDown = false;
            window.getKeyboardMapper().handleMouseEvent(7, 0, posX, posY, 0);
            window.getKeyboardMapper().sendRightClick(posX, posY);
        }
    }

    @Override
    public void onTwoFingerScroll(float newX, float newY, float newScrollY) {
        // Every 10 dp of summed movement sends one wheel step and restarts the sum. E.g. moves of
        // 4, 4 and 3 dp reach 11 dp on the third call, which sends one step and drops the extra 1
        // dp. Direction comes from the latest change alone: a positive change sends -120, a
        // negative one 120.
        scrollAccumulator += DisplayUtil.px2dip(window, newScrollY - lastScrollY);
        if (Math.abs(scrollAccumulator) >= 10.0f) {
            scrollAccumulator = 0;
            if (newScrollY - lastScrollY > 0) {
                window.getKeyboardMapper().handleMouseEvent(8, 1, newX,
                        newY, -120);
            } else {
                window.getKeyboardMapper().handleMouseEvent(8, 1, newX,
                        newY, 120);
            }
        }
        // Updated even when no step is sent, so the next call adds only new movement.
        lastScrollY = newScrollY;
    }

    @Override
    public void onSingleTap(float newX, float newY) {
        window.tryDismissFabMenu();
        window.updateGestureHelp(false);
        window.getTextEditor().hide();
        // Touch-pad mode clicks at the cursor plus scroll offset and ignores the tap coordinates;
        // direct mode moves the cursor to the tap first. In PC mode both branches stop after the
        // flash, so no click is sent and lastSentX, lastSentY keep their old values.
        if (window.isTouchPadMode()) {
            window.getTouchIndicator().flash(window.getTouchPadView().getCursorX(),
                    window.getTouchPadView().getCursorY());
            if (PcModeUtils.isInPCMode(window)) {
                return;
            }
            newX = window.getTouchPadView().getCursorX()
                    + window.getScrollView().getScrollX();
            newY = window.getTouchPadView().getCursorY()
                    + window.getScrollView().getScrollY();
            window.getKeyboardMapper().sendLeftClick(newX, newY);
            lastSentX = newX;
            lastSentY = newY;
        } else {
            window.getTouchIndicator().flash(newX - window.getScrollView().getScrollX(),
                    newY - window.getScrollView().getScrollY());
            if (PcModeUtils.isInPCMode(window)) {
                return;
            }
            window.moveCursorTo(newX, newY, window.isTouchPadMode());
            window.getKeyboardMapper().sendLeftClick(newX, newY);
            lastSentX = newX;
            lastSentY = newY;
        }
    }

    @Override
    public void onTapUp() {
        // The next two-finger scroll then starts from 0, and scrolling turned off by onClickStart
        // is allowed again.
        lastScrollY = 0;
        window.getScrollView().setScrollEnabled(true);
    }

    @Override
    public void onTouchPadMove(int deltaX, int deltaY, long eventTime) {
        window.getTouchPadView().setCursorVisibility(8);
        // Raised to 1 so the speed division below cannot divide by zero.
        if (eventTime == 0) {
            eventTime = 1;
        }
        float speedX = deltaX / eventTime;
        float speedY = deltaY / eventTime;
        float scale = window.getCursorScale();
        // Each axis moves by delta times scale plus a tenth of speed times scale. E.g. deltaX 10,
        // eventTime 5, scale 2: speedX 2, slidingX = (int) (20 + 0.4) = 20.
        int slidingX = (int) (deltaX * scale + 0.1 * speedX * scale);
        int slidingY = (int) (deltaY * scale + 0.1 * speedY * scale);
        int touchPadX = window.getTouchPadView().getCursorX() + slidingX;
        int touchPadY = window.getTouchPadView().getCursorY() + slidingY;
        if (touchPadX < 0 || touchPadX > window.getContentLayout().getWidth() || touchPadY < 0
                || touchPadY > window.getContentLayout().getHeight()) {
            // Cursor would leave the content: scroll the view toward that edge instead
            int offsetX = 0;
            int offsetY = 0;
            // Each axis is checked on its own, so a corner scrolls diagonally; e.g. touchPadX -5
            // with scale 2 scrolls x by -60.
            offsetX = touchPadX < 0 ? -30 : offsetX;
            offsetX = touchPadX > window.getContentLayout().getWidth() ? 30 : offsetX;
            offsetY = touchPadY < 0 ? -30 : offsetY;
            offsetY = touchPadY > window.getContentLayout().getHeight() ? 30 : offsetY;
            window.getScrollView().scrollBy((int) (offsetX * scale), (int) (offsetY
                    * scale));
        } else {
            // Inside the content the cursor moves by the scaled amount and its new position is
            // stored as the last touch point.
            window.moveTouchPad(slidingX, slidingY, (float) (scale - 0.5));
            window.setLastTouchX(window.getTouchPadView().getCursorX());
            window.setLastTouchY(window.getTouchPadView().getCursorY());
        }
        // The unscaled deltas go out as a relative mouse event in both branches, even when the
        // view scrolled instead of the cursor moving.
        window.getKeyboardMapper().sendRelativeMouseEvent(7, 0, deltaX, deltaY, 0);
    }

    @Override
    public void onLongPress2(float x, float y) {
        // All four flags are reset so a press is pending but not sent. Start and current point are
        // stored in content coordinates, while the indicator is placed in view coordinates without
        // the scroll offset.
        touchIdle = false;
        gestureEnded = false;
        pendingDown = true;
        sentDown = false;
        if (window.isTouchPadMode()) {
            startX = window.getTouchPadView().getCursorX() + window.getScrollView().getScrollX();
            startY = window.getTouchPadView().getCursorY() + window.getScrollView().getScrollY();
            window.getTouchIndicator().showAt(window.getTouchPadView().getCursorX(),
                    window.getTouchPadView().getCursorY());
            posX = window.getTouchPadView().getCursorX() + window.getScrollView().getScrollX();
            posY = window.getTouchPadView().getCursorY() + window.getScrollView().getScrollY();
        } else {
            window.moveCursorTo(x, y, window.isTouchPadMode());
            window.getTouchIndicator().showAt(x - window.getScrollView().getScrollX(),
                    y - window.getScrollView().getScrollY());
            startX = x;
            startY = y;
            posX = x;
            posY = y;
        }
    }

    @Override
    public void onClickStart() {
        // Stays disabled until onTapUp enables it again.
        window.getScrollView().setScrollEnabled(false);
    }

    @Override
    public void onSecondaryClick(float x, float y) {
        // Only touch-pad mode acts, clicking at the cursor plus scroll offset; x and y are unused
        // and direct mode does nothing.
        if (window.isTouchPadMode()) {
            float newX = window.getTouchPadView().getCursorX()
                    + window.getScrollView().getScrollX();
            float newY = window.getTouchPadView().getCursorY()
                    + window.getScrollView().getScrollY();
            window.getKeyboardMapper().sendRightClick(newX, newY);
        }
    }

    @Override
    public void onPressRelease(float x, float y) {
        // Cleared first so a drag arriving after release cannot send a late press. If no
        // qualifying drag came, sentDown is false and neither press nor release reaches the remote
        // side.
        pendingDown = false;
        if (window.isTouchPadMode()) {
            if (!touchIdle) {
                window.getTouchIndicator().cancel();
                touchIdle = true;
            }
            window.getTouchIndicator().fadeOut();
            posX = window.getTouchPadView().getCursorX() + window.getScrollView().getScrollX();
            posY = window.getTouchPadView().getCursorY() + window.getScrollView().getScrollY();
            if (sentDown) {
                window.getKeyboardMapper().handleMouseEvent(1, 1, posX, posY,
                        0);
            }
        } else {
            if (!touchIdle) {
                window.getTouchIndicator().cancel();
                touchIdle = true;
            }
            window.getTouchIndicator().fadeOut();
            posX = x;
            posY = y;
            if (sentDown) {
                window.getKeyboardMapper().handleMouseEvent(1, 1, posX, posY,
                        0);
            }
        }
    }

    /**
     * Called when the zoom is reset after a layout change. Wheel steps collected at the old zoom
     * are dropped.
     */
    public void rescale() {
        scrollAccumulator = 0;
        lastScrollY = 0;
    }

    @Override
    public void onPress() {

    }
}
