/*
 * Tests the login form of a server as the server form opens it, against a local WI server that
 * each test starts with its own data. logIn types user and password, turns on remember password
 * and presses Login. Each test then awaits the started activity or the latest toast. Checks cover
 * the saved encrypted row, the retry intent for a wrong password, the message when the desktop
 * list fails, the preselected domain, and the password reveal tied to the eye's touch events.
 */
package com.huawei.ahdp.impl.wi;

import static com.huawei.ahdp.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWiLoginActivity;
import com.huawei.ahdp.impl.wi.view.DomainSpinner;
import com.huawei.ahdp.stub.WiServer;
import com.huawei.ahdp.utils.KmcEncrypter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The login form of a server: user, password, domain, remember password, and the login itself.
 */
@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest extends LoginTests {
    @Before
    public void setUp() {
        // The server's certificate is self-signed; without this every login would fail at TLS.
        LoginTests.ignoreCertificates(app);
    }

    @Test
    public void loginSavesTheServerAndOpensThePortal() throws Exception {
        server = WiServer.start(0);
        UserLoginActivity form = loginForm(server.url(), "ws-1001", 0, false);
        logIn(form, "alice", "Alice#2024");

        Intent portal = await(() -> started(form, LocalWIActivity.class));
        // The portal receives the desktop and app counts the server returned for the account.
        assertEquals(3, portal.getIntExtra("vmcount", 0));
        assertEquals(3, portal.getIntExtra("appcount", 0));
        UserLoginInfo saved = LoginTests.savedServer(app, portal.getIntExtra("_id", -1));
        assertEquals(server.url(), saved.serverUrl);
        assertEquals("ws-1001", saved.companyId);
        // The remembered password is stored encrypted and must decrypt back to what was typed.
        assertNotEquals("Alice#2024", saved.password);
        assertEquals("Alice#2024", KmcEncrypter.decrypt(saved.password));
    }

    @Test
    public void wrongPasswordShowsTheServersTextAndAsksAgain() throws Exception {
        server = WiServer.start(0);
        UserLoginActivity form = loginForm(server.url(), "ws-1001", 0, false);
        logIn(form, "alice", "wrong");

        Intent again = await(() -> started(form, LocalWiLoginActivity.class));
        // ispasswordright 0 marks the password as wrong; the default 1 would fail the check if the
        // extra were missing.
        assertEquals(0, again.getIntExtra("ispasswordright", 1));
        String toast = await(ShadowToast::getTextOfLatestToast);
        // Only the ending is compared, because the toast prefixes the code and message labels.
        assertTrue(toast, toast.endsWith("The user name or password is wrong."));
    }

    @Test
    public void failedDesktopListStillEndsTheLoginWithAMessage() throws Exception {
        // Every token has expired by the time the desktop list is asked for.
        server = WiServer.start(0, props("server.tokenIdleSeconds", "-1"));
        UserLoginActivity form = loginForm(server.url(), "ws-1001", 0, false);
        logIn(form, "alice", "Alice#2024");

        // Even with the desktop list failing, the login ends in the no-desktop toast rather than
        // hanging.
        assertEquals(form.getString(R.string.no_desktop_app), await(ShadowToast::getTextOfLatestToast));
    }

    @Test
    public void serverWithSeveralDomainsOffersThemToPickFrom() throws Exception {
        // Several domains with this UI style make the form show the domain spinner once the server
        // has answered.
        server = WiServer.start(0, props("server.domains", "CORP,LAB", "info.uiStyle", "1"));
        UserLoginActivity form = loginForm(server.url(), "ws-1001", 1, true);

        DomainSpinner domains = await(() -> {
            DomainSpinner spinner = form.findViewById(R.id.spinner_multiple_domain);
            return spinner.getVisibility() == View.VISIBLE ? spinner : null;
        });
        // The first listed domain is preselected.
        assertEquals("CORP", domains.getText().toString());
        logIn(form, "alice", "Alice#2024");
        // The selected domain is passed on to the portal.
        assertEquals("CORP", await(() -> started(form, LocalWIActivity.class)).getStringExtra("domain"));
    }

    @Test
    public void passwordShowsOnlyWhileTheEyeIsHeld() throws Exception {
        server = WiServer.start(0);
        UserLoginActivity form = loginForm(server.url(), "ws-1001", 0, false);
        EditText password = form.findViewById(R.id.edit_passwd);
        View eye = form.findViewById(R.id.iv_show_pwd);

        long now = SystemClock.uptimeMillis();
        // Pressing down switches to a transformation that shows the password in plain text.
        eye.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        eye.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Lifting the finger restores the app's asterisk masking.
        assertTrue(password.getTransformationMethod() instanceof UserLoginActivity.AsteriskPasswordTransformationMethod);
        // A hold that a parent takes over ends in a cancel, which hides the password too.
        eye.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        eye.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertTrue(password.getTransformationMethod() instanceof UserLoginActivity.AsteriskPasswordTransformationMethod);
    }
}
