/*
 * Start-page frame that inflates its own layout, keeps the logo and text views, and lets the host
 * position them by setting margins in proportion to the screen size for the current orientation.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.ahdp.R;

public class StartPageShow extends FrameLayout {
	public ImageView logoView = null;
	public TextView textView = null;

	public StartPageShow(Context context,AttributeSet attrs)
	{
		super(context, attrs, 0);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.start_page_show, this, true);
        FrameLayout pageView = view.findViewById(R.id.start_page_show);
        logoView = view.findViewById(R.id.logo);
		textView = view.findViewById(R.id.start_page_text);
	}

	/**
	 * Logo top margin and text bottom margin are fractions of one reference length; e.g. portrait
	 * 1080x1920 uses 1920, giving margins 512 and 134 after truncation, while landscape 1920x1080
	 * uses 1080, giving 216 and 81.
	 */
	public final void setMargins(float width, float height, int mode) {
		float logoTopHeightRate = 0.26718F;
		float textBottomHeightRate = 0.07031F;
		// landscape uses the shorter side, portrait the longer one
		if (mode == Configuration.ORIENTATION_LANDSCAPE) {
			if (width > height) {
				width = height;
			}
			logoTopHeightRate = 0.2F;
			textBottomHeightRate = 0.075F;
		} else {
			if (width <= height) {
				width = height;
			}
		}

		if (logoView != null)
		{
			// The cast assumes the child's params come from this FrameLayout parent, and setting
			// the modified params back requests a new layout.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) logoView
					.getLayoutParams();
			layoutParams.topMargin = (int) (width * logoTopHeightRate);
			logoView.setLayoutParams(layoutParams);
		}
		if (textView != null)
		{
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView
					.getLayoutParams();
			layoutParams.bottomMargin = (int) (width * textBottomHeightRate);
			textView.setLayoutParams(layoutParams);
		}
	}

}
