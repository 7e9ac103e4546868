/*
 * Builds BillingActivity against the API server started in setUp and checks the result through
 * AppPreferences and the pager's pages. One test lets the server's plans arrive and clicks
 * Subscribe. The other starts a server whose plan list fails and checks what the built-in plans
 * show.
 */
package com.raltavio.callrecord.activity;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubs.api.ApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The premium screen: its plans, from the server or built in, and a purchase, unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    private ApiServer server;
    private AppPreferences settings;

    @Before
    public void setUp() throws Exception {
        server = ApiHost.setUp();
        // These preferences are read after each step to see what the screen stored.
        settings = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The subscribe button of the pager's page that shows the plan of this type. */
    private static TextView button(BillingActivity activity, String type) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Only pages the pager has attached as children are searched, so a plan on a page that has
        // not been created yet gives "no page".
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (type.contentEquals(((TextView) page.findViewById(R.id.txttype)).getText())) {
                return page.findViewById(R.id.btnsub);
            }
        }
        throw new AssertionError("no page " + type);
    }

    @Test
    public void listsServerPlansAndPurchaseThroughBillingStaysUnpaid() throws Exception {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // The plan id appears in the stored purchase data only after the server's plan list has
        // been received and saved.
        ApiHost.await(() -> settings.getPurchaseData().contains("pro_100_yearly"));
        TextView monthly = button(activity, "Monthly");
        assertEquals("Subscribe", monthly.getText().toString());

        monthly.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking Subscribe alone completes no purchase: nothing is marked as bought and the
        // server records none.
        assertFalse(settings.isPurchased());
        assertTrue(server.purchases().isEmpty());
    }

    @Test
    public void keepsBuiltInPlansWhenPlanListFailsWithNoneCached() throws Exception {
        // The server from setUp is replaced rather than added to, so only one server runs.
        server.stop();
        server = ApiServer.start(new File("no-plans.json")); // answers the plan list with an error
        settings.setShared(true);
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        ApiHost.await(() -> !ShadowLog.getLogsForTag("json install ser").isEmpty()); // the plan list's error reply

        assertEquals(activity.getString(R.string.subscription), button(activity, "Monthly").getText().toString());
        // With the shared flag set, the trial page reads "Try Already" and its button is disabled.
        assertEquals("Try Already", button(activity, "Trial").getText().toString());
        assertFalse(button(activity, "Trial").isEnabled());
        // The stored purchase data stays at "0" because no plan list was ever received.
        assertEquals("0", settings.getPurchaseData());
    }
}
