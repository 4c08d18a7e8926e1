package com.huawei.ahdp.printer.entry;

import android.app.Activity;
import android.print.PrintAttributes;

import com.huawei.ahdp.printer.res.PrintItem;

import java.util.HashMap;
import java.util.Map;

/**
 * One print job: a default item, an item per media size, the job name and the attributes the
 * print dialog opens with.
 */
public class PrintJobData {
    private final PrintItem defaultItem;

    private final Map<String, PrintItem> printItems = new HashMap<>();

    private String jobName;

    private PrintAttributes printDialogOptions;

    public PrintJobData(Activity activity, PrintItem defaultItem) {
        this.defaultItem = defaultItem;
        addPrintItem(defaultItem);
    }

    /**
     * Adds the item for its media size, replacing an earlier one of the same size.
     */
    public void addPrintItem(PrintItem printItem) {
        printItems.put(printItem.getMediaSize().getId(), printItem);
    }

    /**
     * Sets the job name.
     */
    public void setJobName(String name) {
        jobName = name;
    }

    /**
     * Sets the attributes the print dialog opens with.
     */
    public void setPrintDialogOptions(PrintAttributes attributes) {
        printDialogOptions = attributes;
    }

    public String getJobName() {
        return jobName;
    }

    public PrintAttributes getPrintDialogOptions() {
        return printDialogOptions;
    }

    /**
     * The item for the media size, or the default item when none was added for it.
     */
    public PrintItem getPrintItem(PrintAttributes.MediaSize mediaSize) {
        PrintItem item = mediaSize == null ? null : printItems.get(mediaSize.getId());
        return item != null ? item : defaultItem;
    }
}
