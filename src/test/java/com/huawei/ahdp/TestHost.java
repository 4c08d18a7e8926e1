package com.huawei.ahdp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.huawei.ahdp.clipboard.IMemCacheService;
import com.huawei.ahdp.clipboard.MemCacheService;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

/**
 * The host's part that Robolectric leaves to the tests: Android would create the app's bound
 * services and hand their binders to the app's bind intents, and would run the main looper while
 * the app's worker threads answer.
 */
public final class TestHost {
    private TestHost() {
    }

    /**
     * The main process' clipboard cache, bound by every screen of the app.
     */
    public static void hostMemCacheService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, MemCacheService.class).setAction(IMemCacheService.class.getName());
        MemCacheService service = Robolectric.buildService(MemCacheService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MemCacheService.class), service.onBind(bind));
    }

    /**
     * The VM process' session service, bound by the main side and the SDK (remote binder) and by
     * the session window (local binder).
     */
    public static VmService hostVmService() {
        Application app = RuntimeEnvironment.getApplication();
        VmService service = Robolectric.buildService(VmService.class).create().get();
        for (String action : new String[] {IVmService.class.getName(), VmService.class.getName()}) {
            Intent bind = new Intent(app, VmService.class).setAction(action);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, VmService.class), service.onBind(bind));
        }
        return service;
    }

    /** Runs the main looper until the condition gives a value. */
    public static <T> T await(Supplier<T> condition) {
        return await(condition, 15000);
    }

    public static <T> T await(Supplier<T> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
