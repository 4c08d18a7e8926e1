/*
 * Receives printer callbacks from the native bridge and forwards them to the print helper. The
 * constructor registers this instance as the bridge's printer listener, and init stores the
 * context that is later cast to an Activity. A job-info callback fills one reused settings entry.
 * A later buffer callback passes the bytes and that entry to the helper, which exists only after
 * printer enumeration has run, so the expected order is enumerate, then job info, then buffer.
 */
package com.huawei.ahdp.printer;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.IHdpPlugin;
import com.huawei.ahdp.printer.entry.PrintJobDataEntry;
import com.huawei.ahdp.utils.Log;

@Keep
public class HdpPrinterPlugin implements HdpPluginNativeCall.PrinterListener, IHdpPlugin {
    private static final String TAG = "PrinterPlugin";
    private PrintJobDataEntry mPrintJobDataEntry;
    private HwPrinterUtil mHwPrinterUtil;
    private Context mContext = null;

    public HdpPrinterPlugin() {
        HdpPluginNativeCall.getInstance().SetPrinterListener(this);
    }

    @Override
    public void UnInit() {
        mContext = null;
    }

    @Override
    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void onEnumPrinterList() {
        // Enumeration runs on a new thread, where the helper is created on the first call and
        // reused on later ones.
        Thread thread = new Thread(() -> {
            Log.i(TAG, "Not support contoso customer abilities!");
            if (mHwPrinterUtil == null) {
                mHwPrinterUtil = new HwPrinterUtil((Activity) mContext);
            }
            mHwPrinterUtil.sendPrinterList();
        });
        thread.start();
    }

    @Override
    public void onSetPrintBuffer(int dataLen, byte[] buffer) {
        Log.i(TAG, "onSetPrintBuffer begin... dataLen=" + dataLen);
        // A buffer that arrives before any enumeration is dropped, because no helper exists yet.
        if (mHwPrinterUtil == null) {
            return;
        }
        mHwPrinterUtil.setPrintBuffer(buffer, dataLen, mPrintJobDataEntry);
    }

    @Override
    public void onSetPrintJobInfo(String printerId, String srcFileName, int paperSize, int paperOr, int colorMode,
                                  int printQuality, int resolution, int multiPage, int copies, int duplexMode) {
        Log.i(TAG, "onSetPrintJobInfo begin... printerName= " + printerId + ", fileInfo=" + srcFileName);
        // The entry is created once, and each later job-info call overwrites its fields.
        if (mPrintJobDataEntry == null) {
            mPrintJobDataEntry = new PrintJobDataEntry();
        }
        String printerName = printerId;
        mPrintJobDataEntry.printerName = printerName;
        // The extension is replaced with .pdf: "report.docx" becomes "report.pdf", "a.b.txt"
        // becomes "a.b.pdf", and a name with no dot becomes "default.pdf".
        int index = srcFileName.lastIndexOf('.');
        String fileName = index >= 0 ? srcFileName.substring(0, index) : "default";
        mPrintJobDataEntry.fileName = fileName + ".pdf";
        mPrintJobDataEntry.paperSize = paperSize;
        mPrintJobDataEntry.paperOrientation = paperOr;
        mPrintJobDataEntry.colorMode = colorMode;
        mPrintJobDataEntry.printQuality = printQuality;
        mPrintJobDataEntry.resolution = resolution;
        mPrintJobDataEntry.pagesPerSheet = multiPage;
        mPrintJobDataEntry.copies = copies;
        mPrintJobDataEntry.duplexMode = duplexMode;
    }
}
