package com.huawei.ahdp.impl.wi.cs;

import androidx.viewpager.widget.ViewPager;

/**
 * A view that shows which page of a ViewPager is current.
 */
public interface PageIndicator {
    void setCurrentItem(int item);

    void notifyDataSetChanged();

    /**
     * The listener gets the page changes of the pager that the indicator follows.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
