package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.VersionUtils;

/**
 * 关于界面
 */
public class AboutActivity extends BaseAppCompatActivity {
    /**
     * RELATIVE_LAYOUT_LOGO_WIDTH_RATIO 几个变量用来记录，view相对屏幕的比例值:
     */
    private float RELATIVE_LAYOUT_LOGO_WIDTH_RATIO = 0.0f;
    private float RELATIVE_LAYOUT_LOGO_HEIGHT_RATIO = 0.0f;
    private float RELATIVE_LAYOUT_LOGO_TOP_RATIO = 0.0f;

    private boolean layoutValid = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper so that strings and resources load in the
        // language the helper selects.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is recomputed from the new configuration's orientation before the base class
        // handles the change.
        if (layoutValid) {
            updateLayout(newConfig.orientation);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avtivity_about);
        updateLayout(getResources().getConfiguration().orientation);
        layoutValid = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setupActionBar's result is returned, which decides whether the menu is shown. The title
        // text is filled in after that setup has run.
        boolean retCode = setupActionBar();
        userMenuText.setText(R.string.about_menu);
        return retCode;
    }

    /**
     * 打开隐私政策的点击事件
     */
    static void openPrivacyPolicy(AboutActivity aboutActivity) {
        // The service_term_type extra is fixed at 1 for this link; the activity itself serves as
        // the launching context.
        Intent intent = new Intent(aboutActivity, PolicyActivity.class);
        intent.putExtra("service_term_type", 1);
        aboutActivity.startActivity(intent);
    }

    static void openCookiePolicy(AboutActivity aboutActivity) {
        // The URL always comes from the CookiePolicyZh entry of the bundled UserConfigs.ini asset,
        // whatever the current UI language is. It is passed to WebViewActivity together with a
        // localized title.
        String cookiePolicyUrl = HDPSettings.Assets.getString(aboutActivity, "UserConfigs.ini", "CookiePolicyZh");

        Intent intent = new Intent(aboutActivity, WebViewActivity.class);
        intent.putExtra("webview_url", cookiePolicyUrl);
        intent.putExtra("menu_text", aboutActivity.getString(R.string.cookiePolicy));
        aboutActivity.startActivity(intent);
    }

    /**
     * 更新布局View的属性以进行适配
     */
    private void updateLayout(int curOrientation) {
        // touchStartX and touchStartY are reused to hold the visible frame's width and height.
        // Landscape makes xPix the longer side and portrait the shorter one. The ratios below size
        // the logo from them.
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        touchStartX = rect.width();
        touchStartY = rect.height();

        float xPix;
        float yPix;
        if (curOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // For example, a 2340x1080 frame in landscape gives xPix 2340 and yPix 1080. The logo
            // is then (int)(0.28867*2340)=675 wide and (int)(0.408125*1080)=440 tall, with a top
            // margin of (int)(0.08*1080)=86.
            xPix = touchStartX > touchStartY ? touchStartX : touchStartY;
            yPix = touchStartX > touchStartY ? touchStartY : touchStartX;
            RELATIVE_LAYOUT_LOGO_WIDTH_RATIO = 0.28867f;
            RELATIVE_LAYOUT_LOGO_HEIGHT_RATIO = 0.408125f;
            RELATIVE_LAYOUT_LOGO_TOP_RATIO = 0.08f;
        } else {
            // For example, a 1080x2340 frame in portrait gives xPix 1080 and yPix 2340. The logo
            // is then (int)(0.461875*1080)=498 wide and (int)(0.255078*2340)=596 tall, with a top
            // margin of (int)(0.24375*2340)=570.
            xPix = touchStartX > touchStartY ? touchStartY : touchStartX;
            yPix = touchStartX > touchStartY ? touchStartX : touchStartY;
            RELATIVE_LAYOUT_LOGO_WIDTH_RATIO = 0.461875f;
            RELATIVE_LAYOUT_LOGO_HEIGHT_RATIO = 0.255078f;
            RELATIVE_LAYOUT_LOGO_TOP_RATIO = 0.24375f;
        }
        String versionName = VersionUtils.getAppVersionName(this);
        String versionString = getString(R.string.aboutVersion) + ": " + versionName;
        String copyrightString = System.lineSeparator() + getString(R.string.copyright_reserved);
        TextView centerText2 = findViewById(R.id.centerText2);
        SpannableStringBuilder textEnd = new SpannableStringBuilder(versionString + copyrightString);
        // Both center texts are hidden on every layout pass; the null checks let a layout omit
        // these views.
        if (null != centerText2) {
            centerText2.setVisibility(View.GONE);
        }
        TextView centerText1 = (TextView) findViewById(R.id.centerText1);
        if (centerText1 != null) {
            centerText1.setVisibility(View.GONE);
        }
        ImageView logoLayout = findViewById(R.id.centerlogo);
        // The cast requires the logo's parent to be a LinearLayout; any other parent type throws
        // ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logoLayout.getLayoutParams();
        params.width = (int) (RELATIVE_LAYOUT_LOGO_WIDTH_RATIO * xPix);
        params.height = (int) (RELATIVE_LAYOUT_LOGO_HEIGHT_RATIO * yPix);
        params.topMargin = (int) (RELATIVE_LAYOUT_LOGO_TOP_RATIO * yPix);
        logoLayout.setLayoutParams(params);

        final TextView privacyPolicyView = (TextView) findViewById(R.id.privacypolicy);
        privacyPolicyView.setTextColor(getResources().getColor(R.color.PrivacyPolicy_color));
        // Each updateLayout call installs a new listener, replacing the previous one. Returning
        // true consumes every event, so the text turns blue on press and the policy opens on
        // ACTION_UP.
        privacyPolicyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    privacyPolicyView.setTextColor(Color.BLUE);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    privacyPolicyView.setTextColor(getResources().getColor(R.color.PrivacyPolicy_color));
                    openPrivacyPolicy(AboutActivity.this);
                }
                return true;
            }
        });

        final TextView cookiePolicyView = (TextView) findViewById(R.id.cookiePolicy);
        cookiePolicyView.setTextColor(getResources().getColor(R.color.PrivacyPolicy_color));
        cookiePolicyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cookiePolicyView.setTextColor(Color.BLUE);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    cookiePolicyView.setTextColor(getResources().getColor(R.color.PrivacyPolicy_color));
                    openCookiePolicy(AboutActivity.this);
                }
                return true;
            }
        });

        textEnd.setSpan(new StyleSpan(Typeface.NORMAL), 0, textEnd.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.aboutEnd)).setText(textEnd);
    }
}
