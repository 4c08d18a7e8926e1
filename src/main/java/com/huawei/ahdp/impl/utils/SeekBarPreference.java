/*
 * A dialog preference holding an integer from 0 to maxValue, chosen with a SeekBar.
 * onCreateDialogView builds the slider and reloads savedValue from storage, and onBindDialogView
 * then sets pendingValue to it. Moves made by the user change only pendingValue. Only the positive
 * button copies it into savedValue and currentValue, persists it and notifies the change listener,
 * so cancelling leaves the stored value unchanged.
 */
package com.huawei.ahdp.impl.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private SeekBar seekBar;
	int savedValue;
	int defaultValue;
	int maxValue;
	int currentValue;
	int pendingValue = 0;
	private Context context;
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Fixed here: a default of 3 and a maximum of 10, with no attributes read to change them.
		defaultValue = 3;
		maxValue = 10;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		seekBar.setMax(maxValue);
		// onBindDialogView runs after onCreateDialogView, so the slider shows the savedValue
		// read there.
		pendingValue = savedValue;
		seekBar.setProgress(savedValue);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		Resources res = view.getResources();
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		// The summary text is coloured secondary_text_dark.
		summary.setTextColor(res.getColor(android.R.color.secondary_text_dark));
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which==DialogInterface.BUTTON_POSITIVE){
			// If 3 is saved and the user drags to 7, pressing OK persists 7; cancel drops
			// pendingValue, which is reset from savedValue on the next open.
			currentValue = savedValue = pendingValue;
			if (shouldPersist())
				persistInt(currentValue);
			callChangeListener(new Integer(currentValue));
		}
		super.onClick(dialog, which);
	}
	
	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);
		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

		if (shouldPersist())
			savedValue = getPersistedInt(defaultValue);
		seekBar.setMax(maxValue);
		seekBar.setProgress(savedValue);

		return layout;
	}
	
	@SuppressLint("UseValueOf")
	@Override
	public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
		// Calls to setProgress from code are ignored, so binding does not overwrite pendingValue.
		if(!fromUser) return;
		
		pendingValue = progress;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		if (restoreValue) {
			// When restoring, the value is read from storage, or set to 0 if the preference does
			// not persist. Otherwise the default supplied by the framework must be an Integer for
			// the cast.
			savedValue = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
		} else {
			savedValue = (Integer) defaultValue;
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}
	
}
