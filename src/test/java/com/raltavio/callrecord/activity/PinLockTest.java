/*
 * Robolectric tests of the app's PIN lock. PinCodeActivity stores a PIN after two matching entries
 * and from then on accepts only that PIN. MainActivity and the other screens ask for it whenever
 * they return from the background, and the hidden-mode and private switches depend on it. pinAsked
 * reads which PIN request a screen made, and answer plays the PIN screen over its stopped caller
 * and hands the result back in Android's callback order. setUp resets MainActivity's static lock
 * flags so every test starts as a first launch with private mode off.
 */
package com.raltavio.callrecord.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.raltavio.callrecord.R;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.storage.StorageUtils;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = AppPreferences.getInstance(app);
        // MainActivity keeps its lock state in statics, as one process would.
        MainActivity.isFirstLaunch = true;
        MainActivity.wasStopped = false;
        MainActivity.privateModeOn = false;
    }

    /**
     * Fills the PIN field and clicks OK, so each call is one complete entry attempt.
     */
    private static void type(Activity pin, String digits) {
        ((EditText) pin.findViewById(R.id.et_pin)).setText(digits);
        pin.findViewById(R.id.btn_pin_ok).performClick();
    }

    private static String message(Activity pin) {
        return ((TextView) pin.findViewById(R.id.tv_pin_message)).getText().toString();
    }

    /** The PIN screen that the activity asked for last, or null. */
    private static Intent pinAsked(Activity activity) {
        // Drains the started-activity queue until it returns null, so a later call sees only
        // activities started after this one; when several PIN requests were queued, the last one
        // wins.
        Intent next, pin = null;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(PinCodeActivity.class.getName())) pin = next;
        }
        return pin;
    }

    /**
     * Runs the PIN screen on top of the caller in Android's order: the PINs are typed, back is
     * pressed if the screen is still there, and its result goes back to the caller.
     */
    private static int answer(ActivityController<? extends Activity> caller, Intent ask, String... pins) {
        // The caller is paused and stopped first, as Android does when another activity covers it,
        // so its stop-time lock logic runs.
        caller.pause().stop();
        ActivityController<PinCodeActivity> pin = Robolectric.buildActivity(PinCodeActivity.class, ask).setup();
        for (String digits : pins) type(pin.get(), digits);
        // Back is pressed only if the typed PINs did not already close the screen; the assertion
        // then fails if the screen refuses to close, as the checking screen does in the first
        // test.
        if (!pin.get().isFinishing()) pin.get().onBackPressed();
        assertTrue(pin.get().isFinishing());
        // The PIN screen is paused before the caller receives the result, and it is stopped and
        // destroyed only after the caller resumes, matching the platform's order for a finishing
        // activity.
        pin.pause();
        int result = shadowOf(pin.get()).getResultCode();
        // Passing the request intent lets the shadow match the result to the original request.
        shadowOf(caller.get()).receiveResult(ask, result, null);
        // A caller that finished on the result, for example after RESULT_CANCELED, is not
        // restarted.
        if (!caller.get().isFinishing()) caller.restart().resume();
        pin.stop().destroy();
        return result;
    }

    @Test
    public void pinIsSetByTypingItTwiceThenOnlyTheRightOneAnswersOk() {
        // Built with no PIN stored, the screen sets one. Entering 1234 then 4321 is a mismatch, so
        // nothing is saved; entering 1234 twice saves it and returns RESULT_OK.
        PinCodeActivity pin = Robolectric.buildActivity(PinCodeActivity.class).setup().get();
        type(pin, "1234");
        type(pin, "4321");
        assertEquals(app.getString(R.string.pin_mismatch), message(pin));
        assertEquals("", prefs.getPinCode());
        type(pin, "1234");
        type(pin, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals("1234", prefs.getPinCode());

        // With 1234 stored, a new screen checks the PIN instead of setting it: 9999 shows
        // pin_wrong, back leaves the screen open, and 1234 closes it with RESULT_OK.
        pin = Robolectric.buildActivity(PinCodeActivity.class).setup().get();
        type(pin, "9999");
        assertEquals(app.getString(R.string.pin_wrong), message(pin));
        pin.onBackPressed();
        assertFalse(pin.isFinishing());
        type(pin, "1234");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void mainAsksForThePinAgainWhenTheAppComesBack() {
        prefs.setPinCode("1234");
        prefs.setProtection(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Activity.RESULT_OK, answer(main, pinAsked(main.get()), "1234"));
        // After the right PIN, the resume that follows does not ask again; only a real stop and
        // restart does.
        assertNull(pinAsked(main.get()));
        main.pause().stop();
        main.restart().resume();
        assertNotNull(pinAsked(main.get()));
    }

    @Test
    public void screensAskForThePinOnEveryReturnAndCloseWithoutIt() {
        // Android creates the manifest's providers at process start; Facebook's initializes its SDK.
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        prefs.setPinCode("1234");
        prefs.setProtection(true);
        // Each screen is brought back twice, and each time it asks once and accepts 1234. The
        // third return is answered with RESULT_CANCELED and must make the screen finish.
        for (Class<? extends Activity> type : java.util.Arrays.asList(GeneralSettingsActivity.class, HistoryCallActivity.class,
                PrivateListActivity.class, DataProtectionActivity.class, CloudActivity.class, FavoriteCallActivity.class,
                HiddenModeActivity.class, BackupRestoreActivity.class, DropboxActivity.class, GoogleDriveActivity.class,
                BillingActivity.class, RecyclebinActivity.class, WelcomeActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            for (int i = 0; i < 2; i++) {
                screen.pause().stop().restart().resume();
                Intent ask = pinAsked(screen.get());
                assertNotNull(type.getSimpleName(), ask);
                assertEquals(Activity.RESULT_OK, answer(screen, ask, "1234"));
                assertNull(pinAsked(screen.get()));
            }
            screen.pause().stop().restart().resume();
            shadowOf(screen.get()).receiveResult(pinAsked(screen.get()), Activity.RESULT_CANCELED, null);
            assertTrue(screen.get().isFinishing());
        }
    }

    @Test
    public void hiddenModeTurnsProtectionOnOnlyAfterAPinIsSet() {
        ActivityController<HiddenModeActivity> hidden = Robolectric.buildActivity(HiddenModeActivity.class).setup();
        Switch protection = (Switch) hidden.get().findViewById(R.id.hiddenSwitch);
        // With no PIN stored, the switch snaps back and a PIN screen opens. Entering 1234 twice
        // sets the PIN and turns protection on, while turning protection off needs no PIN.
        protection.setChecked(true);
        assertFalse(protection.isChecked());
        assertFalse(prefs.isProtection());
        answer(hidden, pinAsked(hidden.get()), "1234", "1234");
        assertTrue(protection.isChecked());
        assertTrue(prefs.isProtection());
        protection.setChecked(false);
        assertFalse(prefs.isProtection());
        hidden.get().findViewById(R.id.privatelist).performClick();
        assertEquals(PrivateListActivity.class.getName(), shadowOf(hidden.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The records the first tab lists. */
    private static int shownRecords(Activity main) {
        return ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /** Turns the drawer's private switch on and answers the PIN screen; returns the restarted MainActivity. */
    private static ActivityController<MainActivity> switchPrivate(ActivityController<MainActivity> main, String... pins) {
        // The private switch sits in the navigation drawer's first header view.
        View header = ((NavigationView) main.get().findViewById(R.id.nav_view)).getHeaderView(0);
        ((Switch) header.findViewById(R.id.navigation_drawer_private_switch)).setChecked(true);
        // Turning the switch on opens the PIN screen for a result, with mode 1 in its extras.
        Intent ask = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(1, ask.getIntExtra("mode", 0));
        answer(main, ask, pins);
        // The intent MainActivity started after the answer is used to build its replacement. The
        // old activity is then destroyed and the main looper idled, so posted work finishes before
        // the list is counted.
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        main.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return restarted;
    }

    @Test
    public void privateSwitchShowsPrivateRecordsOnlyAfterTheRightPin() throws Exception {
        // Two recordings are inserted, the second with 1 as the last argument. Only one is listed
        // before private mode is on, and both are listed after the right PIN.
        CallRecordDatabase db = new CallRecordDatabase(app);
        db.insertRecord(app, StorageUtils.getRecordingPath("+911111111111", app), "+911111111111", 0);
        db.insertRecord(app, StorageUtils.getRecordingPath("+912222222222", app), "+912222222222", 1);
        prefs.setPinCode("1234");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, shownRecords(main.get()));
        // A wrong PIN leaves private mode off and the list unchanged.
        main = switchPrivate(main, "9999");
        assertFalse(prefs.isPrivate());
        assertEquals(1, shownRecords(main.get()));
        main = switchPrivate(main, "1234");
        assertTrue(prefs.isPrivate());
        assertEquals(2, shownRecords(main.get()));
    }
}
