/*
 * Builds a centred dialog from one inflated layout. DefaultDialog's setters fill the icon, title,
 * message and three button views, and return the builder for chaining. create attaches the content
 * to a new CustomAlertDialog with CustomAlertDialogStyle, centres its window and attaches the
 * click handlers; show runs create and then shows the dialog. Listeners are kept in the builder's
 * fields, not set on the buttons directly.
 */
package com.huawei.ahdp.dialog;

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

/**
 * The app's alert dialog: optional icon and title, a message and up to three buttons.
 * DefaultDialog builds its content and wires its buttons.
 */
public class CustomAlertDialog extends Dialog {

    public CustomAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Inflates custom_alert_dialog once. A button shows only when it is given a text; every button
     * dismisses the dialog, then runs its listener if one is set.
     */
    public static class DefaultDialog {

        public final Context context;

        public final View contentView;

        public final ImageView iconView;

        public final TextView titleView;

        public final TextView messageView;

        public final TextView button1;

        public final TextView button2;

        public final TextView button3;

        public View.OnClickListener onButton1ClickListener;

        public View.OnClickListener onButton2ClickListener;

        public View.OnClickListener onButton3ClickListener;

        public DefaultDialog(final Context context) {
            this.context = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, since the dialog becomes its parent in create through
            // setContentView.
            contentView = inflater.inflate(R.layout.custom_alert_dialog, null);
            iconView = contentView.findViewById(R.id.icon);
            titleView = contentView.findViewById(R.id.alertTitle);
            messageView = contentView.findViewById(R.id.message);
            button1 = contentView.findViewById(R.id.button1);
            button2 = contentView.findViewById(R.id.button2);
            button3 = contentView.findViewById(R.id.button3);
        }

        public final DefaultDialog setTitle(String title) {
            titleView.setText(title);
            // The top panel holding the title and icon is made visible by either setTitle or
            // setIcon; no code here hides it again.
            contentView.findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
            return this;
        }

        public final DefaultDialog setIcon(int resId) {
            iconView.setImageResource(resId);
            iconView.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
            return this;
        }

        public final DefaultDialog setMessage(String message) {
            messageView.setText(message);
            return this;
        }

        /**
         * Positive, negative and neutral map to button1, button2 and button3; with a null listener
         * the button is still shown and a click only dismisses.
         */
        public final DefaultDialog setPositiveButton(String text, View.OnClickListener listener) {
            button1.setText(text);
            button1.setVisibility(View.VISIBLE);
            onButton1ClickListener = listener;
            return this;
        }

        public final DefaultDialog setNegativeButton(String text, View.OnClickListener listener) {
            button2.setText(text);
            button2.setVisibility(View.VISIBLE);
            onButton2ClickListener = listener;
            return this;
        }

        public final DefaultDialog setNeutralButton(String text, View.OnClickListener listener) {
            button3.setText(text);
            button3.setVisibility(View.VISIBLE);
            onButton3ClickListener = listener;
            return this;
        }

        public final CustomAlertDialog create() {
            final CustomAlertDialog dialog = new CustomAlertDialog(context, R.style.CustomAlertDialogStyle);
            dialog.setContentView(contentView);
            final Window window = dialog.getWindow();
            // The gravity is changed on the attributes object and applied through setAttributes,
            // so the dialog sits in the middle of the screen.
            final WindowManager.LayoutParams layo = window.getAttributes();
            layo.gravity = Gravity.CENTER;
            window.setAttributes(layo);
            // All three buttons are wired even when hidden; the number 1, 2 or 3 picks which
            // listener field is read on click.
            wire(dialog, button1, 1);
            wire(dialog, button2, 2);
            wire(dialog, button3, 3);
            return dialog;
        }

        /**
         * Returns the shown dialog so the caller can dismiss it later.
         */
        public final CustomAlertDialog show() {
            CustomAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        // The listener fields are read at click time, so they may be assigned after create().
        private void wire(final Dialog dialog, TextView button, final int which) {
            button.setOnClickListener(view -> {
                // Dismissal comes first, so the dialog is gone whatever the listener then does.
                dialog.dismiss();
                // For example, which 2 reads onButton2ClickListener as it is at click time; a null
                // field means the click only dismisses.
                View.OnClickListener listener = which == 1 ? onButton1ClickListener
                        : which == 2 ? onButton2ClickListener : onButton3ClickListener;
                if (listener != null) {
                    listener.onClick(view);
                }
            });
        }
    }
}
