/*
 * Sends app log lines to native code by level and manages the log folders under a root path:
 * hdplog/ (with a crash subfolder) for live logs and archive/ for zip files. initLog stores the
 * root path and context, starts a FileListener on hdplog/ and starts native logging into a
 * timestamped file. checkLogDirCapacity zips and deletes hdplog/ once it reaches mLogMaxCapacity,
 * then calls initLog again. upLoadClientHdpLog reads a JSON message, zips the whole root with
 * packageHdpLog, uploads it through native code and deletes the zip. All state lives in static
 * fields, so setLogRootPath, setContext or initLog must run before any method that builds paths.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.huawei.ahdp.model.HdpPluginNatives;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@Keep
public class Log {
    /**
     * Read only by getLogRootPath to build a default root from the package name, and passed back
     * into initLog when checkLogDirCapacity restarts logging.
     */
    private static Context mContext = null;
    private static final String TAG = "HdpLog";
    /**
     * Root that holds hdplog/ and archive/; packageHdpLog zips everything under it.
     */
    private static String mLogRootPath = null;
    private static String mLogCatFilePath = null;
    /**
     * Path of the last archive made by checkLogDirCapacity; packageHdpLog returns its own name and
     * leaves this field unchanged.
     */
    private static String mZipFileName = null;
    /**
     * Created once on the first initLog, then stopped and restarted on each later call; only
     * touched under the Log.class lock.
     */
    private static FileListener mLogFileListener = null;
    /**
     * Timestamp pattern used in log and zip file names; it uses no colons or spaces, so the result
     * is safe in a file name.
     */
    private static String mDateFormat = "yyyy-MM-dd_HH-mm-ss";
    private static double mLogMaxCapacity = 50;   //log directory max size, 50MB
    private static int mLogFileCapacity = 6 * 1024; //log file capacity
    private static int mLogFileCount = 1; //log file count, 1
    private static final String LOGTAG = "HdpLog";
    /**
     * Smallest Argc that upLoadClientHdpLog accepts, matching the six Argv fields it reads.
     */
    private static int mJsonSize = 6;
    //Log levels
    // Verbose log level
    public static final int VERBOSE = 0;
    // Debug log level
    public static final int DEBUG = 1;
    // Info log level
    public static final int INFO = 2;
    // Warning log level
    public static final int WARN = 3;
    // Error log level
    public static final int ERROR = 4;
    // Assert log level
    public static final int ASSERT = 5;

    private static native void nInit(String logPath,String logFileName);
    private static native void nPrintBuildTime();
    private static native void nPrint(int level, String tag, String content);
    private static native void nHdpStartLog(int filecount, int capacity,String logFileName);
    private static native void nHdpStopLog();

    @Keep
    public static void v(String msg, String content)
    {
        nPrint(VERBOSE, msg, content);
    }
    @Keep
    public static void d(String msg, String content)
    {
        nPrint(DEBUG, msg, content);
    }
    @Keep
    public static void i(String msg, String content)
    {
        nPrint(INFO, msg, content);
    }
    @Keep
    public static void w(String msg, String content)
    {
        nPrint(WARN, msg, content);
    }
    @Keep
    public static void e(String msg, String content)
    {
        nPrint(ERROR, msg, content);
    }
    public static void wtf(String msg, String content)
    {
        nPrint(ASSERT, msg, content);
    }

    public static void PrintBuildTime() {
        nPrintBuildTime();
    }

    /**
     * Compares the size of hdplog/ in MB with mLogMaxCapacity; at or above the limit it archives
     * the folder, deletes it and restarts logging through initLog.
     */
    public static void checkLogDirCapacity() {
        i(TAG, "Begin checkLogDirCapacity");
        String logPath = getLogDir();
        if (TextUtils.isEmpty(logPath)) {
            return;
        }
        // 3: size in MB
        double capacity = FileSizeUtil.getFileOrFilesSize(logPath, 3);
        v(TAG, logPath + " size: " + capacity + " MB" + ", log max capacity: " + mLogMaxCapacity + " MB");
        // For example, 49.9 MB returns here, while exactly 50 MB goes on to archive.
        if (capacity < mLogMaxCapacity) {
            return;
        }

        String zipPath = getArchiveDir();
        if (TextUtils.isEmpty(zipPath)) {
            return;
        }
        Date day = new Date();
        SimpleDateFormat df = new SimpleDateFormat(mDateFormat);
        // The archive name is archive/hdpLog_<timestamp>.zip, built from the shared date pattern.
        mZipFileName = new StringBuilder().append(zipPath).append("hdpLog_").
                append(df.format(day)).append(".zip").toString();
        v(TAG, "zip file path: " + mZipFileName);
        try {
            ZipUtils.ZipFolderLog(logPath, mZipFileName);
        } catch (Exception e) {
            // A failed zip is only logged; the log folder is still deleted below.
            e(TAG, "Failed to zip folder: " + e.getMessage());
        }
        // This removes hdplog/ itself, so the folder tree must exist again before native logging
        // restarts.
        DeleteLogDir(new File(logPath));

        // getLogDir has just recreated hdplog/crash; if the folder still cannot be created, the
        // method returns without restarting logging.
        String crashDir = getLogDir() + "/crash";
        File crashLog = new File(crashDir);
        if (!crashLog.exists()) {
            if (!crashLog.mkdirs()) {
                return;
            }
        }
        // Starts a new native log file with a fresh timestamp and restarts the shared listener.
        initLog(mLogRootPath,mContext);
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning false and leaving the
     * rest in place. An empty folder lists as an empty array, so the loop is skipped and the
     * folder is deleted. A plain file skips the branch and is deleted directly.
     */
    private static boolean DeleteLogDir(File dir) {
        i(TAG, "Begin delete log directory: " + dir);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            //recursively delete everything contained
            if (children == null || children.equals("")) {
                e(TAG, "children is null");
                return false;
            }
            for (String aChildren : children) {
                boolean success = DeleteLogDir(new File(dir, aChildren));
                if (!success) {
                    v(TAG, "DeleteLogDir failed, " + aChildren);
                    return false;
                }
            }
        }
        // The directory is now empty, so delete it
        return dir.delete();
    }

    /**
     * Gives native code a per-process file name, for example cTime "T" and cPid "42" give
     * hdplog/client-T.42.log.
     */
    public static void initHdpClientLog(String cPid,String cTime){
        String logPath = getLogDir();
        if (TextUtils.isEmpty(logPath)){
            return;
        }
        String logFileName = logPath + "client-" + cTime + "." + cPid + ".log";
        // Init log path and file name
        nInit(logPath,logFileName);
    }

    /**
     * Updates the shared root and context before anything else, because getLogDir builds its path
     * from them.
     */
    public static void initLog(String logPath,Context context) {
        i(TAG, "====================== Start hdp client log ========================");
        mLogRootPath = logPath;
        mContext = context;
        i(TAG, "Log path: " + mLogRootPath);

        String logDirStr = getLogDir();
        if (TextUtils.isEmpty(logDirStr)) {
            return;
        }

        synchronized (Log.class) {
            // A listener that already exists is restarted but stays bound to the folder it was
            // first created with.
            if (null != mLogFileListener) {
                mLogFileListener.stopWatching();
            } else {
                mLogFileListener = new FileListener(logDirStr, mLogRootPath);
            }
            mLogFileListener.startWatching();

            Date day = new Date();
            SimpleDateFormat df = new SimpleDateFormat(mDateFormat);
            mLogCatFilePath = logDirStr + "workspace_client_" +
                    df.format(day) + ".log";

            // Native code receives the file count, file capacity and full path exactly as set in
            // the fields above.
            nHdpStartLog(mLogFileCount, mLogFileCapacity, mLogCatFilePath);
        }
    }

    public static void unInitLog() {
        i(TAG, "Being uninit log service");
        nHdpStopLog();
    }

    public static String getLogCatFilePath() {
        return mLogCatFilePath;
    }

    /**
     * Fills in the default root only when no path is set and a context is present; otherwise the
     * current value is returned unchanged.
     */
    public static String getLogRootPath() {
        if (TextUtils.isEmpty(mLogRootPath) && null != mContext) {
            mLogRootPath = "/data/data/" + mContext.getPackageName() + "/files";
        }
        return mLogRootPath;
    }

    public static String getZipFileName() {
        return mZipFileName;
    }

    public static void setLogRootPath(String path) {
        mLogRootPath = path;
    }

    public static void setContext(Context context){
        mContext = context;
    }

    /**
     * Calls getLogRootPath for its side effect of filling in the default root. It creates
     * hdplog/crash, which also creates hdplog/, and returns the path with a trailing slash so
     * callers can append file names. It returns null only when mkdirs throws; a false result is
     * only logged.
     */
    public static String getLogDir(){
        getLogRootPath();
        String logPath = mLogRootPath + "/hdplog/";
        try {
            File logFile = new File(logPath + "crash");
            if (!logFile.exists()) {
                i(TAG, "mkdirs return: " + logFile.mkdirs());
            }
        }catch (Exception e){
            e(TAG,"Failed to make dir: " + e.getMessage());
            return null;
        }
        return logPath;
    }

    /**
     * Unlike getLogDir, this does not fill in a default root, so mLogRootPath must already be set.
     * The result of mkdirs is ignored.
     */
    private static String getArchiveDir(){
        String zipPath = mLogRootPath + "/archive/";
        try {
            File zipFile = new File(zipPath);
            if (!zipFile.exists()) {
                zipFile.mkdirs();
            }
        }catch (Exception e){
            e(TAG,"Failed to make dir: " + e.getMessage());
            return null;
        }
        return zipPath;
    }

    /**
     * Zips the whole root folder into archive/ and returns the zip path. It returns null when no
     * root is set, when the root size is not between 0 and 2000 MB (both ends excluded), when the
     * name would leave archive/, or when zipping throws.
     */
    public static String packageHdpLog(String businessId, String businessVersion)
    {
        String filePath = mLogRootPath;
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        String zipPath = getArchiveDir();
        if (TextUtils.isEmpty(zipPath)) {
            return null;
        }
        // 3: size in MB
        double capacity = FileSizeUtil.getFileOrFilesSize(filePath, 3);
        if ((capacity <= 0) || (capacity >= 2000)) {
            v(TAG, filePath + " size: " + capacity + " MB");
            return null;
        }

        Date day = new Date();
        SimpleDateFormat df = new SimpleDateFormat(mDateFormat);
        String zipFileName = new StringBuilder().append(zipPath).append("client_").
            append(businessId).append("_").append(businessVersion).append("_android_hdpLog_").
                append(df.format(day)).append(".zip").toString();
        // businessId and businessVersion come from the caller's message; comparing canonical paths
        // rejects values such as ../ that would place the zip outside archive/.
        if (!isInsideDir(zipPath, zipFileName)) {
            e(TAG, "zip file name is out of archive directory");
            return null;
        }
        v(TAG, "zip file name: " + zipFileName);
        try {
            ZipUtils.ZipFolderLog(filePath, zipFileName);
        } catch (Exception e) {
            e(TAG, "Failed to zip folder: " + e.getMessage());
            return null;
        }
        i(TAG, "package log zip success!!!");
        return zipFileName;
    }

    /**
     * The separator is appended so that a sibling folder sharing the prefix fails the check, for
     * example /r/archive2/x against base /r/archive/.
     */
    private static boolean isInsideDir(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns -1 when the JSON cannot be parsed, when Argc is below mJsonSize or when any step
     * throws; otherwise it returns the status from native code, where 0 is logged as success.
     */
    public static int upLoadClientHdpLog(String message) {
        i(TAG, "start to upload client log.");
        int statusCode = -1;
        int errorNum = -1;
        String ip = null;
        String port = null;
        String url_api = null;
        String userToken = null;
        String fileToUpload = null;
        String businessId = null;
        String businessVersion = null;
        String url = null;
        String defaultClientLogPostPort = "8903";
        try {
            JSONObject jsonObject = new JSONObject(message);
            int argc = jsonObject.getInt("Argc");
            String notification = jsonObject.getString("notification");
            // getString and getInt throw on a missing key, so those cases reach the catch below
            // rather than this check.
            if (notification == null || argc < mJsonSize) {
                i(TAG, "notification or Argv is not right");
                return errorNum;
            }
            ip = jsonObject.getString("Argv1");
            url_api = jsonObject.getString("Argv2");
            userToken = jsonObject.getString("Argv3");
            port = jsonObject.getString("Argv4");
            businessId = jsonObject.getString("Argv5");
            businessVersion = jsonObject.getString("Argv6");
            // An empty Argv4 falls back to the default port.
            if (port.equals("")) {
                port = defaultClientLogPostPort;
            }
            url = "https://" + ip + ":" + port + "/v2/ops/log-address";

            // If packaging returns null, new File(null) throws a NullPointerException, which the
            // catch turns into a -1 return.
            fileToUpload = packageHdpLog(businessId, businessVersion);
            File packageLogFile = new File(fileToUpload);
            statusCode = HdpPluginNatives.nUploadClientLog(url, userToken, url_api, fileToUpload);
            // The zip is deleted whatever the upload result was.
            if (packageLogFile.delete()) {
                i(TAG, "delete file success!!!");
            }
            errorNum = 0;
            if (statusCode == errorNum) {
                i(TAG, "upload client log success.");
            }else{
                i(TAG, "upload client log failed. error num:" + statusCode);
            }
        } catch (Exception e) {
            i(TAG, "upload log failed, exception:" + e.getMessage());
        }
        return statusCode;
    }
}
