package com.huawei.ahdp.printer.res;

import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;

import java.io.IOException;

/**
 * Content to print on one media size, with its margins and the way it is scaled to the page.
 */
public abstract class PrintItem {
    /**
     * How the content is placed in the printable area.
     */
    public enum ScaleType {
        /**
         * Scaled to fit, centered.
         */
        FIT,
        /**
         * Natural size, shrunk only to fit, centered at the top.
         */
        CENTER_TOP
    }

    private final PrintAttributes.MediaSize mediaSize;

    private final PrintAttributes.Margins margins;

    private final ScaleType scaleType;

    protected PrintItem(PrintAttributes.MediaSize mediaSize, PrintAttributes.Margins margins, ScaleType scaleType) {
        this.mediaSize = mediaSize;
        this.margins = margins;
        this.scaleType = scaleType == null ? ScaleType.FIT : scaleType;
    }

    public PrintAttributes.MediaSize getMediaSize() {
        return mediaSize;
    }

    public PrintAttributes.Margins getMargins() {
        return margins;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Writes the document for the given attributes as PDF into the destination.
     */
    public abstract void write(PrintAttributes attributes, ParcelFileDescriptor destination) throws IOException;
}
