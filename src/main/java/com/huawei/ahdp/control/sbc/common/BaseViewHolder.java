/*
 * Wraps one list row and caches its child views by id in a SparseArray, so repeated binds avoid
 * new findViewById searches.
 */
package com.huawei.ahdp.control.sbc.common;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.views = new SparseArray<>(8);
    }

    public <T extends View> T findView(int viewId) {
        View view = this.views.get(viewId);
        if (view == null) {
            view = this.itemView.findViewById(viewId);
            this.views.put(viewId, view);
        }

        return (T) view;
    }
}
