/*
 * Shows the privacy-terms consent screen using activity_law_port. PrivacyVersion from
 * UserConfigs.ini picks the text: 1 uses the hcs strings with one clickable span, and any other
 * value uses the default agreement text with two spans. Each span opens PolicyActivity with its
 * own service_term_type, 3 or 4. Cancel returns RESULT_CANCELED. Agree stores the time of the
 * first acceptance once, then returns RESULT_OK.
 */
package com.huawei.ahdp.impl.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

public class LawActivity extends BaseAppCompatActivity {

	/**
	 * Stays 0 until onCreate reads UserConfigs.ini. Only the value 1 selects the hcs texts.
	 */
	private int privacyVersion = 0;

	/**
	 * Returns the first index of group in content, or -1 if either is empty or there is no match.
	 * For example, "Read the Policy" with "Policy" gives 9. Callers add no span when the result
	 * is -1.
	 */
	private int indexOfSubstring(String content, String group) {
		if (TextUtils.isEmpty(content) || TextUtils.isEmpty(group)) {
			return -1;
		} else {
			if ((content.indexOf(group) == -1)) {
				return -1;
			} else {
				return content.indexOf(group);
			}
		}
	}

	/**
	 * Gives the end index of a span that starts at start and covers strPolicy, capped at the
	 * length of strLaw. For example, start 9 with a policy length of 6 gives 15 when the text is
	 * 20 long, and 12 when it is only 12 long. If either string is empty it returns start, which
	 * makes an empty span.
	 */
	private int findSpanEnd(int start, String strPolicy, String strLaw) {
		if (TextUtils.isEmpty(strLaw) || TextUtils.isEmpty(strPolicy)) {
			return start;
		} else {
			if (strLaw.length() < start + strPolicy.length()) {
				return strLaw.length();
			} else {
				return start + strPolicy.length();
			}
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Outside pad/PC mode, portrait orientation is requested again on every configuration
		// change before the base handling runs.
		if (!PcModeUtils.isPadOrPcMode(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The span for the zh policy phrase in the default agreement text. It opens PolicyActivity
	 * with type 3 and is drawn in COLOR_LICENSE with no underline.
	 */
	public class NoLineClickSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			Intent info = new Intent(LawActivity.this, PolicyActivity.class);
			info.putExtra("service_term_type", 3);
			startActivity(info);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(getResources().getColor(R.color.COLOR_LICENSE));
			ds.setUnderlineText(false); // 去掉下划线
		}
	}

	/**
	 * Same as NoLineClickSpan but with type 4. It is used for the hcs phrase and for the second
	 * phrase of the default text.
	 */
	public class NoLineClickSpanOther extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			Intent info = new Intent(LawActivity.this, PolicyActivity.class);
			info.putExtra("service_term_type", 4);
			startActivity(info);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(getResources().getColor(R.color.COLOR_LICENSE));
			ds.setUnderlineText(false); // 去掉下划线
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("LawActivity", "onCreate begin.");
		// Read before the layout is set, because it decides which texts replace the defaults from
		// the XML.
		privacyVersion = HDPSettings.Assets.getInt(this, "UserConfigs.ini", "PrivacyVersion");
		setContentView(R.layout.activity_law_port);

		if (privacyVersion == 1) {
			TextView titleTextView = (TextView) findViewById(R.id.title);
			// The hcs variant replaces the title, introduction and agreement texts.
			titleTextView.setText(getString(R.string.service_policy_title_hcs));
			TextView privacyTextView = (TextView) findViewById(R.id.privacyTextView);
			privacyTextView.setText(getString(R.string.privacy_introduction_hcs));
			TextView agreeTextView = (TextView) findViewById(R.id.signup_txt_agreeTerms);
			agreeTextView.setText(getString(R.string.signup_agreeTerms_hcs));
		}

		if (privacyVersion == 1) {
			TextView mPrivacyPolicy = (TextView) findViewById(R.id.signup_txt_agreeTerms);
			String cookieLaw = getString(R.string.signup_agreeTerms_hcs);

			SpannableString spannableStringLaw = new SpannableString(cookieLaw);
			NoLineClickSpanOther policyClickSpanOther = new NoLineClickSpanOther();
			int startPosition = indexOfSubstring(cookieLaw,
					getString(R.string.signup_agreeTerms_privacy_policy_hcs));
			int endPosition = findSpanEnd(startPosition,
					getString(R.string.signup_agreeTerms_privacy_policy_hcs), cookieLaw);
			// A start of -1 means not found, so no span is added.
			if (startPosition != -1) {
				spannableStringLaw.setSpan(policyClickSpanOther, startPosition, endPosition,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			mPrivacyPolicy.setText(spannableStringLaw);
			// LinkMovementMethod is what sends taps on a ClickableSpan to its onClick. Without it
			// the spans only change colour.
			mPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			TextView mPrivacyPolicy = (TextView) findViewById(R.id.signup_txt_agreeTerms);
			String cookieLaw = getString(R.string.signup_agreeTerms);

			SpannableString spannableStringLaw = new SpannableString(cookieLaw);
			NoLineClickSpan policyClickSpan = new NoLineClickSpan();
			int startPosition = indexOfSubstring(cookieLaw,
					getString(R.string.signup_agreeTerms_privacy_policy_zh));
			// The end is computed from a fresh search of the same strings, which gives the same
			// index as startPosition.
			int endPosition = findSpanEnd(this.indexOfSubstring(cookieLaw,
					getString(R.string.signup_agreeTerms_privacy_policy_zh)),
					getString(R.string.signup_agreeTerms_privacy_policy_zh), cookieLaw);
			if (startPosition != -1) {
				spannableStringLaw.setSpan(policyClickSpan, startPosition, endPosition,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			NoLineClickSpanOther policyClickSpanOther = new NoLineClickSpanOther();
			// The second phrase is searched in the same text and its span is added to the same
			// SpannableString, so both links stay live.
			startPosition = indexOfSubstring(cookieLaw,
					getString(R.string.signup_agreeTerms_privacy_policy));
			endPosition = findSpanEnd(this.indexOfSubstring(cookieLaw,
					getString(R.string.signup_agreeTerms_privacy_policy)),
					getString(R.string.signup_agreeTerms_privacy_policy), cookieLaw);
			if (startPosition != -1) {
				spannableStringLaw.setSpan(policyClickSpanOther, startPosition, endPosition,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			mPrivacyPolicy.setText(spannableStringLaw);
			mPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		}

		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(v -> {
			setResult(Activity.RESULT_CANCELED);
			finish();
		});

		Button okButton = (Button) findViewById(R.id.btn_agree);
		okButton.setOnClickListener(v -> {
			// Mode 0 is MODE_PRIVATE. FIRST_USER holds epoch milliseconds as a string and is
			// written only while empty, so later agreements keep the first time.
			SharedPreferences sp1 = LawActivity.this.getSharedPreferences("MainActivityShared", 0);
			String currentData = sp1.getString("FIRST_USER", "");
			long time = System.currentTimeMillis();
			if (currentData.isEmpty()) {
				sp1.edit().putString("FIRST_USER", String.valueOf(time)).apply();
			}
			setResult(Activity.RESULT_OK);
			finish();
		});
		// Logged at the end of onCreate, after the buttons are wired and before either one is
		// pressed.
		Log.i("LawActivity", "APP finish");
	}

	@Override
	protected void onDestroy() {
		Log.i("LawActivity", "onDestroy begin.");
		super.onDestroy();
	}

	@Override
	public boolean isBindMemCacheServiceOnCreate() {
		return false;
	}
}
