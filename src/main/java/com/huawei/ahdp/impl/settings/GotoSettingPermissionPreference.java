/*
 * A preference whose row is a custom layout with a "go to settings" button. The button opens the
 * system app-details page for this package, where permissions can be granted. It only works when
 * the preference's context is an Activity; with any other context the click returns without doing
 * anything.
 */
package com.huawei.ahdp.impl.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.ahdp.R;

public class GotoSettingPermissionPreference extends Preference {

	public GotoSettingPermissionPreference(Context context, AttributeSet attrs,
										   int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}
	@Override
	protected View onCreateView(ViewGroup parent) {
		// The base row view is built but not used. The row returned is the inflated
		// setsystemperssion layout.
		super.onCreateView(parent);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.setsystemperssion, parent, false);
        view.findViewById(R.id.go_to_settings).setOnClickListener((v)->{
        	if (!(getContext() instanceof Activity)) {
        		return;
        	}
        	Activity activity = (Activity) getContext();
			Intent intent = new Intent();
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			// Builds "package:" followed by this app's package name, which tells the
			// APPLICATION_DETAILS_SETTINGS action which app to show.
			intent.setData(Uri.parse(new StringBuilder("package:").append(getContext().getPackageName()).toString()));
			// The result goes to the hosting Activity's onActivityResult, with the layout id
			// setnexttitleandstep as the request code.
			activity.startActivityForResult(intent, R.layout.setnexttitleandstep);
		});
		return view;
	}

	public GotoSettingPermissionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GotoSettingPermissionPreference(Context context) {
		super(context);
	}
}
