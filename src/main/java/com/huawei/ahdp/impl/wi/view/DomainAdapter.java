/*
 * Feeds a dropdown list from a backing list while hiding the entry at selectedPosition. The list
 * therefore shows one row fewer, and positions at or past the hidden index are shifted by one.
 * DomainSpinner writes selectedPosition after each pick. Rows are inflated once and reused through
 * a ViewHolder tag, with each item's toString() as the text.
 */
package com.huawei.ahdp.impl.wi.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.huawei.ahdp.R;

import java.util.List;

/**
 * 下拉列表适配器，列表中不显示当前选中项
 */
public class DomainAdapter<T> extends BaseAdapter {
    private List<T> items;
    int selectedPosition;

    public DomainAdapter(Context context, List<T> objects) {
        items = objects;
    }

    public T getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        // One entry is always hidden, so the count is size - 1; an empty list gives -1.
        return items.size() - 1;
    }

    @Override
    public T getItem(int i) {
        // 跳过当前选中项
        if (i >= selectedPosition) {
            // With items [A, B, C] and selectedPosition 1, rows 0 and 1 show A and C.
            return items.get(i + 1);
        } else {
            return items.get(i);
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {
        TextView textView;
        Context context = parent.getContext();

        if (null == convertView) {
            convertView = View.inflate(context, R.layout.spinner_list_item, null);
            textView = convertView.findViewById(R.id.text_view_spinner);
            convertView.setTag(new ViewHolder(textView));
        } else {
            textView = ((ViewHolder) convertView.getTag()).textView;
        }

        T item = getItem(position);
        String itemText = item.toString();
        textView.setText(itemText);
        return convertView;
    }

    static class ViewHolder {
        TextView textView;

        ViewHolder(TextView textView) {
            this.textView = textView;
        }
    }
}
