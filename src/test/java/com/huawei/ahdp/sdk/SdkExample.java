package com.huawei.ahdp.sdk;

import static com.huawei.ahdp.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.huawei.ahdp.TestHost;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.stub.WiServer;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.VmModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // The host's part: Android would create VmService and hand its binder to the SDK's bind.
        VmService service = TestHost.hostVmService();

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
        // The bindings and the session callbacks arrive on the main looper, which the host runs.
        await(() -> states.contains(HdpDefines.VM_CONNECTED) ? true : null);
        assertTrue(windowReady.get());

        sdk.HdpDisConnect();
        assertTrue(shadowOf(service).isStoppedBySelf());
        sdk.HdpUnInit();
        wi.stop();
        desktop.close();
    }
}
