/*
 * Public contract of the keyboard manager: binding it to a host context, root view and user id,
 * showing and hiding the QWERT and game-pad boards, saving the game-pad choice, and routing key
 * events to a listener.
 */
package com.huawei.ahdp.virtualkeyboard;

import android.content.Context;
import android.view.ViewGroup;

public interface IHwVirtualKeyBoardManager {
    void init(Context context, ViewGroup parentView, String userId);

    void init(Context context, ViewGroup parentView);

    void init(Context context);

    void showQwertKeyboardView();

    void hideQwertKeyboardView();

    void showGamePadKeyBoard();

    void onDestroy();

    void saveGamePadKeyBoard();

    void setVirtualKeyListener(OnVirtualKeyListener keyListener);

    void removeVirtualKeyListener();

    boolean isShowQwertKeyboard();

    void setSupportQameKeyboard(boolean support);

    void setUserId(String userId);
}
