/*
 * Shows a preference row with the app version and two clickable texts that open PolicyActivity.
 * The privacy policy text passes service_term_type 1 and the cookie policy text passes type 2,
 * both with uiStyle 1. The bound layout must contain the about_version, privacypolicy and
 * cookiePolicy views.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.VersionUtils;

public class HwPreference extends Preference {
    /**
     * Saved from the constructor and used for strings, the version lookup and starting
     * PolicyActivity.
     */
    private Context context;
    
    public HwPreference(Context context) {
        this(context, null);
    }

    public HwPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        TextView versionText = view.findViewById(R.id.about_version);
        String versionName = VersionUtils.getAppVersionName(context);
        // The text is the aboutVersion label, then ": ", then the version name from VersionUtils.
        versionText.setText(context.getString(R.string.aboutVersion) + ": " + versionName);

        TextView serviceTerm = view.findViewById(R.id.privacypolicy);
        serviceTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (context != null) {
                    Intent service = new Intent(context, PolicyActivity.class);
                    service.putExtra("service_term_type", 1);
                    service.putExtra("uiStyle", 1);
                    context.startActivity(service);
                }
            }
        });
        
        TextView cookiePolicy = view.findViewById(R.id.cookiePolicy);
        // Same as the privacy link except for type 2, so PolicyActivity shows the cookie policy.
        cookiePolicy.setOnClickListener(arg0 -> {
            if (context != null) {
                Intent service = new Intent(context, PolicyActivity.class);
                service.putExtra("service_term_type", 2);
                service.putExtra("uiStyle", 1);
                context.startActivity(service);
            }
        });
    }
}
