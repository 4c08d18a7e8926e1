/*
 * Keeps the list of apps running in the remote session as the native side reports it. The single
 * instance comes from getInstance. publishAppList registers it as the native SbcAppListener and
 * hands runningApps to VmService. Each refresh of type 0 refills that same list in reversed order
 * and indexes every app by window id in the static appsByWindowId map. In session type 2 with a
 * window set, it also asks the window, on the UI thread, to show the app list when every reported
 * app has a state other than "0". release unregisters the listener, clears the map and drops the
 * instance, so the next getInstance builds a fresh, empty one.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.App;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SbcAppPresenter implements HdpNativeCall.SbcAppListener {
    // 最近一次运行app 列表
    public ArrayList<App> runningApps;
    public static SbcAppPresenter sbcAppPresenter;
    private static final String TAG = "SbcAppPresenter";
    /**
     * Filled by each type-0 refresh; a repeated window id overwrites the earlier entry, and
     * entries from earlier updates stay until release clears the map.
     */
    public static final HashMap<Integer, App> appsByWindowId = new HashMap<>();
    public VmWindow vmActivity;

    public static synchronized SbcAppPresenter getInstance() {
        if (null == sbcAppPresenter) {
            sbcAppPresenter = new SbcAppPresenter();
            sbcAppPresenter.runningApps = new ArrayList<App>();

        }
        return sbcAppPresenter;
    }

    public static void release() {
        HdpNativeCall.getInstance().setSbcAppListener(null);
        appsByWindowId.clear();
        sbcAppPresenter = null;
    }

    public void setWindow(VmWindow window) {
        vmActivity = window;
    }

    /**
     * Starts taking the running app lists of the native side and hands the list to VmService,
     * whose getAppList gives it to the main side.
     */
    public void publishAppList() {
        HdpNativeCall.getInstance().setSbcAppListener(this);
        VmService.appList = runningApps;
    }

    /**
     * Brings the app window chosen on the main side (back_to_sbc_app_id) to the front.
     */
    public void postAppWindowEvent() {
        if (vmActivity == null || vmActivity.getVmService() == null) {
            return;
        }
        // The id chosen on the main side; nothing is posted while it still equals
        // VmService.DEFAULT_WINDOW_ID.
        int appWindowId = vmActivity.getVmService().backToSbcAppId;
        if (appWindowId != VmService.DEFAULT_WINDOW_ID) {
            HdpNatives.nPostAppWindowEvent(appWindowId, 0);
        }
    }

    @Override
    public void onUpdateRunningAppList2(int refreshType, List<AppModel> apps) {
        ArrayList<App> newApps = this.runningApps;
        Log.i(TAG, "onUpdateRunningAppList:" + apps.size());

        // Only refresh type 0 is handled; any other type leaves runningApps and the map untouched.
        if (refreshType != 0) {
            return;
        }

        boolean allAppInVisible = true;
        // The same list object is refilled, so holders of runningApps, such as
        // VmService.appList, see the new contents.
        newApps.clear();
        // Each AppModel is wrapped in a new App with count 1, and the App is also stored under its
        // window id.
        for (AppModel appModel : apps) {
            App app = new App();
            app.setAppinfo(appModel);
            app.setCount(1);
            newApps.add(app);
            Integer id = appModel.getAppWindowsId();
            appsByWindowId.put(id, app);
        }
        // The order is reversed relative to the native list, e.g. native [A, B, C] becomes [C, B,
        // A].
        Collections.reverse(newApps);
        if (null != vmActivity) {
            // Points VmService at the same object as runningApps, which publishAppList may already
            // have done.
            VmService.appList = newApps;
        }
        if (vmActivity != null && SessionType.getSessionType() == 2) {
            Log.i(TAG, "Begin check whether all app is minimized! The app list size: " + newApps.size());
            // An empty list never counts as all-invisible; with apps present the flag stays true
            // only if no app's state equals "0".
            allAppInVisible = !newApps.isEmpty();
            for (App app : newApps) {
                Log.i(TAG, "window state: " + app.getAppinfo().getState() + ", getAppWindowsId=" + app.getAppinfo().getAppWindowsId());
                if (app.getAppinfo().getState().equals("0")) {
                    allAppInVisible = false;
                }
            }
            // The copy exists because the lambda may capture only effectively final locals, and
            // allAppInVisible is reassigned above.
            final boolean finalAllAppInVisible = allAppInVisible;
            Log.i(TAG, "all app invisible:" + allAppInVisible);
            // checkAndShowAppList runs on the UI thread; nothing is posted when some app has state
            // "0".
            vmActivity.runOnUiThread(() -> {
                if (finalAllAppInVisible) {
                    vmActivity.checkAndShowAppList();
                }
            });
        }
    }
}
