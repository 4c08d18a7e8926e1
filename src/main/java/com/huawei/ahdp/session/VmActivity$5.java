/*
 * Countdown timer whose ticks do nothing. When the time runs out, it logs and shows the
 * tryuse_timeout_prompt string through showPromptMessage with false. Per CountDownTimer, j is the
 * total time and j2 the tick interval, both in milliseconds.
 */
package com.huawei.ahdp.session;

import android.os.CountDownTimer;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.utils.Log;

class VmActivity$5 extends CountDownTimer {
    final VmActivity activity;

    VmActivity$5(VmActivity activity, long j, long j2) {
        super(j, j2);
        this.activity = activity;
    }

    public void onFinish() {
        Log.i("VmAct", "CountDownTimer::onFinish");
        this.activity.showPromptMessage(this.activity.getResources().getString(R.string.tryuse_timeout_prompt), false);
    }

    public void onTick(long leftTime) {
    }
}
