package com.huawei.ahdp.impl.wi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.TestHost;
import com.huawei.ahdp.impl.MainActivity;
import com.huawei.ahdp.impl.settings.LawActivity;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.stub.WiServer;
import com.huawei.ahdp.utils.KmcEncrypter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * What the tests of the start and login screens share: the host's part for the screens' clipboard
 * cache before each test, the stand-in WI server a test starts (stopped after it), and what they
 * do as the user or the host: type, find what the app started or showed.
 */
public abstract class LoginTests {
    protected final Application app = RuntimeEnvironment.getApplication();

    protected WiServer server;

    @Before
    public void hostServices() {
        TestHost.hostMemCacheService();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    public static Properties props(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    /** The intent the activity started for the given screen, or null. */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        while (next != null && (next.getComponent() == null
                || !screen.getName().equals(next.getComponent().getClassName()))) {
            shadowOf(activity).getNextStartedActivity();
            next = shadowOf(activity).peekNextStartedActivity();
        }
        return next;
    }

    /** The shown alert dialog of the app (not a progress dialog) whose message contains text. */
    public static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** A local port nothing listens on: a server that is down. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Accepts the stand-in's self-signed certificate through the app's own setting (Settings:
     * ignore certificate), as a user of a test server does.
     */
    public static void ignoreCertificates(Context context) {
        HDPSettings.set(context, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE, 1);
    }

    /** A server row as the login form saves it, with the password remembered; returns its id. */
    public static int saveServer(Context context, String url, String companyId, String user, String password) {
        ServerListAdapter adapter = new ServerListAdapter(context);
        adapter.open();
        int id = adapter.insert("WI", KmcEncrypter.encrypt(url), KmcEncrypter.encrypt(user),
                password == null ? null : KmcEncrypter.encrypt(password), password == null ? 0 : 1, null, 1, null,
                companyId);
        adapter.close();
        return id;
    }

    public static UserLoginInfo savedServer(Context context, int id) {
        ServerListAdapter adapter = new ServerListAdapter(context);
        adapter.open();
        UserLoginInfo info = adapter.readUserLoginInfo(adapter.queryById(id));
        adapter.close();
        return info;
    }

    /** The login form as the server form opens it for a new server. */
    public static UserLoginActivity loginForm(String url, String companyId, int uiStyle, boolean multipleDomain) {
        Intent form = new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class)
                .putExtra("serverurl", url).putExtra("servername", "WI").putExtra("companyId", companyId)
                .putExtra("_id", -1).putExtra("ignorecert", -1).putExtra("ui_style", uiStyle)
                .putExtra("is_multiple_domain", multipleDomain);
        return Robolectric.buildActivity(UserLoginActivity.class, form).setup().get();
    }

    /** The launcher's start on a fresh install: the terms, which the user accepts. */
    public static MainActivity startAndAgree() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent terms = TestHost.await(() -> started(main, LawActivity.class));
        LawActivity law = Robolectric.buildActivity(LawActivity.class, terms).setup().get();
        law.findViewById(R.id.btn_agree).performClick();
        shadowOf(main).receiveResult(terms, shadowOf(law).getResultCode(), shadowOf(law).getResultIntent());
        return main;
    }

    /** Types user and password, ticks "remember password" and presses Login. */
    public static void logIn(UserLoginActivity form, String user, String password) {
        ((EditText) form.findViewById(R.id.edit_username)).setText(user);
        ((EditText) form.findViewById(R.id.edit_passwd)).setText(password);
        ((Switch) form.findViewById(R.id.auto_login_switch)).setChecked(true);
        form.findViewById(R.id.user_login).performClick();
    }

    /** A finger's tap on the view: down and up at its corner, as its touch listener takes it. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
