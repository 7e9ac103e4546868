/*
 * Shows a paged, searchable, selectable list of call records fetched with filter argument 1, built
 * by the same steps as AllCallsFragment. There is no data-protection backup here, the adapter is
 * built without the private flag, and only text changes filter the list, not submit. Each resume
 * runs reloadList, which rebuilds callList from page one with fresh adapter, header decoration and
 * touch listener, and load-more appends later pages into that same list. Selecting rows drives a
 * static ActionMode that MainTabFragment also checks on page changes.
 */
package com.raltavio.callrecord.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.adapter.ActionModeCallback;
import com.raltavio.callrecord.adapter.SelectableRecordAdapter;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.DateSectionDecoration;
import com.raltavio.callrecord.view.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class IncomingCallsFragment extends Fragment {

    /**
     * Gives isPrivate, which is checked on every reload and page load to decide whether private
     * records are kept.
     */
    private AppPreferences preferences;
    /**
     * Loaded records that passed the private check; the adapter, search and ActionModeCallback all
     * use it, and each reload replaces it.
     */
    private ArrayList<CallRecord> callList;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private SearchView searchView;
    private SelectableRecordAdapter adapter;
    Toolbar toolbar;
    private RecyclerView.OnItemTouchListener touchListener;
    /**
     * Held so the old decoration can be removed when a reload adds a new one.
     */
    private DateSectionDecoration sectionDecoration;

    private int pageSize = 10;
    /**
     * Counts database rows already requested, hidden private rows included; it goes back to 0 on
     * each reload.
     */
    private int offset = 0;

    /**
     * Header rows come from comparing each record's date with the one before it, so records must
     * arrive grouped by date. Dates A, B, B give headers at positions 0 and 1. The callback keeps
     * reading the list its adapter shows, so a search's filtered rows and rows appended later get
     * headers too.
     */
    private DateSectionDecoration.SectionCallback createSectionCallback(final SelectableRecordAdapter shown) {
        return new DateSectionDecoration.SectionCallback() {
            @Override
            public boolean isSectionHeader(int position) {
                // Position 0 always starts a section; for later rows the date is compared with the
                // row above.
                return position == 0 ||
                        !shown.getRecords().get(position).getDate().equals(shown.getRecords().get(position - 1).getDate());
            }

            @Override
            public CharSequence getHeaderText(int position) {
                return getSectionLabel(position);
            }

            public String getSectionLabel(int position) {
                return shown.getRecords().get(position).getDate();
            }
        };
    }

    /**
     * Static and separate from AllCallsFragment's field; MainTabFragment checks both.
     */
    public static ActionMode actionMode;
    /**
     * Clears the reference only; finishing the mode is left to onPause and toggleSelection.
     */
    public static void clearActionMode() {
        if (actionMode != null) {
            actionMode = null;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppPreferences.getInstance(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_calllist, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Hidden, as in the All tab, so the fragment_calllist layout shows no toolbar of its own.
        toolbar.setVisibility(View.GONE);
        emptyView = (TextView) rootView.findViewById(R.id.txtmsg);
        return rootView;
    }

    @Override
    public void onResume() {
        // Reloaded on each resume with no retry, so any exception from the reload propagates.
        super.onResume();
        reloadList();
        clearActionMode();
    }

    private void reloadList() {
        offset = 0;
        // First page: offset 0, pageSize 10, filter argument 1.
        List<CallRecord> list = new CallRecordDatabase(getActivity())
                .getRecords(offset, pageSize,1);
        callList = new ArrayList<CallRecord>();

        if (list.size() != 0) {
            for (CallRecord callRecord : list) {
                // With the private preference off, only records whose private flag is "0" are
                // kept.
                if (preferences.isPrivate() || callRecord.getPrivateFlag().equals("0")) {
                    callList.add(callRecord);
                }
            }
        }

        if (callList != null && callList.size() > 0) {
            if (recyclerView != null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                // Tells RecyclerView that content changes do not change its own size.
                recyclerView.setHasFixedSize(true);
                emptyView.setVisibility(View.GONE);
                adapter = new SelectableRecordAdapter(
                        callList, getActivity());
                if (loadMoreListener != null) {
                    adapter.setLoadMoreListener(null);
                }
                // A total of 12 gives 10 < 12 after the first page, so paging is enabled; a total
                // of 10 or less turns it off.
                if (callList.size() < new CallRecordDatabase(getActivity())
                        .countRecords(1)) {
                    adapter.setLoadMoreListener(loadMoreListener);
                } else {
                    adapter.setLoadMoreEnabled(false);
                }
                recyclerView.setAdapter(adapter);

                // Without removing the previous decoration, headers would stack up across resumes.
                if (sectionDecoration != null) {
                    recyclerView.removeItemDecoration(sectionDecoration);
                }
                // Rebuilt on every reload because the callback holds this reload's adapter.
                sectionDecoration =  new DateSectionDecoration(getActivity(),
                        getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), true, createSectionCallback(adapter));
                recyclerView.addItemDecoration(sectionDecoration);

                // The previous listener is removed so only one handles each gesture.
                if (touchListener != null) {
                    recyclerView.removeOnItemTouchListener(touchListener);
                }
                touchListener = new RecyclerItemClickListener(
                        getActivity(), recyclerView, new RecyclerItemClickListener.GestureCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Without an open action mode a tap is ignored here.
                        if (actionMode != null) {
                            toggleSelection(position);
                        }
                    }

                    @Override
                    public void onItemLongPress(View view, int position) {
                        // As in the All tab, a long press starts or extends a selection only while
                        // the search view is collapsed.
                        if (searchView.isIconified()) {
                            toggleSelection(position);
                        }
                    }
                });
                recyclerView.addOnItemTouchListener(touchListener);
            }
        } else if (recyclerView != null) {
            // No visible records: the empty message shows and the previous rows go.
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Unlike the All tab, the adapter's cancelled flag is not touched here; the title always shows
     * the current selected count.
     */
    private void toggleSelection(int position){
        adapter.toggleSelection(position);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && actionMode == null) {
            // there are some selected items, start the actionMode
            if(getActivity() != null) {
                actionMode = ((AppCompatActivity) getActivity())
                        .startSupportActionMode(new ActionModeCallback(getActivity(),adapter, callList));
            }
        }
        else if (!hasCheckedItems && actionMode != null) {
            // there no selected items, finish the actionMode
            actionMode.finish();
        }
        // Updated after every toggle, including the one that opened the mode.
        if(actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()) + " selected");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Looked up again on each menu preparation, so the long-press check reads the current
        // view.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit does no filtering; the list is already filtered as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterCalls(newText);
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // The full loaded list comes back; returning true stops SearchView's default
                // clear-and-collapse.
                if (adapter != null) {
                    adapter.updateRecords(callList);
                }
                return true;
            }
        });
    }

    /**
     * Filters only the pages already loaded. The name match ignores case, while the number match
     * is a plain substring. An empty query (the search cleared or collapsed) gives the adapter
     * callList itself back, so later pages show.
     */
    private void filterCalls(String queryString) {
        List<CallRecord> records = new ArrayList<CallRecord>();
        for (CallRecord rec : callList) {
            // Name match ignores case; for example "BOB" finds "Bob", while a number must contain
            // the query exactly.
            if (rec.getName().toLowerCase().contains(queryString.toLowerCase()) ||
                    rec.getNumber().contains(queryString)) {
                records.add(rec);
            }
        }
        if(adapter != null) {
            adapter.updateRecords(queryString.isEmpty() ? callList : records);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(actionMode != null) {
            // The mode is finished, but the reference stays until onResume or onStart clears it.
            actionMode.finish();
        }
    }

    private SelectableRecordAdapter.LoadMoreListener loadMoreListener = new SelectableRecordAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Posting moves the fetch and notifyDataSetChanged out of the adapter's own call into
            // a later UI-thread pass.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Each load-more moves on by one page, so the third page reads from row 20.
                    offset = offset + pageSize;
                    loadNextPage();
                }
            });
        }
    };

    /**
     * A non-empty page is appended to callList, hidden rows skipped; an empty page ends paging.
     */
    private void loadNextPage() {
        List<CallRecord> list = new CallRecordDatabase(getActivity())
                .getRecords(offset, pageSize,1);
        if (list.size() > 0) {
            for (CallRecord callRecord : list) {
                if (preferences.isPrivate() || callRecord.getPrivateFlag().equals("0")) {
                    callList.add(callRecord);
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            adapter.setLoadMoreEnabled(false);
        }
    }
}
