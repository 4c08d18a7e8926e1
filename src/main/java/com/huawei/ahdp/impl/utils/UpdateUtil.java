/*
 * Downloads an APK from a URL into the app's files directory on a background thread, and installs
 * it only if its signing certificate matches the running app. startDownload uses a static flag and
 * lock so that at most one download runs across all instances. download checks free space and the
 * declared size, streams the body while reporting progress, then verifies the length and signature
 * before calling install. Outcomes reach the caller's Handler as bare message codes 11 to 15.
 */
package com.huawei.ahdp.impl.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateUtil {
    private Activity activity = null;
    public static String apkFileName = "aHDP.apk";
    /**
     * When true, progress goes to the static curProgress, read through getCurProgress, instead of
     * being sent as message 11.
     */
    public boolean reportProgress = false;

    public interface Cancellation {
        boolean cancel();
    }

    public UpdateUtil(Activity base) {
        activity = base;
    }

    /**
     * Uses the files directory, and falls back to a fixed path under the package's data folder
     * only when that lookup fails or is empty. It creates the folder if missing and appends
     * aHDP.apk. The result is empty only when there is no activity.
     */
    private String getDownloadPath() {
        String dir = "";
        try {
            if (activity != null) {
                dir = activity.getFilesDir().toString();
            }
        } catch (Exception e) {
            Log.e("UpdateUtil", "Get download full file Path exception: " + e.getMessage());
            dir = "";
        }

        if (TextUtils.isEmpty(dir) && (activity != null)) {
            dir = "/data/data/" + activity.getPackageName() + "/files/download";
        }

        if (TextUtils.isEmpty(dir)) {
            return "";
        }

        File fullPath = new File(dir);
        if (!fullPath.exists()) {
            fullPath.mkdirs();
        }
        String path = dir + "/" + "aHDP.apk";
        Log.i("UpdateUtil", "download path: " + path);

        return path;
    }

    private void download(Handler handler, String url, Cancellation cancellation) {
        String path = getDownloadPath();
        // An empty path is the only exit from download that sends no message.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // check storage size, 50MB
        long free = -1;
        File dir = new File(path).getParentFile();
        if (dir != null && dir.exists())
        {
            StatFs sf = new StatFs(dir.getPath());
            long blockSize = sf.getBlockSizeLong();
            long freeBlocks = sf.getAvailableBlocksLong();
            free = freeBlocks * blockSize;

        }
        // Needs 50 MB (52,428,800 bytes) free on the download volume. If the folder is missing, free
        // stays -1 and the check fails.
        if (free < (50 * 1024 * 1024)) {
            // Message 13 is sent on this exit and on every later one, either directly or from the
            // finally block. Message 12 is sent only for the storage failure.
            handler.sendEmptyMessage(13);
            handler.sendEmptyMessage(12);
            return;
        }

        URL apkUrl;
        try {
            apkUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.e("UpdateUtil", "Exception: " + e.getMessage());
            Log.e("UpdateUtil", "Failed to download app: malformed url.");
            handler.sendEmptyMessage(13);
            return;
        }

        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        InputStream is = null;

        try {
            conn = (HttpURLConnection) apkUrl.openConnection();
            conn.setRequestProperty("Connection", "close");
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(50000);
            conn.setReadTimeout(50000);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            // Reading the response code forces the request before the length is taken. Without a
            // Content-Length the length is -1, so the loop never runs and the length check sends
            // 14.
            conn.getResponseCode();
            int totalSize = conn.getContentLength();

            // A declared size of 1 GiB or more only logs, and message 13 still comes from the
            // finally block.
            if (totalSize >= 1073741824) {
                Log.e("UpdateUtil", "Download failed: real size(" + totalSize + ") bigger than allowed(1073741824)");
                return;
            }

            Log.i("UpdateUtil", "Got download size: " + totalSize + ", type: " + conn.getContentType());

            File apkFile = new File(path);
            fos = new FileOutputStream(apkFile);
            is = conn.getInputStream();

            int maxRead = 5 * 8 * 1024;
            byte[] buf = new byte[maxRead];
            int count = 0;
            int read = -1;
            int progress = 0;
            while (count < totalSize && !cancellation.cancel()) {
                // Each read asks for at most 40,960 bytes and never more than what remains of
                // totalSize, so the file cannot grow past the declared length.
                read = is.read(buf, 0, (totalSize - count) < maxRead ? (totalSize - count) : maxRead);
                if (read == -1) {
                    break;
                }
                fos.write(buf, 0, read);
                count += read;
                // The percentage is truncated and reported only when it changes. For example,
                // 409,600 of 1,000,000 bytes gives 40, and later reads still at 40 are skipped.
                int nProgress = (int) (((float) count / totalSize) * 100);

                if (progress == nProgress) {
                    continue;
                }
                progress = nProgress;

                if (reportProgress) {
                    curProgress = nProgress;
                } else {
                    handler.obtainMessage(11, nProgress).sendToTarget();
                }
            }

            // A cancelled or short download fails this check and sends 14. A complete one installs
            // only if SignatureUtils finds the running app's certificate; otherwise it sends 15.
            if (apkFile.exists() && apkFile.length() == totalSize) {
                Log.i("UpdateUtil", "Download finished(" + totalSize + "), ready to install.");
                SignatureUtils signatureUtils = new SignatureUtils();
                if(signatureUtils.checkSignature(this.activity, path)) {
                    install();
                }
                else {
                    handler.sendEmptyMessage(15);
                }
            } else {
                Log.w("UpdateUtil", "Cancel install: file exists: " + apkFile.exists() + ", len: " + apkFile.length() + "/" + totalSize);
                handler.sendEmptyMessage(14);
            }
        } catch (IOException e) {
            Log.w("UpdateUtil", "Download apk exception: " + e.getMessage());
            handler.sendEmptyMessage(14);
        } finally {
            if(conn != null) {
                try {
                    conn.getInputStream().close();
                } catch (IOException e) {
                    Log.e("UpdateUtil", "Exception: " + e.getMessage());
                }
            }
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e("UpdateUtil", "Exception: " + e.getMessage());
            }
            handler.sendEmptyMessage(13);
        }
    }

    private void install() {
        if (activity == null) {
            return;
        }

        String path = getDownloadPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }

        final File file = new File(path);
        if (!file.exists()) {
            return;
        }

        Log.i("UpdateUtil", "Android Version:" + Build.VERSION.SDK_INT);

        // ACTION_VIEW on the next line replaces the constructor's action.
        Intent installIntent = new Intent("android.intent.action.INSTALL_PACKAGE");
        installIntent.setAction(Intent.ACTION_VIEW);
        // From API 24 the APK is shared through the app's FileProvider, whose authority is the
        // package name plus .fileprovider, and read permission is granted on the intent. Low-end
        // devices also grant that permission to the package installer by name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0以上
            String fileProvider = this.activity.getPackageName() + ".fileprovider";
            Log.i("UpdateUtil", "fileProvider:"+fileProvider);
            Uri apkUri = FileProvider.getUriForFile(this.activity, fileProvider, file);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
                activity.grantUriPermission("com.android.packageinstaller", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // The match is on the exact release string. On 11 the installer starts and the app keeps
        // running; on every other release, 9 included, the activity finishes, the installer starts
        // and this process is killed.
        switch(Build.VERSION.RELEASE){
            case "9":
                activity.finish();
                activity.startActivity(installIntent);
                Process.killProcess(Process.myPid());
                break;
            case "11":
                activity.startActivity(installIntent);
                break;
            default:
                activity.finish();
                activity.startActivity(installIntent);
                Process.killProcess(Process.myPid());
                break;
        }
    }

    private static boolean downloading = false;
    private static final Object lock = new Object();

    public static int getCurProgress(){
        return curProgress;
    }

    public static int curProgress;

    /**
     * A call made while a download runs returns silently. The flag is cleared in finally, so a
     * download that fails or throws still allows the next attempt.
     */
    public void startDownload(final Handler handler, final String url, @NonNull final Cancellation cancellation) {
        synchronized (lock) {
            if (downloading) {
                return;
            }
            downloading = true;
        }
        // download thread
        Thread thread = new Thread(() -> {
            try {
                download(handler, url, cancellation);
            } finally {
                synchronized (lock) {
                    downloading = false;
                }
            }
        });
        thread.start();
    }
}
