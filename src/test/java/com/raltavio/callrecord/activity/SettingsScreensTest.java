/*
 * Robolectric tests of the settings screens. GeneralSettingsActivity stores each recording choice
 * in AppPreferences and shows it again on a new screen. The call-replay and data-protection
 * switches refuse to turn off until the app is marked purchased, and they lead to BillingActivity.
 * The theme picker stores its theme, and MainActivity restarts with it. The helpers choose and
 * text drive the list dialogs and read labels, and every stored value is checked through the
 * AppPreferences singleton.
 */
package com.raltavio.callrecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a settings row and picks the given entry of the list dialog it opens. */
    private static void choose(Activity activity, int row, int position) {
        // The row click opens a support-library AlertDialog, and the entry is clicked through its
        // ListView with the position also given as the item id.
        activity.findViewById(row).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, position, position);
    }

    @Test
    public void recordingChoicesAreStoredAndShownAgain() {
        // The folder must exist on external storage for the chooser to list it.
        File calls = new File(Environment.getExternalStorageDirectory(), "Calls");
        calls.mkdirs();
        GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        general.findViewById(R.id.filepicker).performClick();
        // The folder chooser is a framework AlertDialog whose own view is the folder list, unlike
        // the support dialogs that choose handles.
        android.app.AlertDialog chooser = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView folders = (ListView) shadowOf(chooser).getView();
        // The entry is looked up by name, so the test does not depend on the order of the listed
        // folders.
        int position = ((android.widget.ArrayAdapter<String>) folders.getAdapter()).getPosition("Calls");
        folders.performItemClick(null, position, position);
        chooser.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button before the stored path and the label are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls.getAbsolutePath(), prefs.getFilePath());
        assertEquals(calls.getAbsolutePath(), text(general, R.id.textpath));

        // These are the third entries for format, audio source and call time and the second for
        // cut time, stored as amr, VOICE_CALL, 5 min and 1 min.
        choose(general, R.id.filetype, 2);
        choose(general, R.id.audiosource, 2);
        choose(general, R.id.ll_callrecodtime, 2);
        assertEquals("Record calls up to 5 min", text(general, R.id.tv_callrecodtime));
        choose(general, R.id.ll_recod_cuttime, 1);
        ((Switch) general.findViewById(R.id.notificationSwitch)).setChecked(false);
        assertEquals("amr", prefs.getFileFormat());
        assertEquals("VOICE_CALL", prefs.getAudioSource());
        assertEquals("5 min", prefs.getCallTime());
        assertEquals("1 min", prefs.getRecordTime());
        assertFalse(prefs.isPrompt());
        // The first entry means no limit: stored as "0", shown as NONE when the screen opens again.
        choose(general, R.id.ll_recod_cuttime, 0);
        assertEquals("0", prefs.getRecordTime());
        // A new screen reads the stored values back into its labels.
        GeneralSettingsActivity again = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        assertEquals("VOICE_CALL", text(again, R.id.textasource));
        assertEquals("NONE", text(again, R.id.tv_recod_cuttime));
    }

    @Test
    public void callReplayGoesOffOnlyWhenPurchased() {
        GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        Switch replay = (Switch) general.findViewById(R.id.calldetailSwitch);
        // Without a purchase, the switch is turned back on and a dialog offers to buy.
        replay.setChecked(false);
        assertTrue(replay.isChecked());
        assertTrue(prefs.isCallReplay());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_buy).performClick();
        assertEquals(BillingActivity.class.getName(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());
        prefs.setPurchased(true);
        // A new screen is built once the purchase is stored, and on it the switch does turn off.
        general = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        ((Switch) general.findViewById(R.id.calldetailSwitch)).setChecked(false);
        assertFalse(prefs.isCallReplay());
    }

    @Test
    public void dataProtectionGoesOffOnlyWhenPurchased() {
        DataProtectionActivity screen = Robolectric.buildActivity(DataProtectionActivity.class).setup().get();
        Switch protection = (Switch) screen.findViewById(R.id.protectionswitch);
        // Here the refused change opens BillingActivity at once, with no dialog in between.
        protection.setChecked(false);
        assertTrue(protection.isChecked());
        assertTrue(prefs.isDataProtection());
        assertEquals(BillingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        prefs.setPurchased(true);
        // On the same screen, the purchase counts at the next change, so it is read at each toggle
        // rather than only at setup.
        protection.setChecked(false);
        assertFalse(prefs.isDataProtection());
        protection.setChecked(true);
        assertTrue(prefs.isDataProtection());
    }

    @Test
    public void chosenThemeIsAppliedByTheRestart() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_theme, 0);
        // The drawer's theme entry started ThemeSelectActivity for a result, and the picker is
        // built from that intent.
        Intent pick = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ThemeSelectActivity themes = Robolectric.buildActivity(ThemeSelectActivity.class, pick).setup().get();
        themes.findViewById(R.id.theme3).performClick();
        assertEquals(R.style.AppTheme3, prefs.getAppTheme());
        // Delivering the picker's result makes MainActivity finish and start a new MainActivity,
        // which is built with the stored theme.
        shadowOf(main.get()).receiveResult(pick, shadowOf(themes).getResultCode(), null);
        assertTrue(main.get().isFinishing());
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(R.style.AppTheme3, Robolectric.buildActivity(MainActivity.class, restart).setup().get().getThemeResId());
        // The tenth theme, once chosen, is the one marked when the screen opens again.
        Robolectric.buildActivity(ThemeSelectActivity.class).setup().get().findViewById(R.id.theme10).performClick();
        themes = Robolectric.buildActivity(ThemeSelectActivity.class).setup().get();
        // Only the chosen theme's view shows a drawable, and theme1 shows none.
        assertNotNull(((ImageView) themes.findViewById(R.id.theme10)).getDrawable());
        assertNull(((ImageView) themes.findViewById(R.id.theme1)).getDrawable());
    }
}
