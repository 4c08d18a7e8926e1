package com.huawei.ahdp.impl.wi;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.huawei.ahdp.R;

class EditServerActivity$3 implements AdapterView.OnItemClickListener {
    final EditServerActivity activity;
    final EditText editText;

    EditServerActivity$3(EditServerActivity serverActivity, EditText editText) {
        this.activity = serverActivity;
        this.editText = editText;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list entry object itself becomes currentLoginInfo, so later changes to
        // currentLoginInfo also change this entry.
        UserLoginInfo userLoginInfo = this.activity.serverList.get(position);
        this.editText.setText(userLoginInfo.serverUrl);
        this.activity.currentLoginInfo = userLoginInfo;
        ((EditText) this.activity.findViewById(R.id.edit_server_name)).setText(this.activity.currentLoginInfo.serverName);
        ((EditText) this.activity.findViewById(R.id.edit_companyId)).setText(this.activity.currentLoginInfo.companyId);
        if (this.activity.serverPopup != null && this.activity.serverPopup.isShowing()) {
            this.activity.serverPopup.dismiss();
        }
        // Stopped here as well as by the dismiss listener, so checks end even if the popup was
        // already closed.
        this.activity.stopWiCheckTimer();
    }
}
