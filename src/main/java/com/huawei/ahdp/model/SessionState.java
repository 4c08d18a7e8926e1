/*
 * Process-wide singleton that holds a native session handle and forwards input, display and bitmap
 * requests to LibHDP with it. The constructor loads the native libraries when getInstance first
 * runs. Each forwarding method checks nativePtr: when it is 0, most calls do nothing,
 * changeResolution returns false, sendCtrlAltDel and sendBackspace fall back to HdpNatives, and
 * sendWindowStatus only logs. KeyboardMapper sends its non-GEN2 keyboard and mouse events through
 * notifyKeyboard and notifyMouseEvent, so those events are dropped while nativePtr is 0.
 */
package com.huawei.ahdp.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.huawei.ahdp.service.LibHDP;

import java.util.List;

public class SessionState {
    private static SessionState instance;
    private boolean librariesLoaded = false;
    /**
     * Handle passed as the first argument to each LibHDP call; 0 means no session, and the
     * constructor starts it at 0.
     */
    private long nativePtr;
    private LibHDP.UIEventListener uiEventListener;

    /**
     * Synchronized so that concurrent first calls create the instance, and load the libraries,
     * only once.
     */
    public static synchronized SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    // Prevent instantiation of singleton
    private SessionState() {
        nativePtr = 0;
        uiEventListener = null;


        if (librariesLoaded) {
            return;
        }
            // c++_shared is loaded before AhdpBase. An UnsatisfiedLinkError is logged and
            // swallowed, so the singleton is still created.
            try {
                Log.i("SessionState", "HDPLOG: Being load AhdpBase");
                System.loadLibrary("c++_shared");
                System.loadLibrary("AhdpBase");
                librariesLoaded = true;
            } catch (UnsatisfiedLinkError error) {
                Log.e("SessionState", "HDPLOG: load Library Failed:" + error.getMessage());
            }
    }

    public boolean changeResolution(int width, int height) {
        if (nativePtr == 0) {
            return false;
        }
        return LibHDP.changeResolution(nativePtr, width, height);
    }

    public void clearLastBitmap() {
        if (nativePtr == 0) {
            return;
        }
        LibHDP.clearLastBitmap(nativePtr);
    }

    public void enableFps(boolean enable) {
        if (nativePtr == 0) {
            return;
        }
        LibHDP.enableFps(nativePtr, enable);
    }

    public void getRunningAppList() {
        if (nativePtr == 0) {
            return;
        }
        LibHDP.getRunningAppList(nativePtr);
    }

    public LibHDP.UIEventListener getUiEventListener() {
        return uiEventListener;
    }

    /**
     * Created once by fetchCacheBitmap and reused after that; getLastBitmap returns null until
     * then.
     */
    Bitmap lastBitmap = null;

    public Bitmap getLastBitmap() {
        return lastBitmap;
    }

    /**
     * The bitmap is created only on the first call made while nativePtr is nonzero, at that call's
     * size. Later calls ignore width and height and pass the existing size: a bitmap made at
     * 1920x1080 is still passed as 1920 by 1080 when a later call asks for 1280x720.
     */
    public void fetchCacheBitmap(int width, int height) {
        if (nativePtr == 0) {
            return;
        }
        if (lastBitmap == null) {
            lastBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        LibHDP.fetchCacheBitmap(nativePtr, lastBitmap, lastBitmap.getWidth(), lastBitmap.getHeight());
    }

    public void injectTouchToServer(List touchPoints, float x, float y) {
        if (nativePtr == 0) {
            return;
        }
        LibHDP.injectTouchToServer(nativePtr, touchPoints, x, y);
    }

    public void insertUnicode(short unicode, int flags) {
        if (nativePtr == 0) {
            return;
        }
        LibHDP.insertUnicode(nativePtr, unicode, flags);
    }

    /**
     * With no session handle, this goes to HdpNatives instead of being dropped.
     */
    public void sendCtrlAltDel() {
        if (nativePtr != 0) {
            LibHDP.sendCtrlAltDel(nativePtr);
        } else {
            HdpNatives.nHdpInputCtrlAltDel();
        }
    }

    public void notifyJoyPad(int event, int button, int x, int y, int data) {
        if (nativePtr != 0) {
            LibHDP.notifyJoyPad(nativePtr, event, button, x, y, data);
        }
    }

    public void notifyMouseEvent(int mouseEvent, int mouseButton, int posX, int posY, int mouseData) {
        if (nativePtr != 0) {
            LibHDP.notifyMouseEvent(nativePtr, mouseEvent, mouseButton, posX, posY, mouseData);
        }
    }

    public void notifyKeyboard(int keyCode, int action) {
        if (nativePtr != 0) {
            LibHDP.notifyKeyboard(nativePtr, keyCode, action);
        }
    }

    public void requestCaretInfo(int reqType) {
        if (nativePtr == 0) {
            return;
        }
        LibHDP.requestCaretInfo(nativePtr, reqType);
    }

    /**
     * Same fallback to HdpNatives as sendCtrlAltDel when nativePtr is 0.
     */
    public void sendBackspace(int flag) {
        if (nativePtr != 0) {
            LibHDP.sendBackspace(nativePtr, flag);
        } else {
            HdpNatives.nHdpInputBackSpace(flag);
        }
    }

    public void sendLanguageInfo(int languageId) {
        if (nativePtr == 0) {
            return;
        }
        LibHDP.sendLanguageInfo(nativePtr, languageId);
    }

    /**
     * Logs instead of sending when nativePtr is 0.
     */
    public void sendWindowStatus(boolean windowStatus) {
        if (nativePtr != 0) {
            com.huawei.ahdp.utils.Log.i("SessionState", "mNtvPtr != 0, sendWindowStatusToServer");
            LibHDP.sendWindowStatusToServer(nativePtr, windowStatus);
        } else {
            com.huawei.ahdp.utils.Log.i("SessionState", "sendWindowStatusToServer failed! mNtvPtr == 0");
        }
    }

    public void setDisplayInfo(int width, int height, double scale) {
        if (nativePtr != 0) {
            LibHDP.setDisplayInfo(nativePtr, width, height, scale);
        }
    }

    public void setRailWindowActive(int winId) {
        if (nativePtr == 0) {
            return;
        }
        LibHDP.setRailWindowActive(nativePtr, winId);
    }

    public void setUiEventListener(LibHDP.UIEventListener listener) {
        uiEventListener = listener;
    }
}
