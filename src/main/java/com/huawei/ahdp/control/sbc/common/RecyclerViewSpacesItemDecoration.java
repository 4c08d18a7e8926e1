package com.huawei.ahdp.control.sbc.common;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * Spacing around the items of a RecyclerView, in pixels, from a map of which only the key
 * "bottom_decoration" is used. The value is read at construction, so the map may be reused.
 */
public class RecyclerViewSpacesItemDecoration extends RecyclerView.ItemDecoration {
    public static final String BOTTOM_DECORATION = "bottom_decoration";

    private final int bottom;

    public RecyclerViewSpacesItemDecoration(HashMap<String, Integer> spaces) {
        Integer value = spaces.get(BOTTOM_DECORATION);
        bottom = value == null ? 0 : value;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = bottom;
    }
}
