/*
 * Connects the Java side of a remote desktop client to a native session library. Most wrappers
 * take a native session handle (a long, where 0 means no instance), return early or report false
 * on 0, and otherwise forward to a private native method. A session starts with newInstance, which
 * sets the ping log path and global settings before it allocates the handle. A connect overload
 * then sets connection info and connects, and start, stop and freeInstance manage the rest of the
 * session's life. Public static hooks such as onUsbListUpdate and onCloseClient pass events on to
 * app singletons, and a few static fields hold process-wide state shared by all callers.
 */
package com.huawei.ahdp.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.view.Surface;

import androidx.annotation.Keep;

import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.HwUc;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdptc.session.UsbInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LibHDP {
    // Constants
    public static final int DEVICE_FA = 1;
    /**
     * The device type values are distinct powers of two: 1, 2, 4 and 8.
     */
    public static final int DEVICE_CP = 2;
    public static final int DEVICE_TC = 4;
    public static final int DEVICE_ZT3200 = 8;
    /**
     * Screen lock and unlock session state codes, declared as hex 0x07 and 0x08.
     */
    public static final int SESSION_STATE_LOCK_SCREEN = 0x07;
    public static final int SESSION_STATE_UNLOCK_SCREEN = 0x08;

    // Callbacks
    public interface UIsetClipboardListener {
    }

    public interface CameraListener {
    }

    public interface PrinterListener {
    }

    public interface EventListener {
    }

    public interface RemoteAppListener {
    }

    /**
     * onCloseClient looks up the registered implementation in SessionState and calls onClose on
     * it.
     */
    public interface UIEventListener {
        void onClose();
    }

    public interface CursorChangeListener {
    }

    public interface WaterMaskListener {
    }

    public interface UIextMountPathListener {
    }

    public interface CodecListener {
    }

    // Helper
    private static boolean  serverPenSupport = false;
    /**
     * Written by setVmListRsp after the list is prepared, and read back by getVmListRsp. It is
     * shared across the process because it is static.
     */
    private static GetVMListRsp vmListRsp;
    /**
     * Holds the application list the same way vmListRsp holds the VM list, through setAppListRsp
     * and getAppListRsp.
     */
    private static GetVMListRsp appListRsp;
    /**
     * Only stored and returned by setDomain and getDomain; nothing else in this class reads it.
     */
    private static String domain;
    public static String clientVersion;
    public static String clientLogPath;

    /**
     * Decodes maskBuf as an encoded image through BitmapFactory. The result is null when the bytes
     * are not a recognised image or decoding throws; an exception is logged, not rethrown.
     */
    public static Bitmap maskToBitmap(byte[] maskBuf, byte[] osInfo) {
        ByteArrayInputStream is = null;
        Bitmap resultBitmap = null;

        try {
            is = new ByteArrayInputStream(maskBuf);
            // decodeStream returns null rather than throwing when the stream holds no decodable
            // image.
            resultBitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Log.e("LibHDP", "Error:" + e.getMessage());
        } finally {
            // The stream is closed in finally so it is released on both the success and the
            // exception path.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("LibHDP", "Exception: " + e);
                }
            }
        }

        return resultBitmap;
    }

    public static Bitmap scaleBitmap(Bitmap oldBitmap, float sx, float sy) {
        // A zero factor would shrink the mapped width or height to nothing, so the input bitmap is
        // returned unchanged instead.
        if (sx == 0 || sy == 0) {
            return oldBitmap;
        }

        // Example: a 200x100 bitmap with sx 0.5 and sy 2 maps to about 100x200.
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        // The last argument turns on filtering, which smooths the scaled pixels. The source bitmap
        // itself is not modified.
        Bitmap newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix,
            true);

        return newBitmap;
    }

    /**
     * Base64-decodes the string with default flags, then decodes the bytes as an image. Malformed
     * Base64 makes Base64.decode throw IllegalArgumentException, which is caught, so the caller
     * gets null for bad input of either kind.
     */
    public static Bitmap stringToBitmap(String _strEncodeImgData) {
        Bitmap bitmap = null;

        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(_strEncodeImgData, Base64.DEFAULT);
            bitmap = BitmapFactory
                .decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.getMessage();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Returns an empty string instead of throwing when the lookup fails; a null context ends here
     * through the caught NullPointerException.
     */
    public static String getAppPackageName(Context context) {
        String packageName = "";

        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
            Log.e("LibHDP", "Exception: " + e);
        }

        return packageName;
    }

    /**
     * Order matters: the ping log directory and the global settings reach native code before
     * nHdpNew allocates the instance. isIPv6 is handed only to nHdpSetHdpSettings, and nHdpNew
     * receives a literal false. The returned handle is what every handle-taking wrapper below
     * expects, and they treat 0 as no instance.
     */
    public static long newInstance(final boolean isIPv6, int frameThreshold) {
        Log.v("LibHDP", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        Log.v("LibHDP", "Start Client Log: " + android.os.Process.myPid());
        Log.v("LibHDP", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");

        String logDir = Log.getLogDir();
        if (logDir != null) {
            Log.v("LibHDP", "Set Ping log path");
            // A trailing slash is appended, so the native side gets a directory path it can join
            // file names onto.
            nHdpSetPingLogPath(logDir + "/");
        }

        nHdpSetHdpSettings(isIPv6, frameThreshold);

        return nHdpNew(false);
    }

    /**
     * Returns true once the connect call has been issued, so the result reflects only the
     * zero-handle check, not the connection outcome. A null sessionId throws NullPointerException
     * at sessionId.length().
     */
    public static boolean connect(long ntvPtr, String sessionId) {
        if (0 == ntvPtr) {
            Log.e("LibHDP", "ntvPtr is null");
            return false;
        }
        // The string's char count is passed as the length argument beside the string itself.
        nHdpSetConnectionInfo(ntvPtr, sessionId.length(), sessionId);
        nHdpConnect(ntvPtr, false);
        return true;
    }

    /**
     * The session arrives as a char array and is turned into a String for the native call. A null
     * array or a zero handle returns false before any native call; ip, port and code go through as
     * given.
     */
    public static boolean connect(long ntvPtr, String ip, String port, char[] session, String code) {
        if (0 == ntvPtr || session == null) {
            return false;
        }
        String strSession = new String(session);
        nHdpSetConnectionInfoLong(ntvPtr, ip, port, strSession, code);
        nHdpConnect(ntvPtr, false);
        return true;
    }

    /**
     * Returns false and logs a warning for a zero handle; otherwise returns true after asking the
     * native side to reconnect.
     */
    public static boolean reconnect(long ntvPtr) {
        if (0 == ntvPtr) {
            Log.w("LibHDP", "Reconnect: reconnect, but hdp instance is null.");
            return false;
        }
        nHdpReconnect(ntvPtr);
        return true;
    }

    /**
     * Quietly does nothing when the handle is 0 or the user name or password is null.
     * packetSequence and extLen pass through unchecked.
     */
    public static void authUnlockAction(long ntvPtr, String userName, String password, String packetSequence, String extLen) {
        if (0 == ntvPtr || userName == null || password == null) {
            return;
        }
        nHdpAuthUnlockAction(ntvPtr, userName, password, packetSequence, extLen);
    }

    /**
     * Unlike most wrappers here, passes the handle to native code without a zero check.
     */
    public static void dropDecoder(long ntvPtr) {
        nHdpDropDecoder(ntvPtr);
    }

    /**
     * Like dropDecoder, forwards the handle without a zero check.
     */
    public static void freeInstance(long ntvPtr) {
        nHdpFree(ntvPtr);
    }

    /**
     * Returns false only for a zero handle; true means the start call was issued.
     */
    public static boolean start(long ntvPtr) {
        if (0 == ntvPtr) {
            return false;
        }
        nHdpStart(ntvPtr);
        return true;
    }

    public static void stop(long ntvPtr) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpStop(ntvPtr);
    }

    /**
     * The decode flag is forwarded as the native method's third argument.
     */
    public static void setMainSurface(long ntvPtr, Surface surface, boolean decode) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpSetMainSurface(ntvPtr, surface, decode);
    }

    public static void removeMainSurface(long ntvPtr) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpRemoveMainSurface(ntvPtr);
    }

    /**
     * Same as the five-argument overload with hotMask set to false.
     */
    public static void fetchCacheBitmap(long ntvPtr, Bitmap surface, int x, int y) {
        fetchCacheBitmap(ntvPtr, surface, x, y, false);
    }

    public static void fetchCacheBitmap(long ntvPtr, Bitmap surface, int x, int y, boolean hotMask) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpFetchCacheBitmap(ntvPtr, surface, x, y, hotMask);
    }

    public static void enableFps(long ntvPtr, boolean enable) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpEnableFps(ntvPtr, enable);
    }

    /**
     * Not tied to a session handle; the buffer and encoder index go straight to native code.
     */
    public static void sendUsbEncoderBuffer(byte[] buffer, int iEncoder) {
        nHdpSendUsbEncoderBuffer(buffer, iEncoder);
    }

    /**
     * Kept only in this Java static field; the value is not passed to native code here.
     */
    public static void setServerPenSupport(boolean isServerPenSupport) {
        serverPenSupport = isServerPenSupport;
    }

    public static boolean getServerPenSupport() {
        return serverPenSupport;
    }

    /**
     * device type setting
     *
     * @param type:
     *            1:FA, 2:CP, 4:TC.
     */
    public static void setDeviceType(int type) {
        // The DEVICE_* constants above hold these values, plus 8 for DEVICE_ZT3200. The value
        // reaches native code without any range check.
        nHdpSetDeviceType(type);
    }

    /**
     * keyboard
     */
    public static void sendBackspace(long ntvPtr, int num) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpSendBackspace(ntvPtr, num);
    }

    /**
     * The code unit travels as a signed Java short, so values above 0x7FFF arrive negative. For
     * example, 0xFF01 becomes -255 while keeping the same 16 bits.
     */
    public static void insertUnicode(long ntvPtr, short unicode, int unicodeLen) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpInsertUnicode(ntvPtr, unicode, unicodeLen);
    }

    public static void notifyKeyboard(long ntvPtr, int keycode, int action) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpNotifyKeyboardMessage(ntvPtr, keycode, action);
    }

    public static void sendCtrlAltDel(long ntvPtr) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpSendCtrlAltDel(ntvPtr);
    }

    /**
     * touch screen
     */
    public static void injectTouchToServer(long ntvPtr, List touchArray, float scaleY, float screenPadding) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpInjectTouchToServer(ntvPtr, touchArray, scaleY, screenPadding);
    }

    /**
     * mouse
     */
    public static void notifyMouseEvent(long ntvPtr, int x, int y, int isPressed, int btnMask,
                                        int isPresent) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpNotifyMouseMessage(ntvPtr, x, y, isPressed, btnMask, isPresent);
    }

    /**
     * joyPad
     */
    public static void notifyJoyPad(long ntvPtr, int x, int y1, int z, int y2, int ry) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpNotifyJoyPadMessage(ntvPtr, x, y1, z, y2, ry);
    }

    /**
     * joystick
     */
    public static void notifyJoyStickInfo(int joystickLeftX, int joystickLeftY, int joystickRightX, int joystickRightY, int lButton, int rButton, int dPadButton) {
        // Not tied to a session handle; the stick axes and button values go straight to native
        // code.
        nHdpNotifyJoyStickInfo(joystickLeftX, joystickLeftY, joystickRightX, joystickRightY, lButton, rButton, dPadButton);
    }

    public static void sendWindowStatusToServer(long ntvPtr, boolean isShow) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpSendWindowStatusToServer(ntvPtr, isShow);
    }

    public static void onUsbDevDriverReady() {
        Log.v("LibHDP", "USB: dev driver ready");
        return;
    }

    /**
     * Turns on the USB policy only when both conditions hold. For example, (true, 0) gives false,
     * (true, 2) gives true and (false, 5) gives false.
     */
    public static void onUsbPolicyUpdate(boolean isAnycommitSupported, int version) {
        Log.v("LibHDP", "usb version: " + version);
        if (isAnycommitSupported && version >= 1) {
            HwUc.getInstance().setUsbPolicy(true);
        } else {
            HwUc.getInstance().setUsbPolicy(false);
        }

        return;
    }

    /**
     * A null array is ignored, while an empty array still sends an empty list to the USB manager.
     */
    public static void onUsbListUpdate(final UsbInfo[] usbInfos) {
        if (null == usbInfos) {
            return;
        }

        for (UsbInfo usbInfo : usbInfos) {
            Log.v("LibHDP", "USB: dev list: " + usbInfo);
        }

        // Arrays.asList returns a fixed-size view over the array, so its contents are copied into
        // a resizable ArrayList before being handed on.
        ArrayList<UsbInfo> usbList = new ArrayList<>(Arrays.asList(usbInfos));

        HwUc.getInstance().getServerUsbManager().updateUsbDevices(usbList);

        return;
    }

    public static void onCloseClient() {
        // The listener is fetched from SessionState at call time, so whichever listener is
        // registered at that moment is notified; with none registered this does nothing.
        UIEventListener uiEventListener = SessionState.getInstance().getUiEventListener();
        if (uiEventListener != null) {
            uiEventListener.onClose();
        }
    }

    public static void onThirdPlayerClose(int packageType) {
    }

    public static void onProxyState(int length) {
    }

    public static void startRailApp(long ntvPtr, String appid) {
        // A zero handle or a null app id skips the native call.
        if (0 == ntvPtr || appid == null) {
            return;
        }
        nHdpStartRailApp(ntvPtr, appid);
    }

    public static void onVideoAccStart() {
    }

    public static void onVideoAccStreamStart(String codecId, int extraLen, int width, int height) {
    }

    public static void onVideoAccStreamPause() {
    }

    public static void onVideoAccStreamStop() {
    }

    public static void onVideoAccStop() {
    }

    public static void onVideoAccClose(int accId) {
    }

    public static void onVideoAccVideoData(byte[] data, int dataLen, boolean isKeyFrame) {
    }

    public static void onVideoAccClipChanged(int x, int y, int w, int h) {
    }

    public static void onWebViewBound(int packageType, int x, int y, int w, int h) {
    }

    public static void onWebViewClips(int packageType, int x, int y, int w, int h, int cw, int ch) {
    }

    public static void onWebViewClose(int packageType) {
    }

    public static void onWebViewHide(int packageType) {
    }

    public static void onWebViewShow(int packageType) {
    }

    public static void onWebViewStart(String url, int packageType, int urlLen) {
    }

    /**
     * The handle only gates the call; the native method receives just the packet value and the
     * buffer, and its result is returned.
     */
    public static boolean sendPrinterList(long ntvPtr, int sPacketType, String prtDataBuffer) {
        if (0 == ntvPtr) {
            return false;
        }
        return nHdpSendPrinterList(sPacketType, prtDataBuffer);
    }

    /**
     * As with sendPrinterList, the handle is checked for zero but not forwarded.
     */
    public static boolean sendCameraList(long ntvPtr, int sPacketLen, String camBuffer) {
        if (0 == ntvPtr) {
            return false;
        }
        return nHdpSendCameraList(sPacketLen, camBuffer);
    }

    /**
     * The frame bytes go to native code with their width and height; the handle only decides
     * whether the call happens.
     */
    public static void sendCameraBuffer(long ntvPtr, int width, int height, byte[] frameData) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpSendCameraBuffer(width, height, frameData);
    }

    public static void setEnableHwDecode(boolean flag) {
        nHdpSetEnableHwDecode(flag);
    }

    /**
     * The native call takes no handle; a zero handle just skips it.
     */
    public static void clearLastBitmap(long ntvPtr) {
        if (0 == ntvPtr) {
            return;
        }
        nHdpClearLastBitmap();
    }

    public static void OnUpdateUiState(int state) {
    }

    /**
     * The object is stored first and then setHanYuPinYin and setAppCgyName are called on it, so
     * getVmListRsp returns that same prepared object. Passing null clears the stored list.
     */
    public static void setVmListRsp(GetVMListRsp vmListRsp) {
        LibHDP.vmListRsp = vmListRsp;
        if (null != vmListRsp) {
            vmListRsp.setHanYuPinYin();
            vmListRsp.setAppCgyName();
        }
    }

    public static GetVMListRsp getVmListRsp() {
        return vmListRsp;
    }

    /**
     * Same preparation as setVmListRsp, but the object is stored in appListRsp.
     */
    public static void setAppListRsp(GetVMListRsp vmListRsp) {
        LibHDP.appListRsp = vmListRsp;
        if (null != vmListRsp) {
            vmListRsp.setHanYuPinYin();
            vmListRsp.setAppCgyName();
        }
    }

    public static GetVMListRsp getAppListRsp() {
        return appListRsp;
    }

    /**
     * For a zero handle the request is not sent.
     */
    public static void requestCaretStatus(long ntvRdp, int delay) {
        if (0 == ntvRdp) {
            return;
        }
        nHdpRequestCaretStatus(ntvRdp, delay);
    }

    public static void requestCaretInfo(long ntvRdp, int interval) {
        if (0 == ntvRdp) {
            return;
        }
        nHdpRequestCaretInfo(ntvRdp, interval);
    }

    /**
     * Returns false for a zero handle; otherwise returns whatever the native call reports.
     */
    public static boolean changeResolution(long ntvRdp, int iWidth, int iheight) {
        if (0 == ntvRdp) {
            return false;
        }
        boolean result = nHdpChangeResolution(ntvRdp, iWidth, iheight);
        return result;
    }

    public static void setMountPathList(List<String> mountPathList) {
        // The list is copied into a String array for the native call; a null list throws
        // NullPointerException here.
        nHdpSetMountPathList(mountPathList.toArray(new String[mountPathList.size()]));
        return;
    }

    public static void hdpSendInternalStorageName(String internalStorageName) {
        nHdpSendInternalStorageName(internalStorageName);
        return;
    }

    public static void hdpSendUnMountPathInfo(String unMountPathInfo) {
        nHdpSendUnmountPathInfo(unMountPathInfo);
        return;
    }

    public static void hdpSendDeviceName(String string) {
        nHdpSendDeviceName(string);
        return;
    }

    public static void setReconnectFlag(boolean isReconnect) {
        nHdpSetReconnectFlag(isReconnect);
    }

    public static void hdpClipboardChanged(String data, int type) {
        nHdpClipboardChanged(data, type);

        return;
    }

    /**
     * Forwards the handle with no zero check, together with the user name and password strings.
     */
    public static void setClientInfo(long ntvRdp, String strConnectType, String appOsName, String appVersion, String userName, String password) {
        nHdpSetClientInfo(ntvRdp, strConnectType, appOsName, appVersion, userName, password);
    }

    /**
     * Skips the native call for a zero handle; the top-left offset and ratio go through unchanged.
     */
    public static void setDisplayInfo(long ntvRdp, int topLeftX, int topLeftY, double ratio) {
        if (0 == ntvRdp) {
            return;
        }
        nHdpSetDisplayInfo(ntvRdp, topLeftX, topLeftY, ratio);
    }

    public static void sendClassifyTypeList(List<String> typedatastring) {
        // Converted to a String array for the native call, the same way as setMountPathList.
        nHdpSendClassifyTypeList(typedatastring.toArray(new String[typedatastring.size()]));
    }

    public static void setAppinfo(long ntvRdp) {
        if (0 == ntvRdp) {
            return;
        }
        nHdpSetAppInfo(ntvRdp);
    }

    public static void sendClassifyFile(String packageType, boolean isDrag) {
        nHdpSendClassifyFile(packageType, isDrag);
    }

    /**
     * hWnd is passed as a plain int window id; a zero handle skips the call.
     */
    public static void setRailWindowActive(long ntvRdp, int hWnd) {
        if (0 == ntvRdp) {
            return;
        }
        nHdpSetRailWindowActive(ntvRdp, hWnd);
    }

    public static void setVagCertPath(String kvmPath) {
        nHdpSetVagCertPath(kvmPath);
        return;
    }

    public static void setDomain(String strDomain) {
        domain = strDomain;
    }

    public static String getDomain() {
        return domain;
    }

    public static boolean getUsbOwner() {
        // Returns true on every call without asking native code.
        return true;
    }

    public static void initUsbShare(boolean flag) {
        return;
    }

    public static void showRemoteAppCenter(String sRemoteVmDesktopID) {
        // Takes no session handle; the desktop id string is passed straight through.
        nHdpShowRemoteAppCenter(sRemoteVmDesktopID);
    }

    public static void getRunningAppList(long ntvRdp) {
        if (0 == ntvRdp) {
            return;
        }
        nHdpGetRunningAppList(ntvRdp);
    }

    public static void sendLanguageInfo(long ntvRdp, int languageType) {
        if (0 == ntvRdp) {
            return;
        }
        nHdpSendLanguageInfo(ntvRdp, languageType);
    }

    // NTV METHODS
    private static native long nHdpNew(boolean isIPv6);

    /**
     * Each native method must be linked to a loaded native library when first called; otherwise
     * the JVM throws UnsatisfiedLinkError.
     */
    private static native void nHdpDropDecoder(long ntvPtr);

    private static native void nHdpFree(long ntvPtr);

    /**
     * Used by the five-argument connect overload; nHdpSetConnectionInfo serves the single-string
     * overload.
     */
    private static native void nHdpSetConnectionInfoLong(long ntvPtr, String ip, String port, String session, String code);

    private static native void nHdpSetConnectionInfo(long ntvPtr, int connectionIPLength, String connectionIP);

    private static native void nHdpConnect(long ntvPtr, boolean isReconnect);

    private static native void nHdpReconnect(long ntvPtr);

    private static native void nHdpAuthUnlockAction(long ntvPtr, String userName, String password, String packetSequence,
                                                    String extLen);

    private static native void nHdpStart(long ntvPtr);

    private static native void nHdpStop(long ntvPtr);

    private static native void nHdpSetMainSurface(long ntvPtr, Surface surface, boolean isSoftwareRenderer);

    private static native void nHdpRemoveMainSurface(long ntvPtr);

    private static native void nHdpFetchCacheBitmap(long ntvPtr, Bitmap surface, int x, int y, boolean hotMask);

    private static native void nHdpEnableFps(long ntvPtr, boolean enable);

    private static native void nHdpSendUsbEncoderBuffer(byte[] buffer, int iEncoder);

    /**
     * keyboard
     */
    private static native void nHdpSendBackspace(long ntvPtr, int num);

    private static native void nHdpInsertUnicode(long ntvPtr, short unicode, int unicodeLen);

    private static native void nHdpNotifyKeyboardMessage(long ntvPtr, int keycode, int action);

    private static native void nHdpSendCtrlAltDel(long ntvPtr);

    //touch screen
    private static native void nHdpInjectTouchToServer(long ntvPtr, List touchArray,
                                                       float scaleY, float screenPadding);

    /**
     * mouse
     */
    private static native void nHdpNotifyMouseMessage(long ntvPtr, int x, int y,
                                                      int isPressed, int btnMask, int isPresent);

    /**
     * joyPad
     */
    private static native void nHdpNotifyJoyPadMessage(long ntvPtr, int x, int y1, int z, int y2, int ry);

    private static native void nHdpNotifyJoyStickInfo(int joystickLeftX, int joystickLeftY, int joystickRightX, int joystickRightY,
                                                      int lButton, int rButton, int dPadButton);

    private static native void nHdpSendWindowStatusToServer(long ntvPtr, boolean isShow);

    private static native boolean nHdpSendPrinterList(int sPacketLen, String prtDataBuffer);

    private static native boolean nHdpSendCameraList(int sPacketLen, String camBuffer);

    private static native void nHdpSendCameraBuffer(int width, int height, byte[] frameData);

    private static native void nHdpSetEnableHwDecode(boolean isEnableFlag);

    private static native void nHdpClearLastBitmap();

    private static native void nHdpRequestCaretStatus(long ntvPtr, int delay);

    private static native void nHdpRequestCaretInfo(long ntvPtr, int interval);

    private static native boolean nHdpChangeResolution(long ntvPtr, int iWidth, int iheight);

    private static native void nHdpSetMountPathList(String[] strMountPathList);

    private static native void nHdpSetPingLogPath(String logPath);

    private static native void nHdpSetHdpSettings(boolean userIpv6, int frameThreshold);

    private static native void nHdpSendInternalStorageName(String internalStorageName);

    private static native void nHdpSendUnmountPathInfo(String internalStorageName);

    private static native void nHdpSendDeviceName(String internalDeviceName);

    private static native void nHdpSetReconnectFlag(boolean isReconnect);

    private static native void nHdpClipboardChanged(String data, int type);

    private static native void nHdpSetClientInfo(long ntvRdp, String strConnectType, String appOsName, String appVersion,
                                                 String userName, String password);

    private static native void nHdpSetDisplayInfo(long ntvRdp, int topLeftX, int topLeftY, double ratio);

    private static native void nHdpSendClassifyTypeList(String[] typedatastring);

    private static native void nHdpSendClassifyFile(String packageType, boolean isDrag);

    private static native void nHdpSetAppInfo(long ntvRdp);

    private static native void nHdpSetRailWindowActive(long ntvRdp, int hWnd);

    private static native void nHdpSetVagCertPath(String kvmPath);

    private static native void nHdpShowRemoteAppCenter(String sRemoteVmDesktopID);

    private static native void nHdpGetRunningAppList(long ntvRdp);

    private static native void nHdpSendLanguageInfo(long ntvRdp, int languageType);

    private static native void nHdpStartRailApp(long ntvRdp, String appid);

    private static native void nHdpSetDeviceType(int type);

    @Keep
    private static Object[] onFdListCmd(Object resultObject) {
        // The @Keep annotation keeps this private method from being stripped or renamed by code
        // shrinking, even though nothing in this class calls it, so it stays reachable by name. It
        // returns null whatever it is given.
        return null;
    }
}
