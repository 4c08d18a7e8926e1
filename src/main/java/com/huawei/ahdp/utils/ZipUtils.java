/*
 * Packs a file or directory tree into a zip archive, naming entries relative to the parent of the
 * chosen path. ZipFolder and ZipFolderLog each open the output stream, hand the parent path and
 * the last name component to a recursive walker, then finish and close the stream. The log variant
 * leaves out every .zip file and the archive being written. ZipFolder then posts a message with
 * the caller's what code to the Handler stored by setHandler, so setHandler has to be called
 * first.
 */
package com.huawei.ahdp.utils;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@androidx.annotation.Keep
public class ZipUtils {

    private static final String TAG = "ZipUtils";
    /**
     * Shared by all callers; sendZipMessage reads it without a null check.
     */
    private static Handler myHandler = null;

    /**
     * compression instructions
     */
    private static void ZipFiles(String basePath, String fileName, ZipOutputStream outputStream) throws Exception {

        if (outputStream == null) {
            return;
        }

        // Both parts are needed because the entry name is fileName alone, while the file is read
        // from basePath plus fileName.
        if(TextUtils.isEmpty(basePath) || TextUtils.isEmpty(fileName)) {
            Log.e(TAG,"folder or file is empty." );
            return;
        }

        String path = basePath + fileName;
        File file = new File(path);

        // A regular file is copied. Every other path goes to the listing branch.
        if (file.isFile()) {

            // Entry names keep the directory prefix, e.g. base "/sdcard/" and name "logs/a.txt"
            // gives the entry "logs/a.txt".
            ZipEntry entry = new ZipEntry(fileName);
            FileInputStream in = new FileInputStream(file);
            try {
                outputStream.putNextEntry(entry);

                int count;
                byte[] buffer = new byte[4096];
                while ((count = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }

            } catch (IOException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            } finally {
                try{
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
                // Runs even when the copy failed, so the next putNextEntry starts after a closed
                // entry.
                outputStream.closeEntry();
            }
        } else {
            String fileList[] = file.list();
            // An empty directory gets an entry ending in the separator so it still appears in the
            // archive.
            if (fileList.length <= 0) {
                ZipEntry entry = new ZipEntry(fileName + File.separator);
                outputStream.putNextEntry(entry);
                outputStream.closeEntry();
            }

            for (String str : fileList) {
                // Each child extends the relative name and keeps the same basePath, so the nesting
                // is kept in the entry names.
                ZipFiles(basePath, fileName + File.separator + str,outputStream);
            }
        }
    }

    private static void ZipFilesLog(String basePath, String fileName, ZipOutputStream outputStream,
            String ZipFullName) {

        if (outputStream == null || TextUtils.isEmpty(basePath + fileName)) {
            return;
        }

        String path = basePath + fileName;
        File file = new File(path);

        FileInputStream in = null;

        // skip the zip file being written
        boolean isZipFile;
        try {
            // Compares the canonical path with zipFilePath as the caller gave it, so a match needs
            // that argument in canonical form too.
            isZipFile = file.getCanonicalPath().equals(ZipFullName);
        } catch (IOException e) {
            Log.w(TAG, "ZipFilesLog IOException: " + e.getMessage());
            isZipFile = false;
        }

        // Any name ending in .zip is left out too, and a path that is neither a file nor a
        // directory adds nothing.
        if (file.isFile() && !isZipFile
                && !file.getName().endsWith(".zip")) {
            ZipEntry entry = new ZipEntry(fileName);
            try {
                in = new FileInputStream(file);
                outputStream.putNextEntry(entry);

                int count;
                byte[] buffer = new byte[4096];
                while ((count = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }

            } catch (Exception e) {
                // Any failure opening or copying this file is only logged, so the walk continues
                // with the next file.
                Log.e(TAG, "Exception in inputStream: " + e.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    outputStream.closeEntry();
                } catch (IOException e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            }
        } else if (file.isDirectory()) {
            String fileList[] = file.list();
            if (fileList.length <= 0) {
                ZipEntry entry = new ZipEntry(fileName + File.separator);
                try {
                    outputStream.putNextEntry(entry);
                    outputStream.closeEntry();
                } catch (IOException e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            }

            for (String str : fileList) {
                ZipFilesLog(basePath, fileName + File.separator + str, outputStream, ZipFullName);
            }
        }
    }

    /**
     * the compression directory
     */
    public static void ZipFolder(String zipFolderPath, String zipFilePath, int what) throws Exception {

        ZipOutputStream outputStream = null;
        try {
            outputStream = new ZipOutputStream(new FileOutputStream(zipFilePath));
            File file = new File(zipFolderPath);
            // For "/sdcard/logs" this passes "/sdcard/" and "logs", so every entry name starts
            // with "logs".
            ZipFiles(file.getParent() + File.separator, file.getName(), outputStream);
        } catch (Exception e) {
            Log.e(TAG, "Exception in ZipFolder: " + e.getMessage());
        } finally {
            try {
                if (outputStream != null) {
                    try {
                        // finish writes the archive's central directory; the inner finally still
                        // closes the file if finish throws.
                        outputStream.finish();
                    } finally {
                        outputStream.close();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception in outZip.finish: " + e.getMessage());
            }
        }

        // Errors above are logged and not rethrown, so this message is sent whether or not zipping
        // succeeded.
        sendZipMessage(what);
    }

    /**
     * compressed log directory
     */
    public static void ZipFolderLog(String zipFolderPath, String zipFilePath) {
        ZipOutputStream outputStream = null;
        try {
            outputStream = new ZipOutputStream(new FileOutputStream(zipFilePath));
            File file = new File(zipFolderPath);

            // The archive path is passed down so the walker can skip the file it is writing into.
            ZipFilesLog(file.getParent() + File.separator, file.getName(), outputStream, zipFilePath);
        } catch (Exception e) {
            Log.e(TAG, "Exception in ZipFolder: " + e.getMessage());
        } finally {
            try {
                if (outputStream != null) {
                    try {
                        outputStream.finish();
                    } finally {
                        outputStream.close();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception in outZip.finish: " + e.getMessage());
            }
        }
    }

    private static void sendZipMessage(int what) {
        // The handler receives only the what code; no result or path travels with the message.
        Message msg = new Message();
        msg.what = what;
        myHandler.sendMessage(msg);
    }

    public static void setHandler(Handler mHandler) {
        myHandler = mHandler;
    }
}
