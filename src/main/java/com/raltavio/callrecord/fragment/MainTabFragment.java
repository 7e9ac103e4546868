/*
 * Hosts the three call tabs, ALL, INCOMING and OUTGOING, in a ViewPager tied to a TabLayout, plus
 * a banner ad when the purchase preference is off. The banner container is made visible only after
 * an ad loads, and it is hidden on resume once a purchase is recorded. On each page change the
 * first action mode found among the three tabs' static fields is finished, so a selection started
 * on one tab does not stay open over another.
 */
package com.raltavio.callrecord.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.AppPreferences;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AdSettings;

import java.util.ArrayList;
import java.util.List;

public class MainTabFragment extends Fragment {

    /**
     * Read once in onCreate; isPurchased decides whether the banner is built and whether it is
     * hidden on resume.
     */
    private AppPreferences preferences;
    /**
     * Stays null when no banner is built; onDestroy checks for that.
     */
    private AdView adView;
    private LinearLayout bannerContainer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppPreferences.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_maintab, container, false);

        // Add Ads unit
        bannerContainer = (LinearLayout) rootView.findViewById(R.id.banner_container);

        // The ad is built only when no purchase is recorded; onResume hides the container if one
        // is recorded later.
        if (!preferences.isPurchased()) {
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
            if(getActivity() != null) {
                // The banner unit id comes from a string resource, and the size is the 50-high
                // banner.
                adView = new AdView(getActivity(), getString(R.string.fragment_maintab_banner), AdSize.BANNER_HEIGHT_50);
                bannerContainer.addView(adView);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // The container becomes visible only once an ad has loaded, so a failed
                        // load leaves it as laid out.
                        bannerContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
                adView.loadAd();
            }
        }

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        setupPager(viewPager);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Only the first non-null mode is finished, checked in the order All, Incoming, then the
        // OUTGOING tab's CallListFragment.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ActionMode actionMode = null;
                if(AllCallsFragment.actionMode != null) {
                    actionMode = AllCallsFragment.actionMode;
                }else if(IncomingCallsFragment.actionMode != null) {
                    actionMode = IncomingCallsFragment.actionMode;
                } else if(CallListFragment.actionMode != null) {
                    actionMode = CallListFragment.actionMode;
                }

                if (actionMode != null) {
                    actionMode.finish();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return rootView;
    }

    /**
     * Tabs appear in the order added, and each title comes from the matching addFragment call.
     */
    private void setupPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new AllCallsFragment(), "ALL");
        adapter.addFragment(new IncomingCallsFragment(), "INCOMING");
        adapter.addFragment(new CallListFragment(), "OUTGOING");
        viewPager.setAdapter(adapter);
    }

    class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * The two lists grow together, so index i holds both a tab's fragment and its title.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Hands back the same instance added in setupPager rather than building a new one.
            return fragments.get(index);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the container is hidden; the ad view stays attached until onDestroy.
        if (preferences.isPurchased()) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the banner's resources before the fragment goes away.
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
