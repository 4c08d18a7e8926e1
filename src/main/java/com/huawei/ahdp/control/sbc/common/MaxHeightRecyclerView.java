/*
 * A RecyclerView whose height can be capped by the maxHeight layout attribute. The cap is read
 * once at inflation and replaces the parent's height constraint on every measure pass.
 */
package com.huawei.ahdp.control.sbc.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.huawei.ahdp.core.R;

/**
 * MaxHeightRecyclerView
 */
public class MaxHeightRecyclerView extends RecyclerView {
    /** max height. */
    private int maxHeight = 0;

    /**
     * Creates the recycler view and reads its max height attribute.
     *
     * @param context context
     * @param attrs attribute
     */
    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);

        maxHeight = typedArray.getLayoutDimension(R.styleable.MaxHeightRecyclerView_maxHeight, maxHeight);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int newHeightSpec = heightSpec;
        // Zero or negative values, such as an absent attribute, match_parent or wrap_content, keep
        // the parent's spec. Otherwise AT_MOST lets short content wrap, while a 500 px list under
        // a 300 px cap measures 300 px.
        if (maxHeight > 0) {
            newHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, newHeightSpec);
    }
}
