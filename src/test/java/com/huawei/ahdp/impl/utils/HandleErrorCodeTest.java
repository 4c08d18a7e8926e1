/*
 * Checks how HandleErrorCode turns a numeric code into the toast or dialog the user sees. Each
 * test starts a local WI server on a free port and builds a bare activity that supplies the
 * resources and shows the toasts. The expected toast text is rebuilt by toast() from the two label
 * strings. The test then polls with await until Robolectric has recorded exactly that toast. The
 * dialog test instead searches the shown dialogs for one whose message holds the text.
 */
package com.huawei.ahdp.impl.utils;

import static com.huawei.ahdp.TestHost.await;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.wi.LoginTests;
import com.huawei.ahdp.stub.WiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Error codes turned into text: the server's text for the code, else the app's own tables.
 */
@RunWith(RobolectricTestRunner.class)
public class HandleErrorCodeTest extends LoginTests {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = WiServer.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Rebuilds the exact toast: code label, the number, a comma, message label, then the text. For
     * example, code 6031 gives label + "6031," + label + text.
     */
    private String toast(int code, String text) {
        return activity.getString(R.string.Login_ErrorCode) + code + "," + activity.getString(R.string.Login_ErrorMessage)
                + text;
    }

    @Test
    public void serverTextIsShownElseTheAppsOwn() {
        new HandleErrorCode(activity, server.url()).showErrorCode(410102);
        String serverText = toast(410102, "The user name or password is wrong.");
        // await polls until the lambda returns non-null, so the ternary maps false to null to keep
        // waiting while the server is asked.
        await(() -> ShadowToast.showedToast(serverText) ? true : null);

        // The server has no text for this code; without a server the app's text is used as well.
        new HandleErrorCode(activity, server.url()).showErrorCode(410113);
        String localText = toast(410113, activity.getString(R.string.WI_ErrorCode_410113));
        await(() -> ShadowToast.showedToast(localText) ? true : null);
        // A null server URL leaves no server to ask, so the text must come from the app's own
        // string table.
        new HandleErrorCode(activity, null).showErrorCode(6031);
        String noServer = toast(6031, activity.getString(R.string.Connect_ErrorCode_6031));
        await(() -> ShadowToast.showedToast(noServer) ? true : null);
    }

    @Test
    public void detailsAreShownInADialog() {
        new HandleErrorCode(activity, server.url()).showErrorWithDetails(410102, "Login failed", 0);
        // Only the first lookup waits: once the dialog is shown, the same dialog must also hold
        // the caption passed in.
        assertNotNull(await(() -> dialogWith("The user name or password is wrong.")));
        assertNotNull(dialogWith("Login failed"));
    }
}
