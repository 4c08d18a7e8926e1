/*
 * Turns Android key codes, typed characters and screen positions into remote-desktop keyboard and
 * mouse events. Each event goes down one of two paths chosen by hdpType: HDPTYPE_GEN2 calls
 * HdpNatives directly, and any other value goes through the SessionState singleton. initKeyMaps
 * fills two 256-entry lookup tables and creates the drag Handler, so it has to run before any key
 * method or drag-mode mouse event. With drag enabled, handleMouseEvent holds each button-up back
 * for 300 ms, so a second press 160–300 ms after the first becomes a held-button drag; the
 * Handler, the pending* fields and eventLock share that state.
 */
package com.huawei.ahdp.model;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.huawei.ahdp.utils.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KeyboardMapper {
    /**
     * Action codes sent with keyboard events; tapKey and typeChar send KEY_DOWN then KEY_UP for
     * each key.
     */
    public static final int KEY_DOWN = 5;
    public static final int KEY_UP = 6;

    /**
     * Values for setHdpType; only HDPTYPE_GEN2 is ever tested, so every other value, HDPTYPE_GEN1
     * included, takes the SessionState route.
     */
    public static final int HDPTYPE_GEN1 = 0;
    public static final int HDPTYPE_GEN2 = 1;

    /**
     * Button value that sendRightClick uses for its press and release.
     */
    public static final int MOUSETYPE_RIGHT_CLICK = 2;

    public static final int MOUSE_TYPE_ABSOLUTE = 0;
    public static final int MOUSE_TYPE_RELATIVE = 1;
    /**
     * Bit 0x100 lies above every 8-bit key code in the tables, so OR-ing it into a charKeyMap
     * entry marks that character as needing Shift without changing the low byte.
     */
    private static final int HDP_SHIFT = 0x100;

    /**
     * handleMouseEvent treats any event code other than these two as a move or other event that
     * closes an open drag sequence.
     */
    private static final int MSB_MOUSE_EVENT_BUTTONDOWN = 0;
    private static final int MSB_MOUSE_EVENT_BUTTONUP = 1;
    /**
     * Position modes written into InputMouseData on the GEN2 path.
     */
    private static final int MSB_MOUSE_POS_MODE_ABSOLUTE = 1;
    private static final int MSB_MOUSE_POS_MODE_RELATIVE = 2;

    /**
     * Punctuation key codes shared by both tables, so a key and the character it types map to the
     * same code.
     */
    private static final int VK_OEM_3 = 0xC0;
    private static final int VK_OEM_MINUS = 0xBD;
    private static final int VK_OEM_PLUS = 0xBB;
    private static final int VK_OEM_4 = 0xDB;
    private static final int VK_OEM_6 = 0xDD;
    private static final int VK_OEM_5 = 0xDC;

    /**
     * Indexed by Android KeyEvent key code from 0 to 255; an entry of 0 means unmapped, and
     * sendKey then sends nothing.
     */
    private int[] primaryKeyMap;
    /**
     * Indexed by character from 0 to 255. The low byte is the key code, bit 0x100 (modifierFlag)
     * requests Shift, and 0 means the character can't be typed.
     */
    private int[] charKeyMap;

    /**
     * Only ever read, so the Shift bit in every charKeyMap entry is 0x100.
     */
    private char modifierFlag = HDP_SHIFT;

    /**
     * Taken by handleMouseEvent in drag mode and by the absolute and relative send methods, so
     * events and drag fields from different threads don't interleave.
     */
    private final Lock eventLock = new ReentrantLock();
    /**
     * Multipliers for every absolute coordinate: the value sent is x * scaleX * scale.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    private float scale = 1;

    /**
     * dragging is true from the first press of a sequence until a reset or a double tap.
     * doubleTapped turns true when a second press lands more than 160 and less than 300 ms after
     * the first.
     */
    private boolean doubleTapped = false;
    private boolean dragging = false;
    private boolean dragEnabled = false;

    /**
     * Time of the first press, in milliseconds from System.currentTimeMillis, used to measure the
     * gap to a second press.
     */
    private long pressTime = 0;

    /**
     * True while a button-up is held back waiting for the 300 ms Handler message; the pending*
     * fields below hold that event's arguments.
     */
    private boolean clickPending = false;

    private int pendingButton;
    private float pendingX;
    private float pendingY;
    private int pendingData;
    private int hdpType;
    /**
     * Created in initKeyMaps and null until then.
     */
    private DragEventHandler dragHandler;

    /**
     * Returns the drag state machine to idle but leaves any queued Handler message in place, so
     * callers remove it first through sendPendingMouse or removeMessages.
     */
    private void resetDragState() {
        doubleTapped = false;
        dragging = false;
        clickPending = false;
        pressTime = 0;
        pendingButton = 0;
        pendingX = 0;
        pendingY = 0;
        pendingData = 0;
    }

    /**
     * Runs on the Looper of the thread that called initKeyMaps. Message 0x01 arrives 300 ms after
     * a held-back button-up and delivers it, unless a second press removed it first; other codes
     * are ignored.
     */
    private class DragEventHandler extends Handler {
        @Override
        public void handleMessage(Message iReq) {
            if (iReq.what == 0x01) {
                sendMouseEvent(MSB_MOUSE_EVENT_BUTTONUP, pendingButton, pendingX, pendingY, pendingData);
                resetDragState();
            }
        }
    }

    /**
     * Delivers the held-back button-up at once and removes the queued message so it can't be sent
     * a second time. clickPending stays set until the caller runs resetDragState.
     */
    private void sendPendingMouse() {
        if (!clickPending) {
            return;
        }
        dragHandler.removeMessages(0x01);
        sendMouseEvent(MSB_MOUSE_EVENT_BUTTONUP, pendingButton, pendingX, pendingY, pendingData);
    }

    /**
     * Sends one mouse event on the hdpType path, truncating the scaled coordinates, e.g. x 10.6
     * with both scales at 1 sends 10. It takes no lock itself: handleMouseEvent calls it while
     * holding eventLock, and the Handler calls it without the lock.
     */
    private void sendMouseEvent(
            int mouseEvent,
            int mouseButton,
            float iX,
            float iY,
            int mouseData) {
        if (hdpType == HDPTYPE_GEN2) {
            Log.i("KeyboardMapper", "sendMouseEvent");
            HdpNatives.InputMouseData mouseDataStruct = new HdpNatives.InputMouseData();
            mouseDataStruct.setMouseEvent(mouseEvent);
            mouseDataStruct.setMouseButton(mouseButton);
            mouseDataStruct.setPosX((int) (iX * scaleX * scale));
            mouseDataStruct.setPosY((int) (iY * scaleY * scale));
            mouseDataStruct.setMouseData(mouseData);
            // 1 is the same value as MSB_MOUSE_POS_MODE_ABSOLUTE.
            mouseDataStruct.setMousePosMode(1);
            HdpNatives.nHdpInputMouseEvent(mouseDataStruct);
        } else {
            SessionState.getInstance()
                    .notifyMouseEvent(mouseEvent,
                            mouseButton,
                            (int) (iX * scaleX * scale),
                            (int) (iY * scaleY * scale),
                            mouseData);
        }
    }

    /**
     * Allocates both lookup tables and the Handler; a second call replaces all three. It must run
     * before sendKey, typeChar or any drag-mode mouse event, because until then those read null
     * fields.
     */
    public void initKeyMaps() {
        primaryKeyMap = new int[256];
        // Digits and letters map to their ASCII upper-case values, e.g. KEYCODE_A to 0x41.
        primaryKeyMap[KeyEvent.KEYCODE_0] = 0x30;
        primaryKeyMap[KeyEvent.KEYCODE_1] = 0x31;
        primaryKeyMap[KeyEvent.KEYCODE_2] = 0x32;
        primaryKeyMap[KeyEvent.KEYCODE_3] = 0x33;
        primaryKeyMap[KeyEvent.KEYCODE_4] = 0x34;
        primaryKeyMap[KeyEvent.KEYCODE_5] = 0x35;
        primaryKeyMap[KeyEvent.KEYCODE_6] = 0x36;
        primaryKeyMap[KeyEvent.KEYCODE_7] = 0x37;
        primaryKeyMap[KeyEvent.KEYCODE_8] = 0x38;
        primaryKeyMap[KeyEvent.KEYCODE_9] = 0x39;
        primaryKeyMap[KeyEvent.KEYCODE_A] = 0x41;
        primaryKeyMap[KeyEvent.KEYCODE_B] = 0x42;
        primaryKeyMap[KeyEvent.KEYCODE_C] = 0x43;
        primaryKeyMap[KeyEvent.KEYCODE_D] = 0x44;
        primaryKeyMap[KeyEvent.KEYCODE_E] = 0x45;
        primaryKeyMap[KeyEvent.KEYCODE_F] = 0x46;
        primaryKeyMap[KeyEvent.KEYCODE_G] = 0x47;
        primaryKeyMap[KeyEvent.KEYCODE_H] = 0x48;
        primaryKeyMap[KeyEvent.KEYCODE_I] = 0x49;
        primaryKeyMap[KeyEvent.KEYCODE_J] = 0x4a;
        primaryKeyMap[KeyEvent.KEYCODE_K] = 0x4b;
        primaryKeyMap[KeyEvent.KEYCODE_L] = 0x4c;
        primaryKeyMap[KeyEvent.KEYCODE_M] = 0x4d;
        primaryKeyMap[KeyEvent.KEYCODE_N] = 0x4e;
        primaryKeyMap[KeyEvent.KEYCODE_O] = 0x4f;
        primaryKeyMap[KeyEvent.KEYCODE_P] = 0x50;
        primaryKeyMap[KeyEvent.KEYCODE_Q] = 0x51;
        primaryKeyMap[KeyEvent.KEYCODE_R] = 0x52;
        primaryKeyMap[KeyEvent.KEYCODE_S] = 0x53;
        primaryKeyMap[KeyEvent.KEYCODE_T] = 0x54;
        primaryKeyMap[KeyEvent.KEYCODE_U] = 0x55;
        primaryKeyMap[KeyEvent.KEYCODE_V] = 0x56;
        primaryKeyMap[KeyEvent.KEYCODE_W] = 0x57;
        primaryKeyMap[KeyEvent.KEYCODE_X] = 0x58;
        primaryKeyMap[KeyEvent.KEYCODE_Y] = 0x59;
        primaryKeyMap[KeyEvent.KEYCODE_Z] = 0x5a;
        primaryKeyMap[KeyEvent.KEYCODE_F1] = 0x70;
        primaryKeyMap[KeyEvent.KEYCODE_F2] = 0x71;
        primaryKeyMap[KeyEvent.KEYCODE_F3] = 0x72;
        primaryKeyMap[KeyEvent.KEYCODE_F4] = 0x73;
        primaryKeyMap[KeyEvent.KEYCODE_F5] = 0x74;
        primaryKeyMap[KeyEvent.KEYCODE_F6] = 0x75;
        primaryKeyMap[KeyEvent.KEYCODE_F7] = 0x76;
        primaryKeyMap[KeyEvent.KEYCODE_F8] = 0x77;
        primaryKeyMap[KeyEvent.KEYCODE_F9] = 0x78;
        primaryKeyMap[KeyEvent.KEYCODE_F10] = 0x79;
        primaryKeyMap[KeyEvent.KEYCODE_F11] = 0x7A;
        primaryKeyMap[KeyEvent.KEYCODE_F12] = 0x7B;
        primaryKeyMap[KeyEvent.KEYCODE_INSERT] = 0x2D;
        primaryKeyMap[KeyEvent.KEYCODE_PAGE_UP] = 0x21;
        primaryKeyMap[KeyEvent.KEYCODE_PAGE_DOWN] = 0x22;
        primaryKeyMap[KeyEvent.KEYCODE_ENTER] = 0x0D;
        primaryKeyMap[KeyEvent.KEYCODE_SPACE] = 0x20;
        primaryKeyMap[KeyEvent.KEYCODE_TAB] = 0x09;
        primaryKeyMap[KeyEvent.KEYCODE_ESCAPE] = 0x1B;
        primaryKeyMap[KeyEvent.KEYCODE_DEL] = 0x08;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_0] = 0x60;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_1] = 0x61;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_2] = 0x62;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_3] = 0x63;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_4] = 0x64;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_5] = 0x65;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_6] = 0x66;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_7] = 0x67;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_8] = 0x68;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_9] = 0x69;
        primaryKeyMap[KeyEvent.KEYCODE_NUM_LOCK] = 0x90;
        primaryKeyMap[KeyEvent.KEYCODE_PLUS] = 0x6B;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_SUBTRACT] = 0x6D;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_MULTIPLY] = 0x6A;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_DIVIDE] = 0x6F;
        primaryKeyMap[KeyEvent.KEYCODE_DPAD_UP] = 0x26;
        primaryKeyMap[KeyEvent.KEYCODE_DPAD_DOWN] = 0x28;
        primaryKeyMap[KeyEvent.KEYCODE_DPAD_LEFT] = 0x25;
        primaryKeyMap[KeyEvent.KEYCODE_DPAD_RIGHT] = 0x27;
        primaryKeyMap[KeyEvent.KEYCODE_ALT_LEFT] = 0xA4;
        primaryKeyMap[KeyEvent.KEYCODE_ALT_RIGHT] = 0xA5;
        primaryKeyMap[KeyEvent.KEYCODE_SHIFT_LEFT] = 0xA0;
        primaryKeyMap[KeyEvent.KEYCODE_SHIFT_RIGHT] = 0xA1;
        primaryKeyMap[KeyEvent.KEYCODE_MENU] = 0x5D;
        primaryKeyMap[KeyEvent.KEYCODE_FORWARD_DEL] = 0x2E;
        primaryKeyMap[KeyEvent.KEYCODE_CTRL_LEFT] = 0xA2;
        primaryKeyMap[KeyEvent.KEYCODE_CTRL_RIGHT] = 0xA3;
        primaryKeyMap[KeyEvent.KEYCODE_CAPS_LOCK] = 0x14;
        primaryKeyMap[KeyEvent.KEYCODE_SCROLL_LOCK] = 0x91;
        primaryKeyMap[KeyEvent.KEYCODE_BREAK] = 0x13;
        primaryKeyMap[KeyEvent.KEYCODE_META_LEFT] = 0x5B;
        primaryKeyMap[KeyEvent.KEYCODE_META_RIGHT] = 0x5C;
        primaryKeyMap[KeyEvent.KEYCODE_MOVE_HOME] = 0x24;
        primaryKeyMap[KeyEvent.KEYCODE_MOVE_END] = 0x23;
        primaryKeyMap[KeyEvent.KEYCODE_SYSRQ] = 0x2C;
        primaryKeyMap[KeyEvent.KEYCODE_ESCAPE] = 0x1B;

        // Punctuation keys share their codes with the matching charKeyMap entries below, so a key
        // gives the same code whether it arrives as a key code or as a typed character.
        primaryKeyMap[KeyEvent.KEYCODE_GRAVE] = VK_OEM_3;
        primaryKeyMap[KeyEvent.KEYCODE_MINUS] = VK_OEM_MINUS;
        primaryKeyMap[KeyEvent.KEYCODE_EQUALS] = VK_OEM_PLUS;
        primaryKeyMap[KeyEvent.KEYCODE_LEFT_BRACKET] = VK_OEM_4;
        primaryKeyMap[KeyEvent.KEYCODE_RIGHT_BRACKET] = VK_OEM_6;
        primaryKeyMap[KeyEvent.KEYCODE_BACKSLASH] = VK_OEM_5;
        primaryKeyMap[KeyEvent.KEYCODE_SEMICOLON] = 186;
        primaryKeyMap[KeyEvent.KEYCODE_APOSTROPHE] = 222;
        primaryKeyMap[KeyEvent.KEYCODE_COMMA] = 188;
        primaryKeyMap[KeyEvent.KEYCODE_PERIOD] = 190;
        primaryKeyMap[KeyEvent.KEYCODE_SLASH] = 191;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_ADD] = 107;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_ENTER] = 108;
        primaryKeyMap[KeyEvent.KEYCODE_NUMPAD_DOT] = 110;
        primaryKeyMap[KeyEvent.KEYCODE_DPAD_CENTER] = 12;

        // Covers digits, space, letters and US-layout symbols; every other character stays 0 and
        // typeChar ignores it.
        charKeyMap = new int[256];
        charKeyMap['0'] = 0x30;
        charKeyMap['1'] = 0x31;
        charKeyMap['2'] = 0x32;
        charKeyMap['3'] = 0x33;
        charKeyMap['4'] = 0x34;
        charKeyMap['5'] = 0x35;
        charKeyMap['6'] = 0x36;
        charKeyMap['7'] = 0x37;
        charKeyMap['8'] = 0x38;
        charKeyMap['9'] = 0x39;
        charKeyMap[' '] = 0x20;
        charKeyMap['a'] = 0x41;
        charKeyMap['b'] = 0x42;
        charKeyMap['c'] = 0x43;
        charKeyMap['d'] = 0x44;
        charKeyMap['e'] = 0x45;
        charKeyMap['f'] = 0x46;
        charKeyMap['g'] = 0x47;
        charKeyMap['h'] = 0x48;
        charKeyMap['i'] = 0x49;
        charKeyMap['j'] = 0x4a;
        charKeyMap['k'] = 0x4b;
        charKeyMap['l'] = 0x4c;
        charKeyMap['m'] = 0x4d;
        charKeyMap['n'] = 0x4e;
        charKeyMap['o'] = 0x4f;
        charKeyMap['p'] = 0x50;
        charKeyMap['q'] = 0x51;
        charKeyMap['r'] = 0x52;
        charKeyMap['s'] = 0x53;
        charKeyMap['t'] = 0x54;
        charKeyMap['u'] = 0x55;
        charKeyMap['v'] = 0x56;
        charKeyMap['w'] = 0x57;
        charKeyMap['x'] = 0x58;
        charKeyMap['y'] = 0x59;
        charKeyMap['z'] = 0x5a;
        // Upper-case letters reuse the letter key's code plus modifierFlag, e.g. 'A' is 0x100 |
        // 0x41 = 0x141.
        charKeyMap['A'] = modifierFlag | 0x41;
        charKeyMap['B'] = modifierFlag | 0x42;
        charKeyMap['C'] = modifierFlag | 0x43;
        charKeyMap['D'] = modifierFlag | 0x44;
        charKeyMap['E'] = modifierFlag | 0x45;
        charKeyMap['F'] = modifierFlag | 0x46;
        charKeyMap['G'] = modifierFlag | 0x47;
        charKeyMap['H'] = modifierFlag | 0x48;
        charKeyMap['I'] = modifierFlag | 0x49;
        charKeyMap['J'] = modifierFlag | 0x4a;
        charKeyMap['K'] = modifierFlag | 0x4b;
        charKeyMap['L'] = modifierFlag | 0x4c;
        charKeyMap['M'] = modifierFlag | 0x4d;
        charKeyMap['N'] = modifierFlag | 0x4e;
        charKeyMap['O'] = modifierFlag | 0x4f;
        charKeyMap['P'] = modifierFlag | 0x50;
        charKeyMap['Q'] = modifierFlag | 0x51;
        charKeyMap['R'] = modifierFlag | 0x52;
        charKeyMap['S'] = modifierFlag | 0x53;
        charKeyMap['T'] = modifierFlag | 0x54;
        charKeyMap['U'] = modifierFlag | 0x55;
        charKeyMap['V'] = modifierFlag | 0x56;
        charKeyMap['W'] = modifierFlag | 0x57;
        charKeyMap['X'] = modifierFlag | 0x58;
        charKeyMap['Y'] = modifierFlag | 0x59;
        charKeyMap['Z'] = modifierFlag | 0x5a;
        charKeyMap['`'] = VK_OEM_3;
        charKeyMap['-'] = VK_OEM_MINUS;
        charKeyMap['='] = VK_OEM_PLUS;
        charKeyMap['['] = VK_OEM_4;
        charKeyMap[']'] = VK_OEM_6;
        charKeyMap['\\'] = VK_OEM_5;
        charKeyMap[';'] = 186;
        charKeyMap['\''] = 222;
        charKeyMap[','] = 188;
        charKeyMap['.'] = 190;
        charKeyMap['/'] = 191;

        // Shifted symbols reuse the code of the key that produces them, e.g. '!' is 0x100 | 0x31,
        // the '1' key with Shift.
        charKeyMap['~'] = modifierFlag | VK_OEM_3;
        charKeyMap['!'] = modifierFlag | 0x31;
        charKeyMap['@'] = modifierFlag | 0x32;
        charKeyMap['#'] = modifierFlag | 0x33;
        charKeyMap['$'] = modifierFlag | 0x34;
        charKeyMap['%'] = modifierFlag | 0x35;
        charKeyMap['^'] = modifierFlag | 0x36;
        charKeyMap['&'] = modifierFlag | 0x37;
        charKeyMap['*'] = modifierFlag | 0x38;
        charKeyMap['('] = modifierFlag | 0x39;
        charKeyMap[')'] = modifierFlag | 0x30;
        charKeyMap['_'] = modifierFlag | VK_OEM_MINUS;
        charKeyMap['+'] = modifierFlag | VK_OEM_PLUS;
        charKeyMap['{'] = modifierFlag | VK_OEM_4;
        charKeyMap['}'] = modifierFlag | VK_OEM_6;
        charKeyMap['|'] = modifierFlag | VK_OEM_5;
        charKeyMap[':'] = modifierFlag | 186;
        charKeyMap['"'] = modifierFlag | 222;
        charKeyMap['<'] = modifierFlag | 188;
        charKeyMap['>'] = modifierFlag | 190;
        charKeyMap['?'] = modifierFlag | 191;

        // The no-argument Handler constructor binds to the calling thread's Looper, so that thread
        // must have one, and held-back button-ups are delivered on it.
        dragHandler = new DragEventHandler();
    }

    /**
     * Press and release of one Android key code; the results of sendKey are ignored, so an
     * unmapped code sends nothing and reports nothing.
     */
    public void tapKey(int keyCode) {
        sendKey(keyCode, KEY_DOWN);
        sendKey(keyCode, KEY_UP);
    }

    /**
     * Goes through handleMouseEvent, so with drag enabled the release is held back for up to 300
     * ms.
     */
    public void sendLeftClick(float x, float y) {
        handleMouseEvent(MSB_MOUSE_EVENT_BUTTONDOWN, 1, x, y, 0);
        handleMouseEvent(MSB_MOUSE_EVENT_BUTTONUP, 1, x, y, 0);
    }

    /**
     * The modifiers go down first and come up last, in reverse order, so the remote side sees the
     * whole chord held while M is pressed.
     */
    public void sendWinShiftM() {
        sendKey(KeyEvent.KEYCODE_META_LEFT, KEY_DOWN);
        sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, KEY_DOWN);
        sendKey(KeyEvent.KEYCODE_M, KEY_DOWN);
        sendKey(KeyEvent.KEYCODE_M, KEY_UP);
        sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, KEY_UP);
        sendKey(KeyEvent.KEYCODE_META_LEFT, KEY_UP);
    }

    public void sendCtrlShiftEsc() {
        sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KEY_DOWN);
        sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, KEY_DOWN);
        sendKey(KeyEvent.KEYCODE_ESCAPE, KEY_DOWN);
        sendKey(KeyEvent.KEYCODE_ESCAPE, KEY_UP);
        sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, KEY_UP);
        sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KEY_UP);
    }

    /**
     * Sleeps 20 ms between each of the four events, which blocks the calling thread for about 60
     * ms in total.
     */
    public void sendCtrlSpace() {
        sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KEY_DOWN);
        SystemClock.sleep(20);
        sendKey(KeyEvent.KEYCODE_SPACE, KEY_DOWN);
        SystemClock.sleep(20);
        sendKey(KeyEvent.KEYCODE_SPACE, KEY_UP);
        SystemClock.sleep(20);
        sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KEY_UP);
    }

    /**
     * Types one character through charKeyMap. Characters at or above 0x100 send nothing, and so do
     * characters whose entry is 0.
     */
    public void typeChar(char c) {
        if (c >= 0x100 || c < 0) {
            return;
        }
        // The 0x100 bit is cleared before sending, so for 'A' the receiver gets 0x41 between
        // the Shift press and release sent by sendKey.
        if ((modifierFlag & charKeyMap[c]) != 0) {
            sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, KEY_DOWN);
            if (hdpType == HDPTYPE_GEN2) {
                HdpNatives.nHdpInputKeyboardEvent(charKeyMap[c] & ~modifierFlag,
                        KEY_DOWN, 0);
                HdpNatives.nHdpInputKeyboardEvent(charKeyMap[c] & ~modifierFlag,
                        KEY_UP, 0);
            } else {
                SessionState.getInstance().notifyKeyboard(charKeyMap[c] & ~modifierFlag, KEY_DOWN);
                SessionState.getInstance().notifyKeyboard(charKeyMap[c] & ~modifierFlag, KEY_UP);
            }
            sendKey(KeyEvent.KEYCODE_SHIFT_LEFT, KEY_UP);
        } else {
            // A zero entry means the character has no mapping. The shifted branch above needs no
            // such test, because its entries always carry 0x100.
            if (charKeyMap[c] == 0) {
                return;
            }
            if (hdpType == HDPTYPE_GEN2) {
                HdpNatives.nHdpInputKeyboardEvent(charKeyMap[c], KEY_DOWN, 0);
                HdpNatives.nHdpInputKeyboardEvent(charKeyMap[c], KEY_UP, 0);
            } else {
                SessionState.getInstance().notifyKeyboard(charKeyMap[c], KEY_DOWN);
                SessionState.getInstance().notifyKeyboard(charKeyMap[c], KEY_UP);
            }
        }
    }


    /**
     * Always goes through SessionState, whatever hdpType is.
     */
    public void sendJoyPadEvent(int event, int button, int x, int y, int data) {
        SessionState.getInstance().notifyJoyPad(event, button, x, y, data);
    }

    /**
     * Looks the key up in primaryKeyMap and sends the result with the given action. It returns
     * false without sending when the code is outside 0 to 255 or unmapped; e.g. KEYCODE_SHIFT_LEFT
     * gives 0xA0 and returns true.
     */
    public boolean sendKey(int nativeKeycode, int action) {
        int hdpKeycode;
        if (nativeKeycode < 0 || nativeKeycode > 0xFF) {
            hdpKeycode = 0;
        } else {
            hdpKeycode = primaryKeyMap[nativeKeycode];
        }
        if (hdpKeycode == 0) {
            return false;
        } else if (hdpType == HDPTYPE_GEN2) {
            HdpNatives.nHdpInputKeyboardEvent(hdpKeycode, action, 0);
        } else {
            SessionState.getInstance().notifyKeyboard(hdpKeycode, action);
        }
        return true;
    }

    /**
     * Works like sendKey but always calls HdpNatives, whatever hdpType is, and passes flags as the
     * third argument.
     */
    public boolean sendKeyWithFlags(int nativeKeycode, int action, int flags) {
        int hdpKeycode;
        if (nativeKeycode < 0 || nativeKeycode > 0xff) {
            hdpKeycode = 0;
        } else {
            hdpKeycode = primaryKeyMap[nativeKeycode];
        }

        if (hdpKeycode == 0) {
            return false;
        }

        HdpNatives.nHdpInputKeyboardEvent(hdpKeycode, action, flags);

        return true;
    }

    /**
     * With drag disabled, every event goes straight to sendAbsoluteMouseEvent. With it enabled, a
     * first button-down is sent and timed, and the following button-up is held back for 300 ms. If
     * a second down comes more than 160 and less than 300 ms after the first, the held-back up is
     * cancelled and the second down is not sent, so the remote button stays pressed. Later moves
     * and the final up pass through the last branch and are sent at once.
     */
    public void handleMouseEvent(int event, int button, float x, float y, int data) {
        if (dragEnabled) {
            // Each of the three branches below releases the lock itself.
            eventLock.lock();
            if (event == MSB_MOUSE_EVENT_BUTTONDOWN) {
                long time = System.currentTimeMillis();
                if (!dragging) {
                    dragging = true;
                    pressTime = time;
                    sendMouseEvent(event, button, x, y, data);
                } else if (!doubleTapped) {
                    long delay = time - pressTime;
                    // Example: first press at 1000 ms and second at 1200 gives a delay of 200,
                    // which starts a drag. A second press at 1100 gives a delay of 100, which is
                    // too short, so the held-back up is flushed and a fresh click begins.
                    if (delay > 160 && delay < 300) {
                        dragHandler.removeMessages(0x01);
                        dragging = false;
                        doubleTapped = true;
                    } else {
                        sendPendingMouse();
                        resetDragState();
                        sendMouseEvent(event, button, x, y, data);
                    }
                }
                eventLock.unlock();
            } else if (event == MSB_MOUSE_EVENT_BUTTONUP && dragging) {
                // The button-up is stored, not sent. The Handler sends it 300 ms later unless
                // another press cancels or flushes it first.
                clickPending = true;
                dragHandler.obtainMessage();
                pendingButton = button;
                pendingX = x;
                pendingY = y;
                pendingData = data;
                dragHandler.sendEmptyMessageDelayed(0x01, 300);
                eventLock.unlock();
            } else {
                // Any other event, or a button-up with no open sequence, first flushes a held-back
                // up so events stay in order. It then clears the state and is sent immediately.
                if (dragging) {
                    sendPendingMouse();
                }
                resetDragState();
                sendMouseEvent(event, button, x, y, data);
                eventLock.unlock();
            }
        } else {
            sendAbsoluteMouseEvent(event, button, x, y, data);
        }
    }

    /**
     * Rounds each scaled coordinate by adding 0.5 before truncating, so for non-negative values
     * 10.6 becomes 11 where sendMouseEvent would send 10. The lock is released in finally, even if
     * the send throws.
     */
    public void sendAbsoluteMouseEvent(
            int mouseEvent,
            int mouseButton,
            float iX,
            float iY,
            int mouseData) {
        eventLock.lock();
        try {
            if (hdpType == HDPTYPE_GEN2) {
                HdpNatives.InputMouseData mouseDataStruct = new HdpNatives.InputMouseData();
                mouseDataStruct.setMouseEvent(mouseEvent);
                mouseDataStruct.setMouseButton(mouseButton);
                mouseDataStruct.setPosX((int) ((iX * scaleX * scale) + 0.5f));
                mouseDataStruct.setPosY((int) ((iY * scaleY * scale) + 0.5f));
                mouseDataStruct.setMousePosMode(MSB_MOUSE_POS_MODE_ABSOLUTE);
                mouseDataStruct.setMouseData(mouseData);
                HdpNatives.nHdpInputMouseEvent(mouseDataStruct);
            } else {
                SessionState.getInstance()
                        .notifyMouseEvent(mouseEvent,
                                mouseButton,
                                (int) ((iX * scaleX * scale) + 0.5f),
                                (int) ((iY * scaleY * scale) + 0.5f),
                                mouseData);
            }
        } finally {
            eventLock.unlock();
        }
    }

    /**
     * Passes the movement deltas unscaled. On the SessionState path they travel in the same
     * position arguments that absolute events use.
     */
    public void sendRelativeMouseEvent(
            int mouseEvent,
            int mouseButton,
            int iRelX,
            int iRelY,
            int mouseData) {
        eventLock.lock();
        try {
            if (hdpType == HDPTYPE_GEN2) {
                HdpNatives.InputMouseData mouseDataStruct = new HdpNatives.InputMouseData();
                mouseDataStruct.setMouseEvent(mouseEvent);
                mouseDataStruct.setMouseButton(mouseButton);
                mouseDataStruct.setMousePosMode(MSB_MOUSE_POS_MODE_RELATIVE);
                mouseDataStruct.setRelPosX(iRelX);
                mouseDataStruct.setRelPosY(iRelY);
                mouseDataStruct.setMouseData(mouseData);
                HdpNatives.nHdpInputMouseEvent(mouseDataStruct);
            } else {
                SessionState.getInstance()
                        .notifyMouseEvent(mouseEvent, mouseButton, iRelX, iRelY, mouseData);
            }
        } finally {
            eventLock.unlock();
        }
    }

    /**
     * Handles only scan codes 0x2b and 0x56 and returns false for any other code. 0x2b maps to
     * 0xdc, the same value as VK_OEM_5. iFlag is sent as the action and iRepeatCount as the third
     * native argument.
     */
    public boolean sendSpecialKey(int iScanCode, int iFlag, int iRepeatCount) {
        int keycode;
        switch (iScanCode) {
            case 0x2b:
                keycode = 0xdc;
                break;
            case 0x56:
                keycode = 0xe2;
                break;
            default:
                return false;
        }
        HdpNatives.nHdpInputKeyboardEvent(keycode, iFlag, iRepeatCount);
        return true;
    }

    /**
     * For non-GEN2 sessions it first sends event 7 through handleMouseEvent and a relative event
     * 27 with zero movement. On every path it then sends a right-button press and release through
     * handleMouseEvent, so drag mode can hold back the release.
     */
    public void sendRightClick(float x, float y) {
        if (hdpType != HDPTYPE_GEN2) {
            handleMouseEvent(7, 0, x, y, 0);
            sendRelativeMouseEvent(27, 1, 0, 0, 0);
        }
        handleMouseEvent(
                MSB_MOUSE_EVENT_BUTTONDOWN,
                MOUSETYPE_RIGHT_CLICK,
                x,
                y,
                0);
        handleMouseEvent(
                MSB_MOUSE_EVENT_BUTTONUP,
                MOUSETYPE_RIGHT_CLICK,
                x,
                y,
                0);
    }


    /**
     * hdpType is read again on each send, so a change takes effect with the next event.
     */
    public void setHdpType(int hdpType) {
        this.hdpType = hdpType;
    }

    /**
     * Both factors multiply every absolute coordinate, together with scale.
     */
    public void setScaleXY(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * Turning drag off doesn't clear drag state or cancel a queued button-up.
     */
    public void setDragEnabled(boolean draggable) {
        dragEnabled = draggable;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
