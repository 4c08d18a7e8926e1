/*
 * Serves the portal's tab pages from the caller's fragment list; getItem is asked only for
 * positions with no fragment already in the manager, and getCount follows the list's size.
 */
package com.huawei.ahdp.impl.wi.cs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the portal: one fragment per tab, in tab order.
 */
public class MyFragmentAdapter extends FragmentPagerAdapter {
    /**
     * The list is kept as passed, not copied, so later changes to it show in the next count.
     */
    private final List<Fragment> fragments;

    public MyFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
