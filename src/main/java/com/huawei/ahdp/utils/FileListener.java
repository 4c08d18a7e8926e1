/*
 * Watches one path for file events, which arrive only after startWatching is called. When the
 * logcat file is deleted, logging is restarted after 1800 ms on a new Timer. Creating or moving a
 * file into the path triggers a capacity check of the log directory. Both reactions apply only
 * when the watched path contains logFileName.
 */
package com.huawei.ahdp.utils;

import android.os.FileObserver;
import android.text.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

public class FileListener extends FileObserver {
    private String tag = "FileListener";

    private String watchPath;

    private String logFileName;

    public FileListener(String path, String fileName) {
        super(path);
        watchPath = path;
        logFileName = fileName;
        Log.v(tag, "Init listener path: " + path);
    }

    @Override
    public void onEvent(int event, String path) {
        switch (event) {
            case FileObserver.DELETE:
                // path is the entry name relative to the watched directory, so watchPath must end
                // with a separator for the equality check below to match the logcat file path.
                Log.v(tag, "Delete file:" + watchPath + path + " delete.");
                if ((watchPath.contains(logFileName))) {
                    String filePath = Log.getLogCatFilePath();
                    if (TextUtils.isEmpty(filePath)) {
                        Log.w(tag, "log file path is null.");
                        break;
                    }
                    Log.v(tag, "log file path: " + filePath);
                    if (filePath.equals(watchPath + path)) {
                        // Timer.schedule takes milliseconds, so the restart runs 1800 ms after the
                        // delete.
                        new LogTimer(1800);
                    }
                }
                break;
            case FileObserver.CREATE:
            case FileObserver.MOVED_TO:
                if (watchPath.contains(logFileName)) {
                    Log.checkLogDirCapacity();
                }
                break;
            default:
                break;
        }
    }

    public class LogTimer {
        Timer timer;

        public LogTimer(long delay) {
            // Each LogTimer starts its own Timer thread for one run of the task.
            timer = new Timer();
            timer.schedule(new LogTimerTask(), delay);
        }

        public class LogTimerTask extends TimerTask {
            @Override
            public void run() {
                Log.i(tag, "Restart logcat server.");
                // Re-initializes logging with the same file name the listener was built with.
                Log.initLog(logFileName, null);
            }
        }
    }
}
