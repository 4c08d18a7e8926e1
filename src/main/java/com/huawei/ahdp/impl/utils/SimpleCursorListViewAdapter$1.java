package com.huawei.ahdp.impl.utils;

import android.os.Message;
import android.view.View;

import com.huawei.ahdp.model.HDPSettings;

/**
 * If the modify setting is 0, a click asks for the last clicked server to be edited. Otherwise the
 * click toggles this row's selection.
 */
class SimpleCursorListViewAdapter$1 implements View.OnClickListener
{
    SimpleCursorListViewAdapter outer;

    public void onClick(View v) {
        Message msg;
        boolean canModify = HDPSettings.get(outer.context, HDPSettings.Sym.USER_SETTING_CANMODIFY_WIADDR) != 0;

        if (!canModify) {
            msg = new Message();
            msg.arg1 = outer.clickedId;
            msg.what = SimpleCursorListViewAdapter.SERVERLIST_EDIT;

            SimpleCursorListViewAdapter.handler.sendMessage(msg);
        } else {
            outer.pendingId = v.getId();
            // Choosing a different row first clears and redraws the old selection, so only one row
            // stays selected.
            if (outer.selectedId != outer.pendingId) {
                outer.selectedId = -1;
                outer.pendingId = -1;
                outer.notifyDataSetChanged();
            }
            outer.selectedId = v.getId();
            // checkedStates must already hold this id. Unboxing a missing value throws.
            outer.checkedStates.put(v.getId(), !outer.checkedStates.get(v.getId()));
            outer.clickedId = v.getId();
            outer.notifyDataSetChanged();
        }
    }
}
