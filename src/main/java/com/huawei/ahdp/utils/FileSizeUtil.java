/*
 * Finds the byte size of a file, or of a directory by recursing into it. The size is then given
 * either as a string scaled to B, KB, MB or GB, or as a double in a unit the caller picks. Both
 * results are rounded to two decimals. Any exception while sizing leaves the byte count at 0.
 */
package com.huawei.ahdp.utils;

import android.text.TextUtils;

import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileSizeUtil {
    /**
     * Unit codes for getFileOrFilesSize; any other value makes it return 0.
     */
    public static final int SIZETYPE_B = 1;

    public static final int SIZETYPE_KB = 2;

    public static final int SIZETYPE_MB = 3;

    public static final int SIZETYPE_GB = 4;

    /**
     * Returns 0 for a missing file. The size is read from file.length() only after a stream opens,
     * so a file that can't be opened also counts as 0.
     */
    private static long getFileSize(File file) throws Exception {
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                size = file.length();
            } catch (Exception e) {
                Log.e("HdpFileSizeUtil", "Exception: " + e.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }
        return size;
    }

    private static long getDirectorySize(File file) throws Exception {
        long size = 0;
        // listFiles returns null when the path can't be listed; the loop then throws, the
        // exception rises to the public caller, and the whole total becomes 0 there.
        File flist[] = file.listFiles();
        for (File f : flist) {
            if (f.isDirectory()) {
                size = size + getDirectorySize(f);
            } else {
                size = size + getFileSize(f);
            }
        }

        return size;
    }

    public static String getAutoFileOrFilesSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        File file = new File(filePath);
        long blockSize = 0;
        try {
            if (file.isDirectory()) {
                blockSize = getDirectorySize(file);
            } else {
                blockSize = getFileSize(file);
            }

        } catch (Exception e) {
            LogUtil.e("HdpFileSizeUtil", "Get file size failed!");
        }
        // Uses the default locale's symbols. For example, 1536 bytes is 1.5 KB and prints
        // "1.50KB", and 1048576 bytes prints "1.00MB" because each bound uses <.
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        // Zero is special-cased because "#.00" would format 0 as ".00".
        if (blockSize == 0) {
            fileSizeString = "0B";
        } else if (blockSize < 1024) {
            fileSizeString = df.format((double) blockSize) + "B";
        } else if (blockSize < 1048576) {
            fileSizeString = df.format((double) blockSize / 1024) + "KB";
        } else if (blockSize < 1073741824) {
            fileSizeString = df.format((double) blockSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) blockSize / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    public static double getFileOrFilesSize(String filePath, int sizeType) {
        // if filePath is null or empty, return 0.0
        if (TextUtils.isEmpty(filePath)) {
            return 0.0;
        }

        File file = new File(filePath);
        long blockSize = 0;
        try {
            if (file.isDirectory()) {
                blockSize = getDirectorySize(file);
            } else {
                blockSize = getFileSize(file);
            }

        } catch (Exception e) {
            LogUtil.e("HdpFileSizeUtil", "get file size failed!");
        }
        // fixed symbols so that Double.valueOf can parse the formatted text in any locale
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        double fileSize = 0;
        // For example, 1536 bytes with SIZETYPE_KB gives "1.50" and returns 1.5. With SIZETYPE_MB
        // the value 0.00146 formats as ".00" and returns 0.0.
        switch (sizeType) {
            case SIZETYPE_B:
                fileSize = Double.valueOf(df.format((double) blockSize));
                break;
            case SIZETYPE_KB:
                fileSize = Double.valueOf(df.format((double) blockSize / 1024));
                break;
            case SIZETYPE_MB:
                fileSize = Double.valueOf(df.format((double) blockSize / 1048576));
                break;
            case SIZETYPE_GB:
                fileSize = Double.valueOf(df.format((double) blockSize / 1073741824));
                break;
            default:
                break;
        }
        return fileSize;
    }
}
