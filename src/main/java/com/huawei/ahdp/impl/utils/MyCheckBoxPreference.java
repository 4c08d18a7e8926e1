/*
 * Checkbox preference that behaves like the stock one, except that each time its row is bound the
 * summary text is recolored to the platform's secondary dark text color.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MyCheckBoxPreference extends CheckBoxPreference {
	public MyCheckBoxPreference(Context context,
			AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyCheckBoxPreference(Context context) {
		super(context);
	}

	@Override
    public final void onBindView(View view) {
        // The base binding runs first so that the color set below is not overwritten by it.
        super.onBindView(view);
        Resources resources = view.getResources();

		TextView summaryView = (TextView) view
				.findViewById(android.R.id.summary);
		summaryView.setTextColor(resources.getColor(android.R.color.secondary_text_dark));
	}

}
