/*
 * Builds its content in code: a single-line name field, then OK and Cancel buttons. OK trims the
 * name and saves a new GameKeyboard holding the data from setKeyboardData, in the "mine" category,
 * to the local data source. It then dismisses the dialog and calls the listener with this dialog.
 * setKeyboardName must be called before the dialog is first created, because onCreate copies it
 * into the field. setKeyboardData only needs to be called before OK is pressed.
 */
package com.huawei.ahdp.virtualkeyboard.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.data.source.local.KeyboardsLocalDataSource;

/**
 * Asks for a name and saves the edited game keyboard under it. An empty name saves nothing.
 */
public class SaveDialog extends KeyboardDialog {
    private String keyboardData;
    /**
     * Empty by default, so the field starts blank.
     */
    private String keyboardName = "";
    /**
     * Null until OK saves, so getGameKeyboard returns null after Cancel.
     */
    private GameKeyboard gameKeyboard;
    private EditText nameText;

    public SaveDialog(Context context, OnAlertDialogListener listener) {
        super(context, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.hw_save_keyboard_title);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        nameText = new EditText(getContext());
        nameText.setSingleLine();
        nameText.setText(keyboardName);
        layout.addView(nameText);
        Button okButton = new Button(getContext());
        okButton.setText(R.string.hdp_commons_ok);
        okButton.setOnClickListener(v -> save());
        layout.addView(okButton);
        Button cancelButton = new Button(getContext());
        cancelButton.setText(R.string.hdp_commons_cancel);
        cancelButton.setOnClickListener(v -> dismiss());
        layout.addView(cancelButton);
        setContentView(layout);
    }

    private void save() {
        String name = nameText.getText().toString().trim();
        // A name that is empty or only spaces leaves the dialog open and saves nothing.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        gameKeyboard = new GameKeyboard(0, name, keyboardData, KeyboardsLocalDataSource.CATEGORY_MINE, false);
        new KeyboardsLocalDataSource(getContext()).saveKeyboard(gameKeyboard);
        // Dismissed before the listener runs. gameKeyboard is already set, so the listener can
        // read it through getGameKeyboard.
        dismiss();
        listener.onConfirm(this);
    }

    public void setKeyboardData(String data) {
        keyboardData = data;
    }

    public void setKeyboardName(String name) {
        keyboardName = name;
    }

    public GameKeyboard getGameKeyboard() {
        return gameKeyboard;
    }
}
