/*
 * Shows one policy document (user agreement, privacy policy in either language, or cookie policy)
 * in a PolicyWebView inside an activity whose title bar is a custom action bar view. onCreate
 * reads the document type and uiStyle from the intent extras and picks a theme. It then calls
 * loadPolicyContent with a default-config flag taken from UserConfigs.ini. The URL comes from a
 * UserConfigs.ini key chosen by document type, device language and that flag. If the web view
 * reports a load or SSL error, the page is reloaded once with the flag false, which switches to
 * the "Modify" keys.
 */
package com.huawei.ahdp.impl.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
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
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.Locale;

/**
 * The type Policy activity.
 */
public class PolicyActivity extends BaseAppCompatActivity implements PolicyWebView.PolicyWebViewListener {
    /**
     * The constant USER_AGREEMENT.
     */
    public static final int USER_AGREEMENT = 0;

    /**
     * The constant PRIVACY_POLICY.
     */
    public static final int PRIVACY_POLICY = 1;

    /**
     * The constant COOKIE_POLICY.
     */
    public static final int COOKIE_POLICY = 2;

    /**
     * The constant PRIVACY_POLICY_ZH.
     */
    public static final int PRIVACY_POLICY_ZH = 3;

    /**
     * The constant PRIVACY_POLICY_EN.
     */
    public static final int PRIVACY_POLICY_EN = 4;

    /**
     * Intent extra key holding one of the five document-type constants above; it is read in
     * onCreate.
     */
    public static final String SERVICE_TERM_TYPE = "service_term_type";
    /**
     * Intent extra key for the UI style; the value 1 selects the pad theme and dialog sizing when
     * in pad or PC mode.
     */
    public static final String UI_STYLE = "uiStyle";
    private PolicyWebView webView;
    /**
     * Falls back to USER_AGREEMENT when the extras cannot be read; any value other than 0, 1, 3 or
     * 4 is shown as the cookie policy, both in the title and in the loaded page.
     */
    private int serviceTermType = USER_AGREEMENT;
    private int uiStyle;
    /**
     * Set by the first error callback so that the fallback reload happens at most once, even if
     * the fallback page fails too.
     */
    private boolean errorHandled = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the pad style (uiStyle 1) on a pad or PC gets the dialog size;
        // onConfigurationChanged calls this again.
        if (PcModeUtils.isPadOrPcMode(this) && uiStyle == 1) {
            CommonUtils.setPadSettingDialogSize(PolicyActivity.this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the pad dialog size after a configuration change, since the window dimensions
        // may differ.
        onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the intent carries no extras, bundle is null and getInt throws; the exception is
        // logged and serviceTermType and uiStyle keep their defaults (USER_AGREEMENT and 0).
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            serviceTermType = bundle.getInt(SERVICE_TERM_TYPE);
            uiStyle = bundle.getInt(UI_STYLE);
        } catch (Exception e) {
            Log.e("PolicyActivity", "Get intent exception: " + e);
        }

        // The style is applied to the theme before super.onCreate and setContentView so that the
        // inflated layout uses it.
        int resId = R.style.AppPrivateActivityStyle;
        if (PcModeUtils.isPadOrPcMode(this) && uiStyle == 1) {
            resId = R.style.PadPrivateActivityStyle;
        }
        Resources.Theme theme = getTheme();
        theme.applyStyle(resId, true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_policy);
        final Toolbar toolbar = findViewById(R.id.custom_dialog_layout_toolbar);
        getDelegate().setSupportActionBar(toolbar);
        // A setting of 0 means the default keys are tried first; any other value goes straight to
        // the Modify keys, with no further fallback after an error.
        loadPolicyContent(HDPSettings.Assets.getInt(PolicyActivity.this, "UserConfigs.ini",
                "Enable_PrivacyAndUserAgreement_custom") == 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getSupportActionBar() == null) {
            return false;
        }
        Rect showRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(showRect);
        float width = (float) showRect.width();
        float height = (float) showRect.height();
        // Sizes below are fractions of the shorter side of the visible frame; for example, a
        // 1080x1920 frame gives smallLen 1080.
        float smallLen = Math.min(width, height);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(getLayoutInflater().inflate(R.layout.userlist_menu, null));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        RelativeLayout menuLayout = findViewById(R.id.userlist_menu);
        float scale = 0.183f;
        // Vertical padding is 18.3% of the action bar height; for example, 168 px gives (int)
        // 30.744 = 30 px at the top and bottom.
        menuLayout.setPadding(0, (int) (actionBar.getHeight() * scale),
                0, (int) (actionBar.getHeight() * scale));
        ImageView exit = findViewById(R.id.user_menu_exit);
        ViewGroup.LayoutParams menuParams = exit.getLayoutParams();
        // With smallLen 1080 the exit icon is 108 px wide in PC modes and 162 px otherwise.
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            menuParams.width = (int) (0.1f * smallLen);
        } else {
            menuParams.width = (int) (0.15f * smallLen);
        }
        exit.setLayoutParams(menuParams);
        float cornerScal = 0.0167f;
        exit.setPadding((int) (cornerScal * smallLen), (int) (actionBar.getHeight() * 0.05f),
                (int) (cornerScal * smallLen), (int) (actionBar.getHeight() * 0.05f));

