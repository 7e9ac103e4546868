package com.raltavio.callrecord.activity;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.fragment.FeedbackDialog;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.raltavio.callrecord.activity.Calls.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Calls calls;

    @Before
    public void setUp() throws Exception {
        calls = new Calls();
    }

    private String next(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void firstRunGoesThroughTheIntroThenTheSplashWaitsThreeSeconds() {
        AppPreferences.getInstance(calls.context).setPurchased(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(AppIntroActivity.class.getName(), next(splash));
        assertFalse(AppPreferences.getInstance(splash).isPurchased());
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        intro.findViewById(R.id.btnStart).performClick();
        assertEquals(MainActivity.class.getName(), next(intro));
        assertTrue(intro.isFinishing());

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(2);
        assertNull(next(splash));
        idle(2);
        assertEquals(MainActivity.class.getName(), next(splash));
    }

    @Test
    public void drawerOpensEachScreen() {
        calls.online();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_premium, R.id.nav_recyclebin, R.id.nav_hiddenmode, R.id.nav_general,
                R.id.nav_backuprestore, R.id.nav_cloud_settings, R.id.nav_dataprotection, R.id.nav_theme, R.id.nav_tellfrnd};
        Class<?>[] screens = {BillingActivity.class, RecyclebinActivity.class, HiddenModeActivity.class,
                GeneralSettingsActivity.class, BackupRestoreActivity.class, CloudActivity.class,
                DataProtectionActivity.class, ThemeSelectActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(Gravity.START);
            idle(1);
            nav.getMenu().performIdentifierAction(items[i], 0);
            idle(1);
            assertFalse(drawer.isDrawerOpen(Gravity.START));
            Intent started = shadowOf(main).getNextStartedActivity();
            if (i < screens.length) {
                assertEquals(screens[i].getName(), started.getComponent().getClassName());
            } else {
                Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_CHOOSER, started.getAction());
                assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + main.getPackageName()));
            }
        }
    }

    @Test
    public void headerShowsTheAppNameOrTheFacebookName() {
        TextView name = ((NavigationView) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.fbname);
        assertEquals("Call Recorder", name.getText().toString());
        AppPreferences.getInstance(calls.context).setFacebookName("Ann Lee");
        name = ((NavigationView) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.fbname);
        assertEquals("Ann Lee", name.getText().toString());
    }

    @Test
    public void rateDialogRatesOrTakesFeedback() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_rateapp, 0);
        idle(1);
        FeedbackDialog dialog = (FeedbackDialog) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.exittitle));
        View v = dialog.getView();
        v.findViewById(R.id.btnfeedback).performClick();
        idle(1);
        assertEquals(View.VISIBLE, v.findViewById(R.id.editText).getVisibility());
        v.findViewById(R.id.btnfeedback).performClick();
        idle(1);
        assertEquals(View.GONE, v.findViewById(R.id.editText).getVisibility());
        v.findViewById(R.id.btnrateus).performClick();
        idle(1);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());
        assertFalse(dialog.isAdded());
    }
}
