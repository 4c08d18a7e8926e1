package com.huawei.ahdp.virtualkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.session.InputSessionFixture;
import com.huawei.ahdp.virtualkeyboard.data.source.local.KeyboardsLocalDataSource;
import com.huawei.ahdp.virtualkeyboard.game.CustomKeyBoard;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKey;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertKeyboardView;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertSwitchItemView;
import com.huawei.ahdp.virtualkeyboard.utils.JsonUtil;
import com.huawei.ahdp.virtualkeyboard.utils.SharedPreferencesUtil;
import com.huawei.ahdp.virtualkeyboard.view.CombinationKeyView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The on-screen QWERTY keyboard and the game keyboard, used and edited in an open session window.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualKeyboardTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    /**
     * A touch on a view, with the raw coordinates the screen gives it.
     */
    private static void touch(View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        event.offsetLocation(-at[0], -at[1]);
        view.dispatchTouchEvent(event);
        InputSessionFixture.idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void pressKey(QwertKeyboardView view, int code) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                float x = view.getPaddingLeft() + key.x + key.width / 2f;
                float y = view.getPaddingTop() + key.y + key.height / 2f;
                touch(view, MotionEvent.ACTION_DOWN, x, y);
                touch(view, MotionEvent.ACTION_UP, x, y);
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    /**
     * Opens a session whose floating ball has the game keyboard entry (third of touch/mouse,
     * keyboard, game keyboard, more), as the shipped UserConfigs.ini turns it on.
     */
    private VmWindowActivity openGameSession() throws Exception {
        VmWindowActivity window = session.openSession();
        window.onFabMenuClick(2);
        InputSessionFixture.idle();
        return window;
    }

    @Test
    @Config(qualifiers = "land")
    public void qwertyKeyboardSendsItsKeysHidesAndSwitchesToTheSystemKeyboard() throws Exception {
        VmWindowActivity window = session.openSession();
        // The floating ball's keyboard entry opens it in landscape while no system keyboard is up.
        // The test system answers every hide request as if one were up, so the call the window
        // makes in that case is made here.
        HwVirtualKeyBoardManager.getInstance().showQwertKeyboardView();
        QwertKeyboardView keyboard = find(window.getContentLayout(), QwertKeyboardView.class);
        assertNotNull(keyboard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        pressKey(keyboard, 45);
        assertEquals(Arrays.asList("key vk 0x51 down (action 5), locks 0", "key vk 0x51 up (action 6), locks 0"),
                session.nativeInput());
        pressKey(keyboard, -1000);
        assertNull(find(window.getContentLayout(), QwertKeyboardView.class));

        // The switch key lists the user's game keyboards; its last row is the system keyboard.
        HwVirtualKeyBoardManager.getInstance().showQwertKeyboardView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pressKey(find(window.getContentLayout(), QwertKeyboardView.class), -1001);
        QwertSwitchItemView list = find(window.getContentLayout(), QwertSwitchItemView.class);
        assertEquals(window.getString(R.string.hw_switch_system_keyboard),
                ((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString());
        session.markLog();
        list.getChildAt(list.getChildCount() - 1).performClick();
        assertNull(find(window.getContentLayout(), QwertKeyboardView.class));
        assertNull(find(window.getContentLayout(), QwertSwitchItemView.class));
        assertEquals(Arrays.asList("local keyboard shown (1)"), session.nativeInput());
    }

    /**
     * Opens the game keyboard's editor in the session and places the left mouse button key.
     */
    private CustomKeyBoard editWithLeftMouseKey(VmWindowActivity window) {
        CustomKeyBoard board = find(window.getContentLayout(), CustomKeyBoard.class);
        board.findViewById(R.id.hw_virtual_title_edit).performClick();
        board.findViewById(R.id.hw_custom_game_keyboard_mouse).performClick();
        board.findViewById(R.id.hw_custom_game_mouse_left).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return board;
    }

    /**
     * Saves the game keyboard in the editor under the given view by name, as the user does.
     */
    private static void save(View board, String name) {
        board.findViewById(R.id.hw_custom_game_keyboard_save).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, EditText.class).setText(name);
        find(dialog, android.widget.Button.class).performClick();
        InputSessionFixture.idle();
    }

    @Test
    public void gameKeyboardMadeInTheEditorIsSavedAndItsKeyClicksTheMouse() throws Exception {
        VmWindowActivity window = openGameSession();
        CustomKeyBoard board = editWithLeftMouseKey(window);
        // A tap on the placed key opens its edit panel, where it is made one step bigger.
        ViewGroup keys = board.findViewById(R.id.hw_custom_game_keyboard);
        View placed = keys.getChildAt(0);
        touch(keys, MotionEvent.ACTION_DOWN, placed.getLeft() + 5, placed.getTop() + 5);
        touch(keys, MotionEvent.ACTION_UP, placed.getLeft() + 5, placed.getTop() + 5);
        TextView size = board.findViewById(R.id.keySizeText);
        assertEquals("7", size.getText().toString());
        board.findViewById(R.id.btnBig).performClick();
        assertEquals("8", size.getText().toString());
        board.findViewById(R.id.btnOk).performClick();
        save(board, "Shooter");
        assertEquals(1, new KeyboardsLocalDataSource(window).findKeyboards("Shooter").size());
        assertEquals(View.VISIBLE, board.findViewById(R.id.hw_custom_game_keyboard_title).getVisibility());

        // In use, the key presses and releases the left mouse button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView left = (TextView) keys.getChildAt(0);
        touch(left, MotionEvent.ACTION_DOWN, 5, 5);
        touch(left, MotionEvent.ACTION_UP, 5, 5);
        List<String> calls = session.nativeInput();
        assertTrue(calls.toString(), calls.get(0).startsWith("mouse event 0 button 1 "));
        assertTrue(calls.toString(), calls.get(1).startsWith("mouse event 1 button 1 "));

        // The floating ball remembers it as the last keyboard, and it comes back from there.
        window.onFabMenuClick(2);
        assertEquals("Shooter", SharedPreferencesUtil.getStringValue(window, "last_keyboard", ""));
        assertNull(find(window.getContentLayout(), CustomKeyBoard.class));
        window.onFabMenuClick(2);
        CustomKeyBoard again = find(window.getContentLayout(), CustomKeyBoard.class);
        assertEquals("Shooter", again.getGameKeyboard().getName());
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.hw_custom_game_keyboard)).getChildCount());
    }

    @Test
    public void gameKeyDraggedToTheBottomRightCornerOfTheWindowIsSavedThere() throws Exception {
        VmWindowActivity window = openGameSession();
        View root = window.getContentLayout();
        ViewGroup keys = editWithLeftMouseKey(window).findViewById(R.id.hw_custom_game_keyboard);
        View key = keys.getChildAt(0);
        // Dragged past the window's bottom right corner, the key stops at it.
        touch(keys, MotionEvent.ACTION_DOWN, key.getLeft() + 5, key.getTop() + 5);
        touch(keys, MotionEvent.ACTION_MOVE, key.getLeft() + 50, key.getTop() + 50);
        touch(keys, MotionEvent.ACTION_MOVE, root.getWidth() + 100, root.getHeight() + 100);
        touch(keys, MotionEvent.ACTION_UP, root.getWidth() + 100, root.getHeight() + 100);
        save(root, "Corner");
        String data = new KeyboardsLocalDataSource(window).findKeyboards("Corner").get(0).getData();
        VirtualKey saved = JsonUtil.json2VirtualKeyBoard(data).getKeys().get(0);
        assertEquals(root.getWidth() - key.getWidth(), saved.getX());
        assertEquals(root.getHeight() - key.getHeight(), saved.getY());
    }

    @Test
    public void combinationPadHoldsBothKeysOfADiagonalUntilReleased() throws Exception {
        VmWindowActivity window = openGameSession();
        CustomKeyBoard board = find(window.getContentLayout(), CustomKeyBoard.class);
        board.findViewById(R.id.hw_virtual_title_edit).performClick();
        board.findViewById(R.id.hw_custom_game_keyboard_rocker).performClick();
        board.findViewById(R.id.hw_custom_game_combo_key_wasd).performClick();
        // Leaving the editor without saving puts the board in use.
        board.findViewById(R.id.hw_custom_game_keyboard_exit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        CombinationKeyView pad = find(board, CombinationKeyView.class);
        touch(pad, MotionEvent.ACTION_DOWN, 2, 2);
        touch(pad, MotionEvent.ACTION_UP, 2, 2);
        List<String> calls = session.nativeInput();
        assertEquals(Arrays.asList("key vk 0x41 down (action 5), locks 0", "key vk 0x57 down (action 5), locks 0",
                "key vk 0x41 up (action 6), locks 0", "key vk 0x57 up (action 6), locks 0"), calls);
        assertFalse(pad.isPressed());
    }
}
