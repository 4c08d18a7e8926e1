/*
 * Shows the current user's saved game keyboards as a vertical, scrollable list of text rows over a
 * translucent dark background. refreshMyKeyboards reads the local store afresh on each call and
 * puts a header row first. A click on a keyboard row records it as the last and recently used
 * keyboard, then asks HwVirtualKeyBoardManager to close this page and show the game pad.
 */
package com.huawei.ahdp.virtualkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.data.source.local.KeyboardsLocalDataSource;
import com.huawei.ahdp.virtualkeyboard.utils.SharedPreferencesUtil;

/**
 * Full-screen page listing the user's saved game keyboards; choosing one closes the page and opens
 * that keyboard.
 */
public class VirtualKeyBoardMainPager extends FrameLayout {
    private final LinearLayout list;
    private OnVirtualKeyListener keyListener;

    public VirtualKeyBoardMainPager(Context context) {
        super(context);
        // Alpha 224 of 255 leaves the desktop faintly visible behind the page.
        setBackgroundColor(Color.argb(224, 32, 32, 32));
        ScrollView scrollView = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        addView(scrollView);
    }

    public void setVirtualKeyListener(OnVirtualKeyListener listener) {
        keyListener = listener;
    }

    public void refreshMyKeyboards() {
        // Old rows are cleared first so repeated refreshes do not stack duplicates.
        list.removeAllViews();
        // The header row gets no keyboard and so no click handler.
        addRow(getContext().getString(R.string.hw_my_keyboards), null);
        for (GameKeyboard keyboard : new KeyboardsLocalDataSource(getContext()).getAllKeyboards()) {
            addRow(keyboard.getDisplayName(getContext()), keyboard);
        }
    }

    private void addRow(String text, GameKeyboard keyboard) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(Color.WHITE);
        row.setGravity(Gravity.CENTER);
        // 48 density-independent pixels converted to pixels, e.g. 96 px at density 2.
        row.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        if (keyboard != null) {
            row.setOnClickListener(v -> {
                // Preferences are written before the page is removed, so showGamePadKeyBoard can
                // read the chosen keyboard.
                SharedPreferencesUtil.putStringValue(getContext(), "last_keyboard", keyboard.getName());
                SharedPreferencesUtil.saveLruKeyboard(getContext(), 3, keyboard);
                HwVirtualKeyBoardManager.getInstance().removeMainPage();
                HwVirtualKeyBoardManager.getInstance().showGamePadKeyBoard();
            });
        }
        list.addView(row);
    }

    public void onDestroy() {
        list.removeAllViews();
    }
}
