package com.huawei.ahdp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.stub.WiServer;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.VmModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Another app using the in-process SDK against the stand-in WI server and the native stand-in:
 * init, login, desktop list, connect, disconnect. Run with {@code mvn -B test -Dtest=SdkExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void loginListConnectDisconnect() throws Exception {
        // The desktop machine that the launch ticket names, and the WI server that hands it out.
        ServerSocket desktop = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Properties data = new Properties();
        data.setProperty("desktop.alice-win.port", String.valueOf(desktop.getLocalPort()));
        WiServer wi = WiServer.start(0, data);
        Application app = RuntimeEnvironment.getApplication();
        VmService service = hostVmService(app);

        HwHdpSdk sdk = new HwHdpSdk();
        assertTrue(sdk.HdpInit(app, null));

        HdpLoginInfo login = new HdpLoginInfo();
        login.setAccessAddress(wi.url());
        login.setEnterpriseID("ws-1001");
        login.setUserName("alice");
        login.setPasswd("Alice#2024".toCharArray());
        HdpClientInfo client = new HdpClientInfo();
        client.setClientMac("02:00:00:00:00:01");
        LoginRSP rsp = sdk.HdpLogin(login, client);
        assertEquals(0, rsp.getResultCode());

        GetVMListRsp list = sdk.HdpGetVmList(rsp.getTokenId(), client);
        VmModel vm = list.getVms().get(0);
        assertEquals("Office Desktop", vm.getName());

        AtomicBoolean windowReady = new AtomicBoolean();
        List<Integer> states = new CopyOnWriteArrayList<>();
        assertEquals(0, sdk.HdpConnect(vm, rsp.getTokenId(), client, new HwHdpCallBack() {
            @Override
            public void onStartVmWindow() {
                windowReady.set(true); // a caller opens the session window here: HdpStartVmWindow
            }

            @Override
            public void onVmStateChanged(int state, int oldState, int err) {
                states.add(state);
            }
        }));
        idleUntil(() -> states.contains(HdpDefines.VM_CONNECTED));
        assertTrue(windowReady.get());

        sdk.HdpDisConnect();
        assertTrue(shadowOf(service).isStoppedBySelf());
        sdk.HdpUnInit();
        wi.stop();
        desktop.close();
    }

    /** The host's part: Android would create VmService and hand its binder to the SDK's bind. */
    static VmService hostVmService(Application app) {
        VmService service = Robolectric.buildService(VmService.class).create().get();
        Intent bind = new Intent(app, VmService.class).setAction(IVmService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, VmService.class), service.onBind(bind));
        return service;
    }

    /** Runs the main looper, where the bindings and the session callbacks arrive, until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
