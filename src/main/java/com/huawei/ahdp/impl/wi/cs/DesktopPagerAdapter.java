/*
 * Serves a fixed list of prebuilt page views to a ViewPager, using each view as its own page key.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Adapter used to show the pager view
 */
public class DesktopPagerAdapter extends PagerAdapter {

    /**
     * Page views
     */
    private List<View> pageViews;

    /**
     * CTOR
     *
     * @param views List of views
     */
    public DesktopPagerAdapter(List<View> views) {
        pageViews = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Remove the view
        container.removeView(pageViews.get(position));
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Adds the view at child index 0 and returns the view itself as the key, which is why
        // isViewFromObject compares by identity.
        container.addView(pageViews.get(position), 0);
        return pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returns no state, so nothing about the pages is saved; restoreState ignores its input.
        return null;
    }

    @Override
    public void finishUpdate(ViewGroup container) {

    }
}
