/*
 * List adapter for server rows that sends row and button clicks to one static Handler.
 * RowClickListener records which row was last clicked and toggles its checked state. The edit,
 * copy and delete listeners then send that recorded id as arg1 along with their message code.
 * RowViewBinder fills each text view, decrypting the URL and user name columns and building a
 * combined server-user label.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.KmcEncrypter;

import java.util.Locale;
import java.util.Map;

public class SimpleCursorListViewAdapter extends SimpleCursorAdapter {
    /**
     * Static, so every adapter instance shares one handler. setHandler must run before any
     * listener fires, since the listeners send to it directly.
     */
    static Handler handler;
    private float fontScale;
    public final static int UPDATE_ADAPTER = 0;
    public final static int SERVERLIST_EDIT = 1;
    public final static int SERVERLIST_COPY = 2;
    public final static int SERVERLIST_DELETE = 3;
    /**
     * These hold row view ids, with -1 as the cleared value, and only RowClickListener writes
     * them.
     */
    int pendingId;
    int selectedId;
    int clickedId;
    Map<Integer, Boolean> checkedStates;
    Context context;

    static public void setHandler(Handler setHandler) {
        handler = setHandler;
    }

    /**
     * fontScale is reset from the default locale's language on every call, before the superclass
     * builds the row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        String language = Locale.getDefault().getLanguage();
        if ("fr".equals(language)) {
            fontScale = 0.033f;
        } else if ("es".equals(language)) {
            fontScale = 0.038f;
        } else if ("de".equals(language)) {
            fontScale = 0.040f;
        } else {
            fontScale = 0.0458f;
        }
        return super.getView(position, convertView, parent);
    }

    protected SimpleCursorListViewAdapter() {
        super(null, 0, null, null, null);
    }

    static class ViewHolder {
    }

    static class RowClickListener implements View.OnClickListener
    {
        SimpleCursorListViewAdapter outer;

        public void onClick(View v) {
            Message msg;
            // When this setting reads 0, a tap goes straight to edit and sends the previously
            // stored clickedId, not this view's id.
            boolean canModify = HDPSettings.get(outer.context, HDPSettings.Sym.USER_SETTING_CANMODIFY_WIADDR) != 0;

            if (!canModify) {
                msg = new Message();
                msg.arg1 = outer.clickedId;
                msg.what = SimpleCursorListViewAdapter.SERVERLIST_EDIT;

                SimpleCursorListViewAdapter.handler.sendMessage(msg);
            } else {
                outer.pendingId = v.getId();
                // A tap on a different row first clears the old selection and refreshes. For
                // example, with row 5 selected, tapping row 7 resets both ids to -1, then sets
                // selected and clicked to 7 and flips its checked flag. checkedStates must already
                // hold an entry for the id, because its value is unboxed.
                if (outer.selectedId != outer.pendingId) {
                    outer.selectedId = -1;
                    outer.pendingId = -1;
                    outer.notifyDataSetChanged();
                }
                outer.selectedId = v.getId();
                outer.checkedStates.put(v.getId(), !outer.checkedStates.get(v.getId()));
                outer.clickedId = v.getId();
                outer.notifyDataSetChanged();
            }
        }
    }

    static class EditClickListener implements View.OnClickListener
    {
        SimpleCursorListViewAdapter outer;

        public void onClick(View v) {
            Message msg = new Message();
            // Edit, copy and delete all use clickedId, so they act on whichever row
            // RowClickListener last recorded.
            msg.arg1 = outer.clickedId;
            msg.what = SimpleCursorListViewAdapter.SERVERLIST_EDIT;

            SimpleCursorListViewAdapter.handler.sendMessage(msg);
        }
    }

    static class CopyClickListener implements View.OnClickListener
    {
        SimpleCursorListViewAdapter outer;
        public void onClick(View v) {
            Message msg = new Message();
            msg.arg1 = outer.clickedId;
            msg.what = SimpleCursorListViewAdapter.SERVERLIST_COPY;

            SimpleCursorListViewAdapter.handler.sendMessage(msg);
        }
    }

    static class DeleteClickListener implements View.OnClickListener
    {
        SimpleCursorListViewAdapter outer;

        public void onClick(View v) {
            Message msg = new Message();
            msg.arg1 = outer.clickedId;
            msg.what = SimpleCursorListViewAdapter.SERVERLIST_DELETE;

            SimpleCursorListViewAdapter.handler.sendMessage(msg);
        }
    }

    static class RowViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        /**
         * Kept across calls so the username column can append to the name read from the servername
         * column. This relies on servername being bound before username within a row; otherwise an
         * earlier row's name is used.
         */
        private String serverName;

        public boolean setViewValue(View v, Cursor cursor, int column) {
            TextView txtView = (TextView) v;


            if (cursor.getColumnIndex("serverurl") == column) {
                String serverUrl = cursor.getString(column);
                txtView.setText(KmcEncrypter.decrypt(serverUrl));
            } else if (cursor.getColumnIndex("servername") == column) {
                serverName = cursor.getString(column);
                txtView.setText(serverName);
            } else if (cursor.getColumnIndex("username") == column) {
                String tmpname = cursor.getString(column);
                tmpname = KmcEncrypter.decrypt(tmpname);
                if (tmpname != null) {
                    if (!tmpname.isEmpty()) {
                        // A decrypted name user1 on server Office shows Office-user1. A null or
                        // empty name leaves just the server name.
                        serverName = serverName + "-" + tmpname;
                    }
                }

                txtView.setText(serverName);
            } else {
                txtView.setText(serverName);
            }
            // Always true, so SimpleCursorAdapter never applies its own binding to these views.
            return true;
        }
    }
}
