/*
 * Covers the password change that the server demands at login. A login with the expired password
 * makes the login form, or the launcher, start ChangeUserPwdActivity. changeScreen builds that
 * screen from the started intent, and submit fills its three fields and taps the button. The
 * outcome is read from the screen's result code and intent. That result is then handed back
 * through receiveResult to the activity that started the screen, to see the login reach
 * LocalWIActivity. Mismatched new passwords must end at a toast with the screen still open.
 */
package com.huawei.ahdp.impl.wi;

import static com.huawei.ahdp.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.MainActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.ahdp.stub.WiServer;
import com.huawei.ahdp.utils.KmcEncrypter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The password change the server demands at login (bob's password has expired on the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeUserPwdActivityTest extends LoginTests {
    private UserLoginActivity form;

    @Before
    public void setUp() throws Exception {
        LoginTests.ignoreCertificates(app);
        server = WiServer.start(0);
        // Every test gets a fresh server and a login form for a new server; the launcher test
        // restarts the server with other data.
        form = loginForm(server.url(), "ws-1001", 0, false);
    }

    private ChangeUserPwdActivity demandedChange() {
        logIn(form, "bob", "Bob#2024");
        return changeScreen();
    }

    private ChangeUserPwdActivity changeScreen() {
        // Building the screen from the exact started intent passes its extras through, as the
        // system would.
        Intent change = await(() -> started(form, ChangeUserPwdActivity.class));
        assertEquals("ws-1001", change.getStringExtra("companyId"));
        return Robolectric.buildActivity(ChangeUserPwdActivity.class, change).setup().get();
    }

    private static void submit(ChangeUserPwdActivity screen, String old, String first, String again) {
        ((EditText) screen.findViewById(R.id.oldpwd)).setText(old);
        ((EditText) screen.findViewById(R.id.newpwdfir)).setText(first);
        ((EditText) screen.findViewById(R.id.newpwdsec)).setText(again);
        // tap sends touch down and up, because the button acts through its touch listener rather
        // than a click.
        tap(screen.findViewById(R.id.changePassword));
    }

    @Test
    public void newPasswordIsStoredAndTheLoginGoesOn() {
        ChangeUserPwdActivity screen = demandedChange();
        submit(screen, "Bob#2024", "Bob#2025", "Bob#2025");
        // Finishing is the sign the change request succeeded; the wait covers the asynchronous
        // server call.
        await(() -> screen.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        int id = result.getIntExtra("CURID", -1);
        // The row id comes back in CURID; the remembered password is stored encrypted and must now
        // decrypt to the new value, as must the CHANGE_PWD extra.
        assertEquals("Bob#2025", KmcEncrypter.decrypt(LoginTests.savedServer(app, id).password));
        assertEquals("Bob#2025", KmcEncrypter.decrypt(result.getStringExtra("CHANGE_PWD")));

        // started() peeks at the form's queued intent, so the result is matched to the request the
        // form actually made.
        shadowOf(form).receiveResult(started(form, ChangeUserPwdActivity.class), Activity.RESULT_OK, result);
        assertNotNull(await(() -> started(form, LocalWIActivity.class)));
    }

    @Test
    public void savedServerLogsInAgainFromTheStartWithTheNewPassword() throws Exception {
        server.stop();
        // With automatic login on, the launcher logs the saved server in by itself and meets the
        // demand without a form.
        server = WiServer.start(0, props("info.mobileAutoLogin", "true"));
        LoginTests.saveServer(app, server.url(), "ws-1001", "bob", "Bob#2024");
        MainActivity main = startAndAgree();
        Intent change = await(() -> started(main, ChangeUserPwdActivity.class));
        ChangeUserPwdActivity screen = Robolectric.buildActivity(ChangeUserPwdActivity.class, change).setup().get();
        submit(screen, "Bob#2024", "Bob#2025", "Bob#2025");
        await(() -> screen.isFinishing() ? true : null);

        // The launcher receives the screen's real result code and intent, not a hand-built copy.
        shadowOf(main).receiveResult(change, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertNotNull(await(() -> started(main, LocalWIActivity.class)));
    }

    @Test
    public void notRememberedNewPasswordIsTypedInTheLoginForm() {
        ((EditText) form.findViewById(R.id.edit_username)).setText("bob");
        ((EditText) form.findViewById(R.id.edit_passwd)).setText("Bob#2024");
        // The remember switch stays off here, unlike logIn, so the new password is neither saved
        // nor returned.
        form.findViewById(R.id.user_login).performClick();
        ChangeUserPwdActivity screen = changeScreen();
        submit(screen, "Bob#2024", "Bob#2025", "Bob#2025");
        await(() -> screen.isFinishing() ? true : null);
        Intent result = shadowOf(screen).getResultIntent();
        assertFalse(result.hasExtra("CHANGE_PWD"));

        shadowOf(form).receiveResult(started(form, ChangeUserPwdActivity.class), Activity.RESULT_OK, result);
        // The form is not sent again: no "enter user name and password" for an empty field.
        assertFalse(ShadowToast.showedToast(form.getString(R.string.WI_ErrorCode_410239)));
        ((EditText) form.findViewById(R.id.edit_passwd)).setText("Bob#2025");
        form.findViewById(R.id.user_login).performClick();
        assertNotNull(await(() -> started(form, LocalWIActivity.class)));
    }

    @Test
    public void differentNewPasswordsAreNotSent() throws Exception {
        ChangeUserPwdActivity screen = demandedChange();
        submit(screen, "Bob#2024", "Bob#2025", "Bob#2026");
        String notSame = screen.getString(R.string.pwd_not_same);
        await(() -> ShadowToast.showedToast(notSame) ? true : null);
        // The pause and a further await give any wrongly sent request time to finish the screen
        // before the check.
        Thread.sleep(300);
        await(() -> true);
        assertFalse(screen.isFinishing());
    }
}
