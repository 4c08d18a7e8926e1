/*
 * Error screen inflated into this layout, whose retry and return-to-main buttons forward their
 * clicks to a listener. The view also shows a progress dialog between startLoading and
 * stopLoading.
 */
package com.huawei.ahdp.impl.wi.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.CustomProgressDialog;

public class ErrorPageView extends RelativeLayout
{
    public CustomProgressDialog progressDialog;

    public final Button retryButton;

    public final Button returnMainButton;

    public ErrorPageView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Inflation must come first, because both buttons live in the inflated layout and
        // findViewById would not find them otherwise.
        View.inflate(context, R.layout.activity_error, this);
        retryButton = findViewById(R.id.btn_page_retry);
        returnMainButton = findViewById(R.id.btn_return_main);
    }

    public void setPageListener(final ErrorPageViewListener listener)
    {
        // Calling this again replaces both click handlers with the new listener.
        retryButton.setOnClickListener(v -> listener.onRetry());
        returnMainButton.setOnClickListener(v -> listener.onReturnMain());
    }

    public void startLoading(Activity activity)
    {
        // The dialog is reused by repeated starts; stopLoading clears it, so the next start builds
        // a new one for the given activity.
        if (progressDialog == null)
        {
            progressDialog = new CustomProgressDialog(activity);
        }
        progressDialog.show();
    }

    public void stopLoading()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public interface ErrorPageViewListener
    {
        void onRetry();
        void onReturnMain();
    }
}
