/*
 * Builds and starts a platform print job from a raw byte buffer. sendPrinterList reports one fixed
 * virtual printer and its supported file types to the native side. setPrintBuffer stores the
 * buffer and turns the job entry into PrintAttributes. It then chooses an image or PDF path from
 * the file name's last dot-separated part and wraps the data in three print items of different
 * media sizes. The resulting job data goes to PrintUtil, which prints it. Fields set in one call
 * (file name, attributes, scale type, margins) carry over into later calls.
 */
package com.huawei.ahdp.printer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.print.PrintAttributes;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.printer.entry.PrintJobData;
import com.huawei.ahdp.printer.entry.PrintJobDataEntry;
import com.huawei.ahdp.printer.res.ImagePrintItem;
import com.huawei.ahdp.printer.res.ImageResource;
import com.huawei.ahdp.printer.res.PDFPrintItem;
import com.huawei.ahdp.printer.res.PDFResource;
import com.huawei.ahdp.printer.res.PrintItem;
import com.huawei.ahdp.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HwPrinterUtil {
    private int bufferSize;

    private byte[] printBuffer;

    private String fileName;

    private PrintAttributes.MediaSize mediaSize;

    private PrintItem.ScaleType scaleType;

    private PrintAttributes.Margins margins;

    private PrintJobData printJobData = null;

    private PrintAttributes printAttributes = null;

    private boolean started = false;

    private Activity activity = null;

    public HwPrinterUtil(Activity context) {
        this.activity = context;
        scaleType = PrintItem.ScaleType.FIT;
        // MediaSize takes its sizes in mils, so 5000 x 7000 is a 5 x 7 inch sheet.
        mediaSize = new PrintAttributes.MediaSize("na_5x7_5x7in", "5 x 7", 5000, 7000);
        // Zero margins stay in place until an image job sets 500-mil margins; after that, later
        // PDF jobs keep those margins.
        margins = new PrintAttributes.Margins(0, 0, 0, 0);
    }

    public void sendPrinterList() {
        // A single semicolon-separated record of key=value pairs describes the only printer
        // offered.
        String printerDeviceInfo = "actionType=0;printerID=A6A283BB-66A6-4466-A5F7-6C10D640271E;printerName=Contoso Redirect Printer;" +
                "supportFileType=[PDF, JPEG, PNG, BMP, WEBP, WBMP, HEIC, GIF, DNG];printerType=Huawei";
        HdpPluginNatives.nHdpSendPrinterList(0, printerDeviceInfo);
        Log.i("HwPrinterUtil", "printerDeviceInfo:" + printerDeviceInfo);
    }

    public void setPrintBuffer(byte[] ushBuff, int lenbuff, PrintJobDataEntry mPrintJobEntry) {
        Log.i("HwPrinterUtil", "Begin setPrintBufferInfo.. bufferSize=" + lenbuff);
        bufferSize = lenbuff;
        printBuffer = ushBuff;
        Log.i("HwPrinterUtil", "setPrintJobData begin.");
        boolean reuslt = false;
        PrintAttributes.Builder builder1 = null;
        // With a null entry, fileName and printAttributes keep their values from the previous
        // call.
        if (mPrintJobEntry != null) {
            builder1 = new PrintAttributes.Builder()
                    .setResolution(new PrintAttributes.Resolution("resolution-300-dpi", "300", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS);
            fileName = mPrintJobEntry.fileName;
            // A colorMode of 2 selects color, and any other value selects monochrome.
            if (mPrintJobEntry.colorMode == 2) {
                builder1.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
            } else {
                builder1.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
            }
            // setDuplexMode exists only from API 23. An incoming 2 maps to DUPLEX_MODE_LONG_EDGE
            // (2), 3 maps to DUPLEX_MODE_SHORT_EDGE (4), and anything else maps to
            // DUPLEX_MODE_NONE (1).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int duplexMode = mPrintJobEntry.duplexMode;
                if (duplexMode == 2) {
                    builder1.setDuplexMode(2);
                } else if (duplexMode == 3) {
                    builder1.setDuplexMode(4);
                } else {
                    builder1.setDuplexMode(1);
                }
            }
            printAttributes = builder1.build();
        }

        Log.i("HwPrinterUtil", "Begin start a print task..");
        Log.i("HwPrinterUtil", "Begin createPrintData..." + fileName);
        // The last piece after splitting on dots is the extension, so "photo.png" gives "png".
        String[] fSubFN = fileName.split("[.]");
        if (fSubFN.length != 0) {
            // This is a substring test on the list string: "png" or "jpg" matches, while "pdf"
            // does not and goes to the PDF branch.
            if (".jpg;.bmp;.png;.gif;.tif".contains(fSubFN[fSubFN.length - 1])) {
                Log.i("HwPrinterUtil", "Begin createImagePrintTaskInfo...");
                reuslt = true;
                InputStream input = null;
                try {
                    input = new ByteArrayInputStream(printBuffer);
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Above 5000 pixels, both sides are halved once: 200x100 (20000 pixels)
                    // becomes 100x50.
                    if (width * height > 5000) {
                        width /= 2;
                        height /= 2;
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    }
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    // Pixels are divided by dots per inch to give inches, which matches the INCHES
                    // unit passed below. applyDimension for one inch returns xdpi, so 300 px at
                    // 300 dpi gives 1.0.
                    float widthMils = width / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, metrics);
                    float heightMils = height / metrics.ydpi;
                    ImageResource imageResource = new ImageResource(activity, bitmap,
                            ImageResource.MeasurementUnits.INCHES, widthMils, heightMils);
                    // Image jobs switch to CENTER_TOP scaling and half-inch margins. These values
                    // stay in the fields for later calls.
                    scaleType = PrintItem.ScaleType.CENTER_TOP;
                    margins = new PrintAttributes.Margins(500, 500, 500, 500);
                    // One image resource is offered on three media sizes: 4x6 index, letter, and
                    // the default 5x7.
                    ImagePrintItem imagePrintItem1 = new ImagePrintItem(PrintAttributes.MediaSize.NA_INDEX_4X6, margins,
                            scaleType, imageResource);
                    ImagePrintItem imagePrintItem2 = new ImagePrintItem(PrintAttributes.MediaSize.NA_LETTER, margins,
                            scaleType, imageResource);
                    ImagePrintItem imagePrintItem3 = new ImagePrintItem(mediaSize, margins,
                            scaleType, imageResource);
                    printJobData = new PrintJobData(activity, imagePrintItem1);
                    printJobData.addPrintItem(imagePrintItem2);
                    printJobData.addPrintItem(imagePrintItem3);
                } catch (Exception e) {
                    reuslt = false;
                    Log.e("HwPrinterUtil", "Exception: " + e.getMessage());
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            Log.e("HwPrinterUtil", "Failed to close input: " + e);
                        }

                    }

                }
            } else {
                Log.i("HwPrinterUtil", "Begin createPDFPrintTaskInfo...");
                reuslt = true;
                // The PDF path uses the current scaleType and margins fields. These are FIT and
                // zero unless an earlier image job changed them.
                PDFResource resource1 = new PDFResource(bufferSize, printBuffer);
                PDFPrintItem item1 = new PDFPrintItem(PrintAttributes.MediaSize.NA_INDEX_4X6, margins, scaleType,
                        resource1);
                PDFPrintItem item2 = new PDFPrintItem(mediaSize, margins, scaleType, resource1);
                PDFPrintItem item3 = new PDFPrintItem(PrintAttributes.MediaSize.NA_LETTER, margins, scaleType,
                        resource1);
                printJobData = new PrintJobData(activity, item1);
                printJobData.addPrintItem(item3);
                printJobData.addPrintItem(item2);
            }
        }

        if (reuslt) {
            printJobData.setJobName(fileName);
            // When no entry-derived attributes exist, the dialog defaults to A4 with no margins.
            if (printAttributes == null) {
                printAttributes = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
            }
            printJobData.setPrintDialogOptions(printAttributes);
            // The job data must be handed to PrintUtil before print is called, because print takes
            // only the activity.
            PrintUtil.setPrintJobData(printJobData);
            started = true;
            PrintUtil.print(activity);
        }
    }
}
