/*
 * Hosts the web login portal in a WebView and exposes a bridge object to the page's JavaScript,
 * under a name supplied by HdpPluginNatives. The constructor configures the settings and installs
 * an SSL-aware WebViewClient, a WIWebChromeClient and a download listener. setListener must be
 * called afterwards so that both clients and the bridge forward events to the same
 * CustomWebViewListener. Most bridge methods are guarded pass-throughs to that listener that
 * return a default when none is set, while the server-list calls go to a lazily created
 * ServerListManager.
 */
package com.huawei.ahdp.impl.wi.bs;

import android.Manifest;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.settings.AdvancedSettings;
import com.huawei.ahdp.impl.utils.ssl.SslWebViewClient;
import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdp.utils.LocalAuth;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomWebView extends WebView {
    private static final String TAG = "CustomWebView";

    /**
     * Created on first use by getServerList, setServerList or deleteOneServer and reused
     * afterwards; it is built with this view's context.
     */
    private ServerListManager serverListManager = null;

    private String jsSource;

    /**
     * Static, so one callback id is shared by every instance of this view; showSource does nothing
     * while it is null or empty.
     */
    public static String jsCallbackId = null;

    private Context context = null;

    private CustomWebViewListener listener;

    private SslWebViewClient webViewClient;

    private WIWebChromeClient chromeClient;

    /**
     * Passed to ServerListManager.getServerListJson, where a version comparison decides whether
     * saved user names and passwords are included.
     */
    public String clientVersion;

    private WebSettings settings;

    /**
     * Constructor.
     *
     * @param context the context
     * @param attrs the attributeset
     */
    public CustomWebView(final Context context, final AttributeSet attrs) {
        // JavaScript must stay enabled for the bridge object added below to be reachable from the
        // page.
        super(context, attrs);
        this.context = context;
        android.util.Log.i(TAG, "initWebview begin.");
        settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSaveFormData(true);
        settings.setSupportZoom(true);
        // The whole user-agent string is replaced, so the page sees only "android_pad" in pad or
        // PC mode and "Android" otherwise.
        if (PcModeUtils.isPadOrPcMode(context)) {
            settings.setUserAgentString("android_pad");
        } else {
            settings.setUserAgentString("Android");
        }

        // The JavaScript-side name of the bridge comes from native code; page script reaches
        // InJavaScriptLocalObj through a global object of that name.
        String sInterfaceName = HdpPluginNatives.nHdpJavaScriptObjectName();
        addJavascriptInterface(new InJavaScriptLocalObj(), sInterfaceName);
        settings.setDomStorageEnabled(true);
        // This overrides the false set above, so overview mode ends up enabled.
        settings.setLoadWithOverviewMode(true);
        // Disable file, content and geolocation access.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setGeolocationEnabled(false);
        settings.setAllowContentAccess(false);
        // listener is still null at this point, so the client receives its real listener later
        // through setListener.
        webViewClient = new SslWebViewClient(listener, context);
        setWebViewClient(webViewClient);
        chromeClient = new WIWebChromeClient();
        setWebChromeClient(chromeClient);
        setDownloadListener(new MyWebViewDownLoadListener());
    }

    /**
     * Pushes the listener into both clients, which were built before any listener existed, and
     * stores it for the bridge and the download listener; with null, bridge and download
     * forwarding become no-ops.
     */
    public void setListener(CustomWebViewListener customWebViewListener) {
        if (webViewClient != null) {
            webViewClient.setListener(customWebViewListener);
        }
        if (chromeClient != null) {
            chromeClient.setListener(customWebViewListener);
        }
        this.listener = customWebViewListener;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    private static String toJsString(String value) {
        if (value == null) {
            return "null";
        }
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Always report the window as visible, whatever the real visibility.
        super.onWindowVisibilityChanged(View.VISIBLE);
    }

    @Keep
    public interface CustomWebViewListener {
        public void launchBrowserWithUrl(String sUrl);

        public void onPageFinished(WebView wbView, String sUrl);

        public void onReceivedError(int errorCode, String description,
                String failingUrl);

        public void onReceivedSslError(SslErrorHandler handler, SslError error);

        public void saveUserDomain(String serverUrl, String domain);

        public String getUserIdentityByUrl();

        public String getConnectingClientCount();

        public void loadSettingServerPage();

        public void logoffOnTimeout();

        public void startCertSetting();

        public void startAdvancedSetting();

        public void exitWksClient();

        public void exitClient();

        public void revokePrivacyPolicy();

        public void forceUpgradeClient(String strMessage);

        public boolean deleteUserAccount(String userAccount);

        public int getDownloadProcess();

        public void upgradeClient(String upgradeUrl);

        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimeType, long contentLength);

        public String getTcDetailInfo();

        public boolean isNetWorkAccessible(String serverUrl);

        public void onReceivedHttpError(int errorCode, String errorUrl);

        public String getPlatformInfo();

        public void loadMainPageFinished();

        public void onLoadHWCLOUD(String serverUrl);

        public void onCallJsFunc(String jsFunc, String callbackId);

        public void upLoadClientHdpLog(String logName);

        public void setRestToken(String url, String token);

        public void setV2Token(String accessToken);

        public String getAndroidId();

        public void restoreApnSetting();

        public void reStartWiActivity(String serverId);
    }

    /**
     * Object of Interface implemented by JavaScript.
     */
    private final class InJavaScriptLocalObj {
        /**
         * Pieces of the most recent showSource call; only read inside that call.
         */
        private String[] jsFuncList;

        /**
         * Splits the page's string on ';' and forwards each trimmed piece with the shared
         * jsCallbackId; "a(); b()" yields onCallJsFunc("a()", id) then onCallJsFunc("b()", id).
         * String.split drops trailing empty pieces, but an inner empty piece from ";;" is passed
         * on as an empty string.
         */
        @JavascriptInterface
        public void showSource(final String jsSources) {
            jsSource = jsSources;
            if (!TextUtils.isEmpty(jsSource) && !TextUtils.isEmpty(jsCallbackId)) {
                Log.i(TAG, "showSource: " + jsSource);
                jsFuncList = jsSource.split(";");
                for (String item : jsFuncList) {
                    if (listener != null) {
                        listener.onCallJsFunc(item.trim(), jsCallbackId);
                    }
                }
            }
        }

        /**
         * This and the following control calls (exit, settings pages, logoff, privacy, APN
         * restore) only forward to the listener and are ignored while it is null.
         */
        @JavascriptInterface
        public void exitWksClient() {
            Log.i(TAG, "exit client start.");
            if (listener != null) {
                listener.exitWksClient();
            }
        }

        @JavascriptInterface
        public void exitClient() {
            if (listener != null) {
                listener.exitClient();
            }
        }

        /**
         * Returns "" when there is no context; otherwise the result of getServerListJson, which is
         * null when no servers are stored, so the page receives null in that case.
         */
        @JavascriptInterface
        public String getServerList() {
            Log.i(TAG, "Begin getServerList. ");
            String serverList = "";
            if (context == null) {
                Log.w(TAG, "mContext is null");
                return serverList;
            }

            if (serverListManager == null) {
                serverListManager = new ServerListManager(context);
            }

            serverList = serverListManager.getServerListJson(clientVersion);

            return serverList;
        }

        /**
         * Empty input returns false before any ServerListManager is created; otherwise the result
         * of ServerListManager.setServerList is returned unchanged.
         */
        @JavascriptInterface
        public boolean setServerList(final String jsonServerList) {
            Log.i(TAG, "Begin setServerList. ");
            if (context == null) {
                return false;
            }

            if (TextUtils.isEmpty(jsonServerList)) {
                return false;
            }

            if (serverListManager == null) {
                serverListManager = new ServerListManager(context);
            }

            boolean rtn = serverListManager.setServerList(jsonServerList);
            if (rtn) {
                Log.i(TAG, "Set server list success!");
            }

            return rtn;
        }

        /**
         * jsonId is a JSON object carrying serverId, not a bare number; parsing and deletion
         * happen in ServerListManager.deleteServer.
         */
        @JavascriptInterface
        public boolean deleteOneServer(final String jsonId) {
            Log.i(TAG, "Begin deleteOneServer: " +  jsonId);
            if (context == null || TextUtils.isEmpty(jsonId)) {
                return false;
            }

            if (serverListManager == null) {
                serverListManager = new ServerListManager(context);
            }

            boolean rtn = serverListManager.deleteServer(jsonId);
            if (rtn) {
                Log.i(TAG, "Delete one server success!");
            }

            return rtn;
        }

        /**
         * Delegates to AdvancedSettings with this view's context and returns its result unchanged.
         */
        @JavascriptInterface
        public boolean updateKmcKey() {
            Log.i(TAG, "Begin update kmc key");
            return AdvancedSettings.kmcEncryKeyUpgrade(context);
        }


        /**
         * Needs no listener; the cache is cleared through AdvancedSettings with this view's
         * context.
         */
        @JavascriptInterface
        public void clearWebCache() {
            Log.i(TAG, "Begin save User Domain");
            AdvancedSettings.clearWebViewCache(context);
        }

        @JavascriptInterface
        public void saveUserDomain(final String serverUrl, final String domain) {
            Log.i(TAG, "Begin save User Domain");
            if (listener != null) {
                listener.saveUserDomain(serverUrl, domain);
            }
        }

        /**
         * Returns "" rather than null when no listener is set, as do getConnectingClientCount,
         * getTcDetailInfo and getAndroidId.
         */
        @JavascriptInterface
        public String getUserIdentityByUrl() {
            if (listener == null) {
                return "";
            }

            return listener.getUserIdentityByUrl();
        }

        @JavascriptInterface
        public String getConnectingClientCount() {
            if (listener == null) {
                return "";
            }

            return listener.getConnectingClientCount();
        }

        @JavascriptInterface
        public void loadSettingServerPage() {
            if (listener != null) {
                listener.loadSettingServerPage();
            }
        }

        @JavascriptInterface
        public void logoffOnTimeout() {
            if (listener != null) {
                listener.logoffOnTimeout();
            }
        }

        @JavascriptInterface
        public void startCertSetting() {
            Log.i(TAG, "Begin start cert setting.");
            if (listener != null) {
                listener.startCertSetting();
            }
        }

        @JavascriptInterface
        public void startAdvancedSetting() {
            Log.i(TAG, "Start advanced setting.");
            if (listener != null) {
                listener.startAdvancedSetting();
            }
        }

        @JavascriptInterface
        public void revokePrivacyPolicy() {
            if (listener != null) {
                listener.revokePrivacyPolicy();
            }
        }

        @JavascriptInterface
        public void restoreApnSetting() {
            Log.i(TAG, "Begin restore default apn setting.");
            if (listener != null) {
                listener.restoreApnSetting();
            }
        }

        /**
         * False when no listener is set.
         */
        @JavascriptInterface
        public boolean deleteUserAccount(String userId) {
            if (listener == null) {
                return false;
            }
            return listener.deleteUserAccount(userId);
        }

        /**
         * Dropped when there is no listener or the message is null or empty.
         */
        @JavascriptInterface
        public void forceUpgradeClient(String strMessage) {
            if (listener == null) {
                return;
            }
            if (!TextUtils.isEmpty(strMessage)) {
                listener.forceUpgradeClient(strMessage);
            }
        }

        /**
         * Reports 0 when no listener is set.
         */
        @JavascriptInterface
        public int getDownloadProcess() {
            return listener != null ? listener.getDownloadProcess() : 0;
        }

        /**
         * The URL is logged before the check; the call is then ignored if there is no listener or
         * the URL is null or empty.
         */
        @JavascriptInterface
        public void upgradeClient(String upgradeUrl) {
            Log.i(TAG, "Begin upgrade android client: " + upgradeUrl);
            if (listener == null || TextUtils.isEmpty(upgradeUrl)) {
                return;
            }

            listener.upgradeClient(upgradeUrl);
        }

        @JavascriptInterface
        public String getTcDetailInfo() {
            if (listener != null) {
                return listener.getTcDetailInfo();
            }
            return "";
        }

        /**
         * Returns false when no listener is set or the URL is empty.
         */
        @JavascriptInterface
        public boolean isNetWorkAccessible(final String serverUrl) {
            if (listener != null && !serverUrl.equals("")) {
                return listener.isNetWorkAccessible(serverUrl);
            }
            return false;
        }

        @JavascriptInterface
        public void launchBrowserWithUrl(final String serverUrl) {
            if (listener != null) {
                listener.launchBrowserWithUrl(serverUrl);
            }
        }

        /**
         * Unlike the other getters, this returns null, not "", when no listener is set.
         */
        @JavascriptInterface
        public String getPlatformInfo() {
            String infoStr = null;
            if (listener != null) {
                infoStr = listener.getPlatformInfo();
            }
            Log.i(TAG, "getPlatformInfo: " + infoStr);
            return infoStr;
        }

        /**
         * Reads the token synchronously from the LocalAuth held by the application object, which
         * must be an AhdpApplication; returns null when there is no LocalAuth.
         */
        @JavascriptInterface
        public String retrieveToken(String tokenName) {
            LocalAuth localAuth = ((AhdpApplication) getContext().getApplicationContext()).getLocalAuth();
            if (localAuth == null) {
                return null;
            }

            return localAuth.fetchOneToken(tokenName);
        }

        /**
         * Looks the token up on a new background thread, then posts back to the view's thread
         * because loadUrl must run there, and delivers the result by calling the page's
         * onRetrieveToken(name, value).
         */
        @JavascriptInterface
        public void retrieveTokenAsync(String tokenName) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String str = retrieveToken(tokenName);
                    CustomWebView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // Both branches quote tokenName; a null str concatenates as the bare
                            // word null, giving for example onRetrieveToken("t", null).
                            String js = (str != null)
                                ? "javascript:onRetrieveToken(" + toJsString(tokenName) + ", " + toJsString(str) + ")"
                                : "javascript:onRetrieveToken(" + toJsString(tokenName) + ", " + str + ")";
                            loadUrl(js);
                        }
                    });
                }
            });
            thread.start();
        }

        @JavascriptInterface
        public String getAndroidId() {
            if (listener == null) {
                return "";
            }
            return listener.getAndroidId();
        }

        /**
         * Forwards serverId to the listener's reStartWiActivity.
         */
        @JavascriptInterface
        public void startLoginWi(String serverId) {
            Log.i(TAG, "Start login other wi. serverId: " + serverId);
            if (listener != null) {
                listener.reStartWiActivity(serverId);
            }
        }

        /**
         * The page's literal string "undefined" for lbsip is replaced by null before forwarding;
         * the url argument is only logged.
         */
        @JavascriptInterface
        public void setRestToken(String url, String restToken, String lbsip) {
            Log.i(TAG, "Begin set rest url: " + url);
            if (listener == null) {
                return;
            }
            if ("undefined".equals(lbsip)) {
                listener.setRestToken(restToken, null);
            } else {
                listener.setRestToken(restToken, lbsip);
            }
        }

        @JavascriptInterface
        public void setuserandpwd(String str1, String str2, String str3) {
        }

        /**
         * A null token or a missing listener makes this a no-op.
         */
        @JavascriptInterface
        public void setV2Token(String accessToken) {
            if (listener == null || accessToken == null) {
                return;
            }
            listener.setV2Token(accessToken);
        }

        /**
         * Asks the listener to upload the client log.
         *
         * @param logFile the log passed from the page
         */
        @JavascriptInterface
        public void NotifyCloudClient(String logFile) {
            Log.i(TAG, "NotifyCloudClient Begin upload log ");
            if (listener != null) {
                listener.upLoadClientHdpLog(logFile);
            }
        }
    }

    /**
     * Hands every download the WebView starts to the listener; with no listener, the download is
     * ignored.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(final String url, final String userAgent,
                                    final String contentDisposition,
                                    final String mimetype,
                                    final long contentLength) {
            if (listener != null) {
                listener.onDownloadStart(url, userAgent, contentDisposition,
                        mimetype, contentLength);
            }
        }
    }

    /**
     * Keeps its own listener reference, filled in by CustomWebView.setListener, so its events go
     * to the same listener as the bridge's.
     */
    public class WIWebChromeClient extends WebChromeClient {
        private CustomWebViewListener listener;

        public void setListener(CustomWebViewListener listener) {
            this.listener = listener;
        }

        /**
         * Each requested resource is logged. For video capture, the runtime CAMERA permission is
         * checked: on grant only that resource is granted, and on denial the whole request is
         * denied. The listener is cast to Context for that check, so the listener given to this
         * client must itself be a Context.
         */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            Log.i(TAG, "Webview request permission: ");
            for (final String permission : request.getResources()) {
                Log.i(TAG, "permission: " + permission);
                // Some permission need a runtime permission to accept
                if (permission.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    // Request capture camera permission
                    Permissions.check((Context) listener, Manifest.permission.CAMERA, null, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            // Accept this request.
                            request.grant(new String[]{permission});
                        }

                        @Override
                        public void onDenied(final Context context,
                                             final ArrayList<String> deniedPermissions) {
                            // Refuse the request.
                            request.deny();
                        }
                    });
                } else if (permission.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    // Audio capture is not supported.
                    Log.w(TAG, "Webview is not support audio capture");
                }
            }
        }

        /**
         * Only below API 23 is the page title scanned for the substrings "404" and "400" and
         * reported as an HTTP error with the current URL; "404" is tested first, so "Error 404"
         * gives 404 and "400 Bad Request" gives 400.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (title.contains("404")) {
                    listener.onReceivedHttpError(404, view.getUrl());
                } else if (title.contains("400")) {
                    listener.onReceivedHttpError(400, view.getUrl());
                }
            }
        }
    }
}
