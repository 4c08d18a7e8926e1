/*
 * Starts MainActivity as the launcher would and follows what it starts next. On a first start that
 * is the terms and then the server form; with a saved server it is the connecting view and then
 * the portal. LoginTests supplies the app, the stub server field and helpers such as
 * startAndAgree, started, saveServer and dialogWith. Each test awaits the next step, because
 * connecting and starting happen after setup returns.
 */
package com.huawei.ahdp.impl;

import static com.huawei.ahdp.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.settings.LawActivity;
import com.huawei.ahdp.impl.wi.EditServerActivity;
import com.huawei.ahdp.impl.wi.LoginTests;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.ahdp.stub.WiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * App start from the launcher: splash, terms (on the first start, as the shipped UserConfigs.ini
 * says), then the server form or the saved server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends LoginTests {
    @After
    public void tearDown() {
        // Each test is a fresh start of the app: the abort flag of a cancelled start goes too.
        MainActivity.isOnEditServer = false;
    }

    @Test
    public void firstStartShowsTheSplashAndTheTermsThenTheServerForm() {
        MainActivity main = startAndAgree();
        assertEquals(View.VISIBLE, main.findViewById(R.id.startPageShow).getVisibility());
        Intent form = await(() -> started(main, EditServerActivity.class));
        // The form gets -1 as its _id rather than a saved row's id; the default of 0 keeps a
        // missing extra from passing.
        assertEquals(-1, form.getIntExtra("_id", 0));

        // The terms are asked only until the first start is done.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = await(() -> shadowOf(again).getNextStartedActivity());
        assertEquals(EditServerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void decliningTheTermsClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent terms = await(() -> started(main, LawActivity.class));
        LawActivity law = Robolectric.buildActivity(LawActivity.class, terms).setup().get();
        law.findViewById(R.id.btn_cancel).performClick();
        // The terms screen's cancel result is passed back to MainActivity as the system would pass
        // it, and MainActivity finishes on it.
        shadowOf(main).receiveResult(terms, shadowOf(law).getResultCode(), shadowOf(law).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void savedServerIsShownWhileConnectingAndLogsInByItself() throws Exception {
        // The stub server turns mobile auto-login on, so the saved server logs in with no user
        // action.
        server = WiServer.start(0, props("info.mobileAutoLogin", "true"));
        LoginTests.saveServer(app, server.url(), "ws-1001", "alice", "Alice#2024");
        MainActivity main = startAndAgree();

        // While connecting, the screen shows the saved address and company id; endsWith allows a
        // label in front of each value.
        TextView address = await(() -> main.findViewById(R.id.server_address_show));
        assertTrue(address.getText().toString().endsWith(server.url()));
        TextView company = main.findViewById(R.id.server_companyId_show);
        assertTrue(company.getText().toString().endsWith("ws-1001"));
        Intent portal = await(() -> started(main, LocalWIActivity.class));
        // The portal is started with a vmcount extra of 3.
        assertEquals(3, portal.getIntExtra("vmcount", 0));
    }

    @Test
    public void serverDownOffersRetryAndNoOpensTheServerForm() throws Exception {
        // A port with nothing listening makes the connection fail; the form must come back with
        // the saved server's id.
        int id = saveServer(app, "https://127.0.0.1:" + closedPort(), "ws-1001", "alice", "Alice#2024");
        MainActivity main = startAndAgree();

        String retry = main.getString(R.string.network_fail_info);
        // The retry dialog may take up to 30 s to appear, and its second button declines the
        // retry.
        await(() -> dialogWith(retry), 30000).findViewById(R.id.button2).performClick();
        Intent form = started(main, EditServerActivity.class);
        assertEquals(id, form.getIntExtra("_id", 0));
    }

    @Test
    public void cancelWhileConnectingOpensTheServerFormAndNoRetry() throws Exception {
        int id = saveServer(app, "https://127.0.0.1:" + closedPort(), "ws-1001", "alice", "Alice#2024");
        MainActivity main = startAndAgree();

        // Cancelling opens the form for the saved server and finishes MainActivity.
        await(() -> main.<View>findViewById(R.id.cancel_connect_button)).performClick();
        assertEquals(id, started(main, EditServerActivity.class).getIntExtra("_id", 0));
        assertTrue(main.isFinishing());
        // Waiting one second gives the failing connection time to report; no retry dialog may
        // appear after a cancel.
        Thread.sleep(1000);
        assertNull(dialogWith(main.getString(R.string.network_fail_info)));
    }
}
