package com.raltavio.callrecord.activity;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.fragment.AllCallsFragment;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.raltavio.callrecord.activity.Calls.idle;
import static com.raltavio.callrecord.activity.Calls.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTabsTest {
    private Calls calls;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        calls = new Calls();
    }

    /** The list of tab 0 ALL, 1 INCOMING or 2 OUTGOING, once shown. */
    private RecyclerView tab(int index) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(index);
        idle(1);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(R.id.recyclerView);
    }

    private static String number(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.txtnumber)).getText().toString();
    }

    private static boolean header(RecyclerView list, int row) {
        return list.getLayoutManager().getTopDecorationHeight(list.findViewHolderForAdapterPosition(row).itemView) > 0;
    }

    @Test
    public void tabsListTheirCallsUnderDateHeaders() throws Exception {
        calls.daysAgo(calls.record("+911111111111", "1", 0), 1);
        calls.record("+912222222222", "2", 0);
        calls.record("+913333333333", "1", 0);
        RecyclerView all = tab(0);
        assertEquals(3, all.getAdapter().getItemCount());
        assertEquals("+913333333333", number(all, 0));
        assertTrue(header(all, 0));
        assertFalse(header(all, 1));
        assertTrue(header(all, 2));
        RecyclerView incoming = tab(1);
        assertEquals(2, incoming.getAdapter().getItemCount());
        assertEquals("+911111111111", number(incoming, 1));
        RecyclerView outgoing = tab(2);
        assertEquals(1, outgoing.getAdapter().getItemCount());
        assertEquals("+912222222222", number(outgoing, 0));
    }

    @Test
    public void listLoadsMoreAsItScrolls() throws Exception {
        for (int i = 10; i < 25; i++) calls.record("+9100000000" + i, "1", 0);
        RecyclerView all = tab(0);
        assertEquals(10, all.getAdapter().getItemCount());
        all.scrollToPosition(9);
        idle(1);
        assertEquals(15, all.getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersByNameOrNumber() throws Exception {
        calls.record("+911111111111", "1", 0);
        calls.record("+912222222222", "2", 0);
        calls.db.saveContactFields(new String[]{"7", "Ann Lee", "+911111111111", null}, "+911111111111");
        RecyclerView all = tab(0);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.setQuery("ann", false);
        assertEquals(1, all.getAdapter().getItemCount());
        search.setQuery("2222", false);
        idle(1);
        assertEquals(1, all.getAdapter().getItemCount());
        assertEquals("+912222222222", number(all, 0));
    }

    @Test
    public void tappingARowOpensItsCard() throws Exception {
        String first = calls.record("+911111111111", "1", 0);
        calls.record("+912222222222", "2", 0);
        RecyclerView all = tab(0);
        press(all.findViewHolderForAdapterPosition(1).itemView, 50);
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(CallEndDialogActivity.class.getName(), card.getComponent().getClassName());
        CallEndDialogActivity shown = Robolectric.buildActivity(CallEndDialogActivity.class, card).setup().get();
        assertEquals("+911111111111", ((TextView) shown.findViewById(R.id.tv_num)).getText().toString());
        assertEquals(first, String.valueOf(((CallRecord) card.getSerializableExtra("record")).getId()));
    }

    @Test
    public void longPressSelectsRowsToDeleteFavourOrBlock() throws Exception {
        String a = calls.record("+911111111111", "1", 0);
        String b = calls.record("+912222222222", "2", 0);
        String c = calls.record("+913333333333", "1", 0);
        RecyclerView all = tab(0);
        press(all.findViewHolderForAdapterPosition(0).itemView, 1000);
        press(all.findViewHolderForAdapterPosition(1).itemView, 50);
        assertEquals("2 selected", AllCallsFragment.actionMode.getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        AllCallsFragment.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle(1);
        assertNull(AllCallsFragment.actionMode);
        assertEquals("1", calls.find(c).getDeletedFlag());
        assertEquals("1", calls.find(b).getDeletedFlag());
        assertEquals(1, all.getAdapter().getItemCount());

        press(all.findViewHolderForAdapterPosition(0).itemView, 1000);
        AllCallsFragment.actionMode.getMenu().performIdentifierAction(R.id.action_fav, 0);
        idle(1);
        assertEquals("1", calls.find(a).getFavorite());
        press(all.findViewHolderForAdapterPosition(0).itemView, 1000);
        AllCallsFragment.actionMode.getMenu().performIdentifierAction(R.id.action_block, 0);
        assertTrue(calls.db.hasContact(2, "+911111111111"));
    }

    @Test
    public void privateCallsShowOnlyInPrivateMode() throws Exception {
        calls.record("+911111111111", "1", 1);
        calls.record("+912222222222", "1", 0);
        assertEquals(1, tab(0).getAdapter().getItemCount());
        main = null;
        AppPreferences.getInstance(calls.context).setPrivate(true);
        assertEquals(2, tab(0).getAdapter().getItemCount());
    }

    @Test
    public void outgoingLoadsOnlyOutgoingCallsOnLaterPages() throws Exception {
        for (int i = 10; i < 21; i++) calls.record("+9100000000" + i, "2", 0);
        for (int i = 30; i < 40; i++) calls.record("+9100000000" + i, "1", 0);
        RecyclerView outgoing = tab(2);
        outgoing.scrollToPosition(9);
        idle(1);
        assertEquals(11, outgoing.getAdapter().getItemCount());
        outgoing.scrollToPosition(10);
        idle(1);
        assertEquals("+910000000010", number(outgoing, 10));
    }
}
