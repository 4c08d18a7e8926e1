package com.huawei.ahdp.impl.wi.bs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.R;
import com.huawei.ahdp.TestHost;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.impl.settings.AdvancedSettings;
import com.huawei.ahdp.impl.utils.UpgradeDialog;
import com.huawei.ahdp.impl.wi.EditServerActivity;
import com.huawei.ahdp.impl.wi.LoginTests;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.impl.wi.UserLoginActivity;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.stub.WiServer;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class WIActivityTest extends LoginTests {
    private static final String DEVICE_ID = "5f3c9a0b7d2e4411";

    private ServerSocket desktop;

    @Before
    public void setUp() throws Exception {
        server = WiServer.start(0);
        // The device id; the app reads it through Settings.System, which a device redirects to Secure.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, DEVICE_ID);
    }

    @After
    public void tearDown() throws Exception {
        if (desktop != null) {
            desktop.close();
        }
    }

    /** Job 1: the portal is loaded over https with the local-auth headers and the page's hint list answered. */
    @Test
    public void loadsPortalAndAnswersMobileHint() throws Exception {
        HashMap<String, String> authHeaders = new HashMap<>();
        authHeaders.put("X-Local-Token", "lt-1");
        WIActivity activity = open(loginIntent(saveServer(), authHeaders));
        CustomWebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        assertEquals(server.url(), web.getLastLoadedUrl());
        assertEquals(authHeaders, web.getLastAdditionalHttpHeaders());

        // The WebView meets the self-signed certificate: the entry says to ignore it, so it proceeds.
        WebViewClient client = web.getWebViewClient();
        boolean[] proceeded = {false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(server.certificate()), server.url()));
        assertTrue(proceeded[0]);

        // The WebView fetches the page, then runs the script that onPageFinished loads.
        String page = fetch(server.url() + "/", web.getLastAdditionalHttpHeaders(), null);
        client.onPageStarted(webView, server.url() + "/", null);
        client.onPageFinished(webView, server.url() + "/");
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.mobileclient.showSource("));
        Object bridge = web.getJavascriptInterface("mobileclient");
        String hint = between(page, "<div id='mobilehint' hidden>", "</div>");
        for (String func : hint.split(";")) {
            call(bridge, "showSource", func);
            assertTrue(func, web.getLastEvaluatedJavascript().startsWith("javascript:" + func + "("));
            assertTrue(func, page.contains("function " + func + "("));
        }
        assertTrue(web.getLastEvaluatedJavascript().startsWith("javascript:autodologin('alice','Alice#2024','',"));
    }

    /** Job 2: the bridge keeps the server list in the server form's table. */
    @Test
    public void bridgeManagesServerList() throws Exception {
        int id = saveServer();
        WIActivity activity = open(loginIntent(id, new HashMap<>()));
        Object bridge = bridge(activity);

        String added = "{\"serversList\":[{\"serverId\":-1,\"serverName\":\"Lab\",\"serverUrl\":\"https://wi-lab.example.com\","
                + "\"userName\":\"bob\",\"password\":\"" + b64("Bob#2024") + "\",\"autoLogin\":0,\"ignoreCert\":1}]}";
        assertEquals(true, call(bridge, "setServerList", added));
        JSONObject list = new JSONObject((String) call(bridge, "getServerList"));
        JSONArray servers = list.getJSONArray("serversList");
        assertEquals(2, servers.length());
        assertEquals(server.url(), servers.getJSONObject(0).getString("serverUrl"));
        JSONObject lab = servers.getJSONObject(1);
        assertEquals("Lab", lab.getString("serverName"));
        assertEquals("https://wi-lab.example.com", lab.getString("serverUrl"));

        JSONObject identity = new JSONObject((String) call(bridge, "getUserIdentityByUrl"));
        assertEquals("alice", identity.getString("userName"));
        assertEquals("Alice#2024", new String(Base64.decode(identity.getString("passwd"), 0), StandardCharsets.UTF_8));

        assertEquals(true, call(bridge, "deleteOneServer", "{\"serverId\":\"" + lab.getString("serverId") + "\"}"));
        assertEquals(1, new JSONObject((String) call(bridge, "getServerList")).getJSONArray("serversList").length());

        call(bridge, "revokePrivacyPolicy");
        assertNull(call(bridge, "getServerList"));
    }

    /** Job 2: the bridge opens the settings screens, the upgrade offer, the login of a server, and uploads the log. */
    @Test
    public void bridgeOpensScreensAndUploadsLog() throws Exception {
        Log.initLog(HwHdpApplication.getInstance().getLogDirectory(app), app); // as MainActivity at the app's start
        int id = saveServer();
        WIActivity activity = open(loginIntent(id, new HashMap<>()));
        Object bridge = bridge(activity);
        ShadowWebView web = shadowOf((CustomWebView) activity.findViewById(R.id.web_view));

        call(bridge, "startAdvancedSetting");
        assertEquals(AdvancedSettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        call(bridge, "upgradeClient", "{\"destVersion\":\"99.0.0\",\"clientDownloadPath\":\"/download/\"}");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);

        // The client log (opened by the app's start) goes up with the arguments of the portal's page.
        String main = fetch(server.url() + "/mMainPage.html", Map.of("Cookie", "wisession=" + login()), null);
        String upload = between(main, "data-upload='", "'").replace("&quot;", "\"");
        call(bridge, "NotifyCloudClient", upload);
        waitFor(() -> "noticeTips(\"0\")".equals(web.getLastEvaluatedJavascript()));
        File[] stored = server.logs().toFile().listFiles();
        assertEquals(1, stored.length);
        try (ZipFile zip = new ZipFile(stored[0])) {
            assertTrue(zip.stream().anyMatch(e -> e.getName().contains("workspace_client_")));
        }
        // A token the server does not know is refused.
        call(bridge, "NotifyCloudClient", new JSONObject(upload).put("Argv3", "0bad").toString());
        waitFor(() -> "noticeTips(\"410409\")".equals(web.getLastEvaluatedJavascript()));

        // The stand-in reports a "cs" server, so the server's own login form opens.
        call(bridge, "startLoginWi", "{\"serverId\":\"" + id + "\"}");
        Intent[] login = new Intent[1];
        waitFor(() -> (login[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(UserLoginActivity.class.getName(), login[0].getComponent().getClassName());
        assertEquals(server.url(), login[0].getStringExtra("serverurl"));
    }

    /** Job 3: a desktop link of the portal starts the session and its window; the page is told. */
    @Test
    public void desktopLinkStartsSessionWindow() throws Exception {
        startDesktop();
        WIActivity activity = open(loginIntent(saveServer(), new HashMap<>()));
        CustomWebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);

        // The page logs in and hands its token over, then the user taps a desktop link.
        String token = login();
        call(bridge(activity), "setRestToken", server.url(), token, "undefined");
        String link = desktopLink(token);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, link));

        Intent window = assertSessionWindow(activity, "javascript:vmLoginCallBack('0')"::equals, web);
        assertEquals(token, KmcEncrypter.decrypt(window.getStringExtra("token_id")));
    }

    /** Job 3: the app opened with a hwcloud URI (no portal page) starts the session the same way. */
    @Test
    public void hwcloudUriStartsSessionWindow() throws Exception {
        startDesktop();
        String link = desktopLink(login());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, WIActivity.class);
        WIActivity activity = open(view);

        assertSessionWindow(activity, js -> true, shadowOf((CustomWebView) activity.findViewById(R.id.web_view)));
    }

    /**
     * Job 4: the server's statement is the base version of UserConfigs.ini: the device's first user signs it
     * without a dialog (the terms of the app's start stand for it); the next login goes on without asking.
     */
    @Test
    public void baseStatementSignedOnceIsNotAskedAgain() throws Exception {
        for (int i = 0; i < 2; i++) {
            WIActivity activity = open(loginIntent(saveServer(), new HashMap<>()));
            ShadowWebView web = loadPage(activity);
            String token = login();
            call(bridge(activity), "setV2Token", token);
            waitFor(() -> "javascript:agreedPrivacyStatement('')".equals(web.getLastEvaluatedJavascript()));
            String url = server.url() + "/v2/access/client/user-signed-privacystatement?uuid=" + DEVICE_ID;
            waitFor(() -> fetchQuietly(url, Map.of("X-Access-Token", token)).contains("\"version\":\"1\""));
        }
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNull(shown.findViewById(R.id.btn_agree));
            assertNull(shown.findViewById(R.id.btn_agree_login));
        }
    }

    /** Job 4: after the page's login a newer privacy statement is shown; agreeing signs it at the server. */
    @Test
    public void privacyStatementSignedOnAgree() throws Exception {
        newerStatement();
        WIActivity activity = open(loginIntent(saveServer(), new HashMap<>()));
        ShadowWebView web = loadPage(activity);

        String token = login();
        call(bridge(activity), "setV2Token", token);
        AlertDialog dialog = consentDialog(R.id.signup_privacy_agreeTerms);
        dialog.findViewById(R.id.btn_agree_login).performClick();
        assertEquals("javascript:agreedPrivacyStatement('')", web.getLastEvaluatedJavascript());
        assertFalse(dialog.isShowing());

        Map<String, String> headers = Map.of("X-Access-Token", token);
        String url = server.url() + "/v2/access/client/user-signed-privacystatement?uuid=" + DEVICE_ID;
        waitFor(() -> fetchQuietly(url, headers).contains("\"version\":\"2\""));
    }

    /** Job 4: declining the statement logs the page out and signs nothing. */
    @Test
    public void privacyStatementDeclinedLogsOut() throws Exception {
        newerStatement();
        WIActivity activity = open(loginIntent(saveServer(), new HashMap<>()));
        ShadowWebView web = loadPage(activity);

        String token = login();
        call(bridge(activity), "setV2Token", token);
        consentDialog(R.id.signup_privacy_agreeTerms).findViewById(R.id.btn_cancel_login).performClick();
        assertEquals("javascript:logoutWiByClient('')", web.getLastEvaluatedJavascript());
        String url = server.url() + "/v2/access/client/user-signed-privacystatement?uuid=" + DEVICE_ID;
        assertFalse(fetch(url, Map.of("X-Access-Token", token), null).contains("version"));
    }

    /** Job 4: a server without the v2 statement gets the client's own consent, kept on the device. */
    @Test
    public void privacyStatementLocalConsentWithoutV2() throws Exception {
        WIActivity activity = open(loginIntent(saveServer(), new HashMap<>()));
        ShadowWebView web = loadPage(activity);

        call(bridge(activity), "setV2Token", "not-a-v2-token");
        consentDialog(R.id.signup_txt_agreeTerms).findViewById(R.id.btn_agree).performClick();
        assertEquals("javascript:agreedPrivacyStatement('')", web.getLastEvaluatedJavascript());
        assertTrue(app.getSharedPreferences("MainActivityShared", 0).contains(server.url() + "alice"));
    }

    /** A page that cannot be reached shows the error page: retry loads it again, the other button edits the server. */
    @Test
    public void unreachablePageShowsErrorPage() throws Exception {
        int id = saveServer();
        WIActivity activity = open(loginIntent(id, new HashMap<>()));
        CustomWebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        String failing = server.url() + "/mMainPage.html";
        web.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", failing);
        web.getWebViewClient().onPageFinished(webView, failing);
        View errorPage = activity.findViewById(R.id.wi_error_page);
        assertEquals(View.VISIBLE, errorPage.getVisibility());

        errorPage.findViewById(R.id.btn_page_retry).performClick();
        assertEquals(failing, web.getLastLoadedUrl());
        errorPage.findViewById(R.id.btn_return_main).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditServerActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("_id", -1));
    }

    /** The stand-in restarted to report a statement newer than the base version. */
    private void newerStatement() throws Exception {
        server.stop();
        server = WiServer.start(0, props("server.privacyVersion", "2"));
    }

    /** The consent dialog holding the view of that id, once it shows. */
    private static AlertDialog consentDialog(int textId) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(textId) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The WebView's part of a page load: the page, its start and finish, then the script on its hint list.
     * Returns the WebView's shadow, where the page's scripts show.
     */
    private ShadowWebView loadPage(WIActivity activity) throws Exception {
        CustomWebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String page = fetch(server.url() + "/", null, null);
        client.onPageStarted(webView, server.url() + "/", null);
        client.onPageFinished(webView, server.url() + "/");
        call(bridge(activity), "showSource", between(page, "<div id='mobilehint' hidden>", "</div>"));
        return shadowOf(webView);
    }

    /** The session window starts (the page told as pageTold expects); then it closes normally and the session ends. */
    private Intent assertSessionWindow(WIActivity activity, Predicate<String> pageTold, ShadowWebView web) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivity()) != null)
                && pageTold.test(web.getLastEvaluatedJavascript()));
        assertEquals(VmWindowActivity.class.getName(), started[0].getComponent().getClassName());
        HwCloudParam param = started[0].getParcelableExtra("extra_hw_cloud_param");
        assertEquals("OFFICE-PC01", param.vmName);
        shadowOf(activity).receiveResult(started[0], android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return started[0];
    }

    /**
     * The host's part: a desktop answering at the address of its ticket (the stand-in is restarted to name it), and
     * the session service that HwHdpServiceMgr binds.
     */
    private void startDesktop() throws Exception {
        desktop = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server.stop();
        Properties data = new Properties();
        data.setProperty("desktop.alice-win.port", String.valueOf(desktop.getLocalPort()));
        server = WiServer.start(0, data);
        TestHost.hostVmService();
    }

    /** The link of alice's desktop on the portal's main page of that login. */
    private String desktopLink(String token) throws Exception {
        String main = fetch(server.url() + "/mMainPage.html", Map.of("Cookie", "wisession=" + token), null);
        return between(main, "data-sid='alice-win' href='", "'").replace("&amp;", "&");
    }

    /** A row of the server list, saved as the server form saves it. */
    private int saveServer() {
        ServerListAdapter adapter = new ServerListAdapter(app);
        adapter.open();
        int id = adapter.insert("Stand-in", KmcEncrypter.encrypt(server.url()), KmcEncrypter.encrypt("alice"),
                KmcEncrypter.encrypt("Alice#2024"), 1, "CORP", 1, "", "ws-1001");
        adapter.close();
        return id;
    }

    /** The intent that LoginUtil.startWiActivity starts. */
    private Intent loginIntent(int id, HashMap<String, String> authHeaders) {
        Intent intent = new Intent(app, WIActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("servername", "Stand-in");
        bundle.putString("serverurl", server.url());
        bundle.putString("username", "alice");
        bundle.putString("userpassword", KmcEncrypter.encrypt("Alice#2024"));
        bundle.putString("companyId", "ws-1001");
        bundle.putInt("_id", id);
        bundle.putInt("userrememberpassword", 1);
        bundle.putString("domain", "CORP");
        bundle.putString("apn_settings", "");
        bundle.putBoolean("ignorecert", true);
        bundle.putString("wiVersion", "23.6.0");
        bundle.putInt("ui_style", 0);
        bundle.putSerializable("id_local_auth_header", authHeaders);
        intent.putExtras(bundle);
        return intent;
    }

    private static WIActivity open(Intent intent) {
        return Robolectric.buildActivity(WIActivity.class, intent).setup().get();
    }

    private static Object bridge(WIActivity activity) {
        return shadowOf((CustomWebView) activity.findViewById(R.id.web_view)).getJavascriptInterface("mobileclient");
    }

    /** The page's own login script: POST /services/api/auth/login, then the token. */
    private String login() throws Exception {
        String rsp = fetch(server.url() + "/services/api/auth/login", Map.of("Content-Type", "application/json"),
                "{\"username\":\"alice\",\"password\":\"Alice#2024\",\"domain\":\"CORP\"}");
        return new JSONObject(rsp).getString("tokenId");
    }

    private static Object call(Object bridge, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(bridge, (Object[]) args);
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        assertTrue(start, from >= 0);
        from += start.length();
        return text.substring(from, text.indexOf(end, from));
    }

    /** Runs the main looper's due tasks one at a time until done holds (so a later script hides none). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
        }
    }

    private String fetchQuietly(String url, Map<String, String> headers) {
        try {
            return fetch(url, headers, null);
        } catch (Exception e) {
            return "";
        }
    }

    /** An https request that trusts the stand-in's certificate, as the WebView does once told to. */
    private String fetch(String url, Map<String, String> headers, String body) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("wi", server.certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setSSLSocketFactory(ctx.getSocketFactory());
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
