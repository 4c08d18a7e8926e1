/*
 * Draws one circle per page of the followed ViewPager and fills the current one. It registers
 * itself as the pager's page-change listener and keeps currentPage from both setCurrentItem and
 * onPageSelected, redrawing on each change. Every page-change event is also passed on to an
 * optional outer listener.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.huawei.ahdp.impl.wi.cs.PageIndicator;

/**
 * Row of circles under a ViewPager, one per page, the current one filled.
 */
public class CirclePageIndicator extends View implements PageIndicator, ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager viewPager;

    private ViewPager.OnPageChangeListener listener;

    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Follows the given pager from the given page on.
     */
    public void setViewPager(ViewPager view, int initialPosition) {
        // Detaching from the previous pager first keeps that pager's page changes from moving
        // these circles.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        // setCurrentItem also moves the pager, so initialPosition turns the pager to that page.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            return;
        }
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager with an adapter is set, or when it has no pages.
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // The radius is a quarter of the height and centres are 1.5 diameters apart, with the row
        // centred horizontally; for example height 20, 3 pages, width 100 gives radius 5, gap 15,
        // left = (100 - 30) / 2 = 35, so centres at 35, 50 and 65.
        float radius = getHeight() / 4f;
        float gap = radius * 3;
        float left = (getWidth() - gap * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(i == currentPage ? Color.rgb(0x1a, 0x77, 0xc4) : Color.GRAY);
            canvas.drawCircle(left + gap * i, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
