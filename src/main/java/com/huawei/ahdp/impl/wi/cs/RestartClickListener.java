package com.huawei.ahdp.impl.wi.cs;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.huawei.ahdp.R;
import com.huawei.ahdp.wi.cs.VmModel;

import java.util.Locale;

/**
 * Opens a dialog with restart, force restart and force shutdown buttons for the VM on the
 * fragment's current page. onClick sizes the dialog from the fragment's itemSize and the device
 * language, stores the dialog and button sizes on the fragment, and wires each button to notify
 * the fragment's listener, mark the item layout unusable, restart the idle timer and dismiss the
 * dialog. showForceOptions decides whether the two force rows are visible.
 */
class  RestartClickListener implements View.OnClickListener {
        final DesktopFragment fragment;
        /**
         * False for restart mode 2 in populateVmPages, which hides the two force rows.
         */
        final boolean showForceOptions;
        /**
         * The page's item layout, whose background is switched to unusable after any action.
         */
        final RelativeLayout itemLayout;

        RestartClickListener(DesktopFragment fragment, boolean showForceOptions, RelativeLayout itemLayout) {
            this.fragment = fragment;
            this.showForceOptions = showForceOptions;
            this.itemLayout = itemLayout;
        }

        @Override
        public void onClick(View view) {

            // Get the layout of the item from the page
            View dialogView = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.dialog_restart, null);

            //get restart ImageView
            ImageView restartButtonIcon = (ImageView) dialogView.findViewById(R.id.icon_restart);
            // get restart Button
            Button restartButton = (Button) dialogView.findViewById(R.id.restart);

            ImageView forceRestartButtonIcon = (ImageView) dialogView.findViewById(R.id.icon_forcerestart);
            Button forceRestartButton = (Button) dialogView.findViewById(R.id.force_restart);

            ImageView forceShutdownButtonIcon = (ImageView) dialogView.findViewById(R.id.icon_forceshutdown);
            Button forceShutdownButton = (Button) dialogView.findViewById(R.id.force_shutdown);

            // Listed languages set their own sizes; any other language uses the english sizes.
            String language = Locale.getDefault().getLanguage();
            // Only the width depends on the language; the height stays 12 percent of itemSize.
            // Example: itemSize 1000 in French gives buttons 120 high and 600 wide, in Chinese 380
            // wide.
            if ("en".equals(language)){
                //english
                fragment.buttonSize = (int) (fragment.itemSize * 0.12f);
                fragment.buttonWidth = (int) (fragment.itemSize * 0.47f);
            } else if ("zh".equals(language)) {
                //chinese
                fragment.buttonSize = (int) (fragment.itemSize * 0.12f);
                fragment.buttonWidth = (int) (fragment.itemSize * 0.38f);
            } else if ("fr".equals(language)) {
                //french
                fragment.buttonSize = (int) (fragment.itemSize * 0.12f);
                fragment.buttonWidth = (int) (fragment.itemSize * 0.6f);
            } else if ("de".equals(language)) {
                //german
                fragment.buttonSize = (int) (fragment.itemSize * 0.12f);
                fragment.buttonWidth = (int) (fragment.itemSize * 0.38f);
            } else if ("pt".equals(language) || "es".equals(language)) {
                //portuguese or spanish
                fragment.buttonSize = (int) (fragment.itemSize * 0.12f);
                fragment.buttonWidth = (int) (fragment.itemSize * 0.58f);
            } else {
                //other languages
                fragment.buttonSize = (int) (fragment.itemSize * 0.12f);
                fragment.buttonWidth = (int) (fragment.itemSize * 0.47f);
            }

            // Icons form a column, each below the previous one, and each button sits right of its
            // icon and below the button above, giving three rows of buttonSize height.
            restartButtonIcon.setLayoutParams(new RelativeLayout.LayoutParams(fragment.buttonSize, fragment.buttonSize));
            //refresh force button params
            final RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(fragment.buttonSize, fragment.buttonSize);
            param3.addRule(RelativeLayout.BELOW, R.id.icon_restart);
            forceRestartButtonIcon.setLayoutParams(param3);

