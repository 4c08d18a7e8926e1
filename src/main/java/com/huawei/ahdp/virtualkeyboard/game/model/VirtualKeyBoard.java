/*
 * Holds a game keyboard layout: the list of its keys, plus the screen width and height, the
 * normal, rocker and line key sizes, and the scale range it was laid out with. JsonUtil writes and
 * reads every one of these fields, so a new field must be added there too or it is lost when the
 * layout is saved and loaded.
 */
package com.huawei.ahdp.virtualkeyboard.game.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A game keyboard layout: its keys and the screen size and pixel sizes it was laid out with, so
 * that it can be rescaled on another screen.
 */
public class VirtualKeyBoard {
    /**
     * getKeys returns this list itself rather than a copy. Callers add keys to it directly, as
     * JsonUtil does while parsing.
     */
    private final List<VirtualKey> keys = new ArrayList<>();
    private int normalKeySize;
    private int rockerKeySize;
    private int lineKeySize;
    private int scaleRange;
    private int maxWidth;
    private int maxHeight;

    /**
     * The key sizes and scale range start at 0 until their setters are called.
     */
    public VirtualKeyBoard(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public List<VirtualKey> getKeys() {
        return keys;
    }

    public int getNormalKeySize() {
        return normalKeySize;
    }

    public void setNormalKeySize(int normalKeySize) {
        this.normalKeySize = normalKeySize;
    }

    public int getRockerKeySize() {
        return rockerKeySize;
    }

    public void setRockerKeySize(int rockerKeySize) {
        this.rockerKeySize = rockerKeySize;
    }

    public int getLineKeySize() {
        return lineKeySize;
    }

    public void setLineKeySize(int lineKeySize) {
        this.lineKeySize = lineKeySize;
    }

    public int getScaleRange() {
        return scaleRange;
    }

    public void setScaleRange(int scaleRange) {
        this.scaleRange = scaleRange;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
