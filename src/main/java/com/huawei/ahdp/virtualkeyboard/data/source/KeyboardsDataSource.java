/*
 * Contract for saving a game keyboard and for fetching keyboards by name or all at once, as raw
 * lists.
 */
package com.huawei.ahdp.virtualkeyboard.data.source;

import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;

import java.util.ArrayList;

public interface KeyboardsDataSource {

    interface LoadKeyboardsCallback {

    }

    int saveKeyboard(final GameKeyboard keyboard);

    ArrayList findKeyboards(final String name);

    ArrayList getAllKeyboards();


}
