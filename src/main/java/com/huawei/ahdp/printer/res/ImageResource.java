package com.huawei.ahdp.printer.res;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An image with the size it should have on paper.
 */
public class ImageResource {
    /**
     * Unit of the printed width and height.
     */
    public enum MeasurementUnits {
        INCHES
    }

    private final Bitmap bitmap;

    private final float width;

    private final float height;

    public ImageResource(Context context, Bitmap bitmap, MeasurementUnits units, float width, float height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Printed width in points (1/72 inch).
     */
    public float getWidthPoints() {
        return width * 72;
    }

    /**
     * Printed height in points (1/72 inch).
     */
    public float getHeightPoints() {
        return height * 72;
    }
}
