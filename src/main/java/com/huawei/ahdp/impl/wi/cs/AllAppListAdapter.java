package com.huawei.ahdp.impl.wi.cs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;

/**
 * adapter of application list with favorite marks
 */
public class AllAppListAdapter extends BaseAdapter
{
    /**
     * inflater
     */
    private LayoutInflater inflater;

    /**
     * application list
     */
    private ArrayList<AppModel> appList=null;

    /**
     * screen width
     */
    private int screenWidth;

    /**
     * ratio of row padding
     */
    private float rowPaddingRatio = 0.025f;

    /**
     * ratio of icon size
     */
    private float iconSizeRatio = 0.083f;

    /**
     * ratio of info padding
     */
    private float infoPaddingRatio = 0.025f;

    /**
     * ratio of heart size
     */
    private float heartSizeRatio = 0.108f;

    /**
     * ratio of heart padding
     */
    private float heartPaddingRatio = 0.022f;

    /**
     *  listener
     */
    private AllAppListListener listener;

    /**
     * Data holder
     * row layout/icon/info/heart
     */
    class AllAppHolder
    {
        /**
         * row layout
         */
        RelativeLayout layout;

        /**
         * icon
         */
        ImageView icon;

        /**
         * info
         */
        TextView info;

        /**
         * heart
         */
        ImageView heart;

        /**
         * touch listener
         */
        View.OnTouchListener touchListener;
    }

    /**
     * Listener which listens to an event of App item add or remove favorite.
     */
    public interface AllAppListListener {
        /**
         * position is the row index that getView stores as the heart view's id.
         */
        public void onFavoriteClick(View view, int position);
    }

    /**
     * Object instantiation
     *
     * @param context Context
     * @param appList application list
     */
    public AllAppListAdapter(Context context, ArrayList<AppModel> appList){
        // No listener until setListener is called, so heart touches are ignored until then.
        listener=null;
        inflater = LayoutInflater.from(context);
        this.appList = appList;
    }

    /**
     * set list
     * @param appList application list
     */
    public void setAppList(ArrayList<AppModel> appList) {
        // Only the reference is replaced; nothing notifies observers, so the list redraws only
        // after notifyDataSetChanged.
        this.appList = appList;
    }

    /**
     * set listener
     * @param listener listener
     */
    public void setListener(AllAppListListener listener) {
        this.listener = listener;
    }

    /**
     * set screen width
     * @param screenWidth screen width
     */
    public void setScreenWidth(int screenWidth) {
        // Read only when a row is first inflated, so rows created earlier keep their old sizes;
        // set this before the list is shown.
        this.screenWidth = screenWidth;
    }

    /**
     * get count
     */
    @Override
    public int getCount() {
        // A null list is shown as an empty list.
        if (appList != null) {
            return appList.size();
        }
        return 0;
    }

    /**
     * get item
     * @param i list index
     */
    @Override
    public Object getItem(int i) {
        // Returns null when no list is set.
        Object obj=null;
        if (appList != null) {
            obj=appList.get(i);
        }
        return obj;
    }

    /**
     * get item id
     * @param i list index
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * get view of list
     * @param i list index
     * @param view view
     * @param viewgroup viewgroup
     */
    @Override
    public View getView(final int i, View view, ViewGroup viewgroup) {
        // get application
        final AppModel appModel = appList.get(i);

        // Recycled views reuse the holder stored in their tag, so sizing below runs once per
        // inflated row.
        final AllAppHolder holder;
        // inflate list item view if needed
        if (view == null) {
            holder = new AllAppHolder();
            view = inflater.inflate(R.layout.allapplistadpter, null);

            // root layout
            RelativeLayout root = (RelativeLayout) view.findViewById(R.id.allapprootLayout);

            // row layout
            holder.layout = (RelativeLayout) view.findViewById(R.id.all_appLayout);

            // icon
            holder.icon = (ImageView) view.findViewById(R.id.all_appIcon);

            // info
            holder.info = (TextView) view.findViewById(R.id.all_appInfo);

            // heart
            holder.heart = (ImageView) view.findViewById(R.id.all_appHeart);

            // touch listener to toggle the favorite mark
            holder.touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts only on ACTION_DOWN and only when a listener is set. The star image is
                    // flipped at once from the model's current flag; the flag itself is not
                    // changed here. v.getId() is the row index set at the end of getView.
                    if ((event.getAction() == MotionEvent.ACTION_DOWN) && (listener != null)) {
                        if (appList.get(v.getId()).getFavoriteFlag() == 0) {
                            ((ImageView)v).setImageResource(R.drawable.wujiaoxingfill);
                        } else {
                            ((ImageView)v).setImageResource(R.drawable.wujiaoxing);
                        }
                        listener.onFavoriteClick(v, v.getId());
                    }
                    // Every touch on the heart is consumed, with or without a listener, so the
                    // heart never produces click events.
                    return true;
                };
            };

            if (holder.layout != null) {
                // reset the padding of row layout
                int padding = (int) (screenWidth * rowPaddingRatio + 0.5f);
                holder.layout.setPadding(0, padding, 0, padding);
            }

            if (holder.icon != null) {
                // reset the icon size
                int size = (int) (screenWidth * iconSizeRatio + 0.5f);
                ViewGroup.LayoutParams lp = holder.icon.getLayoutParams();
                lp.height = size;
                lp.width = size;
                holder.icon.setLayoutParams(lp);
            }

            if (holder.info != null) {
                // reset the padding of info text
                int padding = (int) (screenWidth * infoPaddingRatio + 0.5f);
                holder.info.setPadding(padding, 0, 0, 0);
            }

            if (holder.heart != null) {
                // reset the heart size
                int size = (int) (screenWidth * heartSizeRatio + 0.5f);
                int padding = (int) (screenWidth * heartPaddingRatio + 0.5f);
                ViewGroup.LayoutParams lp = holder.heart.getLayoutParams();
                lp.height = size;
                lp.width = size;
                holder.heart.setLayoutParams(lp);

                // reset the padding of heart
                holder.heart.setPadding(padding, padding, padding, padding);
            }

            // set holder
            view.setTag(holder);
        } else {
            // get holder
            holder = (AllAppHolder) view.getTag();
        }

        // set icon
        if (appModel.getIcon() == null) {
            // Every branch sets an image because a recycled row still shows the previous app's
            // icon.
            holder.icon.setImageResource(R.drawable.tab_desktop);
        } else {
            holder.icon.setImageBitmap(appModel.getIcon());
        }

        // set icon background
        holder.icon.setBackgroundResource(R.drawable.corners_bg);
        holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // set info
        holder.info.setText(appModel.getName());

        // set heart image
        if (appModel.getFavoriteFlag() == 0) {
            // Both states are set explicitly so a recycled row does not keep the previous app's
            // mark.
            holder.heart.setImageResource(R.drawable.wujiaoxing);
        } else {
            holder.heart.setImageResource(R.drawable.wujiaoxingfill);
        }

        // set heart touch listener
        holder.heart.setOnTouchListener(holder.touchListener);

        // application index
        holder.heart.setId(i);
        return view;
    }
}
