/*
 * Checks that RegisterActivity's tab strip and pager stay in step. The two tabs are labelled Login
 * and Register over LoginFragment and RegisterFragment in that order, and selecting a tab moves
 * the pager.
 */
package com.raltavio.callrecord.activity;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.fragment.LoginFragment;
import com.raltavio.callrecord.fragment.RegisterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void tabsAndSwipesShowLoginAndRegisterPagesInStep() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Login", tabs.getTabAt(0).getText());
        assertEquals("Register", tabs.getTabAt(1).getText());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof LoginFragment);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof RegisterFragment);

        tabs.getTabAt(1).select();
        // Idling the main looper lets the pager finish the page change that the selection started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0); // a swipe back to Login, then a tap on Register
        // This select moves the pager only if the swipe back to page 0 also moved the tab
        // selection to Login; otherwise Register would still be selected and nothing would happen.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
    }
}
