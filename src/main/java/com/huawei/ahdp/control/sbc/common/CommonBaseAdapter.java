/*
 * Generic RecyclerView adapter base that keeps its own item list and inflates one layout resource
 * per row into a BaseViewHolder. Binding hands the holder and item to AppListAdapter.bindApp, then
 * attaches a click listener that reports the item and its position. setData replaces the whole
 * list and redraws every row.
 */
package com.huawei.ahdp.control.sbc.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.ahdp.control.sbc.app.AppListAdapter;
import com.huawei.ahdp.wi.cs.App;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonBaseAdapter<T> extends RecyclerView.Adapter {
    /**
     * Owned by the adapter: setData copies items into it, so later changes to the caller's list
     * stay hidden until setData runs again.
     */
    protected List<T> data = new ArrayList<>();
    OnRecyclerItemClickerListener itemListener;
    protected int layoutResId;
    protected Context context;

    public CommonBaseAdapter(Context context, RecyclerView recyclerView, @LayoutRes int layoutResId) {
        this.layoutResId = layoutResId;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder viewHolder = (BaseViewHolder) holder;
        final T mData = data.get(position);
        ((AppListAdapter) this).bindApp(viewHolder, (App) mData);
        // Each bind replaces the row's previous listener, so a recycled view reports only its
        // current item. At click time the item is read again from data at the bound position.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null && v != null) {
                    itemListener.onItemClick(v, data.get(position), position);
                }

            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(parent);
    }
    /**
     * The interface On recycler item clicker listener.
     */
    public interface OnRecyclerItemClickerListener {
        /**
         * On item click.
         *
         * @param v        the v
         * @param data1    the data 1
         * @param position the position
         */
        void onItemClick(View v, Object data1, int position);
    }

    public void setItemListener(OnRecyclerItemClickerListener listener) {
        this.itemListener = listener;
    }

    public BaseViewHolder createViewHolder(ViewGroup parent) {
        // Inflating against parent without attaching gives the row its layout params, and
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(this.context).inflate(this.layoutResId, parent, false);
        BaseViewHolder baseViewHolder = new BaseViewHolder(view);
        return baseViewHolder;
    }

    public void setData(List<T> datas) {
        // A null argument throws in addAll after the old items were already cleared.
        this.data.clear();
        this.data.addAll(datas);
        this.notifyDataSetChanged();
    }
}
