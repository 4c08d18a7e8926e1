/*
 * Turns local typing into input for the remote session. Soft-keyboard edits reach the TextWatcher,
 * which calls syncText to compare the field with the last synced copy in text. Removed characters
 * become deletions and added ones go to the listener, each followed by a caret-info request.
 * Hardware keys skip that comparison and go straight to KeyboardMapper as separate down and up
 * events. A wrapped InputConnection catches a backspace on an empty field, where no text change
 * would fire. hardwareKeyboardAttached and sessionDeleteEnabled together pick how every deletion
 * is sent.
 */
package com.huawei.ahdp.session;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.Log;

public class EditTextView extends EditText {
    private KeyboardMapper keyboardMapper = null;
    private EditTextView.EditTextListener listener = null;
    /**
     * Last text pushed to the session; syncText compares each new value against it and then
     * replaces it.
     */
    private String text = "";
    /**
     * Set by clearText so the change caused by its own setText is skipped instead of being sent as
     * deletions; syncText lowers it on the first change it sees.
     */
    private boolean ignoreNextChange = false;
    /**
     * Mirrors the configuration's hardKeyboardHidden flag, read here and refreshed in
     * onConfigurationChanged.
     */
    private boolean hardwareKeyboardAttached = false;
    // Force backspace to be forwarded to session
    private boolean sessionDeleteEnabled = false;

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.keyboardMapper = new KeyboardMapper();
        this.keyboardMapper.initKeyMaps();
        this.keyboardMapper.setHdpType(1);
        this.hardwareKeyboardAttached = context.getResources().getConfiguration().hardKeyboardHidden
                == Configuration.HARDKEYBOARDHIDDEN_NO;
        this.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The caret position at this moment limits how many new characters syncText
                // reports.
                EditTextView.syncText(EditTextView.this, s.toString(),
                        EditTextView.this.getSelectionStart());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Pins the caret to the end after every change, so the next edit lands at the tail
                // where syncText's common-prefix comparison finds it.
                EditTextView.this.setSelection(s.length());
            }
        });
    }

    /**
     * Example: text "abc" becoming "abx" with the caret at 3 gives minLen 3 and startInd 2, so one
     * deletion is sent for the old 'c', then 'x' is reported, and text becomes "abx".
     */
    static void syncText(EditTextView view, String newText, int selectionEnd) {
        if (view.ignoreNextChange) {
            view.ignoreNextChange = false;
        } else {
            // Shorter of the two lengths, so the prefix scan never indexes past either string.
            int minLen = newText.length() > view.text.length() ? view.text.length() : newText.length();

            int startInd;
            for (startInd = 0; startInd < minLen && newText.charAt(startInd) == view
                    .text.charAt(startInd); ++startInd) {
                ;
            }

            // Every old character from the first mismatch onward counts as removed, one deletion
            // each: via sendBackspace when a hardware keyboard is attached and session delete is
            // on, otherwise via the mapper's tapKey(67).
            for (int i = startInd; i < view.text.length(); ++i) {
                if (view.hardwareKeyboardAttached && view.sessionDeleteEnabled) {
                    SessionState.getInstance().sendBackspace(1);
                } else {
                    view.keyboardMapper.tapKey(67);
                }
            }

            // New characters are reported only up to the caret, so text after it is never sent;
            // requestCaretInfo runs once per character even when no listener is set.
            for (int j = startInd; j < selectionEnd; j++) {
                if (view.listener != null) {
                    view.listener.onCharacter(newText.charAt(j));
                }
                SessionState.getInstance().requestCaretInfo(0);
            }

            view.text = newText;
        }
    }

    public void clearText() {
        // Raised before setText so the watcher callback it triggers is swallowed; text is then
        // reset so the next comparison starts from empty.
        this.ignoreNextChange = true;
        this.setText("");
        this.text = "";
    }

    // Force backspace to be forwarded to session
    public void  setSessionDeleteEnabled (boolean enabled) {
        sessionDeleteEnabled = enabled;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-read on each configuration change so the delete route in syncText and
        // deleteSurroundingText follows the keyboard being attached or detached.
        hardwareKeyboardAttached = newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    /**
     * Hides the field and the soft keyboard that types into it.
     */
    public void hide() {
        setVisibility(INVISIBLE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void setListener(EditTextView.EditTextListener listener) {
        this.listener = listener;
    }

    /**
     * Wraps the framework's connection so deleteSurroundingText can be intercepted before it
     * reaches the field.
     */
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new MyInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is Android's KEYCODE_BACK; back from a keyboard or mouse source (257 and 8194
        // are SOURCE_KEYBOARD and SOURCE_MOUSE) is not consumed, while other sources notify the
        // listener and then fall through, so back is still sent to the session.
        if (keyCode == 4 && this.listener != null) {
            if (event.getSource() == 257 || event.getSource() == 8194) {
                Log.i("EditTextView", "SOURCE_MOUSE return");
                return false;
            }

            this.listener.onBack();
        }

        // Volume up and down (24, 25) return false so the system still handles them.
        if (keyCode != 24 && keyCode != 25) {
            // Numeric keypad digits and dot (144 to 153, 158) are left to the system while Num
            // Lock is off.
            if (!event.isNumLockOn() && (keyCode >= 144 && keyCode <= 153 || keyCode == 158)) {
                return false;
            }

            // With Num Lock on, keypad dot is sent as the plain period key (56).
            if (event.isNumLockOn() && 158 == keyCode) {
                keyCode = 56;
            }

            // Menu (82) is consumed but never forwarded.
            if (82 != keyCode) {
                this.keyboardMapper.sendKey(keyCode, 5);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != 24 && keyCode != 25) {
            if (!event.isNumLockOn() && (keyCode >= 144 && keyCode <= 153 || keyCode == 158)) {
                return false;
            }

            if (event.isNumLockOn() && 158 == keyCode) {
                keyCode = 56;
            }

            // Caret info is requested only when the mapper reports that the key-up was sent.
            if (82 != keyCode && this.keyboardMapper.sendKey(keyCode, 6)) {
                SessionState.getInstance().requestCaretInfo(0);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Catches a single-character backspace with the caret at 0, where there is nothing to delete
     * locally and so no text change reaches syncText. The deletion goes to the session by the same
     * route syncText uses, and the call is still passed on to the wrapped connection.
     */
    private class MyInputConnection extends InputConnectionWrapper {
        public MyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (beforeLength == 1 && afterLength == 0 && EditTextView.this.getSelectionStart() == 0) {
                if( EditTextView.this.hardwareKeyboardAttached && EditTextView.this.sessionDeleteEnabled) {
                    SessionState.getInstance().sendBackspace(1);
                } else {
                    EditTextView.this.keyboardMapper.tapKey(67);
                }
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    /**
     * Callbacks for characters typed into the field and for back presses.
     */
    public interface EditTextListener {
        void onCharacter(char character);

        void onBack();
    }
}
