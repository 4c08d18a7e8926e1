/*
 * Configures a WebView for showing policy pages: JavaScript and pinch zoom are on, while the zoom
 * buttons, scroll bars, and file, content and geolocation access are off. Load errors pass through
 * an inner WebViewClient to a PolicyWebViewListener given with setListener. Every link the page
 * follows is loaded in this same view.
 */
package com.huawei.ahdp.impl.settings.view;

import android.content.Context;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

public class PolicyWebView extends WebView {
    private WebSettings settings;

    private PolicyWebViewListener listener;

    private PolicyWebViewClient client;

    public PolicyWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Log.i("PolicyWebView", "initWebview begin.");
        settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setGeolocationEnabled(false);
        settings.setAllowContentAccess(false);
        // The listener field is still null at this point, so the client starts without a listener;
        // setListener later hands the real one to this client.
        client = new PolicyWebViewClient(listener);
        setWebViewClient(client);
        setWebChromeClient(new WebChromeClient());
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Updates the client as well as the field, because the client keeps its own reference and is
     * the object the WebView calls back on.
     */
    public void setListener(PolicyWebViewListener listener) {
        if (client != null) {
            client.setListener(listener);
        }
        this.listener = listener;
    }

    public class PolicyWebViewClient extends WebViewClient {
        private PolicyWebViewListener listener;

        public PolicyWebViewClient(PolicyWebViewListener listener) {
            this.listener = listener;
        }

        public void setListener(PolicyWebViewListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Forwards only when a listener is set; with none, load errors are dropped silently.
            if (listener != null) {
                listener.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            view.getSettings().setGeolocationEnabled(false);
            view.getSettings().setAllowContentAccess(false);
            view.getSettings().setAllowFileAccess(false);
            return true;
        }
    }

    @Keep
    public interface PolicyWebViewListener {
        void onReceivedError(int errorCode, String description, String failingUrl);

        void onReceivedSslError(SslErrorHandler handler, SslError error);
    }
}