            final RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams(fragment.buttonSize, fragment.buttonSize);
            param5.addRule(RelativeLayout.BELOW, R.id.icon_forcerestart);
            forceShutdownButtonIcon.setLayoutParams(param5);

            final RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(fragment.buttonWidth, fragment.buttonSize);
            param4.addRule(RelativeLayout.RIGHT_OF, R.id.icon_restart);
            restartButton.setLayoutParams(param4);

            final RelativeLayout.LayoutParams param6 = new RelativeLayout.LayoutParams(fragment.buttonWidth, fragment.buttonSize);
            param6.addRule(RelativeLayout.BELOW, R.id.restart);
            param6.addRule(RelativeLayout.RIGHT_OF, R.id.icon_forcerestart);
            forceRestartButton.setLayoutParams(param6);

            final RelativeLayout.LayoutParams param8 = new RelativeLayout.LayoutParams(fragment.buttonWidth, fragment.buttonSize);
            param8.addRule(RelativeLayout.BELOW, R.id.force_restart);
            param8.addRule(RelativeLayout.RIGHT_OF, R.id.icon_forceshutdown);
            forceShutdownButton.setLayoutParams(param8);
            // INVISIBLE rather than GONE keeps the rows' space, so the dialog still holds the
            // three rows it is sized for below.
            if (!showForceOptions) {

                forceRestartButtonIcon.setVisibility(View.INVISIBLE);
                forceRestartButton.setVisibility(View.INVISIBLE);
                forceShutdownButtonIcon.setVisibility(View.INVISIBLE);
                forceShutdownButton.setVisibility(View.INVISIBLE);
            }

            // set Listener for restart button
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The plain restart checks vmList and listener before notifying, and dismisses
                    // the dialog even when it cannot notify.
                    if (fragment.vmList != null) {
                        // Notify
                        if (fragment.listener != null) {
                            fragment.listener.onRestartVm(fragment.vmList.get(fragment.currentPage), false);
                            // After a request the item shows the unusable background, and
                            // resetIdleTimer starts heartbeats again.
                            itemLayout.setBackgroundDrawable(fragment.requireContext().getDrawable(R.drawable.computer_unusable));
                            // Reset idle timer
                            DesktopFragment.resetIdleTimer(fragment);
                        }
                    }

                    fragment.restartDialog.dismiss();
                }
            });

            forceRestartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requests a forced restart of the VM at currentPage; restartDialog is
                    // assigned at the end of onClick, before any button can be pressed.
                    fragment.listener.onRestartVm(fragment.vmList.get(fragment.currentPage), true);
                    itemLayout.setBackgroundDrawable(fragment.requireContext().getDrawable(R.drawable.computer_unusable));
                    // Reset idle timer
                    DesktopFragment.resetIdleTimer(fragment);
                    fragment.restartDialog.dismiss();
                }
            });

            forceShutdownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Force shutdown is always requested with isForce true.
                    fragment.listener.onForceShutdown(fragment.vmList.get(fragment.currentPage), true);
                    itemLayout.setBackgroundDrawable(fragment.requireContext().getDrawable(R.drawable.computer_unusable));
                    // Reset idle timer
                    DesktopFragment.resetIdleTimer(fragment);
                    fragment.restartDialog.dismiss();
                }
            });

            // Stored on the fragment so the button listeners can dismiss it.
            fragment.restartDialog = new AlertDialog.Builder(fragment.requireActivity()).setView(dialogView).show();
            // Sized after show(), once the window exists: width is icon plus button, height is
            // three rows. Example: itemSize 1000 in English gives 590 by 360.
            fragment.restartDialog.getWindow().setLayout(fragment.buttonSize + fragment.buttonWidth, fragment.buttonSize * 3);// 3 views
        }
    }
