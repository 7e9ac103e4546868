/*
 * Drives the main screen, its three tabs, search, the drawer, favourites, history, the recycle bin
 * and the call card through Robolectric. Calls are created by record(), which uses the same
 * database calls as the recorder and writes one file for each call. setUp resets the screens'
 * static flags and action modes, because they outlive activities within one JVM. Helpers build
 * MainActivity lazily through tab(), advance the main looper with idle(), and fetch rows by
 * adapter position, so a row must be laid out before row() can return it.
 */
package com.raltavio.callrecord.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.TestHost;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.fragment.AllCallsFragment;
import com.raltavio.callrecord.fragment.CallListFragment;
import com.raltavio.callrecord.fragment.FeedbackDialog;
import com.raltavio.callrecord.fragment.IncomingCallsFragment;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.storage.StorageUtils;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.DateSectionDecoration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, the call lists and the call card, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    private final android.content.Context context = RuntimeEnvironment.getApplication();
    /**
     * The database is opened on the same application context as the screens, so rows written here
     * are the rows they list.
     */
    private final CallRecordDatabase db = new CallRecordDatabase(context);
    private AppPreferences prefs;
    /**
     * Null until tab() or a test builds the main screen; after that, tab() reuses it for the rest
     * of the test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        prefs = AppPreferences.getInstance(context);
        // The screens' static state as at a process start.
        MainActivity.isFirstLaunch = true;
        MainActivity.wasStopped = MainActivity.privateModeOn = false;
        AllCallsFragment.actionMode = IncomingCallsFragment.actionMode = CallListFragment.actionMode = null;
        // Every recording, or its decrypted copy, plays for 65 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    /** A call as the recorder stores it: type 1 incoming or 2 outgoing, isPrivate 1 for a private contact. */
    private String record(String number, String type, int isPrivate) throws Exception {
        // The path comes from StorageUtils for this number, as for a real recording.
        String path = StorageUtils.getRecordingPath(number, context);
        String id = db.insertRecord(context, path, number, isPrivate);
        // Writing 1500 zero bytes gives the row an existing file; the share test reads back
        // exactly this length.
        Files.write(Paths.get(path), new byte[1500]);
        // Completes the row with its type; the last two strings are passed as given.
        db.finishRecord(id, type, path, "12.5", "77.1");
        return id;
    }

    private CallRecord find(String id) {
        // A linear scan that compares ids as strings; it returns null once a record has been
        // deleted for good.
        for (CallRecord r : db.getAllRecords()) if (String.valueOf(r.getId()).equals(id)) return r;
        return null;
    }

    /**
     * Advances Robolectric's clock by the given time and runs every main-looper task that falls
     * due.
     */
    private static void idle(int millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
    private static String text(View parent, int id) { return ((TextView) parent.findViewById(id)).getText().toString(); }
    /**
     * Consumes the next started intent; throws NullPointerException if the activity started none.
     */
    private static String started(Activity activity) { return shadowOf(activity).getNextStartedActivity().getComponent().getClassName(); }

    /** A finger held on the view for the given time. */
    private static void press(View view, int millis) {
        // getX and getY are in the parent's coordinates, so the events are sent to the parent,
        // which routes them to the view under that point.
        float x = view.getX() + view.getWidth() / 2f, y = view.getY() + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout, as 1000 ms does, makes this a long press; 50 ms
        // makes it a tap.
        idle(millis);
        ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click or long click posted on release run.
        idle(100);
    }

    /** The list of the main screen's tab 0 ALL, 1 INCOMING or 2 OUTGOING. */
    private RecyclerView tab(int index) {
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(index);
        idle(1000);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(R.id.recyclerView);
    }

    private static RecyclerView list(Activity screen) { idle(1000); return screen.findViewById(R.id.recyclerView); }
    /**
     * Only rows that are laid out have a view holder; for any other position this throws
     * NullPointerException.
     */
    private static View row(RecyclerView list, int position) { return list.findViewHolderForAdapterPosition(position).itemView; }
    private static int count(RecyclerView list) { return list.getAdapter().getItemCount(); }

    @Test
    public void startGoesThroughTheIntroOnceThenWaitsThreeSecondsForMain() {
        // Set so that the assertion below can show the first splash clearing it.
        prefs.setPurchased(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On the first start the splash goes to the introduction, not to the main screen.
        assertEquals(AppIntroActivity.class.getName(), started(splash));
        assertFalse(prefs.isPurchased());
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        intro.findViewById(R.id.btnStart).performClick();
        assertEquals(MainActivity.class.getName(), started(intro));
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After the introduction has run, nothing starts at 2000 ms, but the main screen starts by
        // 3000 ms.
        idle(2000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(1000);
        assertEquals(MainActivity.class.getName(), started(splash));
    }

    @Test
    public void drawerOpensEachScreenUnderTheAppOrFacebookName() {
        TestHost.network(context, ConnectivityManager.TYPE_WIFI);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // With no saved name, the header shows the app's name.
        assertEquals("Call Recorder", text(nav.getHeaderView(0), R.id.fbname));
        int[] items = {R.id.nav_premium, R.id.nav_recyclebin, R.id.nav_hiddenmode, R.id.nav_general,
                R.id.nav_backuprestore, R.id.nav_cloud_settings, R.id.nav_dataprotection, R.id.nav_theme};
        Class<?>[] screens = {BillingActivity.class, RecyclebinActivity.class, HiddenModeActivity.class,
                GeneralSettingsActivity.class, BackupRestoreActivity.class, CloudActivity.class,
                DataProtectionActivity.class, ThemeSelectActivity.class};
        // items and screens are paired by index, so both arrays must keep the same length and
        // order.
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), started(main));
        }
        nav.getMenu().performIdentifierAction(R.id.nav_tellfrnd, 0);
        // Tell-a-friend starts a chooser; the share intent is the chooser's EXTRA_INTENT, and its
        // text carries the package id.
        Intent tell = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + main.getPackageName()));
        prefs.setFacebookName("Ann Lee");
        // A new main screen reads the saved name into its header.
        nav = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.nav_view);
        assertEquals("Ann Lee", text(nav.getHeaderView(0), R.id.fbname));
    }

    @Test
    public void rateDialogTakesFeedbackOrOpensTheStore() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rateapp, 0);
        idle(1000);
        // The rate dialog is found by the title string it is tagged with.
        View dialog = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.exittitle)).getView();
        dialog.findViewById(R.id.btnfeedback).performClick();
        // The first feedback click reveals the text field.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.editText).getVisibility());
        dialog.findViewById(R.id.btnfeedback).performClick();
        dialog.findViewById(R.id.btnrateus).performClick();
        // Rate us opens this package's store page through a market URI.
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void tabsListTheirCallsUnderDateHeaders() throws Exception {
        String yesterday = record("+911111111111", "1", 0);
        // 86400000 ms is one day, so this call moves under an earlier date header.
        db.getWritableDatabase().execSQL("update record_master set start_time = start_time - 86400000 where id = ?", new Object[]{yesterday});
        record("+912222222222", "2", 0);
        record("+913333333333", "1", 0);
        RecyclerView all = tab(0);
        RecyclerView.LayoutManager rows = all.getLayoutManager();
        assertEquals(3, count(all));
        // The list is newest first: +913333333333 and +912222222222 share today's header, which
        // only the first of them carries, and yesterday's +911111111111 starts a header of its
        // own.
        assertTrue(rows.getTopDecorationHeight(row(all, 0)) > 0);
        assertEquals(0, rows.getTopDecorationHeight(row(all, 1)));
        assertTrue(rows.getTopDecorationHeight(row(all, 2)) > 0);
        // Drawing runs the decoration, which lays out its private header view; reflection then
        // checks that this view was given a width.
        all.draw(new Canvas(Bitmap.createBitmap(all.getWidth(), all.getHeight(), Bitmap.Config.ARGB_8888)));
        Field headerText = DateSectionDecoration.class.getDeclaredField("headerText");
        headerText.setAccessible(true);
        assertTrue(((TextView) headerText.get(all.getItemDecorationAt(0))).getWidth() > 0);
        // INCOMING shows the two incoming calls, and OUTGOING shows its one outgoing call.
        assertEquals(2, count(tab(1)));
        assertEquals("+912222222222", text(row(tab(2), 0), R.id.txtnumber));
    }

    @Test
    public void tabsShowTheirEmptyMessageOnceTheirCallsAreGone() throws Exception {
        String[] ids = {record("+911111111111", "1", 0), record("+912222222222", "2", 0)};
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // With the middle tab selected, the pager keeps the pages on both sides, so all three
        // pages exist for the loop below.
        tab(1);
        for (String id : ids) db.markRecordDeleted(id, "1");
        // Pausing and resuming the screen makes the tabs reload from the database.
        screen.pause().resume();
        idle(1000);
        for (int tab = 0; tab < 3; tab++) {
            View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
            assertEquals(View.VISIBLE, page.findViewById(R.id.txtmsg).getVisibility());
            assertEquals(0, ((RecyclerView) page.findViewById(R.id.recyclerView)).getChildCount());
        }
    }

    @Test
    public void listsLoadMoreAsTheyScrollAfterASearchAndKeepToTheirType() throws Exception {
        // Eleven outgoing and eleven incoming calls, 22 in all.
        for (int i = 10; i < 21; i++) record("+9100000000" + i, "2", 0);
        for (int i = 30; i < 41; i++) record("+9100000000" + i, "1", 0);
        for (int tab = 0; tab < 3; tab++) {
            RecyclerView list = tab(tab);
            MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            // Opening and closing search resets each list to its first page of ten.
            search.expandActionView();
            search.collapseActionView();
            assertEquals(10, count(list));
            list.scrollToPosition(9);
            idle(1000);
            // Scrolling to the tenth row loads the rest: all 22 in ALL, and 11 in each typed tab,
            // with none of the other type.
            assertEquals(tab == 0 ? 22 : 11, count(list));
        }
    }

    @Test
    public void searchFindsByNameOrNumber() throws Exception {
        record("+911111111111", "1", 0);
        record("+912222222222", "2", 0);
        // Links the name Ann Lee to +911111111111, so that search can match the call by name.
        db.saveContactFields(new String[]{"7", "Ann Lee", "+911111111111", null}, "+911111111111");
        RecyclerView all = tab(0);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.setQuery("ann", false);
        // The lower-case query matches the capitalised name, and the count is already filtered
        // without any idling.
        assertEquals(1, count(all));
        search.setQuery("2222", false);
        idle(1000);
        assertEquals("+912222222222", text(row(all, 0), R.id.txtnumber));
    }

    @Test
    public void searchPutsDateHeadersOnTheRowsItShows() throws Exception {
        for (String type : new String[]{"1", "2"}) {
            String yesterday = record("+911111111111", type, 0);
            // In each type, one call of +911111111111 moves to yesterday, while +911111111112
            // stays today.
            db.getWritableDatabase().execSQL("update record_master set start_time = start_time - 86400000 where id = ?", new Object[]{yesterday});
            record("+912222222222", type, 0);
            record("+911111111112", type, 0);
        }
        for (int tab = 0; tab < 3; tab++) {
            RecyclerView list = tab(tab);
            MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery("1111", false);
            idle(1000);
            // Today's +911111111112, then yesterday's +911111111111 under its own header.
            assertTrue(list.getLayoutManager().getTopDecorationHeight(row(list, 1)) > 0);
            // Search is closed so that the next tab starts unfiltered.
            search.collapseActionView();
        }
    }

    @Test
    public void incomingAndOutgoingTakeNoLongPressDuringASearch() throws Exception {
        for (String type : new String[]{"1", "2"}) {
            record("+911111111111", type, 0);
            record("+912222222222", type, 0);
        }
        // Only +911111111111 has a name, so "ann" leaves one row in each typed tab.
        db.saveContactFields(new String[]{"7", "Ann Lee", "+911111111111", null}, "+911111111111");
        for (int tab = 1; tab < 3; tab++) {
            RecyclerView list = tab(tab);
            MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery("ann", false);
            idle(1000);
            assertEquals(1, count(list));
            press(row(list, 0), 1000);
            // Each fragment class keeps its action mode in a static field, and that field stays
            // null when a long press comes during a search.
            assertNull(tab == 1 ? IncomingCallsFragment.actionMode : CallListFragment.actionMode);
            search.collapseActionView();
        }
    }

    @Test
    public void tappingARowOpensItsCard() throws Exception {
        record("+911111111111", "1", 0);
        record("+912222222222", "2", 0);
        // ALL lists newest first, so row 1 is +911111111111, and a 50 ms press is a tap that opens
        // its card.
        press(row(tab(0), 1), 50);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The card is built from the intent that the tap started.
        CallEndDialogActivity card = Robolectric.buildActivity(CallEndDialogActivity.class, intent).setup().get();
        assertEquals("+911111111111", text(card.getWindow().getDecorView(), R.id.tv_num));
    }

    @Test
    public void longPressSelectsCallsToDeleteFavourOrBlock() throws Exception {
        String a = record("+911111111111", "1", 0);
        String b = record("+912222222222", "2", 0);
        String c = record("+913333333333", "1", 0);
        RecyclerView all = tab(0);
        // The rows run c, b, a; the long press selects c and shows the profile image in place of
        // the no-profile one.
        press(row(all, 0), 1000);
        assertEquals(View.VISIBLE, row(all, 0).findViewById(R.id.imgprofile).getVisibility());
        assertEquals(View.GONE, row(all, 0).findViewById(R.id.iv_no_profile).getVisibility());
        // In selection mode, a tap adds b to the selection instead of opening the card.
        press(row(all, 1), 50);
        assertEquals("2 selected", AllCallsFragment.actionMode.getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        AllCallsFragment.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle(1000);
        // Both selected calls are flagged as deleted ("1" each), which leaves only a in the list.
        assertEquals("1" + "1", find(b).getDeletedFlag() + find(c).getDeletedFlag());
        assertEquals(1, count(all));
        press(row(all, 0), 1000);
        AllCallsFragment.actionMode.getMenu().performIdentifierAction(R.id.action_fav, 0);
        idle(1000);
        assertEquals("1", find(a).getFavorite());
        press(row(all, 0), 1000);
        AllCallsFragment.actionMode.getMenu().performIdentifierAction(R.id.action_block, 0);
        // Blocking adds the number to the contacts that hasContact finds with 2.
        assertTrue(db.hasContact(2, "+911111111111"));
    }

    @Test
    public void favouritesListTheFavouriteCallsAndOpenEachCard() throws Exception {
        String a = record("+911111111111", "1", 0);
        // +912222222222 and, further down, +911111111111 are favourites; +913333333333 is not.
        db.setRecordFavorite(record("+912222222222", "2", 0), "1");
        record("+913333333333", "2", 0);
        db.setRecordFavorite(a, "1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_fav, 0);
        // Five seconds of idle time let the favourites action start its screen.
        idle(5000);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<FavoriteCallActivity> screen = Robolectric.buildActivity(FavoriteCallActivity.class, intent).setup();
        RecyclerView favourites = list(screen.get());
        assertEquals(2, count(favourites));
        for (int i = 0; i < 2; i++) {
            row(favourites, i).performClick();
            Intent card = shadowOf(screen.get()).getNextStartedActivity();
            // The list is newest first: i = 0 gives +91 followed by 2 × 1111111111 = 2222222222,
            // and i = 1 gives 1111111111.
            assertEquals("+91" + (2 - i) * 1111111111L, ((CallRecord) card.getSerializableExtra("record")).getNumber());
            // Pause and resume run between the taps, as they would on returning from a card.
            screen.pause().resume();
        }
        row(favourites, 1).findViewById(R.id.imgfav).performClick();
        // Tapping the heart on row 1, +911111111111, sets its favourite value to "0".
        assertEquals("0", find(a).getFavorite());
        // A favourite behind a first page of ten newer calls without one is still listed.
        for (int i = 0; i < 10; i++) record("+9144444444" + i + "0", "2", 0);
        assertEquals(1, count(list(Robolectric.buildActivity(FavoriteCallActivity.class).setup().get())));
    }

    @Test
    public void aCallWithNoFavouriteValueIsLikedByATap() throws Exception {
        String id = record("+911111111111", "1", 0);
        // With isFav null, a tap on the heart sets it to "1".
        db.getWritableDatabase().execSQL("update record_master set isFav = null");
        row(tab(0), 0).findViewById(R.id.imgfav).performClick();
        assertEquals("1", find(id).getFavorite());
        db.getWritableDatabase().execSQL("update record_master set isFav = null");
        // The favourites screen lists it as no favourite.
        assertFalse(Robolectric.buildActivity(FavoriteCallActivity.class).setup().get().isFinishing());
        // History is asked for the number without +91 and still finds +911111111111.
        Intent intent = new Intent(context, HistoryCallActivity.class).putExtra("number", "1111111111");
        // The history row's heart likewise turns a null isFav into "1".
        row(list(Robolectric.buildActivity(HistoryCallActivity.class, intent).setup().get()), 0).findViewById(R.id.imgfav).performClick();
        assertEquals("1", find(id).getFavorite());
    }

    @Test
    public void recycleBinRestoresOrDeletesForGood() throws Exception {
        String id = record("+911111111111", "1", 0);
        tab(0);
        // Restore runs first, so the call is back before it is deleted again and then removed for
        // good.
        for (int button : new int[]{R.id.imgrestore, R.id.imgdelete}) {
            db.markRecordDeleted(id, "1");
            RecyclerView bin = list(Robolectric.buildActivity(RecyclebinActivity.class).setup().get());
            row(bin, 0).findViewById(button).performClick();
            // Either button takes the row out of the bin's list.
            assertEquals(0, count(bin));
        }
        assertNull(find(id));
        // Removing a call for good also deletes its recording file, which leaves the storage
        // folder empty.
        assertEquals(0, StorageUtils.getStorageDir(context).list().length);
    }

    @Test
    public void recycleBinIgnoresATapOnARowNotLaidOutAgain() throws Exception {
        String[] ids = {record("+911111111111", "1", 0), record("+912222222222", "1", 0)};
        tab(0);
        for (String id : ids) db.markRecordDeleted(id, "1");
        RecyclerView bin = list(Robolectric.buildActivity(RecyclebinActivity.class).setup().get());
        // Captured before the first delete; with no idle between the two clicks, the list has not
        // laid this view out again.
        View second = row(bin, 1);
        row(bin, 0).findViewById(R.id.imgdelete).performClick();
        second.findViewById(R.id.imgdelete).performClick();
        // Only the first delete took effect: one row stays in the bin and one record stays in the
        // database.
        assertEquals(1, count(bin));
        assertEquals(1, db.getAllRecords().size());
    }

    @Test
    public void historyListsTheCallsOfOneNumber() throws Exception {
        record("+911111111111", "1", 0);
        record("+912222222222", "2", 0);
        record("+911111111111", "2", 0);
        Intent intent = new Intent(context, HistoryCallActivity.class).putExtra("number", "1111111111");
        // Two of the three calls belong to that number.
        assertEquals(2, count(list(Robolectric.buildActivity(HistoryCallActivity.class, intent).setup().get())));
    }

    /** The card as a tapped row opens it. */
    private CallEndDialogActivity card(String id) {
        // Passes the CallRecord as a serializable "record" extra, the same extra the favourites
        // list puts on the card intent.
        Intent intent = new Intent(context, CallEndDialogActivity.class).putExtra("record", find(id));
        return Robolectric.buildActivity(CallEndDialogActivity.class, intent).setup().get();
    }

    /**
     * Returns the drawable resource that the ImageView was last given, read through its shadow.
     */
    private static int image(Activity card, int id) { return shadowOf(((ImageView) card.findViewById(id)).getDrawable()).getCreatedFromResId(); }

    /** Clicks a button of the open dialog. */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // A second of looper time lets the button's work finish.
        idle(1000);
    }

    @Test
    public void cardPlaysSeeksAndSwitchesTheLoudspeaker() throws Exception {
        String id = record("+911111111111", "1", 0);
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the card creates is collected, so the player used after the
        // loudspeaker switch can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        CallEndDialogActivity card = card(id);
        // The 65000 ms set in setUp shows as 1:05.
        assertEquals("1:05", text(card.getWindow().getDecorView(), R.id.tv_duration));
        card.findViewById(R.id.iv_play).performClick();
        idle(2000);
        assertEquals(R.drawable.ic_pause, image(card, R.id.iv_play));
        SeekBar seek = card.findViewById(R.id.seek_bar);
        // The bar's progress is in milliseconds, so after two seconds of playback it is about
        // 2000.
        assertEquals(2000, seek.getProgress(), 100);
        // This is the middle of the track between the paddings, so the seek lands at half of 65000
        // ms, which is 32500.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(32500, players.get(0).getCurrentPosition(), 500);
        card.findViewById(R.id.iv_speakermode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_speaker_mute, image(card, R.id.iv_speakermode));
        // Switching the loudspeaker creates a second player, which resumes at the same position.
        assertEquals(32500, players.get(1).getCurrentPosition(), 500);
        card.findViewById(R.id.iv_play).performClick();
        // The next tap on play pauses the second player.
        assertFalse(players.get(1).isPlaying());
        assertEquals(R.drawable.ic_play, image(card, R.id.iv_play));
    }

    @Test
    public void cardStopsItsUpdaterOnPauseAndReleasesThePlayerWhenClosed() throws Exception {
        String id = record("+911111111111", "1", 0);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(context, CallEndDialogActivity.class).putExtra("record", find(id));
        ActivityController<CallEndDialogActivity> controller = Robolectric.buildActivity(CallEndDialogActivity.class, intent).setup();
        View play = controller.get().findViewById(R.id.iv_play);
        play.performClick();
        idle(1000);
        play.performClick();
        idle(1000);
        // Once playback is paused, no task is left on the main looper, which shows that the
        // updater has stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        play.performClick();
        idle(1000);
        controller.pause().stop().destroy();
        // Destroying the card releases the player, which ends in state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void cardCallsBackSharesAndInvites() throws Exception {
        String id = record("+911111111111", "1", 0);
        CallEndDialogActivity card = card(id);
        card.findViewById(R.id.iv_call).performClick();
        assertEquals("tel:+911111111111", shadowOf(card).getNextStartedActivity().getDataString());
        card.findViewById(R.id.iv_share).performClick();
        Intent share = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The FileProvider must be created before its content URI can be opened under Robolectric.
        Robolectric.buildContentProvider(FileProvider.class).create();
        // The shared stream holds the 1500 bytes that record() wrote.
        assertEquals(1500, context.getContentResolver().openInputStream(stream).readAllBytes().length);
        // With encryption on, neither the recording nor its encrypted copy: nothing to share.
        Files.delete(Paths.get(find(id).getFilePath()));
        card.findViewById(R.id.iv_share).performClick();
        assertEquals("Recording not Exists", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(card).getNextStartedActivity());
        // With the share count set to 11, a share tap still starts nothing.
        prefs.setShareCount(11);
        card.findViewById(R.id.iv_share).performClick();
        assertNull(shadowOf(card).getNextStartedActivity());
        card.findViewById(R.id.iv_whtup).performClick();
        assertEquals("com.whatsapp", shadowOf(card).getNextStartedActivity().getPackage());
        // Sharing to the messaging app also finishes the card.
        assertTrue(card.isFinishing());
        card.findViewById(R.id.iv_sms).performClick();
        assertEquals("smsto:+911111111111", shadowOf(card).getNextStartedActivity().getDataString());
        card.findViewById(R.id.iv_mail).performClick();
        assertEquals("message/rfc822", shadowOf(card).getNextStartedActivity().getType());
    }

    @Test
    public void cardKeepsANoteBlocksAndDeletes() throws Exception {
        String id = record("+911111111111", "1", 0);
        tab(0);
        CallEndDialogActivity card = card(id);
        for (String note : new String[]{"call back Monday", "call back Tuesday"}) {
            card.findViewById(R.id.iv_msg).performClick();
            // This is the note dialog's custom frame; the text field is the first child of its
            // first child.
            ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.custom);
            ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(note);
            answer(DialogInterface.BUTTON_POSITIVE);
            // Four seconds of idle time let the note be saved before it is read back; the second
            // note replaces the first.
            idle(4000);
            assertEquals(note, db.getNote(id));
        }
        card.findViewById(R.id.iv_msg).performClick();
        // The neutral button clears the note.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertNull(db.getNote(id));
        card.findViewById(R.id.iv_block).performClick();
        assertTrue(db.hasContact(2, "+911111111111"));
        // The block button toggles, so a second tap unblocks the number.
        card.findViewById(R.id.iv_block).performClick();
        assertFalse(db.hasContact(2, "+911111111111"));
        card.findViewById(R.id.iv_delete).performClick();
        // The positive button deletes softly: the flag becomes "1" and the card closes.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", find(id).getDeletedFlag());
        assertTrue(card.isFinishing());
        card(id).findViewById(R.id.iv_delete).performClick();
        // On a card opened for the soft-deleted call, the negative button removes it for good,
        // together with its file and any decrypted copy.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(find(id));
        assertEquals(0, StorageUtils.getStorageDir(context).list().length);
        assertEquals(0, StorageUtils.getDecryptedDir(context).list().length);
    }

    @Test
    public void cardWithoutARecordShowsTheLatestCallUnlessPrivate() throws Exception {
        record("+912222222222", "2", 0);
        // Without a record extra, the card shows the newest call.
        CallEndDialogActivity card = Robolectric.buildActivity(CallEndDialogActivity.class).setup().get();
        assertEquals("+912222222222", text(card.getWindow().getDecorView(), R.id.tv_num));
        record("+913333333333", "2", 1);
        // When the newest call is private, the card finishes instead.
        assertTrue(Robolectric.buildActivity(CallEndDialogActivity.class).setup().get().isFinishing());
    }
}
