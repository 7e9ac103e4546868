/*
 * Robolectric tests of WelcomeActivity against stub servers. The Facebook login and share
 * activities are answered by hand, with results built the way the SDK builds them, while ApiServer
 * records the sessions, users and shares the app posts. The app's calls finish later, so tests
 * wait with ApiHost.await for the server or the preferences to change rather than asserting at
 * once. Trial and purchase expiry are driven through the scheduled alarm and its broadcast intent.
 */
package com.raltavio.callrecord.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.raltavio.callrecord.R;
import com.raltavio.callrecord.TestHost;
import com.raltavio.callrecord.fragment.RewardDialog;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import stubs.api.ApiServer;
import stubs.facebook.GraphMeHandler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Facebook sign-in, the share that grants the trial, its expiry, and sign-out, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Its root is where TestHost installs the network stubs for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ApiServer server;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = ApiHost.setUp();
        TestHost.installNetwork(folder.getRoot());
        // The Graph me request for this token answers with user 1001 and this name and email; a
        // test can replace the entry.
        GraphMeHandler.addUser("fb-token-1", "1001", "Ann Lee", "ann@example.com");
        prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Clearing the SDK's current token keeps one test's sign-in from carrying into the next,
        // whose screen would otherwise start signed in.
        AccessToken.setCurrentAccessToken(null);
        server.stop();
    }

    private WelcomeActivity signIn() throws Exception {
        WelcomeActivity activity = logIn();
        // Sign-in is complete once the server's first user is marked logged_in 1.
        ApiHost.await(() -> !server.users().isEmpty() && "1".equals(server.users().get(0).get("logged_in")));
        return activity;
    }

    /** Taps the login button and answers the SDK's login activity as Facebook does for a signed-in user. */
    private WelcomeActivity logIn() throws Exception {
        // Opening the screen posts a new session, and counting first lets the wait tell it apart
        // from earlier ones.
        int sessions = server.sessions().size();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ApiHost.await(() -> server.sessions().size() > sessions);
        activity.findViewById(R.id.loginButton).performClick();
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The SDK's own request is read back so the result can be built for it.
        Object request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "1001",
                Arrays.asList("public_profile", "email"), null, null, null, null, new Date());
        // The result the login activity would return is built with LoginClient.Result's
        // createTokenResult, reached by reflection.
        Method success = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        success.setAccessible(true);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.facebook.LoginFragment:Result", (Parcelable) success.invoke(null, request, token)));
        return activity;
    }

    /** Taps Share in the prompt and answers the SDK's share dialog as Facebook does for a post. */
    private void share(WelcomeActivity activity) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking Share posts work to the main looper, and idling it starts the share dialog's
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        Bundle posted = new Bundle();
        // The result carries a post id, as a completed post does.
        posted.putString("post_id", "1001_1");
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(dialog.intent, posted, null));
        ApiHost.await(() -> !server.shares().isEmpty());
    }

    @Test
    public void signInStoresProfileTellsServerAndOffersShare() throws Exception {
        WelcomeActivity activity = signIn();
        assertEquals("Ann Lee", prefs.getFacebookName());
        assertEquals("ann@example.com", prefs.getFacebookUser());
        // The picture URL is built from the user id 1001.
        assertEquals("https://graph.facebook.com/1001/picture?type=large", prefs.getFacebookPicture());
        assertEquals("Ann Lee", server.users().get(0).get("username"));
        assertEquals("ann@example.com", server.users().get(0).get("email"));
        assertEquals("1001", server.users().get(0).get("fbuserid"));
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.txtname)).getText().toString());
        // The share prompt is open after sign-in.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signInWithoutAnEmailSaysItFailed() throws Exception {
        // Replaces the user with one whose email is null.
        GraphMeHandler.addUser("fb-token-1", "1001", "Ann Lee", null);
        logIn();
        ApiHost.await(() -> "Sign In fail".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.users().isEmpty());
    }

    @Test
    public void closedScreenNoLongerFollowsTheFacebookSignIn() throws Exception {
        prefs.setFacebookName("Ann Lee");
        // The screen is fully destroyed before the token changes, so it must no longer act on
        // them.
        Robolectric.buildActivity(WelcomeActivity.class).setup().pause().stop().destroy();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "1001",
                null, null, null, null, null, new Date()));
        // Setting the token back to null is a sign-out, which must not clear the stored name once
        // the screen is gone.
        AccessToken.setCurrentAccessToken(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lee", prefs.getFacebookName());
    }

    @Test
    public void firstShareGrantsSevenDayTrialAndExpiryAlarmsEndTrialOrPurchase() throws Exception {
        WelcomeActivity activity = signIn();
        share(activity);
        assertTrue(prefs.isTrail());
        assertTrue(prefs.isShared());
        // A share shows the RewardDialog and finishes the screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Reward Dialog") instanceof RewardDialog);
        assertEquals("ann@example.com", server.shares().get(0).get("email_id"));
        assertEquals("Trail", server.shares().get(0).get("product_id"));
        assertTrue(activity.isFinishing());

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The expiry alarm is set seven days ahead, within a minute of the test's clock.
        assertEquals(System.currentTimeMillis() + 7 * AlarmManager.INTERVAL_DAY, alarm.getTriggerAtMs(), 60000);
        // The alarm's PendingIntent carries the plan as requestCode, and firing it with Trail ends
        // the trial.
        Intent expiry = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Trail", expiry.getStringExtra("requestCode"));
        alarms.fireAlarm(alarm);
        ApiHost.await(() -> !prefs.isTrail());
        // The alarms of a month's and a year's purchase (the test marks the purchase itself).
        for (String type : new String[]{"Month", "year"}) {
            prefs.setPurchased(true);
            // The same broadcast sent with Month and then with year clears the purchase flag each
            // time.
            activity.sendBroadcast(new Intent(expiry).putExtra("requestCode", type));
            ApiHost.await(() -> !prefs.isPurchased());
        }
    }

    @Test
    public void signOutClearsProfileTellsServerAndNextSignInGetsNoSecondTrial() throws Exception {
        share(signIn());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The second screen's session brings the count to two.
        ApiHost.await(() -> server.sessions().size() == 2);
        // While signed in, the login button asks for confirmation, and the positive button signs
        // out.
        activity.findViewById(R.id.loginButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ApiHost.await(() -> "0".equals(server.users().get(0).get("logged_in")));
        assertEquals("", prefs.getFacebookName());
        assertEquals("", prefs.getFacebookPicture());
        assertTrue(activity.isFinishing());

        // Signing in again keeps shared set, shows shareFbtrailed and posts no second share, so a
        // user gets only one trial.
        activity = signIn();
        assertTrue(prefs.isShared());
        assertEquals(activity.getText(R.string.shareFbtrailed), ((TextView) activity.findViewById(R.id.txtmsg)).getText());
        assertEquals(1, server.shares().size());
    }
}
