/*
 * Settings screen for USB redirection with three parts: a policy switch, a plug-in switch and one
 * switch per USB device attached to the client. onCreate reads the policy state from HwUc and
 * builds one device switch per client device, in list order. A client device with a visible
 * matching server entry gets an editable switch that shows its shared state. A client device
 * without a match gets a switch that stays disabled. onPreferenceChange handles all three kinds of
 * switch, and for device switches it relies on devicePreferences and clientUsbDevices sharing
 * indexes.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.utils.HwSwitchPreference;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.HwUc;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdptc.session.UsbDeviceInfo;
import com.huawei.ahdptc.session.UsbInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsbDeviceActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {
    private final static String LOG_TAG = "UsbDeviceActivity";

    /**
     * Key prefixes that separate client-only devices, which are never editable, from devices the
     * server also reports.
     */
    private final static String DEVICE_CLIENT_STR = "hw_client_usb_";
    private final static String DEVICE_SERVER_STR = "hw_server_usb_";

    private HwSwitchPreference policySwitch;
    private HwSwitchPreference plugSwitch;
    private PreferenceCategory deviceCategory;

    private HwUc hwUc;
    /**
     * Counter shared by both prefixes, so every generated key is unique.
     */
    private int keyIndex;
    private int plugSetting;
    /**
     * Whether server-backed device switches may be toggled. It is true only when the USB policy
     * has not been changed.
     */
    private boolean usbDevicesEnabled;
    private List<UsbInfo> serverUsbInfos;
    private List<UsbDeviceInfo> clientUsbDevices;
    private List<HwSwitchPreference> devicePreferences;

    /**
     * Creates one device switch with the same summary whether on or off. The switch is added to
     * the category and to devicePreferences. Its position in devicePreferences must match its
     * device's position in clientUsbDevices.
     */
    private void addDevicePreference(final String key, final String title, final String summarys, final boolean checked) {
        SwitchPreference devicePref = new HwSwitchPreference(this);
        devicePref.setKey(key);
        devicePref.setTitle(title);
        devicePref.setSummaryOn(summarys);
        devicePref.setSummaryOff(summarys);
        devicePref.setWidgetLayoutResource(R.layout.set_switch_style);
        if (key.startsWith(DEVICE_CLIENT_STR)) {
            devicePref.setEnabled(false);
            devicePref.setDefaultValue(false);
        } else {
            devicePref.setEnabled(usbDevicesEnabled);
            devicePref.setDefaultValue(checked);
        }
        devicePref.setOnPreferenceChangeListener(this);
        deviceCategory.addPreference(devicePref);
        devicePreferences.add((HwSwitchPreference) devicePref);
        devicePref.setChecked(checked);
    }

    /**
     * Enables or disables only the server-backed switches. Client-only switches stay disabled.
     */
    private void setDevicePreferencesEnabled(boolean enabled) {
        usbDevicesEnabled = enabled;
        for (HwSwitchPreference preference : devicePreferences) {
            if (!preference.getKey().startsWith(DEVICE_CLIENT_STR)) {
                preference.setEnabled(usbDevicesEnabled);
            }
        }
    }

    /**
     * Appends the current counter to the prefix, then advances it. For example, a client call at 0
     * gives "hw_client_usb_0", and a server call after it gives "hw_server_usb_1".
     */
    private String nextPreferenceKey(boolean client) {
        if (client) {
            return DEVICE_CLIENT_STR + keyIndex++;
        } else {
            return DEVICE_SERVER_STR + keyIndex++;
        }
    }

    /**
     * Returns the first server entry with the same vid and pid whose state UsbInfo.showFromState
     * accepts, or null if there is none.
     */
    private UsbInfo findServerUsbInfo(UsbDeviceInfo info) {
        for (UsbInfo it : serverUsbInfos) {
            if (it.mVid == info.vid && it.mPid == info.pid && UsbInfo.showFromState(it.mState)) {
                return it;
            }
        }

        return null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Forces Locale.US when LocaleHelper says the current language should use English. Otherwise
     * it uses LocaleHelper's locale.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        boolean isUseEnglish = LocaleHelper.isUseEnglishLanguage(LocaleHelper.getNewLocale().getLanguage());
        if (isUseEnglish) {
            config.setLocale(Locale.US);
        } else {
            config.setLocale(LocaleHelper.getNewLocale());
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        ListView listView = this.getListView();
        Drawable drawable = getDrawable(R.drawable.settings_divider);
        listView.setDivider(drawable);
        listView.setDividerHeight(1);

        if (PcModeUtils.isPadOrPcMode(this)) {
            CommonUtils.setPadSettingDialogSize(this);
        }
    }

    public void onBackClick(View vV) {
        this.finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.onAttachedToWindow();
    }

    /**
     * The window feature and theme are set before super.onCreate, as window features require.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int style = PcModeUtils.isPadOrPcMode(this) ?  R.style.PadSettingsActivityStyle
                : R.style.AppSettingsActivityStyle;
        getTheme().applyStyle(style, true);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.set_usb_device);
        policySwitch = (HwSwitchPreference) findPreference("usb_policy");
        plugSwitch = (HwSwitchPreference) findPreference("usb_plug");
        deviceCategory = (PreferenceCategory) findPreference("usb_device_list");

        AhdpApplication context = (AhdpApplication)AhdpApplication.getContext().getApplicationContext();
        hwUc = HwUc.getInstance();

        // set the client usb function
        keyIndex = 0;
        // The plug setting is stored as an int, and only 1 means on.
        plugSetting = HDPSettings.get(AhdpApplication.getContext(), HDPSettings.Sym.USER_SETTING_USB_PLUG);
        usbDevicesEnabled = !hwUc.getServerUsbManager().hasChangeUsbPolicy();
        devicePreferences = new ArrayList<>();

        policySwitch.setChecked(hwUc.getUsbPolicy());
        // If the policy is unchanged and off, the switch is locked off. If the policy has been
        // changed while on, the switch is shown unchecked.
        if (!hwUc.getServerUsbManager().hasChangeUsbPolicy() && !hwUc.getUsbPolicy()) {
            policySwitch.setEnabled(false);
            policySwitch.setChecked(false);
        }

        if (hwUc.getServerUsbManager().hasChangeUsbPolicy() && hwUc.getUsbPolicy()) {
            policySwitch.setChecked(false);
        }

        policySwitch.setOnPreferenceChangeListener(this);

        plugSwitch.setChecked(plugSetting == 1);
        plugSwitch.setOnPreferenceChangeListener(this);

        serverUsbInfos = hwUc.getServerUsbManager().getUsbDevices();
        clientUsbDevices = hwUc.getClientUsbManger().getUsbDevices();
        for (UsbDeviceInfo ci : clientUsbDevices) {
            // IDs are shown in hexadecimal. For example, vid 255 and pid 16 give "VID: ff   PID:
            // 10".
            String desc = "VID: " + Integer.toHexString(ci.vid) + "   PID: " + Integer.toHexString(ci.pid);
            UsbInfo serverUsbInfo = findServerUsbInfo(ci);
            if (null != serverUsbInfo) {
                // A matched device starts checked according to the server's shared flag.
                addDevicePreference(nextPreferenceKey(false), ci.name, desc, serverUsbInfo.mShared);
            } else {
                addDevicePreference(nextPreferenceKey(true), ci.name, desc, false);
            }
        }

        setFinishOnTouchOutside(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns true on every path, so the toggled switch state is always kept.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean enabled;

        if (preference == policySwitch) {
            // Toggling the policy stops all redirected devices when the policy was unchanged.
            // Otherwise it starts them all again and unlocks the device switches to match.
            if (!hwUc.getServerUsbManager().hasChangeUsbPolicy()) {
                hwUc.getServerUsbManager().stopAllUsbDevices();
                setDevicePreferencesEnabled(false);
            } else {
                hwUc.getServerUsbManager().startAllUsbDevices();
                setDevicePreferencesEnabled(true);
            }
            return true;
        }

        if (preference == plugSwitch) {
            // Flips between 1 and 0 rather than reading newValue, then saves the result.
            plugSetting = (plugSetting == 1 ? 0 : 1);
            HDPSettings.set(AhdpApplication.getContext(), HDPSettings.Sym.USER_SETTING_USB_PLUG, plugSetting);
            return true;
        }

        // Finds the switch's position by identity and uses that same index into clientUsbDevices
        // to locate the device.
        int index = 0;
        for (HwSwitchPreference pref : devicePreferences) {
            if (preference == pref) {
                Log.d(LOG_TAG, "User has click index: " + index);
                UsbInfo usbInfo = findServerUsbInfo(clientUsbDevices.get(index));
                // A client-only device has no server entry, so the click does nothing beyond the
                // switch toggle.
                if (null == usbInfo) {
                    break;
                }
                // Inverts the cached shared flag, tells the server manager, and stores the new
                // value so the next click inverts it again.
                enabled = !usbInfo.mShared;
                hwUc.getServerUsbManager().userSelectUsbDevice(enabled, usbInfo.mVid, usbInfo.mPid);
                usbInfo.mShared = enabled;
                break;
            } else {
                index++;
            }
        }
        return true;
    }
}
