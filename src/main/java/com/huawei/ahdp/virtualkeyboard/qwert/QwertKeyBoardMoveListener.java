package com.huawei.ahdp.virtualkeyboard.qwert;

/**
 * Told the keyboard's translation after each drag step.
 */
public interface QwertKeyBoardMoveListener {
    void move(float translationX, float translationY);
}
