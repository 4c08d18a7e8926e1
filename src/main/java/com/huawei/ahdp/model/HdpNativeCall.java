/*
 * Bridges a native remote-desktop core and the app's Java listeners: the constructor loads the
 * AhdpCore library, and getInstance makes sure this happens once. Nothing in Java calls the
 * private static on* methods. Being private, they can be reached only from native code through JNI
 * or by reflection. Each one forwards its event to whichever of three static listener groups is
 * currently registered (cloud client, VM display, running-app list) and drops the event when that
 * listener is null. onUpdateWaterMask also turns a "key=value;" byte string into a WaterMaskData
 * before forwarding.
 */
package com.huawei.ahdp.model;

import com.huawei.ahdp.session.WaterMaskData;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.AppModel;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class HdpNativeCall {
    /**
     * The three listener fields are static but their setters are instance methods, so the latest
     * setter call wins for every caller, and setting null silences that group of callbacks.
     */
    private static CloudClientListener mCloudClientListener;

    /**
     * Created lazily by getInstance; creating it is the step that loads the native library.
     */
    private static HdpNativeCall mInstance = null;

    private static NativeVmListener mNativeVmListener;

    private static SbcAppListener mSbcAppListener;

    private static final String TAG = "HdpNativeCall";

    /**
     * Only UnsatisfiedLinkError is caught, and it is merely logged, so construction still succeeds
     * and getInstance returns an object even when the library could not be loaded.
     */
    private HdpNativeCall() {
        try {
            Log.i("HdpNativeCall", "Being load AhdpCore and AhdpDecoder");
            System.loadLibrary("AhdpCore");
        } catch (UnsatisfiedLinkError error) {
            StringBuilder builder = new StringBuilder();
            builder.append("load Library Failed:");
            builder.append(error.toString());
            android.util.Log.e("HdpNativeCall", builder.toString());
        }
    }

    /**
     * The method is synchronized, so threads racing on the first call cannot both construct the
     * object and load the library twice; every later call returns the same object.
     */
    public static synchronized HdpNativeCall getInstance() {
        if (mInstance == null) {
            mInstance = new HdpNativeCall();
        }
        return mInstance;
    }

    /**
     * Each callback copies the listener field into a local before the null check, so another
     * thread clearing the field between the check and the call cannot raise a
     * NullPointerException; the same pattern repeats in the methods below.
     */
    private static void onCreateVideoWin(){
        HdpNativeCall.NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onCreateVideoWin2();
        }
    }

    private static void onCreateWaterMask(){
        NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onCreateWaterMask2();
        }
    }

    private static void onDestroyVideoWin() {
        HdpNativeCall.NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onDestroyVideoWin2();
        }
    }

    private static void onDisplayUpdate(int updateType) {
        HdpNativeCall.NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onDisplayUpdate2();
        }
    }

    private static void onH264DataArrived(byte[] data, int length) {
        for (int i = 0; ; ++i) {
            if (i >= 150) {
                return;
            }
            if (SessionState.getInstance() == null) {
                throw new NullPointerException();
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                StringBuilder builder = new StringBuilder();
                builder.append("Exception: ");
                builder.append(e.getMessage());
                Log.e("HdpNativeCall", builder.toString());
            }
            StringBuilder builder = new StringBuilder();
            builder.append("sleep counter ");
            builder.append(i);
            Log.i("HdpNativeCall", builder.toString());
        }
    }

    /**
     * A close is reported to both listener groups, the VM listener first and the cloud client
     * listener second; a group with no listener is skipped without affecting the other.
     */
    private static void onHdpClose(int closeCode, int type) {

        NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onHdpClose2(closeCode, type);
        }

        CloudClientListener cloudClientListener = mCloudClientListener;
        if (cloudClientListener != null) {
            cloudClientListener.onHdpClose3(closeCode, type);
        }
    }

    private static void onHideVideoWin() {
        HdpNativeCall.NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onHideVideoWin2();
        }
    }

    /**
     * The log line is written before the null check, so a reconnect request is recorded even when
     * no cloud listener is registered to act on it.
     */
    private static void onReconnectVm(boolean isReconnect) {
        StringBuilder builder = new StringBuilder();
        builder.append("Begin reconnect vm. isReconnect: ");
        builder.append(isReconnect);
        Log.i("HdpNativeCall", builder.toString());
        CloudClientListener cloudClientListener = mCloudClientListener;
        if (cloudClientListener != null) {
            cloudClientListener.onReconnectVm2(isReconnect);
        }
    }

    /**
     * The listener's return value is handed straight back as the result; with no VM listener
     * registered the answer is -1.
     */
    private static int onRequestPermission(int permission) {
        HdpNativeCall.NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            return nativeVmListener.onRequestPermission2(permission);
        }
        return -1;
    }

    private static void onResizeVideoWin(int x, int y, int width, int height) {
        HdpNativeCall.NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onResizeVideoWin2(x, y, width, height);
        }
    }

    /**
     * The current listener is included in the log, so a logged null shows that the start event was
     * dropped.
     */
    private static void onStartVmWindow(){
        StringBuilder builder = new StringBuilder();
        builder.append("onStartVmWindow begin... mCloudClientListener: ");
        builder.append(mCloudClientListener);
        Log.i("HdpNativeCall", builder.toString());
        CloudClientListener cloudClientListener = mCloudClientListener;
        if (cloudClientListener != null) {
            cloudClientListener.onStartVmWindow();
        }
    }

    private static void onUpdateCursor(Object cursor, int hotX, int hotY, boolean visible) {
        HdpNativeCall.NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onUpdateCursor2(cursor, hotX, hotY, visible);
        }
    }

    private static void onUpdateFps(int fps) {
        HdpNativeCall.NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onUpdateFps2(fps);
        }
    }

    /**
     * The listener is logged first, so a null in the log means the pen capability update went
     * nowhere.
     */
    private static void onUpdateGesturePenCap(int type, int capability) {
        StringBuilder builder = new StringBuilder();
        builder.append("onUpdateGesturePenCap: ");
        builder.append(mNativeVmListener);
        Log.i("HdpNativeCall", builder.toString());
        HdpNativeCall.NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onUpdateGesturePenCap2(type, capability);
        }
    }

    private static void onUpdateNetworkDelay(int delay) {
        HdpNativeCall.NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onUpdateNetworkDelay2(delay);
        }
    }

    /**
     * size stays null for a null list, so the log reads "size: null" instead of throwing; the list
     * itself is passed on unchanged, null included.
     */
    private static void onUpdateRunningAppList(int msgType, List<AppModel> appList) {
        StringBuilder builder = new StringBuilder();
        builder.append("msgType: ");
        builder.append(msgType);
        builder.append(", appModelList size: ");
        Integer size = null;
        if (appList != null) {
            size = appList.size();
        }
        builder.append(size);
        Log.i(TAG, builder.toString());
        SbcAppListener sbcAppListener = mSbcAppListener;
        if (sbcAppListener != null) {
            sbcAppListener.onUpdateRunningAppList2(msgType, appList);
        }
    }

    /**
     * The bytes are decoded as UTF-8, split on ';' into entries, and each entry is split on '='.
     * Only entries with exactly two parts are used, so "key=" (split drops the empty tail) and any
     * value that itself contains '=' are ignored. Example: "index=2;count=5;markText=abc" yields
     * index 2, total 5 and text "abc", and every other field keeps what new WaterMaskData() gave
     * it.
     */
    private static void onUpdateWaterMask(byte[] data) {

        // Without a VM listener the data is not parsed at all.
        if (null != mNativeVmListener) {
            try {
                String str = new String(data, StandardCharsets.UTF_8);
                String[] entries = str.split(";");
                WaterMaskData waterMaskData = new WaterMaskData();
                for (String s : entries) {
                    String[] pair = s.split("=");
                    // Keys must match exactly, including case, and unknown keys are ignored; if a
                    // key occurs twice, the later entry overwrites the earlier one because entries
                    // are applied in order.
                    if (pair.length == 2) {
                        if (pair[0].equals("index")) {
                            waterMaskData.index = Integer.parseInt(pair[1]);
                        } else if (pair[0].equals("count")) {
                            waterMaskData.total = Integer.parseInt(pair[1]);
                        }

                        if (pair[0].equals("posX")) {
                            waterMaskData.widthRatio = Float.parseFloat(pair[1]);
                        }
                        if (pair[0].equals("posY")) {
                            waterMaskData.heightRatio = Float.parseFloat(pair[1]);
                        }
                        if (pair[0].equals("frontSize")) {
                            waterMaskData.textSize = Integer.parseInt(pair[1]);
                        }
                        if (pair[0].equals("color")) {
                            waterMaskData.color = Integer.parseInt(pair[1]);
                        }
                        if (pair[0].equals("rotate")) {
                            waterMaskData.rotation = Integer.parseInt(pair[1]);
                        }
                        if (pair[0].equals("rptCount")) {
                            Integer.parseInt(pair[1]);
                        }
                        if (pair[0].equals("rptsize")) {
                            waterMaskData.columns = Integer.parseInt(pair[1]);
                        }
                        if (pair[0].equals("rptInterval")) {
                            Integer.parseInt(pair[1]);
                        }
                        if (pair[0].equals("translatex")) {
                            waterMaskData.offsetX = Integer.parseInt(pair[1]);
                        }
                        if (pair[0].equals("translatey")) {
                            waterMaskData.offsetY = Integer.parseInt(pair[1]);
                        }
                        if (pair[0].equals("markText")) {
                            waterMaskData.text = pair[1];
                        }
                    }
                }
                HdpNativeCall.mNativeVmListener.onUpdateWaterMask2(waterMaskData);
            } catch (Exception e) {
                Log.e(TAG, "Couldn't convert the jbyteArray to UTF-8");
            }
        }
    }

    private static void onWrTracker(int covertUs, int decoderDelay, int pts, int fps, long width, long left, int top, int right) {
        NativeVmListener nativeVmListener = mNativeVmListener;
        if (nativeVmListener != null) {
            nativeVmListener.onWrTracker2( covertUs,  decoderDelay,
                    pts,  fps,  width,left, top,  right);
        }

    }



    /**
     * The new listener is logged so that registration can be matched against the onStartVmWindow
     * log line.
     */
    public void setCloudClientListener(HdpNativeCall.CloudClientListener cloudClientListener) {
        StringBuilder builder = new StringBuilder();
        builder.append("SetCloudClientListener... mCloudClientListener: ");
        builder.append(cloudClientListener);
        Log.i("HdpNativeCall", builder.toString());
        mCloudClientListener = cloudClientListener;
    }

    /**
     * Replaces any earlier VM listener for all callers; passing null stops display, cursor,
     * watermark and close forwarding.
     */
    public void setNativeVmListener(HdpNativeCall.NativeVmListener nativeVmListener) {
        Log.i("HdpNativeCall", "setNativeVmListener");
        mNativeVmListener = nativeVmListener;
    }

    /**
     * Unlike the other two setters, this one does not log.
     */
    public void setSbcAppListener(HdpNativeCall.SbcAppListener sbcAppListener) {
        mSbcAppListener = sbcAppListener;
    }

     /**
      * Receives session-level events: the VM window starting, a reconnect request with its flag,
      * and the close code and type.
      */
     public interface CloudClientListener {
        void onStartVmWindow();

        void onReconnectVm2(boolean isReconnect);

        void onHdpClose3(int closeCode, int type);
    }

    /**
     * Receives display, cursor, watermark, statistics and close events. onRequestPermission2 is
     * the only method here whose result flows back to the native caller.
     */
    public interface NativeVmListener {
        void onHdpClose2(int closeCode, int type);

        void onWrTracker2(int covertUs, int decoderDelay, int pts, int fps,
                          long width, long height, int wrVersion, int rand);

        void onCreateVideoWin2();

        void onUpdateWaterMask2(WaterMaskData waterMaskData);

        void onUpdateFps2(int fps);

        void onUpdateCursor2(Object cursor, int hotX, int hotY, boolean visible);

        void onCreateWaterMask2();

        void onResizeVideoWin2(int x, int y, int width, int height);

        void onUpdateGesturePenCap2(int type, int p);

        void onDisplayUpdate2();

        void onUpdateNetworkDelay2(int delay);

        int onRequestPermission2(int permission);

        void onDestroyVideoWin2();

        void onHideVideoWin2();
    }

    /**
     * Receives the running-app list together with its message type, exactly as the native side
     * supplied it, null included.
     */
    public interface SbcAppListener {
        void onUpdateRunningAppList2(int msgType, List<AppModel> model);
    }
}