        // Finishes on ACTION_UP; returning true consumes every touch, so the down event is not
        // passed on.
        exit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                finish();
            }
            return true;
        });

        TextView title = findViewById(R.id.user_menu_text);
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            // With smallLen 1080 the title text is 32.4 px in PC modes and 37.8 px otherwise.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallLen * 0.03f);
        } else {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallLen * 0.035f);
        }
        String productAgreementStr = getString(R.string.signup_agreeTerms_product_agreement);
        String privacyPolicyHcsStr = getString(R.string.signup_agreeTerms_privacy_policy_hcs);
        // Uses the same type mapping as loadPolicyContent, so the title matches the loaded page.
        if (serviceTermType == USER_AGREEMENT) {
            title.setText(productAgreementStr);
        } else if (serviceTermType == PRIVACY_POLICY) {
            title.setText(privacyPolicyHcsStr);
        } else if (serviceTermType == PRIVACY_POLICY_ZH) {
            title.setText(getString(R.string.signup_agreeTerms_privacy_policy_zh));
        } else if (serviceTermType == PRIVACY_POLICY_EN) {
            title.setText(getString(R.string.signup_agreeTerms_privacy_policy));
        } else {
            title.setText(getString(R.string.cookiePolicy));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        Log.e("PolicyActivity", "onReceivedError , errorCode=" + errorCode + ", Description: " + description);
        // Both error callbacks share this flag, so whichever arrives first triggers the single
        // fallback load.
        if (!errorHandled) {
            errorHandled = true;
            loadPolicyContent(false);
        }
    }

    @Override
    public void onReceivedSslError(SslErrorHandler handler, SslError error) {
        Log.e("PolicyActivity", "onReceivedSslError.");
        if (!errorHandled) {
            errorHandled = true;
            loadPolicyContent(false);
        }
    }

    /**
     * Load policy content.
     *
     * @param isDefaultConfig whether the default policy URLs are used
     */
    public void loadPolicyContent(boolean isDefaultConfig) {
        // Language "zh" selects the Zh keys and any other language the En keys; isDefaultConfig
        // false adds the "Modify" prefix. For example, zh with false gives ModifyUserAgreementZh.
        String cookieTw = "CookiePolicyZh";
        String language = Locale.getDefault().getLanguage();
        String userAgreementKey = "";
        String privacyPolicyKey = "";
        // The listener is set again on every call, including the fallback reload, so later errors
        // still reach this activity.
        webView = findViewById(R.id.wv_policy_content);
        webView.setListener(this);
        if (isDefaultConfig) {
            if (language.equals("zh")) {
                userAgreementKey = "UserAgreementZh";
                privacyPolicyKey = "PrivacyPolicyZh";
            } else {
                userAgreementKey = "UserAgreementEn";
                privacyPolicyKey = "PrivacyPolicyEn";
            }
        } else {
            if (language.equals("zh")) {
                userAgreementKey = "ModifyUserAgreementZh";
                privacyPolicyKey = "ModifyPrivacyPolicyZh";
            } else {
                userAgreementKey = "ModifyUserAgreementEn";
                privacyPolicyKey = "ModifyPrivacyPolicyEn";
            }
        }

        // All three values are read on every call, though only one is loaded.
        String privacyPolicy = HDPSettings.Assets.getString(PolicyActivity.this, "UserConfigs.ini", privacyPolicyKey);
        String userAgreement = HDPSettings.Assets.getString(PolicyActivity.this, "UserConfigs.ini", userAgreementKey);
        String cookiePolicy = HDPSettings.Assets.getString(PolicyActivity.this, "UserConfigs.ini", cookieTw);

        if (serviceTermType == USER_AGREEMENT) {
            webView.loadUrl(userAgreement);
        } else if (serviceTermType == PRIVACY_POLICY) {
            webView.loadUrl(privacyPolicy);
        } else if (serviceTermType == PRIVACY_POLICY_ZH) {
            webView.loadUrl(HDPSettings.Assets.getString(PolicyActivity.this, "UserConfigs.ini",
                    "PrivacyPolicyZh"));
        } else if (serviceTermType == PRIVACY_POLICY_EN) {
            webView.loadUrl(HDPSettings.Assets.getString(PolicyActivity.this, "UserConfigs.ini",
                    "PrivacyPolicyEn"));
        } else {
            // The cookie key is the same for every language and config flag.
            webView.loadUrl(cookiePolicy);
        }
    }

    @Override
    public boolean isBindMemCacheServiceOnCreate() {
        return false;
    }
}
