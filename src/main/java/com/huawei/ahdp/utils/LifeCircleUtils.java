/*
 * Reports whether the app is in the foreground by counting activities that are started but not yet
 * stopped, in a static counter updated by the lifecycle callbacks that
 * RegisterActivityLifecycleCallbacks installs. Until they are registered the counter stays 0 and
 * isAppOnForeground returns false. getCurrentProcessName is separate and reads the process name
 * through a platform API or, on older releases, reflection.
 */
package com.huawei.ahdp.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LifeCircleUtils {
    /**
     * Net count of onActivityStarted minus onActivityStopped calls; for example A starts (1), B
     * starts (2), A stops (1), so the app still counts as foreground.
     */
    private static int visibleActivityCount;

    public static void RegisterActivityLifecycleCallbacks(Application application) {
        application
                .registerActivityLifecycleCallbacks(
                        new Application.ActivityLifecycleCallbacks() {
                            @Override
                            public void onActivityStarted(Activity activity) {
                                visibleActivityCount++;
                            }

                            @Override
                            public void onActivityCreated(
                                    Activity activity, Bundle savedInstanceState) {
                            }

                            @Override
                            public void onActivityResumed(Activity activity) {
                            }

                            @Override
                            public void onActivityPaused(Activity activity) {
                            }

                            @Override
                            public void onActivityStopped(Activity activity) {
                                visibleActivityCount--;
                            }

                            @Override
                            public void onActivityDestroyed(Activity activity) {
                            }

                            @Override
                            public void onActivitySaveInstanceState(
                                    Activity activity, Bundle outState) {
                            }
                        });
    }

    public static String getCurrentProcessName(Context context) {
        String ret = "";
        // The static Application.getProcessName exists only from API 28, so older releases fall
        // back to reflection.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ret = Application.getProcessName();
        } else {
            try {
                // Walks context's mLoadedApk field to its mActivityThread and invokes
                // getProcessName; any failure along the chain is logged and leaves the result
                // empty.
                Field loadedApkField = context.getClass().getField("mLoadedApk");
                loadedApkField.setAccessible(true);
                Object loadedApk = loadedApkField.get(context);
                Field activityThreadField = loadedApk.getClass().getDeclaredField("mActivityThread");
                activityThreadField.setAccessible(true);
                Object activityThread = activityThreadField.get(loadedApk);
                Method getProcessName =
                        activityThread.getClass().getDeclaredMethod("getProcessName");
                ret = (String) getProcessName.invoke(activityThread);
            } catch (Exception e) {
                Log.e("LifeCircleUtils", "Exception: " + e);
            }
        }
        Log.i("LifeCircleUtils", "Get current process name: " + ret);
        return ret;
    }

    public static boolean isAppOnForeground() {
        // Any non-zero count means at least one activity is started.
        return visibleActivityCount != 0;
    }
}
