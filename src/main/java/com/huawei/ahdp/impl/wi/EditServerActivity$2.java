package com.huawei.ahdp.impl.wi;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.Log;

import java.util.List;

/**
 * Stores the APN chosen in the spinner in currentLoginInfo.apnSettings.
 */
class EditServerActivity$2 implements AdapterView.OnItemSelectedListener {
    final EditServerActivity activity;
    final List apnList;
    final Spinner apnSpinner;

    EditServerActivity$2(EditServerActivity serverActivity, List list, Spinner spinner) {
        this.activity = serverActivity;
        this.apnList = list;
        this.apnSpinner = spinner;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only a selection that follows a touch counts as the user's choice; the flag is cleared
        // so the next automatic selection does not.
        if (this.activity.apnSwitchedByUser) {
            BaseAppCompatActivity currentActivity = this.activity;
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(currentActivity, currentActivity.getResources().getString(R.string.switch_apn_tip), 1).show();
            Log.i("EditServerActivity", "position: " + position + ", id: " + id);
            this.activity.currentLoginInfo.apnSettings = (String) this.apnList.get(position);
            this.activity.apnSwitchedByUser = false;
        } else if (!TextUtils.isEmpty(this.activity.currentLoginInfo.apnSettings)) {
            this.apnSpinner.setSelection(this.apnList.indexOf(this.activity.currentLoginInfo.apnSettings));
        } else {
            // With no saved APN the spinner's current item is taken as the setting.
            this.activity.currentLoginInfo.apnSettings = (String) this.apnList.get(position);
        }
        Log.i("EditServerActivity", "Current apn setting is:" + this.activity.currentLoginInfo.apnSettings);
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> parent) {
        Log.i("EditServerActivity", "onNothingSelected");
    }
}
