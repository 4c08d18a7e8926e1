package com.huawei.ahdp.impl.utils;

import android.os.Message;
import android.view.View;

class SimpleCursorListViewAdapter$3 implements View.OnClickListener
{
    SimpleCursorListViewAdapter outer;
    /**
     * Asks the handler to copy the last clicked server. arg1 is clickedId, not this view's id.
     */
    public void onClick(View v) {
        Message msg = new Message();
        msg.arg1 = outer.clickedId;
        msg.what = SimpleCursorListViewAdapter.SERVERLIST_COPY;

        SimpleCursorListViewAdapter.handler.sendMessage(msg);
    }
}
