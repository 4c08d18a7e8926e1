package com.huawei.ahdp.virtualkeyboard.game.model;

import com.huawei.ahdp.virtualkeyboard.constants.VirtualKeyConfigConstants;

/**
 * One key placed on a game keyboard: its label, key value, position, size step (1 to 10) and
 * press mode (1 immediate, 2 lock). "on" is the latched state of a lock key and is not saved.
 */
public class VirtualKey {
    private final String name;
    private final int value;
    private int x;
    private int y;
    private int size;
    private int mode = 1;
    private boolean on;

    public VirtualKey(String name, int value) {
        this(name, value, VirtualKeyConfigConstants.KEY_DEFAULT_X, VirtualKeyConfigConstants.KEY_DEFAULT_Y,
                VirtualKeyConfigConstants.KEY_DEAULT_SIZE);
    }

    public VirtualKey(String name, int value, int x, int y, int size) {
        this.name = name;
        this.value = value;
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getSize() {
        return size;
    }

    public void increaseSize() {
        size++;
    }

    public void decreaseSize() {
        size--;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
