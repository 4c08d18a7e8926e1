/*
 * Drives whole desktop sessions through the shared InputSessionFixture rule. Each test opens the
 * window with a launch string, then pushes engine callbacks in through nativeCall. It then checks
 * the window's dialogs, its finishing state, and its result code and extras. The contains helper
 * idles the main looper before scanning session.states, so reports posted to the main thread are
 * counted. The app-session test chains goHome, a new portal request and reopen. reopen pulls the
 * service start the manager queued, delivers it to the service by hand, and builds the window the
 * service launches for result.
 */
package com.huawei.ahdp.session;

import static com.huawei.ahdp.TestHost.await;
import static com.huawei.ahdp.session.InputSessionFixture.nativeCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.wi.cs.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * A session from its launch string to its end, as the main side (HwHdpServiceMgr, the SDK's
 * service manager) starts it: the real VmService with its driver and the native stand-in, which
 * connects to a local desktop port, and the session window the main side opens.
 */
@RunWith(RobolectricTestRunner.class)
public class VmSessionTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    /**
     * Checks that the window was started for result with request code 100. Tests pass an empty
     * string or launch parameters such as "&loginStatus=1".
     */
    private VmWindowActivity openSession(String extra) throws Exception {
        VmWindowActivity window = session.openSession(extra);
        assertEquals(100, session.windowRequest.requestCode);
        return window;
    }

    @Test
    public void launchOpensTheWindowWithTheConnectedParamAndItsSurface() throws Exception {
        VmWindowActivity window = openSession("");
        // The pair state 3 with argument -1 must have been reported by the time the window is up.
        assertTrue(contains(3, -1));
        HwCloudParam param = window.getIntent().getParcelableExtra("extra_hw_cloud_param");
        assertEquals("desk-1", param.vmName);
        // The window's parameter and the service's connect parameter carry the same instance ID,
        // so both sides name one connection.
        assertEquals(param.getInstanceID(), session.service.getConnectParam().getInstanceID());
        // The surface view sits in the scroll view at the resolution of the screen, and the wait
        // layout gives way to it.
        HdpSurfaceView surfaceView = window.getSurfaceView();
        assertSame(window.getScrollView(), surfaceView.getParent());
        // The display rect's right edge must equal the width the service recorded as its
        // resolution.
        Rect screen = window.getDisplayRect();
        assertEquals(screen.right, VmService.resolutionInfo.width);
        assertEquals(View.INVISIBLE, window.findViewById(R.id.layout_vm_wait_layout).getVisibility());
        // Binds as a client would, with the interface's class name as the action, then queries
        // through the AIDL proxy. Key 1 must answer "ready".
        IVmService remote = IVmService.Stub.asInterface(
                session.service.onBind(new Intent(session.app, VmService.class).setAction(IVmService.class.getName())));
        assertEquals("ready", remote.getTestValue(1));
    }

    @Test
    public void reconnectShowsADialogUntilTheDesktopIsBack() throws Exception {
        VmWindowActivity window = openSession("");
        // true raises the reconnect dialog and false dismisses it. The window must still be open
        // afterwards.
        nativeCall("onReconnectVm", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(window.getString(R.string.reconnecting_msg_title), shadowOf(dialog).getTitle().toString());
        nativeCall("onReconnectVm", false);
        assertFalse(dialog.isShowing());
        assertFalse(window.isFinishing());
    }

    @Test
    public void noActiveAppClosesTheSessionAfterAToast() throws Exception {
        VmWindowActivity window = openSession("");
        // Close type 1 with -26 shows a toast first and finishes only later. Right after the call
        // the window is open; after 600 ms of looper time it is finishing with RESULT_OK.
        nativeCall("onHdpClose", 1, -26);
        assertEquals(window.getString(R.string.no_active_app_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(window.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(window.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());
        // The main side ends the session; the window is still there, so the process lives on.
        assertTrue(contains(12, -26));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sessionErrorIsKeptForTheResult() throws Exception {
        VmWindowActivity window = openSession("");
        // Close type 2 with 7 leaves the window open and reports 7. The code appears as
        // vm_error_code only once the user leaves through the back-key dialog's button1.
        nativeCall("onHdpClose", 2, 7);
        assertFalse(window.isFinishing());
        assertTrue(contains(12, 7));
        pressBack(window);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals(7, shadowOf(window).getResultIntent().getIntExtra("vm_error_code", 0));
    }

    @Test
    public void sessionEndedByTheServerClosesAtOnce() throws Exception {
        VmWindowActivity window = openSession("");
        // Type 2 with -24 instead finishes at once with RESULT_OK and no vm_error_code, so not
        // every type-2 close keeps its code.
        nativeCall("onHdpClose", 2, -24);
        assertTrue(window.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());
        assertFalse(shadowOf(window).getResultIntent().hasExtra("vm_error_code"));
    }

    @Test
    public void disconnectByTheServerReturnsTheTokenToThePortal() throws Exception {
        VmWindowActivity window = openSession("");
        // Type 0 finishes with result code 203 and hands back the token "T-1". State 6 with 13 is
        // reported, as on the back-key exit.
        nativeCall("onHdpClose", 0, 5);
        assertTrue(window.isFinishing());
        assertEquals(203, shadowOf(window).getResultCode());
        assertEquals("T-1", shadowOf(window).getResultIntent().getStringExtra("token_id"));
        assertTrue(contains(6, 13));
    }

    @Test
    public void disconnectInTheBackgroundFinishesOnReturn() throws Exception {
        VmWindowActivity window = openSession("");
        // While paused the window does not finish. resume then finishes it with the same 203, so
        // the outcome waits for the foreground.
        session.windowController.pause();
        nativeCall("onHdpClose", 0, 5);
        assertFalse(window.isFinishing());
        session.windowController.resume();
        assertTrue(window.isFinishing());
        assertEquals(203, shadowOf(window).getResultCode());
    }

    @Test
    public void backKeyExitDialogLeavesWithTheResultAndEndsTheProcess() throws Exception {
        VmWindowActivity window = openSession("");
        pressBack(window);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertTrue(window.isFinishing());
        Intent result = shadowOf(window).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());
        // The default of true makes this fail if the extra is absent, so the result must carry
        // shutdown false explicitly.
        assertFalse(result.getBooleanExtra("extra_hw_shutdown_vm", true));
        assertEquals("T-1", result.getStringExtra("token_id"));
        assertEquals("desk-1", ((HwCloudParam) result.getParcelableExtra("extra_hw_cloud_param")).vmName);
        assertTrue(contains(6, 13));

        // The portal releases the session; the window's end kills the VM process.
        session.manager.terminateVm();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        session.windowController.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void onDemandDesktopOffersShutdown() throws Exception {
        // loginStatus=1 gives the exit dialog a neutral shutdown button. Its click finishes the
        // window asynchronously, so await polls and returns null to keep waiting.
        VmWindowActivity window = openSession("&loginStatus=1");
        pressBack(window);
        View neutral = ShadowDialog.getLatestDialog().findViewById(R.id.button3);
        assertEquals(window.getString(R.string.hdp_commons_shutdown), ((TextView) neutral).getText());
        neutral.performClick();
        await(() -> window.isFinishing() ? true : null);
        // The default of false means the extra must be present and true.
        assertTrue(shadowOf(window).getResultIntent().getBooleanExtra("extra_hw_shutdown_vm", false));
    }

    @Test
    public void promptEndsTheSessionAfterSixtySeconds() throws Exception {
        VmWindowActivity window = openSession("");
        // With true the prompt schedules the end of the session. 59 seconds of looper time leave
        // the window open; one more second finishes it with shutdown requested.
        window.showPromptMessage("trial over", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(window.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(window.isFinishing());
        assertTrue(shadowOf(window).getResultIntent().getBooleanExtra("extra_hw_shutdown_vm", false));
    }

    @Test
    public void appSessionListsRunningAppsGoesHomeAndComesBack() throws Exception {
        VmWindowActivity window = openSession("&sessionType=2&vmName=Notepad");
        // await retries runningApps until exactly one app is listed.
        assertEquals("Notepad", await(() -> runningApps(1)).get(0).getAppinfo().getName());

        // Home: back to the portal with the session left running.
        goHome(window);
        // The portal starts another application: it opens inside the running session.
        session.manager.hdpConnect("https://wi.example", session.launch("&sessionType=2&vmName=Calc"));
        // The second launch reuses the running session, so the window comes back through reopen
        // rather than openSession.
        window = reopen();
        List<App> apps = await(() -> runningApps(2));
        assertEquals("Calc", apps.get(0).getAppinfo().getName());
        // Calc, the app just started, is first in the list with state "0".
        assertEquals("0", apps.get(0).getAppinfo().getState());

        // From the portal's list of running apps, back to Notepad: its window comes to the front.
        goHome(window);
        // apps.get(1) is Notepad, the second entry. The check below waits for its state to become
        // "0".
        session.manager.returnToSbc(apps.get(1));
        reopen();
        assertEquals("0", await(() -> {
            List<App> now = runningApps(2);
            return now != null && "0".equals(now.get(1).getAppinfo().getState()) ? "0" : null;
        }));
    }

    /**
     * Returns the list only when its size equals count, else null so await keeps polling. A
     * RemoteException fails the test as an AssertionError.
     */
    private List<App> runningApps(int count) {
        try {
            List<App> apps = session.manager.getRunningAppList();
            return apps.size() == count ? apps : null;
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Menu entry 0 returns result 201. The window is torn down through pause, stop and destroy,
     * and unlike the exit path the process must survive.
     */
    private void goHome(VmWindowActivity window) {
        window.onFabMenuClick(0);
        assertEquals(201, shadowOf(window).getResultCode());
        session.windowController.pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * The host delivers the main side's action_login_sbc to the service; the window it reopens is
     * built.
     */
    private VmWindowActivity reopen() throws Exception {
        // Drains started services until one has ACTION_LOGIN_SBC; intents with other actions are
        // consumed and dropped. A null return when the queue is empty makes await try again.
        Intent login = await(() -> {
            Intent next = shadowOf(session.app).getNextStartedService();
            while (next != null && !VmService.ACTION_LOGIN_SBC.equals(next.getAction())) {
                next = shadowOf(session.app).getNextStartedService();
            }
            return next;
        });
        // Robolectric records started services without running them, so the command is delivered
        // here with start ID 1.
        session.service.onStartCommand(login, 0, 1);
        ShadowActivity.IntentForResult again = await(() -> shadowOf(session.portal).getNextStartedActivityForResult());
        assertTrue(again.intent.getBooleanExtra("sbc_instance_start", false));
        // The new controller replaces the fixture's, so later pause, stop and destroy calls in
        // goHome act on this window.
        session.windowController = Robolectric.buildActivity(VmWindowActivity.class, again.intent).setup();
        // Waits until the rebuilt window has its surface view.
        await(session.windowController.get()::getSurfaceView);
        return session.windowController.get();
    }

    private void pressBack(Activity window) {
        // Sends only a down event from the keyboard source with device ID -1. The tests expect
        // this alone to bring up the exit dialog.
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, -1, 0, 0,
                InputDevice.SOURCE_KEYBOARD);
        window.dispatchKeyEvent(down);
    }

    /**
     * Idles the main looper so posted reports land in session.states, then looks for an exact pair
     * of state and argument.
     */
    private boolean contains(int state, int arg) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int[] s : session.states) {
            if (s[0] == state && s[1] == arg) {
                return true;
            }
        }
        return false;
    }
}
