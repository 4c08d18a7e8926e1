/*
 * After the rows are drawn, draws the header of the first visible row's group over the top of the
 * list when that group is expanded. The header view comes from the adapter, reusing the previous
 * one, and is measured to the list width. It is drawn at the top and shifted up as the next
 * group's first row reaches it.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Grouped app list whose expanded group keeps its header pinned at the top while its apps scroll
 * under it. The next group's header pushes the pinned one out.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {
    private View header;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ExpandableListAdapter adapter = getExpandableListAdapter();
        int first = getFirstVisiblePosition();
        int group = getPackedPositionGroup(getExpandableListPosition(first));
        if (adapter == null || getChildCount() == 0 || group < 0 || !isGroupExpanded(group)) {
            return;
        }
        // Passing header as convertView lets the adapter reuse the same view on each draw.
        header = adapter.getGroupView(group, true, header, this);
        header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        int offset = 0;
        if (getChildCount() > 1 && getPackedPositionGroup(getExpandableListPosition(first + 1)) != group) {
            // Shifts up by the overlap: a next row top of 30 with a header height of 50 gives an
            // offset of -20; the header never moves down.
            offset = Math.min(0, getChildAt(1).getTop() - header.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate(0, offset);
        header.draw(canvas);
        canvas.restore();
    }
}
