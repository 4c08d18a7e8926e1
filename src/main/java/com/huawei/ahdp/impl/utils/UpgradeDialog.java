/*
 * Builds a centered, themed upgrade prompt: DefaultDialog inflates the layout and keeps its views,
 * setters fill in the icon, message, version and button labels, and create() wraps the content in
 * an UpgradeDialog and wires the three buttons. Button listeners are stored in fields and read at
 * click time, so they may be set before or after create().
 */
package com.huawei.ahdp.impl.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.ahdp.R;

public class UpgradeDialog extends Dialog {

    public UpgradeDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Builder-style holder; one instance keeps one inflated content view and its child views.
	 */
	public static class DefaultDialog {

		public final Context context;

		// 内容区域
		public final View contentView;

		public final ImageView iconView;

		public final TextView versionView;

		// 内容区域
		public final TextView messageView;

		public final TextView button1;

		public final TextView button2;

		public final TextView button3;

		public View.OnClickListener onButton1ClickListener;

		public View.OnClickListener onButton2ClickListener;

		public DefaultDialog(final Context context) {
			this.context = context;
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with a null parent so the view can later be handed to the dialog's
			// setContentView.
			contentView = inflater.inflate(R.layout.upgrade_dialog, null);
			versionView = contentView.findViewById(R.id.upgrade_version);
			messageView = contentView.findViewById(R.id.message);
			contentView.findViewById(R.id.icon);
			button1 = contentView.findViewById(R.id.button1);
			button2 = contentView.findViewById(R.id.button2);
			button3 = contentView.findViewById(R.id.button3);
			iconView = contentView.findViewById(R.id.upgrade_icon);
		}

		public final UpgradeDialog create() {
			int style = R.style.CustomAlertDialogStyle;
			final UpgradeDialog dialog = new UpgradeDialog(context, style);
			dialog.setContentView(contentView);
			final Window window = dialog.getWindow();
			final WindowManager.LayoutParams layo = window.getAttributes();
			layo.gravity = Gravity.CENTER;
			window.setAttributes(layo);
			// Each button dismisses the dialog before running its handler; the first two forward
			// the click to their stored listener when one is set, and the third only closes the
			// dialog.
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
					if (onButton1ClickListener != null) {
						onButton1ClickListener.onClick(view);
					}
				}
			});
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
					if (onButton2ClickListener != null) {
						onButton2ClickListener.onClick(view);
					}
				}
			});
			button3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			return dialog;
		}

		public final void setIcon(int resId) {
			iconView.setImageResource(resId);
		}

		public final void setMessage(String message) {
			messageView.setText(message);
		}

		public final void setPositiveButton(String text, View.OnClickListener listener) {
			button1.setText(text);
			onButton1ClickListener = listener;
		}

		public final void setNegativeButton(String text, View.OnClickListener listener) {
			button2.setText(text);
			onButton2ClickListener = listener;
		}

		/**
		 * Besides setting the text, this makes both the version view and the topPanel view visible
		 * and centers the version text.
		 */
		public final void setVersion(String version) {
			versionView.setText(version);
			versionView.setVisibility(View.VISIBLE);
			versionView.setGravity(Gravity.CENTER);
			contentView.findViewById(R.id.topPanel).setVisibility(
					View.VISIBLE);
		}
	}
}
