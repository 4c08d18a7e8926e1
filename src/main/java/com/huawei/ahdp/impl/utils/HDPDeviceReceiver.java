/*
 * Device-admin receiver whose only custom behavior is supplying the localized warning text shown
 * when the user asks to deactivate it.
 */
package com.huawei.ahdp.impl.utils;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.ahdp.R;

public class HDPDeviceReceiver extends DeviceAdminReceiver {

    @Override
    public final CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.disable_activation_warning);
    }
}
