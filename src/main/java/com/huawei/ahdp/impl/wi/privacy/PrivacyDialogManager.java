/*
 * Shows the privacy consent dialog: showPrivacyDialog picks the title, body and button texts from
 * the result's dialog type, and showDialog inflates the layout, makes the two link phrases in the
 * body clickable, and attaches the confirm and cancel buttons to the caller's callback. Nothing
 * appears when isShowPrivacyDialog is false or the type matches no case. Every working method is
 * static, so the singleton from getInstance carries no state.
 */
package com.huawei.ahdp.impl.wi.privacy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.ahdp.R;

public class PrivacyDialogManager implements IPrivacyDialogManager {

	/**
	 * Being volatile lets the double-checked locking in getInstance publish a fully constructed
	 * object.
	 */
	public static volatile PrivacyDialogManager instance;

	public static void showPrivacyDialog(Context context, PrivacyObject.PrivacyResult privacyResult,
	                                     PrivacyDialogCallback callback) {
		boolean isShowDialog = privacyResult.isShowPrivacyDialog;

		if (!isShowDialog) {
			return;
		}

		PrivacyDialogInfo dialogInfo = new PrivacyDialogInfo();
		// 默认显示确定取消
		dialogInfo.showConfirm = true;
		dialogInfo.showCancel = true;
		dialogInfo.chinaLinkText = context.getString(R.string.privacy_click_china);
		dialogInfo.internationalLinkText = context.getString(R.string.privacy_click_international);

		// FIRST_PRIVACY and UPDATE_CONTROLLER_PRIVACY show agree and cancel; UPDATE_DEAL_PRIVACY
		// shows a confirm button alone, leaving cancelText null because that button is hidden.
		switch (privacyResult.privacyDialogType) {
			case FIRST_PRIVACY:
				dialogInfo.title = context.getString(R.string.service_policy_title);
				dialogInfo.content = context.getString(R.string.privacy_dialog_content);
				dialogInfo.confirmText = context.getString(R.string.agree);
				dialogInfo.cancelText = context.getString(R.string.cancel);
				showDialog(context, dialogInfo, callback);
				break;

			case UPDATE_CONTROLLER_PRIVACY:
				dialogInfo.title = context.getString(R.string.service_change_title);
				dialogInfo.content = context.getString(R.string.privacy_update_controller_dialog_content);
				dialogInfo.confirmText = context.getString(R.string.agree);
				dialogInfo.cancelText = context.getString(R.string.cancel);
				showDialog(context, dialogInfo, callback);
				break;

			case UPDATE_DEAL_PRIVACY:
				dialogInfo.title = context.getString(R.string.service_change_title);
				dialogInfo.content = context.getString(R.string.privacy_update_deal_dialog_content);
				dialogInfo.confirmText = context.getString(R.string.confirm);
				dialogInfo.showCancel = false;
				showDialog(context, dialogInfo, callback);
				break;

			default:
		}
	}

	public static void showDialog(Context context, PrivacyDialogInfo dialogInfo,
	                              PrivacyDialogCallback callback) {

		View dialogView = LayoutInflater.from(context).inflate(R.layout.activity_privacy_port, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogView.getContext());
		// The dialog is built before the buttons are wired so that each listener can receive it;
		// because it is non-cancelable, back presses and outside taps do not close it.
		Dialog dialog = builder.setCancelable(false).setView(dialogView).create();

		TextView dialogTitle = dialogView.findViewById(R.id.title);
		dialogTitle.setText(dialogInfo.title);

		SpannableString spannableString = new SpannableString(dialogInfo.content);
		// Link handlers get index 0 for the china text and 1 for the international text; the same
		// two indexes mark confirm and cancel below.
		SpanUtils.setSpanClickText(context, spannableString, dialogInfo.chinaLinkText,
				new SpanClickListener(context, 0));
		SpanUtils.setSpanClickText(context, spannableString, dialogInfo.internationalLinkText,
				new SpanClickListener(context, 1));
		TextView dialogContent = dialogView.findViewById(R.id.signup_privacy_agreeTerms);
		dialogContent.setText(spannableString);
		// LinkMovementMethod is what lets the clickable spans receive taps.
		dialogContent.setMovementMethod(LinkMovementMethod.getInstance());

		Button confirmButton = dialogView.findViewById(R.id.btn_agree_login);
		confirmButton.setText(dialogInfo.confirmText);
		confirmButton.setOnClickListener(new DialogButtonListener(0, callback, dialog));
		// GONE removes a hidden button from the layout instead of leaving blank space.
		confirmButton.setVisibility(dialogInfo.showConfirm ? View.VISIBLE : View.GONE);

		Button cancelButton = dialogView.findViewById(R.id.btn_cancel_login);
		cancelButton.setText(dialogInfo.cancelText);
		cancelButton.setOnClickListener(new DialogButtonListener(1, callback, dialog));
		cancelButton.setVisibility(dialogInfo.showCancel ? View.VISIBLE : View.GONE);

		dialog.show();
	}

	public static PrivacyDialogManager getInstance() {
		if (instance == null) {
			synchronized (PrivacyDialogManager.class) {
				if (instance == null) {
					instance = new PrivacyDialogManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Callback supplied by the caller and handed to both button listeners.
	 */
	public interface PrivacyDialogCallback {

		void onAgree();

		void onCancel();
	}

	/**
	 * Plain settings bag filled by showPrivacyDialog and read once by showDialog.
	 */
	public static class PrivacyDialogInfo {
		public String title;
		public String content;

		public boolean showConfirm;
		public boolean showCancel;

		public String confirmText;
		public String cancelText;

		public String chinaLinkText;
		public String internationalLinkText;
	}

}
