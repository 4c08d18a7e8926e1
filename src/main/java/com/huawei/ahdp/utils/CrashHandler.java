/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps the handler
 * that was there before. When a throwable arrives, handleException first fills infos with the app
 * version and the static fields of Build. It then writes those lines and the stack traces to a
 * timestamped file in the crash folder under the log directory. After that it records a
 * client-dump flag and the log and crash file paths in MetricsConfig.ini through native calls.
 * Finally it waits and forwards the throwable to the earlier handler. The singleton must be given
 * a Context through init before any crash, because handleException reads mContext.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Keep;

import com.huawei.ahdp.metrics.HdpMetricsPlugin;
import com.huawei.ahdp.model.HdpPluginNatives;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Keep
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";

    /**
     * Created lazily by getInstance; the synchronized method keeps concurrent first calls from
     * building two instances.
     */
    private static CrashHandler mInstance;

    /**
     * Captured in init before this object replaces it; uncaughtException forwards every throwable
     * to it after local handling.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private Context mContext;

    /**
     * Filled by getDeviceInfos, written as key=value lines at the head of the crash file, and
     * cleared at the end of handleException. HashMap gives no fixed line order.
     */
    private Map<String, String> infos = new HashMap<String, String>();

    /**
     * Supplies the readable part of the crash file name; the millisecond timestamp appended after
     * it keeps names apart within the same second.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Set by saveCrashInfoToFile and read by getCrashFileName, so it only holds a real name after
     * a crash has been handled.
     */
    private String mCrashFileName;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void init(Context context) {
        Log.i(TAG, "Begin init hdp crash handler.");
        mContext = context;
        // The previous handler must be read before the replacement below, or it would be lost.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // handleException returns true for any non-null throwable, so in that case the 3000 ms
        // sleep always runs before the hand-off.
        if (handleException(throwable) || mDefaultHandler == null) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : " + e);
            }
        }
        mDefaultHandler.uncaughtException(thread, throwable);
    }

    private boolean handleException(Throwable ex) {
        Log.i(TAG, "Begin handle hdp exception.");
        if (ex == null) {
            return false;
        }
        // Order matters: infos must be filled before saveCrashInfoToFile reads it, and that call
        // sets mCrashFileName before getCrashFileName is used below.
        getDeviceInfos(mContext);
        saveCrashInfoToFile(ex);

        File file = mContext.getFilesDir();
        String fileName = "";
        try {
            // If the canonical path fails, fileName stays empty and is still passed to both native
            // writes.
            fileName = file.getCanonicalPath() + "/conf/MetricsConfig.ini";
        } catch (IOException exception) {
            Log.i(TAG, "handleException failed: " + exception.getMessage());
        }
        // Joins the metrics log name and the crash file path with '#', giving "<metrics log>#<log
        // dir>/crash/workspace_crash-….log".
        String logFileAbsolutePath = HdpMetricsPlugin.getLogFileName() + "#" + getCrashFileName();
        HdpPluginNatives.nHdpWriteClientDump("clientDump", "true", fileName);
        HdpPluginNatives.nHdpWriteClientDump("logFile", logFileAbsolutePath, fileName);
        // Cleared so the next crash collects its device data afresh.
        infos.clear();
        return true;
    }

    // For these exceptions only the class name is written, not the stack trace
    private boolean isSensitiveExceptions(String className) {
        // Matching is exact on the canonical name, so subclasses of these types still get full
        // traces, and a class with no canonical name (null) never matches.
        ArrayList<String> list = new ArrayList<String>();
        list.add("java.io.FileNotFoundException");
        list.add("java.util.jar.JarException");
        list.add("java.util.MissingResourceException");
        list.add("java.security.acl.NotOwnerException");
        list.add("java.util.ConcurrentModificationException");
        list.add("javax.naming.InsufficientResourcesException");
        list.add("java.net.BindException");
        list.add("java.lang.OutOfMemoryError");
        list.add("java.lang.StackOverflowError");
        list.add("java.sql.SQLException");
        for (String str : list) {
            if (str.equals(className)) {
                return true;
            }
        }
        return false;
    }

    private void saveCrashInfoToFile(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        FileOutputStream fos = null;
        try {
            // The same rule is applied to the top-level throwable here and to each cause in the
            // loop below, walking getCause until it returns null.
            if (isSensitiveExceptions(ex.getClass().getCanonicalName())) {
                writer.write(ex.getClass().getCanonicalName());
            } else {
                ex.printStackTrace(printWriter);
            }
            Throwable cause = ex.getCause();
            while (cause != null) {
                if (isSensitiveExceptions(cause.getClass().getCanonicalName())) {
                    writer.write(cause.getClass().getCanonicalName());
                } else {
                    cause.printStackTrace(printWriter);
                }
                cause = cause.getCause();
            }
            sb.append(writer.toString());

            long timestamp = System.currentTimeMillis();
            // Produces "workspace_crash-<yyyy-MM-dd-HH-mm-ss>-<epoch millis>.log"; the date and
            // the millisecond value come from two separate clock reads.
            mCrashFileName = "workspace_crash-" + formatter.format(new Date()) + "-" + timestamp + ".log";
            String dir = Log.getLogDir() + "/crash/";
            Log.e(TAG, "Create crash file: " + dir);
            File cacheDir = new File(dir);
            // When the folder can't be made, nothing is written, but mCrashFileName is already
            // set, so handleException still reports this path.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                return;
            }
            fos = new FileOutputStream(dir + mCrashFileName);
            fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "An error occured while writing file: " + e.getMessage());
        } finally {
            printWriter.close();
            try {
                writer.close();
            } catch (IOException e1) {
                Log.e(TAG, "Failed to writer: " + e1);
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close fos: " + e);
                }
            }
        }
    }

    public String getCrashFileName() {
        String dir = Log.getLogDir() + "/crash/";
        return dir + mCrashFileName;
    }

    /**
     * Adds versionName and versionCode from the package, then reads every declared static field of
     * Build through reflection. A field whose read or toString throws is logged and skipped
     * without stopping the loop.
     */
    public void getDeviceInfos(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                infos.put("versionName", versionName);
                infos.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "An error occured when collect package info: " + e.getMessage());
        }

        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // For array fields infos receives the array's own toString; only the debug log
                // below gets the joined element form.
                infos.put(field.getName(), field.get(null).toString());
                Object obj = field.get(null);
                if (obj instanceof String[]) {
                    StringBuilder list = new StringBuilder();
                    list.append("{ ");
                    // True only before the first element, so commas go between items: {"a","b"} is
                    // logged as "{ a, b }".
                    boolean separator = true;
                    for (String s : (String[]) obj) {
                        if (!separator) {
                            list.append(", ");
                            list.append(s);
                        } else {
                            list.append(s);
                            separator = false;
                        }
                    }
                    list.append(" }");
                    Log.d(TAG, field.getName() + " : " + list.toString());
                } else {
                    Log.d(TAG, field.getName() + " : " + obj);
                }
            } catch (Exception e) {
                Log.e(TAG, "An error occured when collect crash info: " + e.getMessage());
            }
        }
    }
}
