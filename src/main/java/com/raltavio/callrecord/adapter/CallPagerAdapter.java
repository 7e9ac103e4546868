/*
 * Supplies ViewPager pages: a login page at position 0, a register page at position 1, with
 * pageCount as the page total.
 */
package com.raltavio.callrecord.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.raltavio.callrecord.fragment.LoginFragment;
import com.raltavio.callrecord.fragment.RegisterFragment;

public class CallPagerAdapter extends FragmentStatePagerAdapter {
    private final int pageCount;

    public CallPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    // Fragment shown on the given page
    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment on each call, as the state pager asks for pages it does not hold;
        // other positions get null.
        switch (position) {
            case 0:
                return new LoginFragment();
            case 1:
                return new RegisterFragment();
            default:
                return null;
        }
    }

    // Number of pages
    @Override
    public int getCount() {
        return this.pageCount;
    }
}
