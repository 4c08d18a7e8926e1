/*
 * Handles WebView page and TLS events for the embedded browser. On a TLS error it proceeds by
 * itself only when the server certificate chains directly to one of the bundled CA certificates,
 * is within its validity period, is absent from a downloaded revocation list and names the page's
 * host; otherwise the error goes to the listener. The constructor loads client key material and
 * the CA certificates from assets. It also starts a background thread that downloads the CRL into
 * the app's files directory and publishes it through a volatile field that onReceivedSslError
 * reads. Page, error and navigation callbacks are forwarded to a CustomWebViewListener, which
 * setListener can replace.
 */
package com.huawei.ahdp.impl.utils.ssl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.huawei.ahdp.impl.wi.bs.CustomWebView;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class SslWebViewClient extends WebViewClient {
    private static final String LOG_TAG = "SslWebViewClient";

    /**
     * Appended to the canonical files directory path, so the CRL lives at that directory plus
     * revoked.crl; both the downloader and checkRevocation use this path.
     */
    private static final String REVOKED_FILE_NAME = "/revoked.crl";

    private CustomWebView.CustomWebViewListener listener;

    /**
     * Holds the result of the last revocation test made in onReceivedSslError for the certificate
     * being checked.
     */
    private volatile boolean revoked;

    /**
     * Set on the download thread through checkRevocation and read on the WebView thread, hence
     * volatile; null means no CRL is loaded and no certificate counts as revoked.
     */
    private volatile X509CRL revokedCrl;

    private Context context;

    private String filesDirPath;

    /**
     * Trust anchors parsed from assets/keystore/cacerts; this stays null if listing that asset
     * folder fails.
     */
    private List<Certificate> caCertificates;

    /**
     * Filled together with clientCertificates by loadClientCertificate, and only when the keystore
     * entry is a private key; both are passed as they are to a client certificate request.
     */
    private PrivateKey privateKey;

    private X509Certificate[] clientCertificates;

    public SslWebViewClient(CustomWebView.CustomWebViewListener listener, @NonNull Context context) {
        revoked = false;
        this.context = context;
        try {
            // If this throws, filesDirPath stays null and the CRL download thread is never
            // started.
            filesDirPath = context.getFilesDir().getCanonicalPath();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception: " + e.getMessage());
        }
        if (!TextUtils.isEmpty(filesDirPath)) {
            // Runs off the calling thread because downloadRevokedCrl does blocking network I/O
            // with 50 second timeouts.
            new Thread(()-> downloadRevokedCrl()).start();
        }
        //客户端证书双向认证。
        loadClientCertificate();
        //加载ca证书
        AssetManager assetManager = this.context.getAssets();
        String [] certificates;
        try {
            // Each entry is treated as one certificate file; a file that fails to parse is logged
            // and skipped, so the list can be shorter than the listing.
            certificates = assetManager.list("keystore/cacerts");
            if (certificates == null) {
                Log.e(LOG_TAG, "get cert failed.");
                // The listener is assigned on every exit path, including these early returns.
                this.listener = listener;
                return ;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to get asset file list: " + e.getMessage());
            this.listener = listener;
            return ;
        }
        if (caCertificates != null) {
            Log.i(LOG_TAG, "getX509Certificate mCertificatesList size:" + caCertificates.size());
        }
        caCertificates = new ArrayList<>(certificates.length);
        for (String certificateName : certificates) {
            InputStream inStream = null;
            try {
                CertificateFactory factory= CertificateFactory.getInstance("X.509");
                inStream = assetManager.open("keystore/cacerts/"+certificateName);
                if (inStream != null) {
                    caCertificates.add(factory.generateCertificate(inStream));
                    Log.i(LOG_TAG, "Load certificates " + certificateName + " success!");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG,"Load certificates failed! Exception: " + e.getMessage());
            } finally {
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException: " + e.getMessage());
                }
            }
        }
        this.listener =listener ;
    }

    private void checkRevocation() {
        X509Certificate cert;
        X509CRL crl;
        // Replaces revokedCrl only when parsing succeeds, so a missing, corrupt or partial file
        // keeps the previously loaded list.
        String crlUrl = filesDirPath + REVOKED_FILE_NAME;
        File crlFile = new File(crlUrl);
        if (!crlFile.exists()) {
            Log.i(LOG_TAG, "revoked.crl no exists.");
            return;
        }
        try {
            if ((crl = loadCrl(crlUrl)) != null) {
                revokedCrl = crl;
            }
            Log.i(LOG_TAG, "isRevoked:" + this.revoked);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    private void downloadRevokedCrl() {
        // The download URL comes from the DownLoadRevokedUrl key of UserConfigs.ini; when it is
        // empty, nothing is downloaded and no CRL is ever loaded.
        String revokedUrlPath = HDPSettings.Assets.getString(context, "UserConfigs.ini", "DownLoadRevokedUrl");
        String path = filesDirPath + REVOKED_FILE_NAME;
        if (TextUtils.isEmpty(revokedUrlPath) || TextUtils.isEmpty(path)) {
            return;
        }

        // Loads any CRL left on disk by an earlier run first, so revocation checks have a list
        // while the new copy downloads.
        checkRevocation();
        File file = new File(path);
        URL url;
        try {
            url= new URL(revokedUrlPath);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG,"Exception: " + e.getMessage());
            return ;
        }

        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("Connection", "close");
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(50000);
            conn.setReadTimeout(50000);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            // This call sends the request; the status is not checked here, but an error status
            // makes getInputStream throw an IOException.
            conn.getResponseCode();
            // Returns -1 when the server sends no Content-Length.
            int length = conn.getContentLength();
            is = conn.getInputStream();
            fos = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int len;
            int total= 0;
            // With a known length, each read asks for at most the bytes still due, so 2500 bytes
            // arrive as 1024, 1024 and 452; with an unknown length it reads full buffers until end
            // of stream.
            while(length < 0 || total < length){
                int count = length < 0 ? buffer.length : Math.min(length - total, 1024);
                len = is.read(buffer, 0, count);
                if (len < 0) {
                    // stream ended before the announced length
                    break;
                }
                fos.write(buffer, 0, len);
                total+=len;
            }
            // The size check applies only when a length was announced; with an unknown length, any
            // file that exists is logged as finished.
            if (file.exists() && (length < 0 || file.length() == length)) {
                Log.i(LOG_TAG, "Download revoked.crl finished("+ length +").");
            } else {
                Log.w(LOG_TAG, "Download revoked.crl fail. ");
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Download revoked.crl exception: " + e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.getInputStream().close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            }catch (IOException e) {
                Log.e(LOG_TAG, "Exception: " + e.getMessage());
            }
            // Runs after every attempt, successful or not, so revokedCrl is refreshed from
            // whatever file is now on disk.
            checkRevocation();
        }
    }

    /**
     * Parses one X.509 certificate from a file path, logging the failure and returning null if
     * anything goes wrong.
     */
    private X509Certificate loadCertificate(String caFile) {
        X509Certificate cert = null;
        FileInputStream fis = null;

        try {
            CertificateFactory CF = CertificateFactory.getInstance("X.509");
            fis = new FileInputStream(caFile);
            cert = (X509Certificate) CF.generateCertificate(fis);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
        return cert;
    }

    /**
     * Rebuilds a java.security certificate from a WebView SslCertificate by reading the encoded
     * bytes that saveState stores under the x509-certificate key; returns null if they are missing
     * or do not parse.
     */
    private Certificate convertCertificate(SslCertificate certificate){
        Certificate certChain = null;
        Bundle stateBundle = android.net.http.SslCertificate.saveState(certificate);
        byte[] bytes = stateBundle.getByteArray("x509-certificate");
        if (bytes != null) {
            ByteArrayInputStream bis = null;
            try {
                bis = new ByteArrayInputStream(bytes);
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                certChain = factory.generateCertificate(bis);
            } catch (CertificateException e) {
                Log.w(LOG_TAG, "getX509Certificate CertificateException: " + e.getMessage());
            } catch (Exception e) {
                Log.e(LOG_TAG, "getX509Certificate Exception: " + e.getMessage());
            }
        } else {
            Log.e(LOG_TAG, "bundle.getByteArray return null");
        }
        return certChain;
    }

    //load client certificate
    private void loadClientCertificate() {
        Log.i(LOG_TAG, "load Certificate and PrivateKey");
        // Mutual TLS material is loaded only when this setting is 1 and both LibHDP fields are
        // set; otherwise privateKey and clientCertificates keep their current values.
        int enabled = HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_ENABLE_SSL);
        boolean enable = (enabled == 1) ? true : false;
        if ((!enable) || (LibHDP.clientVersion == null) || (LibHDP.clientLogPath == null)) {
            return;
        }
        Log.i(LOG_TAG, "ssl doulbe verify");
        InputStream inputStream = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // LibHDP.clientLogPath is opened as the PKCS12 file, and the one decrypted password
            // unlocks both the store and the key.
            inputStream = new FileInputStream(LibHDP.clientLogPath);
            char[] password = KmcEncrypter.decryptPassWord(LibHDP.clientVersion);
            keyStore.load(inputStream, password);
            Enumeration<String> enumerate = keyStore.aliases();
            // Only the first alias is used; an empty store makes nextElement throw, which the
            // generic catch logs.
            String keyAlias = enumerate.nextElement();
            Key key = keyStore.getKey(keyAlias, password);
            if (key instanceof PrivateKey) {
                privateKey = (PrivateKey)key;
                Certificate certificate = keyStore.getCertificate(keyAlias);
                // The chain sent to the server holds only this single certificate.
                clientCertificates = new X509Certificate[1];
                clientCertificates[0] = (X509Certificate)certificate;
            }
        }catch (IOException e) {
            Log.w(LOG_TAG, "keyStore.load error IOException");
            Log.e(LOG_TAG, "Exception: " + e.getMessage());
        }catch (CertificateException e) {
            Log.w(LOG_TAG, "keyStore.load error CertificateException");
            Log.e(LOG_TAG,"Exception: " + e.getMessage());
        }catch (Exception e) {
            Log.w(LOG_TAG, "keyStore.load error Exception");
            Log.e(LOG_TAG,"Exception: " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Follows the same parsing pattern as loadCertificate but for a CRL; the null returned on
     * failure makes checkRevocation keep the old list.
     */
    private X509CRL loadCrl(String caFile) {
        X509CRL x509CRL = null;
        FileInputStream fis = null;

        try {
            CertificateFactory CF = CertificateFactory.getInstance("X.509");
            fis = new FileInputStream(caFile);
            x509CRL = (X509CRL) CF.generateCRL(fis);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
        return x509CRL;
    }

    public void setListener(CustomWebView.CustomWebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Passes the innerHTML of the element with id mobilehint, or an empty string when there is
        // none, to the page's mobileclient JavaScript object.
        String js = "javascript:window.mobileclient.showSource(null == document.getElementById('mobilehint')?'':document.getElementById('mobilehint').innerHTML)";
        view.loadUrl(js);

        view.getSettings().setSavePassword(false);
        view.getSettings().setGeolocationEnabled(false);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setAllowFileAccess(false);//禁止webview加载本地sdcard文件

        if(listener != null) {
            listener.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String uri, Bitmap favicon) {
        boolean result = true;
        // A non-https page start returns before calling super, so jsCallbackId keeps the previous
        // URL.
        if (!uri.startsWith("https://")) {
            Log.e(LOG_TAG, "url not start with https://");
            result = false;
        }
        if (!result) {
            Log.e(LOG_TAG, "onPageStarted failed.");
            return;
        }

        super.onPageStarted(view, uri, favicon);
        CustomWebView.jsCallbackId = uri;
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedClientCertRequest(WebView view, android.webkit.ClientCertRequest request) {
        Log.i(LOG_TAG, "onReceivedClientCertRequest");
        // Retries loading if the constructor's attempt left either value null; proceed is still
        // called even if they remain null.
        if (clientCertificates == null || privateKey == null) {
            //加载客户端证书
            loadClientCertificate();
        }
        request.proceed(privateKey, clientCertificates);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if(listener != null) {
            listener.onReceivedError(errorCode, description, failingUrl);
        }
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.M)
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        int statusCode = errorResponse.getStatusCode();
        // The request URL is passed to the listener as the description, and it stays null when the
        // request has no URL.
        String errorDesc = null;
        if(request.getUrl() != null) {
            errorDesc = request.getUrl().toString();
        }
        if(listener != null) {
            listener.onReceivedHttpError(statusCode, errorDesc);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            // Only the single certificate carried by the error is checked. A null conversion
            // result fails inside each per-CA try, and a null CA list fails in the outer try, so
            // either case ends at the listener.
            X509Certificate[] serverCerts = new X509Certificate[1];
            serverCerts[0] = (X509Certificate)convertCertificate(error.getCertificate());
            // Each bundled CA is tried in turn. The certificate must be inside its validity window
            // and signed by that CA's key; an exception from either check moves on to the next CA.
            for (int i = 0; i < caCertificates.size(); i++) {
                Certificate trustCert = caCertificates.get(i);
                try {
                    for (X509Certificate cert : serverCerts) {
                        cert.checkValidity();
                        cert.verify(trustCert.getPublicKey());
                        Log.i(LOG_TAG, "onReceivedSslError checkServerTrusted success");
                        X509CRL crl = revokedCrl;
                        // A null CRL means nothing is treated as revoked.
                        this.revoked = crl != null && crl.isRevoked(cert);
                        // Proceeds only when the certificate is not revoked and the host matches;
                        // otherwise the loop keeps trying the remaining CAs.
                        if (this.revoked == false && matchesHost(cert, error.getUrl())) {
                            handler.proceed();
                            Log.i(LOG_TAG, "check revoked cer success");
                            return ;
                        }
                    }
                } catch (Exception e) {
                    if (i >= caCertificates.size() - 1) {
                        Log.e(LOG_TAG, "verify all cert failed. cert. i:" +i);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onReceivedSslError Exception: " + e.getMessage());
        }

        // Reached whenever no CA accepted the certificate or an exception cut the check short; the
        // listener then receives the handler and the error.
        if(listener != null) {
            listener.onReceivedSslError(handler, error);
        }
    }

    /**
     * Compares the URL host against the certificate's subject alternative names, where type 2 is a
     * DNS name and type 7 an IP address. The subject CN is never consulted, so a certificate
     * without SANs never matches.
     */
    private boolean matchesHost(X509Certificate cert, String url) {
        if (cert == null || url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        // Brackets are stripped so that an IPv6 literal host such as [::1] compares against the
        // bare address stored in the SAN.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        try {
            Collection<List<?>> names = cert.getSubjectAlternativeNames();
            if (names == null) {
                return false;
            }
            for (List<?> entry : names) {
                if (entry == null || entry.size() < 2 || !(entry.get(0) instanceof Integer)
                        || !(entry.get(1) instanceof String)) {
                    continue;
                }
                int type = (Integer) entry.get(0);
                String name = ((String) entry.get(1)).toLowerCase(Locale.US);
                if ((type == 2 || type == 7) && name.equals(host)) {
                    return true;
                }
                // A wildcard covers exactly one leftmost label. For example, *.example.com gives
                // the suffix .example.com, so a.example.com leaves the prefix a and matches. In
                // contrast, a.b.example.com leaves a.b, which contains a dot and fails, and
                // example.com does not end with the suffix.
                if (type == 2 && name.startsWith("*.")) {
                    String suffix = name.substring(1);
                    if (host.endsWith(suffix)) {
                        String prefix = host.substring(0, host.length() - suffix.length());
                        if (!prefix.isEmpty() && prefix.indexOf('.') < 0) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "matchesHost Exception: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(LOG_TAG, "shouldOverrideUrlLoading, url: ");
        if (url.startsWith("hwcloud")) {
            if (listener != null) {
                listener.onLoadHWCLOUD(url);
            } else {
                view.loadUrl(url);
            }
        } else {
            view.loadUrl(url);
            // The listener is told right after the load is issued, before the main page has
            // actually finished loading.
            if ((url.contains("mMainPage.html") || url.contains("mVmAutoLogin.html")) && listener != null) {
                listener.loadMainPageFinished();
            }
        }

        return true;
    }
}
