/*
 * Describes one watermark text placement drawn by WaterMaskView, which keys it by index and shows
 * the set after its last entry.
 */
package com.huawei.ahdp.session;

public class WaterMaskData {
    public int  index;
    public int  total;
    public int  columns;
    public float rotation;
    public String text;
    public int textSize;
    public int offsetX;
    public int offsetY;
    public int  color;
    public float heightRatio;
    public float widthRatio;
}
