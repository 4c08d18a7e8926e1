package com.huawei.ahdp.virtualkeyboard.qwert;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.HwVirtualKeyBoardManager;
import com.huawei.ahdp.virtualkeyboard.OnVirtualKeyListener;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.utils.SharedPreferencesUtil;

import java.util.ArrayList;

/**
 * List shown above the QWERTY keyboard by its switch key: the recent game keyboards, then the game
 * keyboard as last used and the system keyboard. Each row takes an equal share of the height.
 */
public class QwertSwitchItemView extends LinearLayout {
    private OnVirtualKeyListener keyListener;

    public QwertSwitchItemView(Context context, ArrayList<GameKeyboard> keyboards) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(48, 48, 48));
        for (GameKeyboard keyboard : keyboards) {
            addRow(keyboard.getDisplayName(context), () -> {
                SharedPreferencesUtil.putStringValue(context, "last_keyboard", keyboard.getName());
                HwVirtualKeyBoardManager.getInstance().showGamePadKeyBoard();
            });
        }
        addRow(context.getString(R.string.hw_switch_game_keyboard),
                () -> HwVirtualKeyBoardManager.getInstance().showGamePadKeyBoard());
        addRow(context.getString(R.string.hw_switch_system_keyboard), () -> {
            // Sent as the switch key, which the listener turns into the system keyboard
            keyListener.onKeyDown(-1001);
            keyListener.onKeyUp(-1001);
        });
    }

    private void addRow(String text, Runnable action) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(Color.WHITE);
        row.setGravity(Gravity.CENTER);
        row.setOnClickListener(v -> action.run());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    public void setVirtualKeyListener(OnVirtualKeyListener listener) {
        keyListener = listener;
    }
}
