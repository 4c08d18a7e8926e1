package com.huawei.ahdp.impl.utils;

import android.os.Message;
import android.view.View;

class SimpleCursorListViewAdapter$4 implements View.OnClickListener
{
    SimpleCursorListViewAdapter outer;

    /**
     * Asks the handler to delete the last clicked server. arg1 is clickedId, not this view's id.
     */
    public void onClick(View v) {
        Message msg = new Message();
        msg.arg1 = outer.clickedId;
        msg.what = SimpleCursorListViewAdapter.SERVERLIST_DELETE;

        SimpleCursorListViewAdapter.handler.sendMessage(msg);
    }
}
