/*
 * Drives an open session window through the floating ball and the control center it opens, then
 * checks the stored settings, the native input calls and the views that result. Each test gets its
 * window from the session fixture. settle and tap advance the main looper so that posted work and
 * animations finish before anything is asserted. openControlCenter picks the ball's entry at index
 * 3, settles, and then switches tabs so the first tab is really shown; the drawer tests start from
 * there. The fixture's native log and native calls let the tests see what the window sends to the
 * session side and what it receives.
 */
package com.huawei.ahdp.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.impl.settings.AdvancedSettings;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.preference.PreferenceUtil;
import com.huawei.ahdp.session.InputSessionFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * The floating ball, the control center it opens and the status it shows, in an open session
 * window.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlCenterTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    /**
     * Lets animations run their course: time passes and the window is drawn.
     */
    private static void settle(Activity window) {
        // 400 ms of looper time covers the animation steps queued so far. The draw that follows
        // lets views that animate while drawing reach their end state, and the final idle runs
        // whatever the drawing posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View decor = window.getWindow().getDecorView();
        // A bitmap the size of the decor view gives the canvas the window's full area, so every
        // child gets drawn.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one point and are 50 ms apart, so the views see a short tap at a
        // single spot.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling after the up event runs the click handlers that the tap posted.
        InputSessionFixture.idle();
    }

    private VmWindowActivity openControlCenter() throws Exception {
        VmWindowActivity window = session.openSession();
        // Floating ball entries: touch/mouse, keyboard, game keyboard (on in UserConfigs.ini), more.
        window.onFabMenuClick(3);
        settle(window);
        // The test system's tab host shows no tab until one is chosen: the user picks the first.
        TabHost tabs = window.findViewById(android.R.id.tabhost);
        // setCurrentTab returns early for the tab that is already current, so moving to tab 1
        // first forces a real switch back to tab 0.
        tabs.setCurrentTab(1);
        tabs.setCurrentTab(0);
        InputSessionFixture.idle();
        return window;
    }

    @Test
    public void floatingBallOpensAndItsFirstEntrySwitchesToTouchPadMode() throws Exception {
        VmWindowActivity window = session.openSession();
        HwFab fab = window.getFab();
        int width = fab.getMeasuredWidth();
        // The ball is tapped where it is on the screen, at the window's right edge, through the
        // window's views.
        View decor = window.getWindow().getDecorView();
        int[] at = new int[2];
        fab.getLocationInWindow(at);
        // The ball sits flush with the window's right edge: its left x plus its width equals the
        // decor width.
        assertEquals(decor.getWidth(), at[0] + width);
        // Tapping the decor view rather than the ball checks that the touch reaches the ball
        // through the window's view tree, at the ball's on-screen centre.
        tap(decor, at[0] + width / 2f, at[1] + fab.getMeasuredHeight() / 2f);
        settle(window);
        assertTrue(fab.isExpanded);

        // The entries lie below each other, from a third of the ball's radius down.
        int count = fab.getIcons().size();
        int padding = width / 2 / 3;
        // With a 120 px ball and 4 entries, padding is 20 and the expanded column is 120*0.8*4+120
        // = 504. The spacing is then (504-40)/4 = 116, so the first entry's centre lies 20+58 = 78
        // px down.
        int spacing = ((int) (width * 0.8f * count + width) - padding * 2) / count;
        tap(fab, width / 2f, padding + spacing / 2f);
        // Picking the first entry turns touch-pad mode on in the window and in the shared
        // preferences, shows the cursor, and makes the touch icon the ball's first icon.
        assertTrue(window.isTouchPadMode());
        assertTrue(PreferenceUtil.getSharedPreference(window, "WIActivityShared")
                .getBoolean(HDPSettings.Id.ID_TOUCHPAD_MODE.name(), false));
        assertTrue(window.getTouchPadView().isCursorShown());
        assertEquals(Integer.valueOf(R.drawable.circle_touch), fab.getIcons().get(0));
        settle(window);
        // Once the animation has run, the ball has collapsed again.
        assertFalse(fab.isExpanded);
    }

    @Test
    public void fpsToggleIsStoredAndAppliedWithTheResolutionWhenTheCenterCloses() throws Exception {
        VmWindowActivity window = openControlCenter();
        // The fps overlay starts hidden. Clicking the fps item stores 1 at once but does not show
        // the overlay yet.
        assertFalse(window.getFpsView().isShowFps());
        window.findViewById(R.id.item_view_fps).performClick();
        assertEquals(1, HDPSettings.get(window, HDPSettings.Sym.USER_SETTING_FPS_VIEW));

        // Marks the fixture's log so that the native calls read below are the ones made by closing
        // the center.
        session.markLog();
        // Clicking the center's own layout closes it. Only then is the overlay shown and a
        // resolution call sent first to the native side.
        window.findViewById(R.id.control_center_layout).performClick();
        assertEquals(View.GONE, window.findViewById(R.id.control_center_layout).getVisibility());
        assertTrue(window.getFpsView().isShowFps());
        List<String> calls = session.nativeInput();
        assertTrue(calls.toString(), calls.get(0).startsWith("resolution "));
    }

    @Test
    public void drawerButtonsAskBeforeLeavingAndOpenTheSessionSettings() throws Exception {
        VmWindowActivity window = openControlCenter();
        // Disconnect only asks: a dialog shows, and the window keeps running until the user
        // answers.
        window.findViewById(R.id.tv_disconnect).performClick();
        Dialog exitDialog = ShadowDialog.getLatestDialog();
        assertTrue(exitDialog.isShowing());
        assertFalse(window.isFinishing());
        exitDialog.dismiss();

        // Settings opens AdvancedSettings for a result, and the window holds its advanced-setting
        // flag until that result comes back.
        window.findViewById(R.id.iv_settings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(window).getNextStartedActivityForResult();
        assertEquals(AdvancedSettings.class.getName(), settings.intent.getComponent().getClassName());
        assertTrue(window.isAdvancedSettingOpen());
        // Returning RESULT_OK with no data, then idling, clears the flag.
        shadowOf(window).receiveResult(settings.intent, Activity.RESULT_OK, null);
        InputSessionFixture.idle();
        assertFalse(window.isAdvancedSettingOpen());
    }

    @Test
    public void fpsAndDelayFromTheSessionShowInTheControlCenter() throws Exception {
        VmWindowActivity window = openControlCenter();
        // The native side's fps and delay callbacks fill the drawer's text views, with an "ms"
        // suffix on the delay.
        InputSessionFixture.nativeCall("onUpdateFps", 42);
        InputSessionFixture.nativeCall("onUpdateNetworkDelay", 120);
        assertEquals("42", ((TextView) window.findViewById(R.id.item_view_fps)).getText().toString());
        assertEquals("120ms", ((TextView) window.findViewById(R.id.item_view_internet_delay)).getText().toString());
    }
}
