/*
 * Shows the client's USB devices in a preference dialog and lets the user choose which to share,
 * switch the overall USB policy and set a plug option. onBindDialogView loads two lists from the
 * HwUc singleton into a MultipleChoiceAdapter: the client device list gives the rows, and the
 * server device list decides which rows get a share checkbox. The adapter's changeable flag, set
 * at first from the server policy state and later by the policy checkbox, enables or disables
 * those per-device checkboxes. Clicks go straight to ServerUsbManager or HDPSettings, and the
 * dialog offers only a cancel button.
 */
package com.huawei.ahdp.impl.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.HwUc;
import com.huawei.ahdp.utils.ServerUsbManager;
import com.huawei.ahdptc.session.UsbDeviceInfo;
import com.huawei.ahdptc.session.UsbInfo;

import java.util.List;

public class UsbDevicesDialog extends DialogPreference {
    private ListView deviceListView;

    private CheckBox policyCheckBox;

    private CheckBox plugCheckBox;

    private MultipleChoiceAdapter adapter;

    private HwUc hwUc;

    /**
     * Cached copy of the stored plug setting; only the value 1 counts as checked, so a stored 2
     * shows unchecked and the first click turns it into 1.
     */
    private int plugSetting;

    public UsbDevicesDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dailog_usb_devices);
    }

    @Override
    protected void onBindDialogView(View view) {
        deviceListView = (ListView) view.findViewById(R.id.lv_server_usb_devices);
        policyCheckBox = (CheckBox) view.findViewById(R.id.cb_policy);
        plugCheckBox = (CheckBox) view.findViewById(R.id.cb_plug);

        AhdpApplication app = (AhdpApplication) getContext().getApplicationContext();
        hwUc = HwUc.getInstance();

        // Per-device checkboxes start enabled only while the server manager reports that the USB
        // policy has not been changed.
        adapter =
                new MultipleChoiceAdapter(getContext(), !hwUc.getServerUsbManager().hasChangeUsbPolicy());
        adapter.setDeviceInfoList(hwUc.getClientUsbManger().getUsbDevices());
        adapter.setUsbInfoList(hwUc.getServerUsbManager().getUsbDevices());
        deviceListView.setAdapter(adapter);

        policyCheckBox.setChecked(hwUc.getUsbPolicy());
        // With the policy unchanged and getUsbPolicy false, the policy box is forced off and
        // locked, so the click listener below cannot fire.
        if (!hwUc.getServerUsbManager().hasChangeUsbPolicy() && !hwUc.getUsbPolicy()) {
            policyCheckBox.setEnabled(false);
            policyCheckBox.setChecked(false);
        }

        // With the policy changed and getUsbPolicy true, the box is shown unchecked even though
        // the stored policy is on.
        if (hwUc.getServerUsbManager().hasChangeUsbPolicy() && hwUc.getUsbPolicy()) {
            policyCheckBox.setChecked(false);
        }

        policyCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The branch is chosen by the server manager's state at click time, not by the
                // checkbox's new checked value: unchanged stops every device and locks the rows,
                // changed starts every device and unlocks them.
                if (!hwUc.getServerUsbManager().hasChangeUsbPolicy()) {
                    hwUc.getServerUsbManager().stopAllUsbDevices();
                    adapter.setChangeable(false);
                } else {
                    hwUc.getServerUsbManager().startAllUsbDevices();
                    adapter.setChangeable(true);
                }
            }
        });

        plugSetting = HDPSettings.get(getContext(), HDPSettings.Sym.USER_SETTING_USB_PLUG);
        plugCheckBox.setChecked(plugSetting == 1);
        plugCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flips between 0 and 1 and writes the value at once, so the setting is saved even
                // if the dialog is then cancelled.
                plugSetting = plugSetting == 1 ? 0 : 1;
                HDPSettings.set(getContext(), HDPSettings.Sym.USER_SETTING_USB_PLUG, plugSetting);
            }
        });

        super.onBindDialogView(view);
    }

    /**
     * Called to setup dialog.
     *
     * @param builder The dialog builder.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // This preference receives the cancel click. Clearing the positive button leaves cancel as
        // the only button.
        builder.setNegativeButton(getContext().getString(R.string.usb_cancle),
                UsbDevicesDialog.this);
        builder.setPositiveButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Rows come from deviceInfoList. usbInfoList is used only to find the server entry matching
     * each row, and both lists must be set before the ListView draws, because getCount and getView
     * read them without null checks.
     */
    public class MultipleChoiceAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        private List<UsbDeviceInfo> deviceInfoList;

        private List<UsbInfo> usbInfoList;

        public void setChangeable(boolean changeable) {
            this.changeable = changeable;
            notifyDataSetChanged();
        }

        /**
         * Read on every getView call, so setChangeable's notifyDataSetChanged re-enables or
         * disables all visible checkboxes.
         */
        private boolean changeable;

        public MultipleChoiceAdapter(Context context, boolean changeable) {
            inflater = LayoutInflater.from(context);
            this.changeable = changeable;
        }

        /**
         * Set usb information
         *
         * @param usbInfoList usb info list.
         */
        public void setUsbInfoList(final List<UsbInfo> usbInfoList) {
            this.usbInfoList = usbInfoList;
            notifyDataSetChanged();
        }

        /**
         * Set device information
         *
         * @param deviceInfoList device info list.
         */
        public void setDeviceInfoList(final List<UsbDeviceInfo> deviceInfoList) {
            this.deviceInfoList = deviceInfoList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return deviceInfoList.size();
        }

        @Override
        public Object getItem(final int position) {
            return deviceInfoList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The position doubles as the row id, so ids are not stable when the device list
            // changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Recycled rows are restyled and refilled in full below, so reuse leaves no old text
            // or styling behind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_usb_devices, parent, false);
            }

            TwoLineListItem twoLineListItem = (TwoLineListItem) convertView;
            TextView text1 = twoLineListItem.getText1();
            TextView text2 = twoLineListItem.getText2();
            CheckBox checkBox = (CheckBox) twoLineListItem.findViewById(R.id.cb_select);

            // Padding and sizes are raw pixels and are not scaled for screen density.
            text1.setPadding(40, 10, 10, 10);
            text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            text1.setTypeface(null, Typeface.NORMAL);

            text2.setPadding(40, 0, 10, 10);
            text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
            text2.setTextColor(Color.GRAY);
            text2.setTypeface(null, Typeface.NORMAL);

            UsbDeviceInfo deviceInfo = (UsbDeviceInfo) getItem(position);
            text1.setText(deviceInfo.name);
            // IDs print in unpadded lowercase hex, for example vid 4660 shows as "1234" and vid 10
            // as "a".
            text2.setText(
                    "VID: " + Integer.toHexString(deviceInfo.vid) + "   PID: " + Integer.toHexString(
                            deviceInfo.pid));

            UsbInfo selected = null;
            // The first server entry with the same vid and pid in a showable state wins, so two
            // attached devices with the same IDs share one entry and one shared flag.
            for (UsbInfo usbInfo : usbInfoList) {
                if (usbInfo.mVid == deviceInfo.vid && usbInfo.mPid == deviceInfo.pid
                        && UsbInfo.showFromState(usbInfo.mState)) {
                    selected = usbInfo;
                    break;
                }
            }

            if (selected != null) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(selected.mShared);
                checkBox.setEnabled(changeable);

                final UsbInfo finalSelected = selected;
                checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("UsbDevicesDialog", "User has click: " + position);

                        ServerUsbManager serverUsbManager = hwUc.getServerUsbManager();
                        // Sends the inverse of the current shared flag, then flips the local flag
                        // so the next click sends the opposite request.
                        serverUsbManager.userSelectUsbDevice(!finalSelected.mShared,
                                finalSelected.mVid, finalSelected.mPid);

                        finalSelected.mShared = !finalSelected.mShared;
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the checkbox's space, so rows with and without
                // a checkbox keep the same layout.
                checkBox.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }
}
