/*
 * Declares static native entry points through which Java sends camera frames, camera and printer
 * lists, USB, joypad, audio-device and clipboard events, and keystore, dump and encode requests
 * into a native library. No method has a Java body, so the native library must be loaded before
 * the first call, or the JVM throws UnsatisfiedLinkError.
 */
package com.huawei.ahdp.model;

public class HdpPluginNatives {
    private static final String TAG = "HdpPluginNatives";

    public static native void nHdpSendCameraBuffer(int size, int index, byte[] data);

    public static native boolean nHdpSendCameraList(int count, String devices);

    public static native boolean nHdpSendPrinterList(int count, String data);

    public static native int nUploadClientLog(String cmd, String uid, String fname, String key);

    public static native void nHdpAudioDevChangeEvent(boolean isCapture);

    /**
     * hDeviceList is an opaque long handle handed back to native code and not interpreted in Java.
     */
    public static native void nHdpUsbEnumDevice(long hDeviceList, int vendorId, int productId);

    public static native void nHdpUsbEventCallback(int vendorId, int productId, boolean isAdd);

    public static native void nHdpUsbNativeInit(boolean isTopApp);

    public static native boolean nHdpUsbIsEnable();

    public static native void nHdpInputJoyPadEvent(int joypad_id, int slot, int code, int value, int mSupportedEvbit,
        int propValue, int joy_stick_fun_id, int buttonInfoCheckSum, int joy_stick_fun_id2);

    public static native void nHdpInputJoyPadDevChanged(int joypad_id, int sig, int support_ff);

    public static native String nHdpJavaScriptObjectName();

    /**
     * The length travels separately from the array, so native code receives whatever count the
     * caller supplies.
     */
    public static native void nHdpClipboardChanged(byte[] clipboardData, int length);

    public static native void nHdpSetKeystorePath(String dataPath);

    public static native byte[] nHdpCbbEncode(String name, int num);

    public static native String nHdpCbbDecode(byte[] val, int num);

    public static native void nHdpWriteClientDump(String noticeMsg, String dataPath, String packageName);

    public static native void nHdpUsbSendEncoderBuffer(byte[] buf, int frame_number);
}
