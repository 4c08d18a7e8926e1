/*
 * Session window activity that forces its resources onto the locale chosen by LocaleHelper, shows
 * an optional gesture help overlay on devices that are not low-end, and opens the advanced
 * settings screen marked as started from a running session. onCreate seeds gestureEnabled from the
 * stored USER_SETTING_GESTURE value. It then combines that with VmService.enabled and PC mode to
 * decide whether updateGestureHelp shows the help grid and its switch. Switch clicks and server
 * gesture updates are written back through HDPSettings.
 */
package com.huawei.ahdp.impl.session;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.settings.AdvancedSettings;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.sdk.HdpDefines;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.Locale;

public class VmWindowActivity extends VmWindow {

    /**
     * Intent extra key; AdvancedSettings reads it as a boolean and keeps the USB device entry only
     * when it is true.
     */
    public static final String VM_START = "vm_start";
    /**
     * help gridlayout
     */
    private GridLayout gestureGrid = null;

    private Switch gestureStartSwitch = null;

    /**
     * Starts as the stored gesture setting (1 means on). updateGestureHelp then overwrites it with
     * whether the help is currently shown.
     */
    private boolean gestureEnabled = false;

    private CheckBox serverGestureBox = null;

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // A fresh default Configuration is built on every call, so only the locale differs from
        // defaults when it is pushed into the shared Resources. English languages map to
        // Locale.US; any other language uses LocaleHelper's locale as is.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        if (LocaleHelper.isUseEnglishLanguage(LocaleHelper.getNewLocale().getLanguage())) {
            configuration.setLocale(Locale.US);
        } else {
            configuration.setLocale(LocaleHelper.getNewLocale());
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Low-end devices skip the whole gesture UI, leaving gestureGrid, gestureStartSwitch and
        // serverGestureBox null, which is why updateGestureHelp and updateServerGesture check for
        // null.
        if (!ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            int gestureStartSetting = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_GESTURE);
            gestureEnabled = gestureStartSetting == 1;

            gestureGrid = (GridLayout) findViewById(R.id.gestureGird);

            if (Locale.getDefault().getLanguage().equals("zh")) {
                TextView gesture1Sub = (TextView) findViewById(R.id.gesture1Sub);
                gesture1Sub.setTextSize(14);
            }

            gestureStartSwitch = (Switch) findViewById(R.id.gesture_startshow_switch);
            gestureStartSwitch.setChecked(gestureEnabled);
            // The click listener reads isChecked after the toggle has happened, so the stored
            // value matches the switch's new state.
            gestureStartSwitch.setOnClickListener(view -> {
                HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_GESTURE, gestureStartSwitch.isChecked() ? 1 : 0);
            });

            Log.i("VmWindowActivity", "misNeedHideGestureTip: " + VmService.enabled);
            // Help is hidden when the user turned it off, when VmService.enabled is set, or in PC
            // mode. updateGestureHelp receives the negation, so true there means show.
            boolean misNeedHideGestureTip = !gestureEnabled || VmService.enabled || PcModeUtils.isInPCMode(this);
            updateGestureHelp(!misNeedHideGestureTip);
            serverGestureBox = (CheckBox) findViewById(R.id.server_gesture);
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set before super.onDestroy() runs, so it is already in place during the base
        // class teardown.
        setTermPending(true);

        super.onDestroy();
    }

    @Override
    protected void reqAdvancedSetting() {
        Log.i("VmWindowActivity", "Start advanced setting activity.");
        Intent intent = new Intent(VmWindowActivity.this, AdvancedSettings.class);
        intent.putExtra("serverurl", getServerUrl());
        intent.putExtra(VM_START, true);
        // With CLEAR_TOP, an AdvancedSettings instance already in the task is brought to the top
        // instead of a second one being stacked. The result comes back under REQ_SESSION_SETTINGS.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, HdpDefines.REQ_SESSION_SETTINGS);
        super.reqAdvancedSetting();
    }

    /**
     * A true argument shows the help: the grid becomes VISIBLE with its background alpha at 180 of
     * 255, and the switch becomes VISIBLE. False makes the grid INVISIBLE, so it still takes
     * space, and the switch GONE, so it does not.
     */
    @Override
    public void updateGestureHelp(boolean misNeedHideGestureTip) {
        if (gestureGrid != null) {
            gestureGrid.setVisibility(misNeedHideGestureTip ? View.VISIBLE : View.INVISIBLE);
            if (misNeedHideGestureTip) {
                gestureGrid.getBackground().setAlpha(180);
            }
        }

        if (gestureStartSwitch != null) {
            // When help that was enabled is being hidden, the current switch state is saved first.
            // For example, an unchecked switch stores 0, and then gestureEnabled is reset to
            // false.
            if (!misNeedHideGestureTip && gestureEnabled) {
                HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_GESTURE, gestureStartSwitch.isChecked() ? 1 : 0);
            }
            gestureStartSwitch.setVisibility(misNeedHideGestureTip ? View.VISIBLE : View.GONE);
            gestureEnabled = misNeedHideGestureTip;
        }
    }

    @Override
    public void updateServerGesture(HDPSettings.Sym sym, int valueId) {
        if (serverGestureBox != null) {
            serverGestureBox.setChecked(valueId == 1);
        }
        // The value is persisted even on low-end devices, where the checkbox is null. Only a value
        // of 1 checks the box.
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, valueId);
    }

    @Override
    public boolean isSupportClipBoard() {
        return true;
    }
}
