package com.huawei.ahdp.printer.res;

import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A PDF document, printed as it is: the printer scales its pages to the media.
 */
public class PDFPrintItem extends PrintItem {
    private final PDFResource resource;

    public PDFPrintItem(PrintAttributes.MediaSize mediaSize, PrintAttributes.Margins margins, ScaleType scaleType,
            PDFResource resource) {
        super(mediaSize, margins, scaleType);
        this.resource = resource;
    }

    @Override
    public void write(PrintAttributes attributes, ParcelFileDescriptor destination) throws IOException {
        // The print framework owns the destination and closes it.
        new FileOutputStream(destination.getFileDescriptor())
                .write(resource.getData(), 0, Math.min(resource.getSize(), resource.getData().length));
    }
}
