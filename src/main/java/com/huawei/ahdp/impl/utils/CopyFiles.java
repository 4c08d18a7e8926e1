/*
 * Copies files whose names contain .pem, .json or .cer from a Hdplog subfolder on external storage
 * into a folder under the app's private files directory. Each file is streamed through a 1 KB
 * buffer, and a failure on one file is logged while the rest are still copied.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.os.Environment;

import com.huawei.ahdp.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFiles {


    public static void copyDirectory(Context context, String sourceLocation, String targetLocation) {
        // Test File DirectoryName is empty ,return
        if (sourceLocation.isEmpty() || targetLocation.isEmpty()) {
            return;
        }

        File inputFiles[] = null;
        File file = null;
        // Root used when external storage is not mounted.
        String mSdcardPath = "/data";

        // get sdcard path
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mSdcardPath = Environment.getExternalStorageDirectory().getPath();
        }

        Log.i("CopyFiles", "Begin get input Path");
        // Example: source "cert" with external storage at /storage/emulated/0 resolves to
        // /storage/emulated/0/Hdplog/cert.
        file = new File(mSdcardPath + "/Hdplog/" + sourceLocation);
        // Test cert dir is not exist
        if (!file.exists()) {
            Log.e("CopyFiles", "test cert dir is not exist, dirName " + sourceLocation);
        } else {
            // listFiles returns null when the path is not a directory or cannot be read. Only
            // direct entries are copied, with no recursion into subfolders.
            inputFiles = file.listFiles();
            // Test Read Permissions,copy file
            if (inputFiles == null) {
                Log.i("CopyFiles", "no permissions to copy");
            }
        }

        // Test inputFiles is null
        if (inputFiles == null) {
            Log.i("CopyFiles", "inputFiles is null");
            return;
        }

        // Creates the target folder and any missing parents under the app's files directory.
        File mPath = new File(context.getFilesDir() + "/" + targetLocation);
        if (!mPath.exists()) {
            mPath.mkdirs();
        }

        for (File inputFile : inputFiles) {
            String suffix = inputFile.getName();

            // Test Key File
            if (!suffix.contains(".pem") && !suffix.contains(".json") && !suffix.contains(".cer")) {
                continue;
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                File outputFile = new File(mPath, inputFile.getName());

                Log.i("CopyFiles", "Copy file to " + outputFile);

                in = new FileInputStream(inputFile);
                // FileOutputStream truncates an existing file of the same name, so an earlier copy
                // is overwritten.
                out = new FileOutputStream(outputFile);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {

                Log.e("CopyFiles", "Failed to copy asset file: " + inputFile.getName() + ": " + e.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e("CopyFiles", "Close Stream exception:" + e.getMessage());
                }
            }
        }
    }
}
