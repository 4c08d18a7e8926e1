/*
 * Makes the first occurrence of a phrase inside a SpannableString clickable, coloured and without
 * an underline, with clicks forwarded to a callback. A separate helper opens a URL through an
 * ACTION_VIEW intent.
 */
package com.huawei.ahdp.impl.wi.privacy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.Log;

public class SpanUtils
{
    public interface OnSpanClickCallback
    {
        void onClick2();
    }

    public static void openUrl(Context context, String url)
    {
        Log.i("SpanUtils", "openUrl: " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public static void setSpanClickText(final Context context, SpannableString spannableString, String clickOrigin,
        final OnSpanClickCallback callback)
    {
        // Any null or empty input, or a phrase that is not found, leaves the string unchanged with
        // no error.
        if (context == null || spannableString == null || clickOrigin == null || callback == null)
        {
            return;
        }
        String remind = spannableString.toString();
        if (remind.isEmpty() || clickOrigin.isEmpty())
        {
            return;
        }
        // Only the first occurrence is linked; e.g. in "Read the policy, policy", "policy" gets
        // the span from 9 to 15 (end exclusive).
        int index = remind.indexOf(clickOrigin);
        if (index == -1)
        {
            return;
        }
        ClickableSpan privacyAdsSpan = new ClickableSpan()
        {
            @Override
            public final void onClick(View widget)
            {
                callback.onClick2();
            }

            @Override
            public final void updateDrawState(TextPaint ds)
            {
                // The colour is read from resources on each draw, and the underline is turned off
                // so that only the colour marks the link.
                ds.setColor(context.getResources().getColor(R.color.COLOR_LICENSE));
                ds.setUnderlineText(false);
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge out of the clickable
        // range.
        spannableString.setSpan(privacyAdsSpan, index, index + clickOrigin.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
