/*
 * Declares the static native entry points that the Java side uses to drive the remote-desktop
 * core: starting and stopping the client and apps, handing surfaces over, changing resolution,
 * sending keyboard, mouse, touch and language input, and shared-space control. Three plain mutable
 * holders travel with some of these calls. HdpSettings goes to nHdpSetHdpSettings, DisplaySettings
 * to nHdpSetDisplaySettings and InputMouseData to nHdpInputMouseEvent. Calling any native method
 * before a library that provides it is loaded throws UnsatisfiedLinkError;
 * HdpNativeCall.getInstance is where this code loads one.
 */
package com.huawei.ahdp.model;

import android.view.Surface;

import com.huawei.ahdp.sdk.HdpSharedConfig;

import java.util.List;

public class HdpNatives {
    /**
     * Each lock flag occupies its own bit (1, 2, 4), so every combination has a unique value: caps
     * lock plus scroll lock is 1 | 4 = 5. A value of this form fits the lockState parameter of
     * nHdpInputKeyboardEvent.
     */
    public static final int CAPS_LOCK_ON = 1;
    public static final int NUM_LOCK_ON = 1 << 1;
    public static final int SCROLL_LOCK_ON = 1 << 2;

    /**
     * The private constructor means the class is never instantiated and serves only as a namespace
     * for static natives and nested types.
     */
    private HdpNatives() {
    }

    /**
     * The result comes straight from native code; this Java layer adds no checks on width or
     * height.
     */
    public static native boolean nHdpChangeResolution(int width, int height);

    public static native void nHdpCreateMainSurface(Surface surface, int width);

    public static native void nHdpCreateVideoSurface(Surface surface, int width);

    public static native void nHdpInputBackSpace(int count);

    public static native void nHdpInputCtrlAltDel();

    /**
     * A Java short holds one UTF-16 code unit, so a character outside the Basic Multilingual Plane
     * cannot be passed as a single value here.
     */
    public static native void nHdpInputInsertUnicode(short unicode, int count);

    public static native void nHdpInputKeyboardEvent(int keyCode, int action, int lockState);

    /**
     * The holder is passed as one object rather than as separate ints, so all of its fields should
     * be set before the call.
     */
    public static native void nHdpInputMouseEvent(HdpNatives.InputMouseData mouseData);

    /**
     * The List is raw, so the compiler does not check the element type of touchPoints.
     */
    public static native void nHdpInputTouchEvent(List touchPoints, float scaleX, float scaleY);

    public static native void nHdpReleaseMainSurface();

    public static native void nHdpReleaseVideoSurface();

    public static native void nHdpSendLanguageInfo(int language);

    public static native void nHdpSetDisplaySettings(HdpNatives.DisplaySettings settings);

    public static native void nHdpSetHdpSettings(HdpNatives.HdpSettings settings);

    /**
     * Unlike the other start calls, this one returns a String from native code, and its stop
     * counterpart returns an int.
     */
    public static native String nHdpStartSharedSpace(HdpSharedConfig config, String options);

    public static native int nHdpStopSharedSpace();

    public static native void nPostAppWindowEvent(int windowId, int event);

    public static native void nStartHdpApp(String appInfo);

    public static native void nStartHdpClient(String config);

    public static native void nStopHdpClient();

    /**
     * A mutable holder with no validation: every field keeps its Java default (0, false or null)
     * until its setter runs, and those defaults are what nHdpSetHdpSettings receives for anything
     * left unset.
     */
    public static class HdpSettings {
        /**
         * The enable flags are package-private, so classes in this package can read them directly
         * even though only some have getters.
         */
        boolean enableFps;
        boolean enableNetDelay;
        private String filesPath;
        private String logPath;
        private int netType;
        private String proxyCredentials;
        private int proxyEnable;
        private String proxyHostname;
        private int proxyPort;
        private String sdcardPath;
        private int shareScreenAutoconnEnable;
        private int shareScreenEncryptedEnable;
        private int shareScreenRecepEnable;
        private int shareScreenReuse;
        private String teacherTcIp;
        private String vagCertPath;
        boolean enableTrackerDecoder;
        boolean enableMediaCodec;

        public HdpSettings() {
        }

        public int getNetType() {
            return this.netType;
        }

        public String getProxyCredentials() {
            return this.proxyCredentials;
        }

        public int getProxyEnable() {
            return this.proxyEnable;
        }

        public String getProxyHostname() {
            return this.proxyHostname;
        }

        public int getProxyPort() {
            return this.proxyPort;
        }

        public int getShareScreenAutoconnEnable() {
            return this.shareScreenAutoconnEnable;
        }

        public int getShareScreenEncryptedEnable() {
            return this.shareScreenEncryptedEnable;
        }

        public int getShareScreenRecepEnable() {
            return this.shareScreenRecepEnable;
        }

        public int getShareScreenReuse() {
            return this.shareScreenReuse;
        }

        public String getTeacherTcIp() {
            return this.teacherTcIp;
        }

