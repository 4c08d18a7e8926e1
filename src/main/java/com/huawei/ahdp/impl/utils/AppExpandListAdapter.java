package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.wi.cs.Group;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list of app groups. Icon size and padding are fractions of parentWidth, so
 * setParentWidth must be called before rows are inflated. With the default 0, the favorite icon
 * gets zero size and zero padding.
 */
public class AppExpandListAdapter extends BaseExpandableListAdapter {
    private int parentWidth = 0;

    /**
     * With parentWidth 1000, group padding is (int)(25 + 0.5) = 25 px, the favorite icon is 108 px
     * and its padding is 22 px. Adding 0.5 rounds to the nearest pixel.
     */
    private float groupPaddingRatio = 0.025f;

    private float childIconRatio = 0.108f;

    private float childPaddingRatio = 0.022f;

    private LayoutInflater inflater;

    private ArrayList<Group> groups;

    private ArrayList<List<AppModel>> children;

    private String mLogTag = "AppExpandListAdapter";

    private final Object lock = new Object();

    /**
     * The child list is parallel to the group list: children.get(i) holds the apps of
     * groups.get(i).
     */
    public AppExpandListAdapter(Context context, ArrayList gList, ArrayList cList) {
        inflater = LayoutInflater.from(context);
        this.groups = gList;
        this.children = cList;
    }

    /**
     * Only swaps the lists. The caller must call notifyDataSetChanged for the view to refresh.
     */
    public void setData(ArrayList<Group> gList, ArrayList<List<AppModel>> cList) {
        this.groups = gList;
        this.children = cList;
    }

    private AllAppExpandListListener listener = null;

    /**
     * <pre>
     * favorite icon onTouch listener
     * </pre>
     */
    public void setListener(AllAppExpandListListener listener) {
        this.listener = listener;
    }

    public void setParentWidth(int width) {
        parentWidth = width;
    }

    /**
     * <pre>
     *  Gets the data associated with given child within given group.
     * </pre>
     *
     * @param groupPosition the position of group that the child resides in
     * @param childPosition the position of child with respect to other
     *            children in the group
     * @return the data of child
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        synchronized (lock) {
            // A position at or past the end of either list returns null instead of throwing.
            if (groupPosition >= children.size() || childPosition >= children.get(groupPosition).size()
                    || groupPosition < 0 || childPosition < 0) {
                return null;
            } else
                return children.get(groupPosition).get(childPosition);
        }
    }

    /**
     * <pre>
     *  Gets the ID for the given child within given group.
     * </pre>
     *
     * @param groupPosition the position of group that the child resides in
     * @param childPosition the position of child with respect to other
     *            children in the group
     * @return the ID of the child
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * <pre>
     *  Indicates whether the child and group IDs are stable across changes to the
     * underlying data.
     * </pre>
     *
     * @return whether or not the same ID always refers to the same object
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Gets a View that displays the data for the given child within the given group.
     *
     * @param groupPosition the position of group that contains the child
     * @param childPosition the position of child (for which the View is
     *            returned) within the group
     * @param isLastChild Whether the child is the last child within the group
     * @param convertView the old view to reuse, if possible. You should check
     *            that this view is non-null and of an appropriate type before
     *            using. If it is not possible to convert this view to display
     *            the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to
     * @return the View corresponding to the child at the specified position
     */
    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        ChildHolder childHolder;

