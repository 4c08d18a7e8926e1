/*
 * Shows one web page in a themed window whose title bar holds a custom exit button and a caption.
 * The caller passes the page address and caption as intent extras. onCreate loads the page through
 * PolicyWebView and registers this activity as its listener. onCreateOptionsMenu sizes the title
 * bar controls as fractions of the screen's shorter side. Load errors are only logged, and any
 * certificate error cancels the load.
 */
package com.huawei.ahdp.impl.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.settings.view.PolicyWebView;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

public class WebViewActivity extends BaseAppCompatActivity implements PolicyWebView.PolicyWebViewListener {
    /**
     * Intent extra keys that callers use to pass the page address and the title text.
     */
    public static final String WEBVIEW_URL = "webview_url";
    public static final String MENU_TEXT = "menu_text";
    private String webViewUrl;
    private String menuText;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (PcModeUtils.isPadOrPcMode(this)) {
            CommonUtils.setPadSettingDialogSize(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate. If they are missing, the exception is logged and
        // both fields stay null.
        try {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            webViewUrl = extras.getString(WEBVIEW_URL);
            menuText = extras.getString(MENU_TEXT);
        } catch (Exception e) {
            Log.e("WebViewActivity", "Get intent exception: " + e.getMessage());
        }

        int theme = PcModeUtils.isPadOrPcMode(this) ? R.style.PadPrivateActivityStyle
                : R.style.AppPrivateActivityStyle;
        getTheme().applyStyle(theme, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        Toolbar toolbar = findViewById(R.id.custom_dialog_layout_toolbar);
        // Installs the layout toolbar as the support action bar, so getSupportActionBar in
        // onCreateOptionsMenu can find it.
        getDelegate().setSupportActionBar(toolbar);
        PolicyWebView webView = findViewById(R.id.wv_policy_content);
        // The listener is registered before loading, so error callbacks from this load reach this
        // activity.
        webView.setListener(this);
        webView.loadUrl(webViewUrl);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar ab = getSupportActionBar();
        if (null == ab) {
            return false;
        }

        // The scale is the shorter side of the visible window area, which keeps the sizes stable
        // across orientations. For example, a 1080x2340 frame gives 1080.
        float screenScale;
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        float screenWidth = rectangle.width();
        float screenHeight = rectangle.height();
        if (screenWidth < screenHeight) {
            screenScale = screenWidth;
        } else {
            screenScale = screenHeight;
        }

        View user_menu = getLayoutInflater().inflate(R.layout.userlist_menu, null);
        ab.setCustomView(user_menu);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        RelativeLayout customBar = findViewById(R.id.userlist_menu);
        // Top and bottom padding are each 18.3% of the action bar height. For example, a 168 px
        // bar gets 30 px.
        customBar.setPadding(0, (int) (ab.getHeight() * .183f), 0,
                (int) (ab.getHeight() * .183f));

        ImageView exit = findViewById(R.id.user_menu_exit);
        ViewGroup.LayoutParams iv_layoutParams = exit.getLayoutParams();
        if (!PcModeUtils.isInPCMode(this) && !PcModeUtils.isInPadPCMode()) {
            // With a scale of 1080, the exit icon is 162 px wide on phone layouts and 108 px in PC
            // or pad-PC mode.
            iv_layoutParams.width = (int) (screenScale * .15f);
        } else {
            iv_layoutParams.width = (int) (screenScale * .1f);
        }
        exit.setLayoutParams(iv_layoutParams);

        // Horizontal padding is 1.67% of the scale. For example, 1080 gives 18 px.
        int left = (int) (screenScale * .0167f);
        exit.setPadding(left, (int) (ab.getHeight() * .05f), left,
                (int) (ab.getHeight() * .05f));

        // The listener consumes every touch event and closes the screen only on finger-up.
        exit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                finish();
            }

            return true;
        });

        TextView title = findViewById(R.id.user_menu_text);
        if (!PcModeUtils.isInPCMode(this) && !PcModeUtils.isInPadPCMode()) {
            // Text size is set in pixels: 3.5% of the scale on phone layouts (37.8 px for 1080)
            // and 3% in PC modes.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScale * .035f);
        } else {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScale * .03f);
        }
        title.setText(menuText);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        Log.e("WebViewActivity", "onReceivedError , errorCode=" + errorCode + ", Description: " + description);
    }

    /**
     * Cancelling the handler stops the load for any certificate error.
     */
    @Override
    public void onReceivedSslError(SslErrorHandler handler, SslError error) {
        handler.cancel();
        Log.e("WebViewActivity", "onReceivedSslError.");
    }
}
