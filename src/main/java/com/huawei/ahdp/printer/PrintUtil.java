/*
 * Prints the job set by setPrintJobData through Android's PrintManager. print takes the current
 * job and, on the activity's UI thread, starts a print with a JobAdapter for it. The adapter keeps
 * the attributes chosen in onLayout. onWrite has the job's PrintItem for that media size write the
 * document into the destination.
 */
package com.huawei.ahdp.printer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.huawei.ahdp.printer.entry.PrintJobData;
import com.huawei.ahdp.printer.res.PrintItem;
import com.huawei.ahdp.utils.Log;

import java.io.IOException;

/**
 * Hands the current print job to Android's print manager, which shows the print dialog.
 */
public class PrintUtil {
    private static final String TAG = "PrintUtil";

    /**
     * Shared by all calls; null until setPrintJobData runs.
     */
    private static PrintJobData printJobData;

    public static void setPrintJobData(PrintJobData data) {
        printJobData = data;
    }

    /**
     * Starts the print dialog on the UI thread of the activity.
     */
    public static void print(Activity activity) {
        // Read once into a local, so a later setPrintJobData does not change the job this call
        // prints.
        final PrintJobData jobData = printJobData;
        if (activity == null || jobData == null) {
            Log.e(TAG, "No print job data");
            return;
        }
        activity.runOnUiThread(() -> {
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            printManager.print(jobData.getJobName(), new JobAdapter(jobData), jobData.getPrintDialogOptions());
        });
    }

    private static class JobAdapter extends PrintDocumentAdapter {
        private final PrintJobData jobData;

        private PrintAttributes attributes;

        JobAdapter(PrintJobData jobData) {
            this.jobData = jobData;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            // The framework calls onLayout before onWrite, so attributes is set when onWrite reads
            // it.
            attributes = newAttributes;
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobData.getJobName())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
            // The content counts as changed whenever the attributes differ from the previous ones,
            // for example a new paper size; no page count is set.
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                WriteResultCallback callback) {
            // The requested page ranges are not used: the whole document is written and reported
            // as ALL_PAGES.
            PrintItem item = jobData.getPrintItem(attributes.getMediaSize());
            try {
                item.write(attributes, destination);
                callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
            } catch (IOException e) {
                Log.e(TAG, "Failed to write print document: " + e.getMessage());
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
