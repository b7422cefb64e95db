package com.norrerix.prognosis.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages over a fixed array of fragments, one page per fragment in array order.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments;

    public FragmentAdapter(FragmentManager fragmentManager, Fragment[] fragments) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
