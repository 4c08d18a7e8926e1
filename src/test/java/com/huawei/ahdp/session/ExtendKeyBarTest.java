/*
 * Opens a session window, then reports the soft keyboard through the height observer so the extend
 * key bar shows. It checks the native key calls the bar's buttons produce, as logged since the
 * fixture's last mark. A chord key sends each key down in order and up in reverse. A modifier
 * clicked alone wraps the next typed character and is then released, and a long-pressed key is
 * still released when its touch is cancelled. The last test ticks a key in the settings screen,
 * checks that the choice is stored in preferences, and checks that the bar then offers the key.
 */
package com.huawei.ahdp.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.preference.PreferenceUtil;
import com.huawei.ahdp.settings.ExtendKeySettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The extend key bar above the soft keyboard and its key settings, in an open session window.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtendKeyBarTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    /**
     * Finds a bar button by its exact label and throws AssertionError, failing the test, when no
     * button matches. Every child of the key layout is cast to Button.
     */
    private static Button key(SessionExtendKeyBar bar, String name) {
        for (int i = 0; i < bar.keyBarLayout.getChildCount(); i++) {
            Button button = (Button) bar.keyBarLayout.getChildAt(i);
            if (name.contentEquals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no key " + name);
    }

    /**
     * The soft keyboard comes up, as the keyboard height observer reports it.
     */
    private static SessionExtendKeyBar showKeyboard(VmWindowActivity window) {
        // The observer callback gets a height and a flag. Idle lets the window handle them before
        // the bar is fetched.
        window.onHeightChanged(900, 1);
        InputSessionFixture.idle();
        return window.getExtendKeyBar();
    }

    @Test
    public void barShowsWithTheKeyboardAndSendsChordsAndHeldModifiers() throws Exception {
        VmWindowActivity window = session.openSession();
        SessionExtendKeyBar bar = showKeyboard(window);
        assertEquals(View.VISIBLE, bar.getVisibility());

        key(bar, "Ctrl+Shift+Esc").performClick();
        // The three keys go down in the chord's order and come up in reverse. Action 5 marks down
        // and action 6 marks up.
        assertEquals(Arrays.asList("key vk 0xa2 down (action 5), locks 0", "key vk 0xa0 down (action 5), locks 0",
                "key vk 0x1b down (action 5), locks 0", "key vk 0x1b up (action 6), locks 0",
                "key vk 0xa0 up (action 6), locks 0", "key vk 0xa2 up (action 6), locks 0"), session.nativeInput());

        // Ctrl stays down for the next typed character, then the bar lets it go.
        session.markLog();
        // The mark comes before the click, so the list starts with Ctrl. The typed character goes
        // through the editor's input connection, as a keyboard app sends it.
        key(bar, "Ctrl").performClick();
        window.getTextEditor().onCreateInputConnection(new EditorInfo()).commitText("c", 1);
        List<String> calls = session.nativeInput();
        // Ctrl goes down first, then the typed key goes down and up. Ctrl's release is the last
        // call, and other calls may lie in between, so only the two ends are checked.
        assertEquals(Arrays.asList("key vk 0xa2 down (action 5), locks 0", "key vk 0x43 down (action 5), locks 0",
                "key vk 0x43 up (action 6), locks 0"), calls.subList(0, 3));
        assertEquals("key vk 0xa2 up (action 6), locks 0", calls.get(calls.size() - 1));
        // Afterwards the handler holds no key.
        assertFalse(window.getExtendKeyBarHandler().isKeyPressed());
    }

    @Test
    public void upperCaseLetterTypedWithAHeldModifierIsSentAsShiftAndItsKey() throws Exception {
        VmWindowActivity window = session.openSession();
        key(showKeyboard(window), "Ctrl").performClick();
        // The mark follows the Ctrl click, so only the typed letter's calls are read. An
        // upper-case A arrives as shift down, the letter down and up, then shift up, and the first
        // four calls are checked.
        session.markLog();
        window.getTextEditor().onCreateInputConnection(new EditorInfo()).commitText("A", 1);
        assertEquals(Arrays.asList("key vk 0xa0 down (action 5), locks 0", "key vk 0x41 down (action 5), locks 0",
                "key vk 0x41 up (action 6), locks 0", "key vk 0xa0 up (action 6), locks 0"),
                session.nativeInput().subList(0, 4));
    }

    @Test
    public void winHeldByALongPressIsLetGoWhenTheTouchIsCancelled() throws Exception {
        VmWindowActivity window = session.openSession();
        Button win = key(showKeyboard(window), "Win");
        long now = SystemClock.uptimeMillis();
        win.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The looper runs 1000 ms with the finger still down, so the press is a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The bar's scroll view takes a slide over, and the key's touch is cancelled.
        win.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        List<String> calls = session.nativeInput();
        // Win goes down first and its release is the last call, so cancelling the touch lets the
        // key go.
        assertEquals("key vk 0x5b down (action 5), locks 0", calls.get(0));
        assertEquals("key vk 0x5b up (action 6), locks 0", calls.get(calls.size() - 1));
    }

    @Test
    public void keyChosenInTheSettingsIsStoredAndJoinsTheBar() throws Exception {
        VmWindowActivity window = session.openSession();
        SessionExtendKeyBar bar = showKeyboard(window);
        // The settings button opens the bar.
        bar.getChildAt(0).performClick();
        // The settings screen is started for result with the window's extend key request code. The
        // same request is answered later.
        ShadowActivity.IntentForResult request = shadowOf(window).getNextStartedActivityForResult();
        assertEquals(ExtendKeySettings.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(VmWindow.REQ_EXTEND_KEYBAR_SETTINGS, request.requestCode);

        ActivityController<ExtendKeySettings> settings = Robolectric.buildActivity(ExtendKeySettings.class,
                request.intent).setup();
        ListView list = settings.get().getListView();
        // populateItems creates the rows. Row 8 is the key being added, later seen as
        // Ctrl+Alt+Del. Subtracting the first visible position turns that list index into a child
        // index.
        shadowOf(list).populateItems();
        View ctrlAltDel = list.getChildAt(8 - list.getFirstVisiblePosition());
        // Each row's check box takes the row's key index as its id.
        CheckBox check = ctrlAltDel.findViewById(8);
        // The box starts unchecked, the click checks it, and the settings screen is paused before
        // the stored keys are read.
        assertFalse(check.isChecked());
        check.performClick();
        settings.pause();
        List<Integer> stored = new java.util.ArrayList<>();
        // The keys are stored in HDPSettings as ExtendKeys_size plus ExtendKeys_0, ExtendKeys_1
        // and so on. A read of -1 marks a missing entry, and 8 must be among the entries.
        int size = PreferenceUtil.getSharedPreference(window, "HDPSettings").getInt("ExtendKeys_size", 0);
        for (int i = 0; i < size; i++) {
            stored.add(PreferenceUtil.getSharedPreference(window, "HDPSettings").getInt("ExtendKeys_" + i, -1));
        }
        assertTrue(stored.toString(), stored.contains(8));

        // Even with a cancelled result, the bar has the key after idle. Pressing it sends one
        // ctrl-alt-del call rather than separate key events.
        shadowOf(window).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        InputSessionFixture.idle();
        session.markLog();
        key(bar, "Ctrl+Alt+Del").performClick();
        assertEquals(Arrays.asList("ctrl-alt-del"), session.nativeInput());
    }
}
