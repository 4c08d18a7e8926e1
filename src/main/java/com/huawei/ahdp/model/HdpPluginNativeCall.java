/*
 * Routes calls made by name into app-side handlers, one handler for each feature area: USB, audio,
 * joypad, printer, camera, API redirection, file sharing, file-descriptor redirection, metrics and
 * clipboard. A lazily created singleton exposes setters that store each handler in a static field.
 * Private static dispatch methods forward each call to the matching handler. Because the fields
 * are static, every instance shares the same ten slots, and a later setter call replaces the
 * earlier handler. A handler must be registered before its dispatch methods run; otherwise they
 * fall back to doing nothing or returning null, -1, an empty string or {0, 0}, and some of them
 * log an error.
 */
package com.huawei.ahdp.model;

import android.util.Log;

public class HdpPluginNativeCall {
    private static final String TAG = "HdpPluginNative";
    /**
     * Created by the first getInstance call and never reset here, so later calls return the same
     * object.
     */
    private static HdpPluginNativeCall mInstance = null;

    /**
     * Each slot stays null until its setter runs, and passing null to a setter empties it again,
     * which sends dispatch back to its fallback.
     */
    private static UsbListener usbListener = null;
    private static AudioListener audioListener = null;
    private static JoypadListener joypadListener = null;
    private static PrinterListener printerListener = null;
    private static CameraListener cameraListener = null;
    private static ApiRedirListener apiRedirListener = null;
    private static FileShareListener fileShareListener = null;
    private static FdRedirListener fdRedirListener = null;
    private static MetricsListener metricsListener = null;
    private static ClipboardListener clipboardListener = null;

    /**
     * The path queries are forwarded by dispatch methods that return null when this handler is
     * missing, so native-side paths can be null.
     */
    public interface ApiRedirListener {
        String retrievePackageName();

        String rpcLibPath();

        String skfLibPath();

        void ensurePackageFolder();

        String rpcExePath(String name, String version);

        void updateModuleFile(String file);
    }

    /**
     * When no handler is set, dispatch substitutes a two-entry array of zeros; otherwise it passes
     * on whatever array the handler returns, unchecked.
     */
    public interface AudioListener {
        int[] onRequestNativePlayFormot();
    }

    public interface CameraListener {
        void onEnumCameraList();

        void onSetCameraResolution(int w, int h, int fps);

        void onStartCamera(int camera_index);

        void onPauseCamera(int camera_index);
    }

    public interface ClipboardListener {
        void onSetClipboardData(byte[] data);
    }

    /**
     * Every result is an int, and dispatch returns -1 without logging when this handler is absent.
     */
    public interface FdRedirListener {
        int onOpenFileDescriptor(String fname, String mode);

        int onDeleteFile(String fname);

        int onCreateFile(String fname, String mode);

        int onRenameFile(String fromPath, String toPath);

        int onRequestStoragePermission(String action);
    }

    public interface FileShareListener {
        String getDefaultPath();
    }

    public interface JoypadListener {
        void onEnumJoypadList();

        void onVibrateJoypad(int l_joypad_id, int l_strong_magnitude, int l_weak_magnitude, int l_duration_ms);
    }

    public interface MetricsListener {
        String getMetricsConfigPath();
    }

    public interface PrinterListener {
        void onEnumPrinterList();

        void onSetPrintJobInfo(String jobName, String printerName, int vIsPS, int vIsLandscape, int vIsDuplex,
            int vPageSize, int vPageRotation, int vMediaType, int vResolutionX, int vPaperSource);

        void onSetPrintBuffer(int size, byte[] data);
    }

    /**
     * Covers device listing, device path queries and monitoring together with media codec setup,
     * encoding and release, so one registration serves all of them.
     */
    public interface UsbListener {
        void onUsbUpdateList(boolean[] enableUrb, int[] vendorId, int[] productId);

        void onUsbUpdatePolicy(boolean keepAudio);

        int ucGetFd(String device);

