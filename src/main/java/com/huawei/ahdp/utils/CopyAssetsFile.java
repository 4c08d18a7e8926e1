/*
 * Copies fixed asset directories into the app's private files directory, keeping the same relative
 * paths, so that other code can read them as ordinary files. copyAllAssets calls copyAssetDir for
 * each of five paths.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyAssetsFile {
    private Context context = null;

    public CopyAssetsFile(Context context) {
        this.context = context;
    }

    /**
     * Copies only the entries listed directly under assetPath, one level deep; each file has its
     * own try block, so one failure is logged and the remaining files are still copied.
     */
    private void copyAssetDir(String assetPath) {
        Log.i("CopyAssetsFile", "Begin copy Assets to /data/data/package_name/files/" + assetPath);
        String[] files = null;
        AssetManager assetManager = context.getAssets();
        try {
            files = assetManager.list(assetPath);
        } catch (IOException e) {
            Log.e("CopyAssetsFile", "Failed to get asset file list: " + e.getMessage());
        }
        // A failed listing leaves files null, and nothing is copied.
        if (null == files) {
            return;
        }

        for (String fileName : files) {
            InputStream inStream = null;
            OutputStream outStream = null;
            try {
                inStream = assetManager.open(assetPath + "/" + fileName);
                File destDir = new File(context.getFilesDir() + "/" + assetPath);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                File destFile = new File(destDir, fileName);
                // Existing destination files are overwritten in full on each run.
                outStream = new FileOutputStream(destFile);
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int readLen = 0;
                while ((readLen = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, readLen);
                }
            } catch (Exception e) {
                Log.e("CopyAssetsFile", "Failed to copy asset file: " + fileName + ": " + e.getMessage());
            } finally {
                // Each stream is closed in its own try block, so an error closing one does not
                // prevent closing the other.
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        Log.e("CopyAssetsFile", "Close outStream exception:" + e.getMessage());
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        Log.e("CopyAssetsFile", "Close outStream exception:" + e.getMessage());
                    }
                }
            }
        }
    }

    public void copyAllAssets() {
        // A null context from the constructor stops the copy here, before any asset is accessed.
        if (context == null) {
            Log.e("CopyAssetsFile", "Copy assets files failed! context is null");
            return;
        }
        copyAssetDir("keystore/cacerts");
        copyAssetDir("hdprtsa/nk-grs/grs/config");
        copyAssetDir("hdprtsa/nk-grs/grs-user/config");
        copyAssetDir("hdprtsa/nk-grs/grs-user/router");
        copyAssetDir("hdprtsa/websocket");
    }
}
