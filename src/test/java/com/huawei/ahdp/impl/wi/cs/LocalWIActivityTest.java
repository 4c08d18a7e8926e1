/*
 * Robolectric tests that log in as a user through UserLoginActivity against a WiServer started on
 * loopback, then drive the LocalWIActivity portal it opens. They cover desktop cards, grouped
 * apps, favourites, restarts, token renewal, password change, shutdown and session errors. Every
 * test calls openPortal first, which fills the shared fields portal, machine and service plus the
 * inherited server; tearDown closes the socket afterwards. The portal loads its pages
 * asynchronously, so the view helpers poll through await, which keeps retrying until a lambda
 * returns non-null.
 */
package com.huawei.ahdp.impl.wi.cs;

import static com.huawei.ahdp.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.huawei.ahdp.R;
import com.huawei.ahdp.TestHost;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.impl.wi.ChangeUserPwdActivity;
import com.huawei.ahdp.impl.wi.EditServerActivity;
import com.huawei.ahdp.impl.wi.LoginTests;
import com.huawei.ahdp.impl.wi.UserLoginActivity;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.stub.WiServer;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.wi.cs.App;
import com.huawei.ahdp.wi.cs.AppModel;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.SessionInfoRsp;
import com.huawei.ahdp.wi.cs.WIInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The client-mode portal as the login opens it, against the WI stand-in server and the native
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalWIActivityTest extends LoginTests {
    /**
     * Built by openPortal from the intent that the login activity started, so it carries the
     * login's session data.
     */
    private LocalWIActivity portal;

    /**
     * Loopback socket whose port is given to the server for both the desktop and the notepad app,
     * so the addresses the server hands out point at a port that accepts connections.
     */
    private ServerSocket machine;

    /**
     * Hosted through TestHost rather than started by the system, so tests deliver start commands
     * to it and bind to it by hand.
     */
    private VmService service;

    @After
    public void tearDown() throws Exception {
        // Each test opens a fresh socket in openPortal, so the one from that test is released
        // here.
        machine.close();
    }

    @Test
    public void desktopsShowStateAndConnectOpensTheSessionWindow() throws Exception {
        openPortal(new Properties());
        ViewPager pager = desktopPager();
        // Three pages, in the same order as DESKTOPS.
        assertEquals(3, pager.getAdapter().getCount());
        // "Lab Desktop" is UNREGISTER on the server: its card is greyed out.
        assertEquals(R.drawable.computer_unusable, backgroundOf(card(pager, 2)));
        assertTrue(R.drawable.computer_unusable != backgroundOf(card(pager, 0)));

        card(pager, 0).findViewById(R.id.desktop_connect).performClick();
        // Polls until the portal has started the session window, then returns that intent.
        Intent window = await(() -> started(portal, VmWindowActivity.class));
        HwCloudParam param = window.getParcelableExtra("extra_hw_cloud_param");
        assertEquals("OFFICE-PC01", param.vmName);
        // The session window refreshes the desktop list with the token it gets.
        AtomicReference<GetVMListRsp> vms = new AtomicReference<>();
        // The token travels encrypted in the extra; once decrypted it must still be accepted by
        // the server, which a result code of 0 confirms.
        WIInterface.getVmList(server.url(), "", KmcEncrypter.decrypt(window.getStringExtra("token_id")), vms::set);
        assertEquals(0, await(vms::get).getResultCode());
    }

    @Test
    public void appsAreGroupedWithIconsAndAnAppStartsAnAppSession() throws Exception {
        openPortal(new Properties());
        ExpandableListView groups = allApps();
        assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
        // Group 0, child 0 is Notepad; its icon loads in the background, hence the await.
        AppModel notepad = (AppModel) groups.getExpandableListAdapter().getChild(0, 0);
        assertEquals("Notepad", notepad.getName());
        assertNotNull(await(notepad::getIcon));

        groups.expandGroup(0);
        // With group 0 expanded, flat position 0 is its header and position 1 its first child,
        // Notepad.
        groups.performItemClick(null, 1, 0);
        Intent window = await(() -> started(portal, VmWindowActivity.class));
        HwCloudParam param = window.getParcelableExtra("extra_hw_cloud_param");
        // An app launch sets sessionType to 2 in the parameters handed to the window.
        assertEquals(2, param.sessionType);
    }

    @Test
    public void twoAppsStartedFromThePortalRunInOneSessionUnderTheirOwnNames() throws Exception {
        openPortal(new Properties());
        ExpandableListView groups = allApps();
        groups.expandGroup(0);
        groups.expandGroup(1);
        // With both groups open and group 0 holding one app, flat positions are 0 header, 1
        // Notepad, 2 header, 3 Calculator; this clicks Notepad.
        groups.performItemClick(null, 1, 0);
        // Home from the Notepad window leaves the session running; Calculator starts inside it,
        // as the host hands the portal's request to the session service.
        ActivityController<VmWindowActivity> window = openWindow();
        // Returns the window's own result intent to the portal with result code 201, as the system
        // would when the window finishes.
        window.get().onFabMenuClick(0);
        shadowOf(portal).receiveResult(window.getIntent(), 201, shadowOf(window.get()).getResultIntent());
        // Tearing the window down leaves the session held by the service alive.
        window.pause().stop().destroy();
        groups.performItemClick(null, 3, 0);
        // Discards started services with other actions and waits for the login request; it is then
        // delivered to the service with start id 1.
        service.onStartCommand(await(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            return next == null || VmService.ACTION_LOGIN_SBC.equals(next.getAction()) ? next : null;
        }), 0, 1);
        openWindow();
        // Binds with the IVmService action and wraps the returned binder, so getAppList is
        // answered by this service.
        IVmService remote = IVmService.Stub.asInterface(
            service.onBind(new Intent(app, VmService.class).setAction(IVmService.class.getName())));
        // The list fills as the second app starts, so polling stops only once both names are
        // present, Calculator first.
        assertEquals(Arrays.asList("Calculator", "Notepad"), await(() -> {
            List<String> names = new ArrayList<>();
            try {
                for (Object running : remote.getAppList()) {
                    names.add(((App) running).getAppinfo().getName());
                }
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
            return names.size() == 2 ? names : null;
        }));
    }

    @Test
    public void favouriteIsAddedInAllAppsAndRemovedInMyApps() throws Exception {
        openPortal(new Properties());
        GridView myApps = tab(1).findViewById(R.id.myapp_grid);
        // The account starts with one favourite, Notepad.
        await(() -> myApps.getAdapter().getCount() == 1 ? true : null);

        touchStar(allApps(), "Paint");
        await(() -> myApps.getAdapter().getCount() == 2 ? true : null);
        // The new favourite is appended after Notepad, at index 1.
        assertEquals("Paint", ((AppModel) myApps.getAdapter().getItem(1)).getName());

        // A long press on position 1 removes Paint from the favourites.
        myApps.getOnItemLongClickListener().onItemLongClick(myApps, null, 1, 1);
        await(() -> myApps.getAdapter().getCount() == 1 ? true : null);
        assertEquals("Notepad", ((AppModel) myApps.getAdapter().getItem(0)).getName());
    }

    @Test
    public void favouriteRefusedByTheServerIsReverted() throws Exception {
        openPortal(new Properties());
        ExpandableListView groups = allApps();
        AppModel calculator = (AppModel) groups.getExpandableListAdapter().getChild(1, 0);
        // The server no longer knows this app and refuses the change.
        calculator.setAppId("withdrawn");
        ImageView star = touchStar(groups, "Calculator");
        // The star fills at once, before the server has answered.
        assertEquals(R.drawable.wujiaoxingfill, shadowOf(star.getDrawable()).getCreatedFromResId());

        // The star is looked up again because the rows are redrawn; polling ends when it shows
        // empty again after the refusal.
        await(() -> shadowOf(star(groups, "Calculator").getDrawable()).getCreatedFromResId() == R.drawable.wujiaoxing ? true : null);
        assertEquals(0, calculator.getFavoriteFlag());
        // My apps still holds only Notepad.
        assertEquals(1, ((GridView) tab(1).findViewById(R.id.myapp_grid)).getAdapter().getCount());
    }

    @Test
    public void restartGreysTheDesktopAndTheHeartbeatRefreshesItWithoutConnecting() throws Exception {
        Properties data = new Properties();
        // A one-second restart lets the desktop be usable again by the time the heartbeat asks,
        // which the await below relies on.
        data.setProperty("server.rebootSeconds", "1");
        openPortal(data);
        ViewPager pager = desktopPager();
        card(pager, 0).findViewById(R.id.desktop_restart).performClick();
        // Confirms the restart in the dialog the card opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.restart).performClick();
        assertEquals(R.drawable.computer_unusable, backgroundOf(card(pager, 0)));

        // The first heartbeat comes 15 s later and redraws the pages from the server's states.
        await(() -> backgroundOf(card(pager, 0)) != R.drawable.computer_unusable ? true : null, 25000);
        // A refresh by heartbeat must not open a session window.
        assertNull(started(portal, VmWindowActivity.class));
    }

    @Test
    public void expiredTokenIsRenewedAndTheCallRetried() throws Exception {
        openPortal(new Properties());
        GridView myApps = tab(1).findViewById(R.id.myapp_grid);
        // Tokens issued so far stop working; the favourite only reaches My apps if the portal
        // renews the token and retries.
        server.expireTokens();

        touchStar(allApps(), "Calculator");
        await(() -> myApps.getAdapter().getCount() == 2 ? true : null);
    }

    @Test
    public void menuChangesThePasswordAndExitReturnsToTheServerList() throws Exception {
        openPortal(new Properties());
        // The window's part: it makes the options menu and lets the portal fill it.
        Menu menu = new PopupMenu(portal, null).getMenu();
        portal.onCreateOptionsMenu(menu);
        // Item 0 holds a submenu, whose item 0 opens the password change screen.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        SubMenu plus = menu.getItem(0).getSubMenu();
        plus.performIdentifierAction(plus.getItem(0).getItemId(), 0);
        Intent change = await(() -> started(portal, ChangeUserPwdActivity.class));
        // The screen is told which user changes the password.
        assertEquals("alice", change.getStringExtra("username"));
        ChangeUserPwdActivity screen = Robolectric.buildActivity(ChangeUserPwdActivity.class, change).setup().get();
        ((EditText) screen.findViewById(R.id.oldpwd)).setText("Alice#2024");
        ((EditText) screen.findViewById(R.id.newpwdfir)).setText("Alice#2025");
        ((EditText) screen.findViewById(R.id.newpwdsec)).setText("Alice#2025");
        LoginTests.tap(screen.findViewById(R.id.changePassword));
        await(() -> screen.isFinishing() ? true : null);
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.pwd_modify_success_toast)));
        // The remembered row keeps its workspace ID, so the next start logs in without retyping it.
        assertEquals("ws-1001", LoginTests.savedServer(app, change.getIntExtra("_id", -1)).companyId);
        // Handing the screen's result back lets the portal store the new password, which AuthUtils
        // then returns for the user.
        shadowOf(portal).receiveResult(change, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("Alice#2025", new String(AuthUtils.getToken("alice")));

        portal.onBackPressed();
        // Back asks for confirmation; button1 confirms, and the portal returns to the server list.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertNotNull(started(portal, EditServerActivity.class));
    }

    @Test
    public void shutdownFromTheSessionWindowLogsOffTheAppSessions() throws Exception {
        openPortal(new Properties());
        ExpandableListView groups = allApps();
        groups.expandGroup(0);
        groups.performItemClick(null, 1, 0);
        Intent window = await(() -> started(portal, VmWindowActivity.class));
        // Starting the app has opened one session on the server.
        assertEquals(1, sessionsOnServer());

        // Reports a shutdown with the same cloud parameters the window was started with, as the
        // window does on closing.
        shadowOf(portal).receiveResult(window, Activity.RESULT_OK, new Intent().putExtra("extra_hw_shutdown_vm", true)
            .putExtra("extra_hw_cloud_param", (HwCloudParam) window.getParcelableExtra("extra_hw_cloud_param")));
        // The log-off is asynchronous, so the count is polled until it reaches zero.
        await(() -> sessionsOnServer() == 0 ? true : null);
    }

    @Test
    public void sessionErrorIsShownWhenThePortalComesBack() throws Exception {
        openPortal(new Properties());
        card(desktopPager(), 0).findViewById(R.id.desktop_connect).performClick();
        Intent window = await(() -> started(portal, VmWindowActivity.class));

        shadowOf(portal).receiveResult(window, Activity.RESULT_OK, new Intent().putExtra("vm_error_code", 7));
        // The dialog follows the server's text for the code 50 ms later.
        assertNotNull(await(() -> {
            // Each poll advances the main looper by 50 ms so the delayed dialog gets posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The expected text is the Login_ErrorCode string followed by the code, 7.
            return dialogWith(portal.getString(R.string.Login_ErrorCode) + 7);
        }));
    }

    /**
     * Types the user into the login form of a saved server, as the user does; the login then opens
     * the portal, which is built here with the VM service bound as the system would.
     */
    private void openPortal(Properties data) throws Exception {
        // The office desktop and the notepad server listen on this machine.
        machine = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Desktop and app share the one listening port.
        data.setProperty("desktop.alice-win.port", String.valueOf(machine.getLocalPort()));
        data.setProperty("app.notepad.port", String.valueOf(machine.getLocalPort()));
        server = WiServer.start(0, data);
        // The service is hosted before login so the portal can bind to it.
        service = TestHost.hostVmService();
        // The extras match a remembered server row: URL, name, workspace ID, remembered password
        // and ignored certificate.
        Intent form = new Intent(app, UserLoginActivity.class).putExtra("serverurl", server.url())
            .putExtra("servername", "WI").putExtra("companyId", "ws-1001").putExtra("userrememberpassword", 1)
            .putExtra("ignorecert", 1);
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, form).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText("alice");
        ((EditText) login.findViewById(R.id.edit_passwd)).setText("Alice#2024");
        login.findViewById(R.id.user_login).performClick();
        // Skips any other activity the login starts and waits for the portal.
        Intent open = await(() -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            return next != null && LocalWIActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        portal = Robolectric.buildActivity(LocalWIActivity.class, open).setup().get();
        // Robolectric's TabHost keeps the tab indicators beside its content; a device keeps them in
        // the TabWidget, where the portal repaints them.
        TabHost host = portal.findViewById(android.R.id.tabhost);
        // Each child after index 0 is an indicator; moving them into the TabWidget with weight 1
        // and width 0 gives every tab an equal share.
        while (host.getChildCount() > 1) {
            View indicator = host.getChildAt(1);
            host.removeViewAt(1);
            ((TabWidget) portal.findViewById(android.R.id.tabs)).addView(indicator,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // The progress dialog is cleared once the first load is done, so tests start on loaded
        // pages.
        await(() -> portal.progressDialog == null ? true : null);
    }

    /**
     * Builds the session window that the portal started, as the system does.
     */
    private ActivityController<VmWindowActivity> openWindow() {
        Intent intent = await(() -> started(portal, VmWindowActivity.class));
        // Consumes this intent from Robolectric's queue of started activities.
        shadowOf(portal).getNextStartedActivity();
        ActivityController<VmWindowActivity> window = Robolectric.buildActivity(VmWindowActivity.class, intent).setup();
        // Waits until the window has created its surface view.
        await(window.get()::getSurfaceView);
        return window;
    }

    /**
     * The view of the portal's page (desktops, my apps, all apps), as its tab shows it.
     */
    private View tab(int page) {
        NonSwipeableViewPager pages = portal.findViewById(R.id.pager);
        // A fragment has no view until it is created; an empty View then makes the callers'
        // lookups return null, so their await keeps polling.
        View view = ((MyFragmentAdapter) pages.getAdapter()).getItem(page).getView();
        return view != null ? view : new View(portal);
    }

    private ViewPager desktopPager() {
        return await(() -> {
            ViewPager pager = tab(0).findViewById(R.id.viewpager);
            return pager != null && pager.getAdapter() != null ? pager : null;
        });
    }

    /**
     * Names in page order, used to pick a card whichever order the pager keeps its children in.
     */
    private static final String[] DESKTOPS = {"Office Desktop", "Build Machine", "Lab Desktop"};

    /**
     * The card of the desktop on the given page, brought on screen.
     */
    private static View card(ViewPager pager, int page) {
        // Jumps without animation and drains the looper, so the page and its neighbours are laid
        // out before the scan.
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (DESKTOPS[page].contentEquals(((TextView) child.findViewById(R.id.desktop_text)).getText())) {
                return child;
            }
        }
        // Null when the page's card is not among the laid-out children.
        return null;
    }

    private static int backgroundOf(View card) {
        // The resource the card's background was made from, compared with
        // R.drawable.computer_unusable to tell greyed cards.
        return shadowOf(card.findViewById(R.id.desktop_layout_r).getBackground()).getCreatedFromResId();
    }

    /**
     * Opens the all-apps tab and returns its list, grouped by category.
     */
    private ExpandableListView allApps() {
        // Brings the all-apps tab up, the tab read back below as page 2.
        portal.showDefaultTab();
        return await(() -> {
            ExpandableListView list = tab(2).findViewById(R.id.expandablelist);
            return list != null && list.getExpandableListAdapter() != null ? list : null;
        });
    }

    /**
     * The star of the app's row as the grouped list shows it, all groups open.
     */
    private static ImageView star(ExpandableListView groups, String app) {
        for (int group = 0; group < groups.getExpandableListAdapter().getGroupCount(); group++) {
            groups.expandGroup(group);
        }
        // Lets the list lay out the rows of the newly opened groups.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Only rows currently laid out are checked, so null is returned until the app's row exists
        // and the caller keeps polling.
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView name = groups.getChildAt(i).findViewById(R.id.appName);
            if (name != null && app.contentEquals(name.getText())) {
                // The star is the row's last view; the adapter gives it the row's index as its id.
                return (ImageView) ((ViewGroup) groups.getChildAt(i)).getChildAt(2);
            }
        }
        return null;
    }

    /**
     * Touches the star of the app, as the user taps it.
     */
    private static ImageView touchStar(ExpandableListView groups, String app) {
        ImageView star = await(() -> star(groups, app));
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1, 1) is all that is sent; the tests show it is enough to
        // toggle the star.
        star.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        return star;
    }

    private int sessionsOnServer() {
        AtomicReference<SessionInfoRsp> rsp = new AtomicReference<>();
        // Asks the server for alice's sessions without a token; the reply's list size is the count
        // of sessions still open.
        WIInterface.getSessionInfo(server.url(), "alice", null, -1, rsp::set);
        return await(rsp::get).getSessionInfoList().size();
    }
}