        if (convertView == null) {
            childHolder = new ChildHolder();
            convertView = inflater.inflate(R.layout.child_app, null);
            childHolder.icon = (ImageView) convertView.findViewById(R.id.appIcon);
            childHolder.name = (TextView) convertView.findViewById(R.id.appName);
            childHolder.favorite = (ImageView) convertView.findViewById(R.id.all_appHeart);
            // Created once per inflated row. The child index comes from the favorite view's id,
            // which every bind resets. The group index comes from the favorite view's tag, which
            // every bind also resets.
            childHolder.touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN acts. Returning true consumes every event on the icon, so
                    // the icon's own click handling never runs.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (listener != null) {

                            AppModel app = (AppModel) getChild((Integer) v.getTag(), v.getId());

                            if (app != null) {
                                // The star flips before the listener runs: flag 0 switches to
                                // wujiaoxingfill, and any other value switches to wujiaoxing.
                                if (app.getFavoriteFlag() == 0)

                                    ((ImageView) v).setImageResource(R.drawable.wujiaoxingfill);
                                else
                                    ((ImageView) v).setImageResource(R.drawable.wujiaoxing);
                                // The second argument is the child index read from the view id,
                                // even though the interface names it groupPosition.
                                listener.onFavoriteClick(v, v.getId(), app);
                            } else {
                                Log.e(mLogTag, "childHolder OnTouchListener app is null");
                            }
                        }
                    }
                    return true;
                }
            };

            if (childHolder.name != null)
                childHolder.name.setSingleLine();

            if (childHolder.favorite != null) {
                // Sizing happens only at inflation, so recycled rows keep the width that was set
                // when they were created.
                int iconWidth = (int) (parentWidth * childIconRatio + 0.5f);

                int paddingDp = (int) (parentWidth * childPaddingRatio + 0.5f);

                ViewGroup.LayoutParams params = childHolder.favorite.getLayoutParams();
                params.height = iconWidth;
                params.width = iconWidth;
                childHolder.favorite.setLayoutParams(params);

                childHolder.favorite.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
            }

            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }

        if (getChild(groupPosition, childPosition) == null)
            return convertView;

        if ((AppModel) getChild(groupPosition, childPosition) == null) {
            return convertView;
        }
        // An app without a bitmap shows float_cam.
        if (((AppModel) getChild(groupPosition, childPosition)).getIcon() == null) {
            childHolder.icon.setImageResource(R.drawable.float_cam);
        } else {
            childHolder.icon.setImageBitmap(((AppModel) getChild(groupPosition, childPosition)).getIcon());
        }

        if (((AppModel) getChild(groupPosition, childPosition)).getFavoriteFlag() == 0)
            childHolder.favorite.setImageResource(R.drawable.wujiaoxing);
        else
            childHolder.favorite.setImageResource(R.drawable.wujiaoxingfill);

        childHolder.favorite.setOnTouchListener(childHolder.touchListener);
        // Resetting the id on every bind keeps the shared touch listener pointing at the row's
        // current child.
        childHolder.favorite.setId(childPosition);
        childHolder.favorite.setTag(groupPosition);

        if (getChild(groupPosition, childPosition) == null)
            return convertView;
        childHolder.name.setText(((AppModel) getChild(groupPosition, childPosition)).getName());

        return convertView;
    }

    /**
     * <pre>
     * Gets the number of children in a specified group.
     * </pre>
     *
     * @param groupPosition the position of the group for which the children
     *            count should be returned
     * @return the children count in the specified group
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        synchronized (lock) {
            // An out-of-range group reports no children instead of throwing.
            if (groupPosition < 0 || groupPosition >= children.size()) {
                return 0;
            } else
                return children.get(groupPosition).size();
        }
    }

    /**
     * <pre>
     *  Gets the data associated with the given group.
     * </pre>
     *
     * @param groupPosition the position of the group
     * @return the data of the group
     */
    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= groups.size())
            return null;
        return groups.get(groupPosition);
    }

    /**
     * <pre>
     *  Gets the number of groups.
     * </pre>
     *
     * @return the number of groups
     */
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * <pre>
     *  Gets the ID for the group at the given position.
     * </pre>
     *
     * @param groupPosition the position of the group for which the ID is
     *            wanted
     * @return the ID associated with the group
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * <pre>
     *  Gets a View that displays the given group.
     * </pre>
     *
     * @param groupPosition the position of the group for which the View is
     *            returned
     * @param isExpanded Whether the group is expanded or collapsed
     * @param convertView the old view to reuse, if possible. You should check
     *            that this view is non-null and of an appropriate type before
     *            using. If it is not possible to convert this view to display
     *            the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to
     * @return the view corresponding to the group at the specified position
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder;

        if (convertView == null) {
            groupHolder = new GroupHolder();
            convertView = inflater.inflate(R.layout.group_app, null);
            groupHolder.text = (TextView) convertView.findViewById(R.id.group_text);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }

        // The text is set only when the group exists. Otherwise a recycled view keeps its previous
        // text.
        if ((Group) getGroup(groupPosition) != null) {
            groupHolder.text.setText(((Group) getGroup(groupPosition)).getName());
        }
        if (groupHolder.text != null)
            groupHolder.text.setPadding((int) (parentWidth * groupPaddingRatio + 0.5f), 0, 0, 0);

        return convertView;
    }

    /**
     * <pre>
     *  Whether the child at the specified position is selectable.
     * </pre>
     *
     * @param groupPosition the position of the group that contains the child
     * @param childPosition the position of the child within the group
     * @return whether the child is selectable.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class ChildHolder {
        ImageView icon;

        TextView name;

        ImageView favorite;

        View.OnTouchListener touchListener;
    }

    class GroupHolder {
        TextView text;
    }

    /**
     * Called on touch-down of a row's favorite icon, after the star image has already been
     * switched.
     */
    public interface AllAppExpandListListener {
        public void onFavoriteClick(View view, int groupPosition, AppModel app);
    }
}
