package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.util.Locale;
import java.util.Map;

public class SimpleCursorListViewAdapter extends SimpleCursorAdapter {
    /**
     * Shared by all adapters. The click listeners post SERVERLIST_* messages here, so setHandler
     * must run before any click.
     */
    static Handler handler;
    private float fontScale;
    /**
     * Message "what" codes. arg1 carries clickedId.
     */
    public final static int UPDATE_ADAPTER = 0;
    public final static int SERVERLIST_EDIT = 1;
    public final static int SERVERLIST_COPY = 2;
    public final static int SERVERLIST_DELETE = 3;
    int pendingId;
    int selectedId;
    int clickedId;
    Map<Integer, Boolean> checkedStates;
    Context context;

    static public void setHandler(Handler setHandler) {
        handler = setHandler;
    }

    /**
     * Stores a font scale for the current language before the row is built: fr 0.033, es 0.038, de
     * 0.040, anything else 0.0458.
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
}
