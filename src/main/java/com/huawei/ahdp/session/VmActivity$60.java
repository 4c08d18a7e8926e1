/*
 * On a list item click, makes the clicked app's window the active rail window in the shared
 * SessionState. Data that is not an App is only logged, and the view and position are not
 * consulted.
 */
package com.huawei.ahdp.session;

import android.view.View;

import com.huawei.ahdp.control.sbc.common.CommonBaseAdapter;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.App;

class VmActivity$60 implements CommonBaseAdapter.OnRecyclerItemClickerListener {
    VmActivity$60(VmActivity vmActivity) {
    }

    @Override
    public void onItemClick(View view, Object data, int position) {
        if (data instanceof App) {
            SessionState.getInstance().setRailWindowActive(((App) data).getAppinfo().getAppWindowsId());
        } else {
            Log.e("VmAct", "data is invalid");
        }
    }
}