        void initMediaCodec(int w, int h, int ts, int fr);

        int ucGetDeviceList(long deviceListHandle);

        String ucRetrieveDeviceName(String dPath, int type);

        void ucStartMonitor();

        void ucStopMonitor();

        void runH264Encode(byte[] data, int size);

        void releaseMediaCodec();
    }

    /**
     * Synchronized so that two threads racing on the first call cannot create two instances.
     */
    public static synchronized HdpPluginNativeCall getInstance() {
        if (mInstance == null) {
            mInstance = new HdpPluginNativeCall();
        }
        return mInstance;
    }

    /**
     * Like every setter below, it writes a shared static slot, so the handler serves all dispatch
     * calls no matter which instance registered it.
     */
    public void SetUsbListerner(UsbListener theUsbListener) {
        usbListener = theUsbListener;
    }

    public void SetAudioListener(AudioListener AudioListener) {
        audioListener = AudioListener;
    }

    public void SetPrinterListener(PrinterListener theListener) {
        printerListener = theListener;
    }

    public void setJoypadListener(JoypadListener theJoypadListener) {
        joypadListener = theJoypadListener;
    }

    public void SetCameraListener(CameraListener theCameraListener) {
        cameraListener = theCameraListener;
    }

    public void SetFileShareListener(FileShareListener theFileShareListener) {
        fileShareListener = theFileShareListener;
    }

    public void SetMetricsListener(MetricsListener theMetricsListener) {
        metricsListener = theMetricsListener;
    }

    public void SetApiRedirListener(ApiRedirListener theApiRedirListener) {
        apiRedirListener = theApiRedirListener;
    }

    public void SetFdRedirListener(FdRedirListener theFdRedirListener) {
        fdRedirListener = theFdRedirListener;
    }

    public void SetClipboardListener(ClipboardListener theClipboardListener) {
        clipboardListener = theClipboardListener;
    }

    /**
     * The private static methods from here on have no Java callers in this class, so they can only
     * be reached by lookup on name and signature, through reflection or JNI; renaming one or
     * changing its parameter types breaks that lookup. Camera start, pause and resolution calls
     * are dropped silently when no handler is set, while onEnumCameraList logs.
     */
    private static void onStartCamera(int camera_index) {
        if (cameraListener != null) {
            cameraListener.onStartCamera(camera_index);
        }
    }

    private static void onPauseCamera(int camera_index) {
        if (cameraListener != null) {
            cameraListener.onPauseCamera(camera_index);
        }
    }

    private static void onSetCameraResolution(int w, int h, int fps) {
        if (cameraListener != null) {
            cameraListener.onSetCameraResolution(w, h, fps);
        }
    }

    private static void onEnumCameraList() {
        if (cameraListener != null) {
            cameraListener.onEnumCameraList();
        } else {
            Log.e(TAG, "cameraListener is null");
        }
    }

    private static void onEnumPrinterList() {
        if (printerListener != null) {
            printerListener.onEnumPrinterList();
        }
    }

    /**
     * All ten values are forwarded in the same order the handler declares them; without a printer
     * handler the job info is dropped silently.
     */
    private static void onSetPrintJobInfo(
        String jobName,
        String printerName,
        int vIsPS,
        int vIsLandscape,
        int vIsDuplex,
        int vPageSize,
        int vPageRotation,
        int vMediaType,
        int vResolutionX,
        int vPaperSource) {
        if (printerListener != null) {
            printerListener.onSetPrintJobInfo(jobName, printerName, vIsPS, vIsLandscape, vIsDuplex, vPageSize,
                vPageRotation, vMediaType, vResolutionX, vPaperSource);
        }
    }

    /**
     * size and data are forwarded separately and not compared with data.length here.
     */
    private static void onSetPrintBuffer(int size, byte[] data) {
        if (printerListener != null) {
            printerListener.onSetPrintBuffer(size, data);
        }
    }