        public String getVagCertPath() {
            return this.vagCertPath;
        }

        public boolean isEnableMediaCodec() {
            return this.enableMediaCodec;
        }

        public void setEnableFps(boolean enableFps) {
            this.enableFps = enableFps;
        }

        public void setEnableMediaCodec(boolean enableMediaCodec) {
            this.enableMediaCodec = enableMediaCodec;
        }

        public void setEnableNetDelay(boolean enableNetDelay) {

            this.enableNetDelay = enableNetDelay;
        }

        public void setEnableTrackerDecoder(boolean enableTrackerDecoder) {

             this.enableTrackerDecoder = enableTrackerDecoder;
        }

        public void setFilesPath(String filesPath) {

            this.filesPath = filesPath;
        }

        public void setLogPath(String logPath) {

            this.logPath = logPath;
        }

        public void setNetType(int netType) {

            this.netType = netType;
        }

        public void setProxyCredentials(String proxyCredentials)
        {
            this.proxyCredentials = proxyCredentials;
        }

        public void setProxyEnable(int proxyEnable)
        {
            this.proxyEnable = proxyEnable;
        }

        public void setProxyHostname(String hostName)
        {
            this.proxyHostname = hostName;
        }

        public void setProxyPort(int proxyPort)
        {
            this.proxyPort = proxyPort;
        }

        public void setSdcardPath(String cardPath)
        {
            this.sdcardPath = cardPath;
        }

        public void setShareScreenAutoconnEnable(int autoconnEnable)
        {
            this.shareScreenAutoconnEnable = autoconnEnable;
        }

        public void setShareScreenEncryptedEnable(int encryptedEnable)
        {
            this.shareScreenEncryptedEnable = encryptedEnable;
        }

        public void setShareScreenRecepEnable(int recepEnable)
        {
            this.shareScreenRecepEnable = recepEnable;
        }

        public void setShareScreenReuse(int screenReuse)
        {
            this.shareScreenReuse = screenReuse;
        }

        public void setTeacherTcIp(String teacherTcIp)
        {
            this.teacherTcIp = teacherTcIp;
        }

        public void setVagCertPath(String vagCertPath)
        {
            this.vagCertPath = vagCertPath;
        }
    }

    /**
     * A mutable holder for one mouse event with plain getters and setters; every field defaults to
     * 0 until set, and nothing checks ranges or how the fields combine.
     */
    public static class InputMouseData {
        private int mouseButton;
        private int mouseData;
        private int mouseEvent;
        private int mousePosMode;
        private int posX;
        private int posY;
        private int relPosX;
        private int relPosY;

        public int getMouseButton() {
            return this.mouseButton;
        }

        public int getMouseData() {
            return this.mouseData;
        }

        public int getMouseEvent() {
            return this.mouseEvent;
        }

        public int getMousePosMode() {
            return this.mousePosMode;
        }

        public int getPosX() {
            return this.posX;
        }

        public int getPosY() {
            return this.posY;
        }

        public int getRelPosX() {
            return this.relPosX;
        }

        public int getRelPosY() {
            return this.relPosY;
        }

        public void setMouseButton(int mouseButton) {
            this.mouseButton = mouseButton;
        }

        public void setMouseData(int mouseData) {

            this.mouseData = mouseData;
        }

        public void setMouseEvent(int mouseEvent) {

            this.mouseEvent = mouseEvent;
        }

        public void setMousePosMode(int mousePosMode) {

            this.mousePosMode = mousePosMode;
        }

        public void setPosX(int posX) {

            this.posX = posX;
        }

        public void setPosY(int posY) {

            this.posY = posY;
        }

        public void setRelPosX(int x) {

            this.relPosX = x;
        }

        public void setRelPosY(int y) {

            this.relPosY = y;
        }
    }

    /**
     * Display holder passed to nHdpSetDisplaySettings; fields are package-private and default to 0
     * or false. useHwH264Decode and useHwH265Decode have setters but no getters in Java.
     */
    public static class DisplaySettings {
        int density;
        int height;
        boolean useHwH264Decode;
        boolean useHwH265Decode;
        boolean useMediaCodec;
        int width;

        public int getDensity() {

            return this.density;
        }

        public int getHeight() {

            return this.height;
        }

        public int getWidth() {

            return this.width;
        }

        /**
         * This is the only decoder flag in this class with a Java getter.
         */
        public boolean isUseMediaCodec() {
            return this.useMediaCodec;
        }

        public void setDensity(int density) {

            this.density = density;
        }

        public void setHeight(int height) {

            this.height = height;
        }

        public void setUseHwH264Decode(boolean hwH264Decode) {

            this.useHwH264Decode = hwH264Decode;
        }

        public void setUseHwH265Decode(boolean hwH265Decode) {

            this.useHwH265Decode = hwH265Decode;
        }

        public void setUseMediaCodec(boolean useMediaCodec) {

            this.useMediaCodec = useMediaCodec;
        }

        public void setWidth(int width) {

            this.width = width;
        }
    }
}
