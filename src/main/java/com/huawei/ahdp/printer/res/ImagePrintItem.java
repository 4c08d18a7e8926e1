/*
 * Renders the image resource as a single-page PDF. The page takes the requested media size, or the
 * item's own size when the attributes carry none. Margins are converted from mils to points, and
 * the image is scaled and placed inside the remaining area. The page is then written to the
 * destination descriptor.
 */
package com.huawei.ahdp.printer.res;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An image drawn on one page of the chosen media size.
 */
public class ImagePrintItem extends PrintItem {
    /**
     * There are 1000 mils and 72 points per inch, so dividing mils by this gives points; e.g. 8500
     * mils (8.5 in) / 13.889 = 612 points.
     */
    private static final float MILS_PER_POINT = 1000f / 72;

    private final ImageResource resource;

    public ImagePrintItem(PrintAttributes.MediaSize mediaSize, PrintAttributes.Margins margins, ScaleType scaleType,
            ImageResource resource) {
        super(mediaSize, margins, scaleType);
        this.resource = resource;
    }

    @Override
    public void write(PrintAttributes attributes, ParcelFileDescriptor destination) throws IOException {
        PrintAttributes.MediaSize size = attributes.getMediaSize() != null ? attributes.getMediaSize() : getMediaSize();
        // The cast truncates toward zero, so a size that is not a whole number of points loses its
        // fraction.
        int pageWidth = (int) (size.getWidthMils() / MILS_PER_POINT);
        int pageHeight = (int) (size.getHeightMils() / MILS_PER_POINT);
        PrintAttributes.Margins margins = getMargins();
        RectF area = new RectF(margins.getLeftMils() / MILS_PER_POINT, margins.getTopMils() / MILS_PER_POINT,
                pageWidth - margins.getRightMils() / MILS_PER_POINT, pageHeight - margins.getBottomMils() / MILS_PER_POINT);

        float width = area.width();
        float height = area.height();
        float imageWidth = resource.getWidthPoints();
        float imageHeight = resource.getHeightPoints();
        // The smaller ratio makes the image fit both sides while keeping its aspect; e.g. a
        // 540x720 area and a 720x720 image give min(0.75, 1.0) = 0.75.
        float scale = Math.min(width / imageWidth, height / imageHeight);
        if (getScaleType() == ScaleType.CENTER_TOP) {
            // CENTER_TOP never enlarges: a 144x144 image in a 540x720 area would get 3.75 under
            // FIT but stays at 1 here.
            scale = Math.min(scale, 1f);
        }
        // Horizontal centering applies to both scale types; only the vertical placement depends on
        // the type.
        float left = area.left + (width - imageWidth * scale) / 2;
        float top = getScaleType() == ScaleType.CENTER_TOP ? area.top : area.top + (height - imageHeight * scale) / 2;

        PdfDocument document = new PdfDocument();
        try {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create());
            Canvas canvas = page.getCanvas();
            canvas.drawBitmap(resource.getBitmap(), null,
                    new RectF(left, top, left + imageWidth * scale, top + imageHeight * scale), null);
            document.finishPage(page);
            document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } finally {
            // Closing in finally releases the document even when writeTo throws an IOException.
            document.close();
        }
    }
}
