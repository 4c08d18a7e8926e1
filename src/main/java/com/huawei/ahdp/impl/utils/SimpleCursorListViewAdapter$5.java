package com.huawei.ahdp.impl.utils;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.huawei.ahdp.utils.KmcEncrypter;

/**
 * serverName carries over between the columns of one row, so servername must be bound before
 * username and the remaining columns.
 */
class SimpleCursorListViewAdapter$5 implements SimpleCursorAdapter.ViewBinder
{
    private String serverName;

    public boolean setViewValue(View v, Cursor cursor, int column) {
        TextView txtView = (TextView) v;


        if (cursor.getColumnIndex("serverurl") == column) {
            String serverUrl = cursor.getString(column);
            // The URL and user name are stored encrypted and shown decrypted.
            txtView.setText(KmcEncrypter.decrypt(serverUrl));
        } else if (cursor.getColumnIndex("servername") == column) {
            serverName = cursor.getString(column);
            txtView.setText(serverName);
        } else if (cursor.getColumnIndex("username") == column) {
            String tmpname = cursor.getString(column);
            tmpname = KmcEncrypter.decrypt(tmpname);
            if (tmpname != null) {
                if (!tmpname.isEmpty()) {
                    // A non-empty user name is appended to the server name. For example, "lab" and
                    // "u1" show "lab-u1".
                    serverName = serverName + "-" + tmpname;
                }
            }

            txtView.setText(serverName);
        } else {
            txtView.setText(serverName);
        }
        return true;
    }
}