    private static void onEnumJoypadList() {
        if (joypadListener != null) {
            joypadListener.onEnumJoypadList();
        } else {
            Log.e(TAG, "joypadListener is null");
        }
    }

    /**
     * The arguments map by position: leftMotorValue becomes the handler's strong magnitude,
     * rightMotorValue the weak magnitude, and time the duration in milliseconds.
     */
    private static void onVibrateJoypad(int joypad_id, int leftMotorValue, int rightMotorValue, int time) {
        if (joypadListener != null) {
            joypadListener.onVibrateJoypad(joypad_id, leftMotorValue, rightMotorValue, time);
        } else {
            Log.e(TAG, "joypadListener is null");
        }
    }

    /**
     * Clipboard data is discarded without a log when no handler is set.
     */
    private static void onSetClipboardData(byte[] clipboardData) {
        if (clipboardListener != null) {
            clipboardListener.onSetClipboardData(clipboardData);
        }
    }

    private static void onUsbUpdateList(boolean[] enableUrb, int[] vendorId, int[] productId) {
        if (usbListener != null) {
            usbListener.onUsbUpdateList(enableUrb, vendorId, productId);
        } else {
            Log.e(TAG, "usbListener is null. onUsbUpdateList failed");
        }
    }

    private static void onUsbUpdatePolicy(boolean keepAudio) {
        if (usbListener != null) {
            usbListener.onUsbUpdatePolicy(keepAudio);
        } else {
            Log.e(TAG, "usbListener is null. onUsbPolicyUpdate failed");
        }
    }

    /**
     * result starts at null, so a missing handler yields null after the error log.
     */
    private static String retrievePackageName() {
        String result = null;
        if (apiRedirListener != null) {
            result = apiRedirListener.retrievePackageName();
        } else {
            Log.e(TAG, "apiRedirListener is null. retrievePackageName failed");
        }
        return result;
    }

    private static String skfLibPath() {
        String result = null;
        if (apiRedirListener != null) {
            result = apiRedirListener.skfLibPath();
        } else {
            // The log text names myMod instead of the method, so search logs for that label.
            Log.e(TAG, "apiRedirListener is null. myMod failed");
        }
        return result;
    }

    private static String rpcLibPath() {
        String result = null;
        if (apiRedirListener != null) {
            result = apiRedirListener.rpcLibPath();
        } else {
            // The log text here says myLib.
            Log.e(TAG, "apiRedirListener is null. myLib failed");
        }
        return result;
    }

    private static void ensurePackageFolder() {
        if (apiRedirListener != null) {
            apiRedirListener.ensurePackageFolder();
        } else {
            Log.e(TAG, "apiRedirListener is null. ensurePackageFolder failed");
        }
    }

    private static String rpcExePath(String name, String version) {
        String result = null;
        if (apiRedirListener != null) {
            result = apiRedirListener.rpcExePath(name, version);
        } else {
            // The log text here says myExe.
            Log.e(TAG, "apiRedirListener is null. myExe failed");
        }
        return result;
    }

    /**
     * Returns -1 when no handler exists; a handler that itself returns -1 looks the same to the
     * caller.
     */
    private static int onCreateFile(String fname, String mode) {
        if (fdRedirListener != null) {
            return fdRedirListener.onCreateFile(fname, mode);
        }
        return -1;
    }

    private static int onDeleteFile(String fname) {
        if (fdRedirListener != null) {
            return fdRedirListener.onDeleteFile(fname);
        }
        return -1;
    }

    private static int onOpenFileDescriptor(String fname, String mode) {
        if (fdRedirListener != null) {
            return fdRedirListener.onOpenFileDescriptor(fname, mode);
        }
        return -1;
    }

    private static int onRenameFile(String fromPath, String toPath) {
        if (fdRedirListener != null) {
            return fdRedirListener.onRenameFile(fromPath, toPath);
        }
        return -1;
    }

