/*
 * Exercises the SDK facade against a loopback server socket acting as the desktop, a local WI
 * server and the VmService the test host provides. setUp starts these and initializes the SDK.
 * tearDown disconnects, uninitializes and stops both servers, in that order, after every test. The
 * tests check that uninit unbinds the session service with and without a prior disconnect, that a
 * wrong password is reported, that a launch string opens the session window for result, and that a
 * shared space starts and stops on a running session.
 */
package com.huawei.ahdp.sdk;

import static com.huawei.ahdp.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.huawei.ahdp.TestHost;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.stub.WiServer;
import com.huawei.ahdp.wi.cs.LoginRSP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class HwHdpSdkTest {
    private ServerSocket desktop;
    private WiServer wi;
    private Application app;
    private VmService service;
    private final HwHdpSdk sdk = new HwHdpSdk();
    private final AtomicBoolean ready = new AtomicBoolean();
    /**
     * Only the window-start callback matters. It sets ready, which the tests await before they use
     * the session.
     */
    private final HwHdpCallBack callBack = new HwHdpCallBack() {
        @Override
        public void onStartVmWindow() {
            ready.set(true);
        }

        @Override
        public void onVmStateChanged(int state, int oldState, int err) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, and launchCommand names that port as the desktop's vmPort.
        desktop = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        wi = WiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        service = TestHost.hostVmService();
        sdk.HdpInit(app, null);
    }

    @After
    public void tearDown() throws Exception {
        // These run after every test, so tests that already disconnected or uninitialized call
        // them a second time.
        sdk.HdpDisConnect();
        sdk.HdpUnInit();
        wi.stop();
        desktop.close();
    }

    private LoginRSP login(String password) {
        HdpLoginInfo info = new HdpLoginInfo();
        info.setAccessAddress(wi.url());
        info.setEnterpriseID("ws-1001");
        info.setUserName("alice");
        info.setPasswd(password.toCharArray());
        return sdk.HdpLogin(info, new HdpClientInfo());
    }

    /**
     * The launch string points at the loopback desktop socket and names the desktop desk-1, which
     * the window's parameters must carry.
     */
    private String launchCommand() {
        return "hwcloud://localhost/useGw=0&loginTicket=T1&clientAuth=0&vmIp=127.0.0.1&vmPort="
                + desktop.getLocalPort() + "&vmName=desk-1&sessionType=0";
    }

    @Test
    public void uninitUnbindsTheSessionService() throws Exception {
        // The manager's connection is made once it registers its callback with the service.
        await(() -> service.getCallbackList().getRegisteredCallbackCount() > 0 ? true : null);
        sdk.HdpUnInit();
        // Exactly one service connection is unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void uninitAfterADisconnectStillUnbindsTheSessionService() throws Exception {
        await(() -> service.getCallbackList().getRegisteredCallbackCount() > 0 ? true : null);
        // A disconnect before uninit must not stop uninit from unbinding.
        sdk.HdpDisConnect();
        sdk.HdpUnInit();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void wrongPasswordIsReported() {
        // A wrong password gives this result code instead of 0.
        assertEquals(410102, login("wrong").getResultCode());
    }

    @Test
    public void launchCommandOpensTheSessionWindow() throws Exception {
        // A return of 0 means the connect was accepted. The window callback arrives later, so the
        // test waits for it.
        assertEquals(0, sdk.HdpConnect(launchCommand(), callBack));
        await(() -> ready.get() ? true : null);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(sdk.HdpStartVmWindow(new Intent(caller, VmWindowActivity.class), caller));
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The window is started for result with request code 100. Its intent carries the parsed
        // launch parameters under extra_hw_cloud_param.
        assertEquals(100, started.requestCode);
        HwCloudParam param = started.intent.getParcelableExtra("extra_hw_cloud_param");
        assertEquals("desk-1", param.vmName);
    }

    @Test
    public void sharedSpaceOfTheRunningSession() throws Exception {
        // The test logs in first with the password the WI server accepts, then connects and waits
        // for the window so that a session is running.
        login("Alice#2024");
        sdk.HdpConnect(launchCommand(), callBack);
        await(() -> ready.get() ? true : null);

        HdpSharedSpaceInfo info = sdk.HdpStartSharedSpace(
                new HdpSharedConfig(true, true, false, 1, 1, "team"), "");
        assertEquals("team", info.getShareSpaceName());
        // The private link is built on the desktop socket's port, followed by /share/.
        assertTrue(info.getPrivateShareLink().contains(":" + desktop.getLocalPort() + "/share/"));
        // Stopping the shared space answers 0.
        assertEquals(0, sdk.HdpStopSharedSpace());
    }
}
