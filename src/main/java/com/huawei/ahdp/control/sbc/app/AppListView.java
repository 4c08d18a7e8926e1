package com.huawei.ahdp.control.sbc.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.control.sbc.common.CommonBaseAdapter;
import com.huawei.ahdp.control.sbc.common.RecyclerViewSpacesItemDecoration;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.wi.cs.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * AppListView
 */
public class AppListView extends PopupWindow {
    /**
     * Popup widths in dp, converted to pixels in the constructor: 100 on pads or in PC mode, 80 on
     * phones.
     */
    public static final int WIDTH_PAD = 100;
    public static final int WIDTH_MOBILE = 80;
    public static final String TAG = "AppListView";

    private Context context;
    private View contentView;
    private List<App> apps = new ArrayList<>();
    private RecyclerView recyclerView;
    private AppListAdapter adapter;

    /**
     * Creates the popup window with its app list, size and animation style.
     *
     * @param context context
     */
    public AppListView(Context context) {
        super(context);
        this.context = context;

        // Inflated without a parent; the popup's size comes from setWidth and setHeight below.
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_task_list, null);
        recyclerView = contentView.findViewById(R.id.rv_running_apps);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AppListAdapter(context, recyclerView);
        recyclerView.setAdapter(adapter);
        HashMap<String, Integer> spaces = new HashMap<>();
        // Spacing map for the item decoration, key "bottom_decoration" with value 10.
        spaces.put("bottom_decoration", 10);
        recyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(spaces));
        if (PcModeUtils.isPadOrPcMode(this.context)) {
            setWidth(DisplayUtil.dip2px(context, WIDTH_PAD));
        } else {
            setWidth(DisplayUtil.dip2px(context, WIDTH_MOBILE));
        }
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, with a background set and outside touches enabled, so a tap outside the popup
        // dismisses it.
        setFocusable(true);
        setAnimationStyle(R.style.AppListAnimationRight);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        spaces.clear();
        setContentView(contentView);
    }

    /** Get the xOffset from the button position
     * and modify the popup window's animation style.
     *
     * @param context the context
     * @param typeButton the type button
     * @param initXOff init xOffset
     * @return the xOffset
     */
    @Keep
    public int getXOffAndSetAni(Context context, View typeButton, int initXOff) {
        int xOffSet = initXOff;
        int windowWidth = DisplayUtil.getScreenRealWidth(context);
        int middleOfScreen = windowWidth / 2;
        // A button at or right of the screen middle opens the popup toward the left, using the
        // right-side animation.
        if (typeButton.getX() >= middleOfScreen) {
            // Call on button in the right half of the screen
            this.setAnimationStyle(R.style.AppListAnimationRight);
            // Aligns the popup's right edge with the button's right edge, then shifts left by
            // initXOff: a 300px popup, 100px button and initXOff 10 give -210. The button must
            // already be measured.
            xOffSet = -(this.getWidth() - typeButton.getMeasuredWidth()) - initXOff;
        } else {
            // Call on button in the left half of the screen
            this.setAnimationStyle(R.style.AppListAnimationLeft);
        }
        return xOffSet;
    }

    /** set data of apps in applistpopwindow
     *
     * @param datas datas
     */
    @Keep
    public void setData(List<App> datas) {
        if (datas != null) {
            // The caller's list is kept here, while the adapter copies the items into its own
            // list.
            this.apps = datas;
            adapter.setData(datas);
        } else {
            // A null list leaves the shown items unchanged.
            Log.e(TAG, "datas is null");
        }
    }

    /** set onRecyclerviewItemClickerlistener
     *
     * @param listener the listener
     */
    public void setOnRecyclerItemClickerListener(CommonBaseAdapter.OnRecyclerItemClickerListener listener) {
        if (adapter != null) {
            adapter.setItemListener(listener);
        }
    }
}