    private static int onRequestStoragePermission(String action) {
        if (fdRedirListener != null) {
            return fdRedirListener.onRequestStoragePermission(action);
        }
        return -1;
    }

    /**
     * Nothing is returned, so the caller gets no sign of a missing handler beyond the log line.
     */
    private static void updateModuleFile(String file) {
        if (apiRedirListener != null) {
            apiRedirListener.updateModuleFile(file);
        } else {
            Log.e(TAG, "apiRedirListener is null. updateModuleFile failed");
        }
    }

    private static String getDefaultPath() {
        String result = null;
        if (fileShareListener != null) {
            result = fileShareListener.getDefaultPath();
        } else {
            Log.e(TAG, "fileShareListener is null. getDefaultPath failed");
        }
        return result;
    }

    private static void releaseMediaCodec() {
        if (usbListener != null) {
            usbListener.releaseMediaCodec();
        } else {
            Log.e(TAG, "usbListener is null. releaseMediaCodec failed");
        }
    }

    /**
     * The buffer and frame_number pass through unchanged as the handler's data and size arguments.
     */
    private static void runH264Encode(byte[] buf, int frame_number) {
        if (usbListener != null) {
            usbListener.runH264Encode(buf, frame_number);
        } else {
            Log.e(TAG, "usbListener is null. runH264Encode failed");
        }
    }

    /**
     * The long handle is passed through as is, and -1 is returned when no handler is registered.
     */
    private static int ucGetDeviceList(long hDeviceList) {
        int result = -1;
        if (usbListener != null) {
            result = usbListener.ucGetDeviceList(hDeviceList);
        } else {
            Log.e(TAG, "usbListener is null. ucGetDeviceList failed");
        }
        return result;
    }

    private static int ucGetFd(String strDevPath) {
        int result = -1;
        if (usbListener != null) {
            result = usbListener.ucGetFd(strDevPath);
        } else {
            Log.e(TAG, "usbListener is null. ucGetFd failed");
        }
        return result;
    }

    /**
     * Width, height and the ts and fr values are forwarded unchanged; without a handler the codec
     * is not set up, and later encode calls only log.
     */
    private static void initMediaCodec(int w, int h, int ts, int fr) {
        if (usbListener != null) {
            usbListener.initMediaCodec(w, h, ts, fr);
        } else {
            Log.e(TAG, "usbListener is null. initMediaCodec failed");
        }
    }

    private static String ucRetrieveDeviceName(String dPath, int type) {
        // Unlike the other string dispatchers, the fallback is an empty string rather than null.
        String result = "";
        if (usbListener != null) {
            result = usbListener.ucRetrieveDeviceName(dPath, type);
        } else {
            Log.e(TAG, "usbListener is null. ucRetrieveDeviceName failed");
        }
        return result;
    }

    private static int[] onRequestNativePlayFormot() {
        // Defaults to {0, 0}; a registered handler's array replaces it entirely, whatever its
        // length.
        int[] result = {0, 0};
        if (audioListener != null) {
            result = audioListener.onRequestNativePlayFormot();
        } else {
            Log.e(TAG, "audioListener is null. onRequestNativePlayFormot failed");
        }
        return result;
    }

    /**
     * Start and stop are forwarded independently; nothing here tracks whether monitoring is
     * already running.
     */
    private static void ucStartMonitor() {
        if (usbListener != null) {
            usbListener.ucStartMonitor();
        } else {
            Log.e(TAG, "usbListener is null. ucStartMonitor failed");
        }
    }

    private static void ucStopMonitor() {
        if (usbListener != null) {
            usbListener.ucStopMonitor();
        } else {
            Log.e(TAG, "usbListener is null. ucStopMonitor failed");
        }
    }

    /**
     * Returns null after logging when no metrics handler exists.
     */
    private static String getMetricsConfigPath() {
        if (metricsListener != null) {
            return metricsListener.getMetricsConfigPath();
        } else {
            Log.e(TAG, "metricsListener is null");
            return null;
        }
    }
}
