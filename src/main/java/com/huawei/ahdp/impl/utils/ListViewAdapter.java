/*
 * An ArrayAdapter subclass that adds no behaviour: getView defers to ArrayAdapter and ViewHolder
 * has no fields.
 */
package com.huawei.ahdp.impl.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class ListViewAdapter extends ArrayAdapter {
    protected ListViewAdapter() {
        super(null, 0);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);

    }
    
    static class ViewHolder {
        
    }
}
