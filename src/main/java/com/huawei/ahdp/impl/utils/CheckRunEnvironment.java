/*
 * Decides whether the device looks rooted by running checks in order and returning true at the
 * first hit: build tags containing "test-keys", any of a fixed list of su paths existing on disk,
 * any output from running "which su", and finally the ro.debuggable system property. Each check
 * after the tags may start a process, and every started process is destroyed and its readers
 * closed in finally blocks. Only the last check can yield false.
 */
package com.huawei.ahdp.impl.utils;

import android.os.Build;
import android.text.TextUtils;

import com.huawei.ahdp.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class CheckRunEnvironment {
    private static final String CHECK_TAG = "CheckRunEnvironment";

    public static boolean isDeviceRooted() {
        boolean found;
        String debugProp = "";
        // Starts true and is cleared only after the getprop check; every earlier positive check
        // returns true directly.
        boolean rooted = true;
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] suPaths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        int length = suPaths.length;
        int i = 0;
        // Scans the paths in order and stops at the first one that exists; found stays false only
        // when none do.
        while (true) {
            if (i >= length) {
                found = false;
                break;
            } else if (new File(suPaths[i]).exists()) {
                found = true;
                break;
            } else {
                i++;
            }
        }
        if (found) {
            return true;
        }
        // Ask "which" for an su binary; any output means it is present.
        boolean found2 = false;
        Process process = null;
        BufferedReader in = null;
        try {
            // Runs the which binary by absolute path, so a missing binary or any other error lands
            // in the Throwable catch and leaves found2 false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // Only the first output line is read; any line at all counts as a hit.
            if (in.readLine() != null) {
                found2 = true;
            }
        } catch (Throwable th) {
            // A failed lookup counts as no su binary.
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(CHECK_TAG, "Failed to close BufferedReader: " + e.getMessage());
                }
            }
        }

        if (!found2) {
            InputStreamReader inputStreamReader = null;
            BufferedReader inputReader = null;
            Process p = null;
            try {
                p = Runtime.getRuntime().exec("getprop ro.debuggable");
                inputStreamReader = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8);
                inputReader = new BufferedReader(inputStreamReader);
                // Reads every output line but keeps only the last one in debugProp, so no output
                // leaves it as the empty string.
                while (true) {
                    String readLine = inputReader.readLine();
                    String line = readLine;
                    if (readLine == null) {
                        break;
                    }
                    debugProp = line;
                }
            } catch (IOException e5) {
                Log.e(CHECK_TAG, "Exception: " + e5.getMessage());
            } finally {
                if (p != null) {
                    p.destroy();
                }
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e6) {
                        Log.e(CHECK_TAG, "Exception: " + e6.getMessage());
                    }
                }
                if (inputReader != null) {
                    try {
                        inputReader.close();
                    } catch (IOException e7) {
                        Log.e(CHECK_TAG, "Exception: " + e7.getMessage());
                    }
                }
            }
            // Output "1" keeps rooted true; "0", any other text or no output makes it false.
            if (TextUtils.isEmpty(debugProp) || !debugProp.equals("1")) {
                rooted = false;
            }
            return rooted;
        }
        // Reached only when "which su" printed something.
        return true;
    }
}
