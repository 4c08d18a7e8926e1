/*
 * Drives the second login screen end to end against a stub server. Each test starts the server
 * with its own properties, logs in through the first form, and builds the second screen from the
 * intent that form launched. The tests then fill in fields, press buttons and wait for the next
 * activity. They cover the SMS countdown, a missing user name, an image code, a rejected then
 * accepted password, and the hand-off to the password change screen. readCode turns the server's
 * code image back into digits, so the test can type what a user would read.
 */
package com.huawei.ahdp.impl.wi.cs;

import static com.huawei.ahdp.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.wi.ChangeUserPwdActivity;
import com.huawei.ahdp.impl.wi.LoginTests;
import com.huawei.ahdp.impl.wi.UserLoginActivity;
import com.huawei.ahdp.stub.WiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * The second login step the server can ask for: a code by SMS, an image code, or another try
 * after a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalWiLoginActivityTest extends LoginTests {
    @Before
    public void setUp() {
        LoginTests.ignoreCertificates(app);
    }

    /** Logs in through the login form; the server's answer opens this screen. */
    private LocalWiLoginActivity secondStep(Properties data, String user, String password) throws Exception {
        // The server is started from the caller's properties, so each test sees only the answers
        // its own data sets up.
        server = WiServer.start(0, data);
        // The workspace ID passed here is the one the change-password test expects back in its
        // intent.
        UserLoginActivity form = loginForm(server.url(), "ws-1001", 0, false);
        logIn(form, user, password);
        // The second screen is built from the intent the form launched, so it receives whatever
        // the login answer put into it.
        Intent next = await(() -> started(form, LocalWiLoginActivity.class));
        return Robolectric.buildActivity(LocalWiLoginActivity.class, next).setup().get();
    }

    private static void type(LocalWiLoginActivity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void pressLogin(LocalWiLoginActivity screen) {
        tap(screen.findViewById(R.id.loginButton));
    }

    @Test
    public void smsCodeIsRequestedWithACountdownThenLogsIn() throws Exception {
        // With these two properties set, the server's answer makes the screen offer the get-code
        // button.
        LocalWiLoginActivity screen = secondStep(props("info.logintype", "6", "info.smsOTPAuth", "1"), "alice", "Alice#2024");
        Button getCode = screen.findViewById(R.id.logingetDenamiCode);
        assertEquals(View.VISIBLE, getCode.getVisibility());

        getCode.performClick();
        String seconds = screen.getString(R.string.dynamic_showtime);
        // The lambda returns null, not false, while the button text lacks the countdown suffix,
        // and true once the suffix shows. The non-clickable button then shows that a second
        // request cannot start during the countdown.
        await(() -> getCode.getText().toString().endsWith(seconds) ? true : null);
        assertFalse(getCode.isClickable());

        type(screen, R.id.loginIndentiCode, "246810");
        pressLogin(screen);
        assertNotNull(await(() -> started(screen, LocalWIActivity.class)));
    }

    @Test
    public void codeRequestWithoutAUserNameAsksForItAndKeepsTheButton() throws Exception {
        LocalWiLoginActivity screen = secondStep(props("info.logintype", "6", "info.smsOTPAuth", "1"), "alice", "Alice#2024");
        Button getCode = screen.findViewById(R.id.logingetDenamiCode);
        // The user name field is cleared after the screen is built, so the code request has no
        // user to send.
        type(screen, R.id.loginUser, "");

        getCode.performClick();
        assertNotNull(await(() -> dialogWith(screen.getString(R.string.loginwi_login_empty_username))));
        // The button staying clickable shows that no countdown was started for the refused
        // request.
        assertTrue(getCode.isClickable());
    }

    @Test
    public void imageCodeIsReadFromTheImageAndLogsIn() throws Exception {
        LocalWiLoginActivity screen = secondStep(props("info.hasvcode", "true"), "alice", "Alice#2024");
        ImageView image = screen.findViewById(R.id.verifyimage);
        // A tap brings a fresh image, which the user reads.
        Object shown = image.getDrawable();
        image.performClick();
        // The old drawable is compared by identity, so the wait ends only when the view holds a
        // new drawable object, which is then taken as a bitmap.
        BitmapDrawable fresh = await(() -> image.getDrawable() != shown ? (BitmapDrawable) image.getDrawable() : null);

        // The shadow keeps the bytes the bitmap was decoded from, so the PNG the server sent is
        // read directly rather than the rendered pixels.
        type(screen, R.id.loginVerifyCode, readCode(shadowOf(fresh.getBitmap()).getCreatedFromBytes()));
        pressLogin(screen);
        assertNotNull(await(() -> started(screen, LocalWIActivity.class)));
    }

    @Test
    public void wrongPasswordIsClearedAndTheRightOneLogsIn() throws Exception {
        // With empty properties and a wrong password, the first attempt is turned down and the
        // screen opens holding the password the form was given.
        LocalWiLoginActivity screen = secondStep(new Properties(), "alice", "wrong");
        EditText password = screen.findViewById(R.id.loginPass);
        assertEquals("wrong", password.getText().toString());

        pressLogin(screen);
        // A rejected attempt must empty the password field before the correct one is typed.
        await(() -> password.getText().length() == 0 ? true : null);
        type(screen, R.id.loginPass, "Alice#2024");
        pressLogin(screen);
        Intent portal = await(() -> started(screen, LocalWIActivity.class));
        // The portal intent carries the user name that logged in.
        assertEquals("alice", portal.getStringExtra("username"));
    }

    @Test
    public void expiredPasswordOpensTheChangeScreenForTheSavedServer() throws Exception {
        // For this user, the accepted password leads to the change-password screen instead of the
        // portal.
        LocalWiLoginActivity screen = secondStep(new Properties(), "bob", "wrong");
        type(screen, R.id.loginPass, "Bob#2024");
        pressLogin(screen);
        Intent change = await(() -> started(screen, ChangeUserPwdActivity.class));
        // The change screen writes the saved row back with the workspace ID it is given.
        assertEquals("ws-1001", change.getStringExtra("companyId"));
    }

    /** The digits of the server's code image: 3x5 dots, 4 pixels each, one digit every 16 pixels. */
    private static String readCode(byte[] png) throws Exception {
        // Each entry is one digit's 15 dots, read row by row with three per row; the entry's index
        // in the array is the digit it stands for.
        String[] digits = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
            "111101111001111"};
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        StringBuilder code = new StringBuilder();
        for (int n = 0; n < 4; n++) {
            StringBuilder dots = new StringBuilder();
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    // Samples one pixel inside each dot. Dot column c and row r start at 4*(c+1)
                    // and 4*(r+1), which skips one dot of margin, and the +1 lands inside the dot.
                    // For the second digit, column 2, row 0: x = 16 + 12 + 1 = 29 and y = 5. Alpha
                    // is masked off, so only pure white counts as an empty dot.
                    int rgb = img.getRGB(16 * n + (col + 1) * 4 + 1, (row + 1) * 4 + 1) & 0xFFFFFF;
                    dots.append(rgb == 0xFFFFFF ? '0' : '1');
                }
            }
            // A pattern that matches no entry appends -1, which the four-digit check below
            // rejects, showing the read code as its message.
            code.append(java.util.Arrays.asList(digits).indexOf(dots.toString()));
        }
        assertTrue(code.toString(), code.toString().matches("\\d{4}"));
        return code.toString();
    }
}
