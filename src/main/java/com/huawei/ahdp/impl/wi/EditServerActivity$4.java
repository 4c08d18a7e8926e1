package com.huawei.ahdp.impl.wi;

import java.util.TimerTask;

class EditServerActivity$4 extends TimerTask {
    final EditServerActivity activity;

    EditServerActivity$4(EditServerActivity serverActivity) {
        this.activity = serverActivity;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        // Runs on the Timer's background thread; checkAllWiStates posts its UI updates through
        // runOnUiThread.
        this.activity.checkAllWiStates();
    }
}
