package com.huawei.ahdp.session;

import static com.huawei.ahdp.TestHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.huawei.ahdp.TestHost;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.sdk.HwHdpCallBack;
import com.huawei.ahdp.sdk.HwHdpServiceMgr;
import com.huawei.ahdp.utils.Log;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens a session window as the main side does (the SDK's service manager, the real VmService
 * and the native stand-in connecting to a local desktop port) and reads back what reached the
 * native input calls: the stand-in writes each call to the client log. A rule: each test gets its
 * own session, ended after it.
 */
public class InputSessionFixture extends ExternalResource {
    public ServerSocket desktop;

    public Application app;

    public VmService service;

    public HwHdpServiceMgr manager;

    public Activity portal;

    /**
     * The states the main side was told, as {state, arg, argVal}.
     */
    public final List<int[]> states = new CopyOnWriteArrayList<>();

    /**
     * The request with which the main side opened the last window.
     */
    public ShadowActivity.IntentForResult windowRequest;

    public ActivityController<VmWindowActivity> windowController;

    private File logFile;

    private long logMark;

    @Override
    protected void before() throws Exception {
        desktop = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        app = RuntimeEnvironment.getApplication();
        service = TestHost.hostVmService();
        TestHost.hostMemCacheService();
        portal = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new HwHdpServiceMgr(app);
        manager.init();
        manager.setCallBack(new HwHdpCallBack() {
            @Override
            public void onStartVmWindow() {
                manager.startVmWindow(new Intent(portal, VmWindowActivity.class).putExtra("token_id", "T-1"), portal);
            }

            @Override
            public void onVmStateChanged(int state, int arg, int argVal) {
                states.add(new int[] {state, arg, argVal});
            }
        });
        Log.initLog(app.getFilesDir().getAbsolutePath(), app);
        logFile = new File(Log.getLogCatFilePath());
    }

    @Override
    protected void after() {
        // The window ends as the system ends it, which lets go of the process-wide keyboard
        // manager too.
        if (windowController != null && !windowController.get().isDestroyed()) {
            windowController.pause().stop().destroy();
        }
        HdpNativeCall.getInstance().setCloudClientListener(null);
        service.stopVm(false);
        try {
            desktop.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The launch string of a desktop at the local desktop port; extra adds or names more.
     */
    public String launch(String extra) {
        return "hwcloud://localhost/useGw=0&loginTicket=T1&clientAuth=0&vmIp=127.0.0.1&vmPort="
                + desktop.getLocalPort() + (extra.contains("vmName=") ? "" : "&vmName=desk-1") + extra;
    }

    public VmWindowActivity openSession() throws Exception {
        return openSession("");
    }

    /**
     * Launches, opens the window the main side starts and hands it its surface as the system does.
     */
    public VmWindowActivity openSession(String extra) throws Exception {
        manager.hdpConnect("https://wi.example", launch(extra));
        windowRequest = await(() -> shadowOf(portal).getNextStartedActivityForResult());
        windowController = Robolectric.buildActivity(VmWindowActivity.class, windowRequest.intent).setup();
        VmWindowActivity window = windowController.get();
        HdpSurfaceView surfaceView = await(window::getSurfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(new CanvasHolder(surfaceView.getHolder()));
        }
        // The window's layout timer (200 ms of real time) applies the screen's resolution once; it
        // fires here, so that its call to the natives comes before the mark.
        await(() -> window.getTimerHandler().isInTimer() ? null : true);
        idle();
        markLog();
        return window;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Later calls of nativeInput see only what reached the natives after this point.
     */
    public void markLog() {
        logMark = logFile.length();
    }

    /**
     * The native input calls made since the last mark, as the stand-in logs them ("key vk 0x41
     * down (action 5), locks 0", "mouse event 0 button 1 ...", "joypad 7 buttons=...").
     */
    public List<String> nativeInput() throws IOException {
        List<String> calls = new ArrayList<>();
        try (RandomAccessFile file = new RandomAccessFile(logFile, "r")) {
            file.seek(logMark);
            byte[] bytes = new byte[(int) (file.length() - logMark)];
            file.readFully(bytes);
            for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
                for (String tag : new String[] {" HdpNatives: ", " HdpPluginNatives: "}) {
                    int at = line.indexOf(tag);
                    if (at >= 0) {
                        calls.add(line.substring(at + tag.length()));
                    }
                }
            }
        }
        return calls;
    }

    /**
     * Calls a callback of HdpNativeCall as the native engine does, then lets the window react.
     */
    public static void nativeCall(String name, Object... args) throws Exception {
        engineCall(HdpNativeCall.class, name, args);
        idle();
    }

    /**
     * Calls a callback of HdpPluginNativeCall as the native engine does and gives its answer; the
     * plugins that answer are those the window made.
     */
    public static Object pluginCall(String name, Object... args) {
        return engineCall(HdpPluginNativeCall.class, name, args);
    }

    private static Object engineCall(Class<?> callbacks, String name, Object... args) {
        for (Method method : callbacks.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no callback " + name);
    }

    /**
     * The surface the system creates for the window: a canvas stands in for its buffer.
     */
    private static final class CanvasHolder implements SurfaceHolder {
        private final SurfaceHolder holder;

        private final Bitmap buffer = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);

        CanvasHolder(SurfaceHolder holder) {
            this.holder = holder;
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(buffer);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Surface getSurface() {
            return holder.getSurface();
        }

        @Override
        public void addCallback(Callback callback) {
            holder.addCallback(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            holder.removeCallback(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
            holder.setFixedSize(width, height);
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return holder.getSurfaceFrame();
        }
    }
}
