package com.raltavio.callrecord.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.adapter.CallPagerAdapter;
import com.raltavio.callrecord.util.AppPreferences;

/**
 * Shows the Login and Register tabs over a pager, keeping the tab selection and the swiped page in
 * step both ways.
 */
public class RegisterActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    Context context;
    AppPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = AppPreferences.getInstance(this);
        setTheme(prefs.getAppTheme());
        setContentView(R.layout.activity_loginregister);

        this.tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        this.tabLayout.addTab(this.tabLayout.newTab().setText("Login"));
        this.tabLayout.addTab(this.tabLayout.newTab().setText("Register"));
        this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        this.viewPager = (ViewPager) findViewById(R.id.pager);
        // The page count is read from getTabCount(), so both tabs must be added before the adapter
        // is built.
        final CallPagerAdapter adapter = new CallPagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        this.viewPager.setAdapter(adapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        this.tabLayout.addOnTabSelectedListener(this);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
