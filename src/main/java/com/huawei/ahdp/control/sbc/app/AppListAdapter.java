/*
 * Fills each row of the app list popup from an App. CommonBaseAdapter calls bindApp during
 * binding, and bindApp puts a shortened name and a scaled icon into views of the item_app_view
 * layout.
 */
package com.huawei.ahdp.control.sbc.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.control.sbc.common.BaseViewHolder;
import com.huawei.ahdp.control.sbc.common.CommonBaseAdapter;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.wi.cs.App;

/**
 * AppListAdapter
 */
public class AppListAdapter extends CommonBaseAdapter<App> {
    /**
     * construction method
     *
     * @param context context
     * @param recyclerView applist recyclerview
     */
    public AppListAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView, R.layout.item_app_view);
    }

    /** bind app in an applist item
     *
     * @param viewHolder view holder
     * @param app app
     */
    public void bindApp(BaseViewHolder viewHolder, App app) {
        if (app.getAppinfo() != null) {
            String appName = app.getAppinfo().getName();
            // Names longer than five characters keep their first five and gain an ellipsis, e.g.
            // "Calculator" becomes "Calcu...".
            if (appName.length() > 5) {
                appName = appName.substring(0, 5) + "...";
            }
            TextView appNameView = viewHolder.findView(R.id.tv_app_name);
            if (appNameView != null) {
                appNameView.setText(appName);
            }

            Bitmap appIcon = app.getAppinfo().getIcon();
            if (appIcon == null) {
                // Apps without an icon fall back to the bundled default list image, so the width
                // and scaling below have a bitmap to work on.
                appIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.sbc_app_list_default);
            }
            int bitmapSrcWidth = appIcon.getWidth();
            View myView = viewHolder.findView(R.id.iv_app_pic);
            int displayWidth = DisplayUtil.dip2px(context, 50f);
            // The image view is forced to a 50 dp square, whatever size the layout gives it.
            ViewGroup.LayoutParams lp = myView.getLayoutParams();
            lp.width = displayWidth;
            lp.height = displayWidth;
            myView.setLayoutParams(lp);
            if (bitmapSrcWidth > 0) {
                ImageView appIconView = viewHolder.findView(R.id.iv_app_pic);
                // The scale fits the icon's width to 80% of the square and is used for both axes,
                // keeping the aspect ratio. For example, a 150 px square and a 300 px icon give
                // 150 / 300 * 0.8 = 0.4.
                float scale = (float) displayWidth / bitmapSrcWidth * 0.8F;
                Bitmap bmp = LibHDP.scaleBitmap(appIcon, scale, scale);
                if (appIconView != null) {
                    appIconView.setImageBitmap(bmp);
                }
            }
        }
    }
}
