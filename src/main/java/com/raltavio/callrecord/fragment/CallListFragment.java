/*
 * Shows a paged, searchable list of call records read from CallRecordDatabase with status 2,
 * grouped under date headers and supporting multi-select. On each resume, reloadCalls loads the
 * first page into calls and rebuilds the adapter, the date decoration and the touch listener. When
 * the adapter asks for more, loadMoreListener advances offset and loadMoreCalls appends the next
 * page. Typing in the search view swaps a filtered copy into the adapter. A long press starts a
 * selection whose action mode is kept in the static actionMode, which toggleSelection,
 * clearActionMode and onPause share.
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
import android.util.Log;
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

public class CallListFragment extends Fragment {
    Toolbar toolbar;
    /**
     * Static, so it is shared by every instance of this fragment. toggleSelection starts it,
     * onPause finishes it, and clearActionMode drops the reference.
     */
    public static ActionMode actionMode;
    private SelectableRecordAdapter adapter;
    private RecyclerView recyclerView;
    private SearchView searchView;
    /**
     * Every record loaded so far across all pages, after the private filter. The adapter may be
     * showing a filtered subset of it instead.
     */
    private ArrayList<CallRecord> calls;
    private AppPreferences settings;
    private int pageSize = 10;
    private TextView emptyView;
    /**
     * Counts database rows, not entries in calls, because skipped private records still advance
     * it. With pageSize 10, the second page reads from row 10 and the third from row 20.
     */
    private int offset = 0;
    private DateSectionDecoration sectionDecoration;
    private RecyclerView.OnItemTouchListener touchListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppPreferences.getInstance(getActivity());
        // Needed so that onPrepareOptionsMenu runs. The menu is expected to hold an action_search
        // item whose action view is a SearchView.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calllist, container,
                false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        emptyView = (TextView) v.findViewById(R.id.txtmsg);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the selection when the screen leaves, so the action mode does not outlive the list
        // it acts on.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();
        // Runs every time the menu is prepared, and each call replaces the previous listeners on
        // the same SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling. Filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterCalls(s);
                return false;
            }


        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (adapter != null)
                    adapter.updateRecords(calls);
                // Returning true overrides the SearchView's default of clearing its text and
                // collapsing on close. The listener only restores the full list.
                return true;
            }
        });
    }

    /**
     * Reads from the adapter's current records, so the headers follow whatever list is shown,
     * including a filtered one.
     */
    private DateSectionDecoration.SectionCallback createSectionCallback(final SelectableRecordAdapter shown) {
        return new DateSectionDecoration.SectionCallback() {
            @Override
            public boolean isSectionHeader(int position) {
                // A header starts at row 0 and wherever the date differs from the row above, in the
                // list the adapter shows. Rows with the same date share one header only when they
                // are adjacent.
                return position == 0 || !shown.getRecords().get(position)
                        .getDate().equals(shown.getRecords().get(position - 1).getDate());
            }

            @Override
            public CharSequence getHeaderText(int position) {
                return headerTextAt(position);
            }

            public String headerTextAt(int position) {
                return shown.getRecords().get(position).getDate();
            }
        };
    }

    private SelectableRecordAdapter.LoadMoreListener loadMoreListener = new SelectableRecordAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Posting defers the append until after the current layout or scroll pass, during
            // which RecyclerView rejects data-change notifications.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    offset = offset + pageSize;
                    loadMoreCalls();
                }
            });
        }
    };

    /**
     * Only drops the shared reference. Any mode still on screen is not finished here.
     */
    public static void clearActionMode() {
        if (actionMode != null) {
            actionMode = null;
        }
    }

    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        // The first selected item starts the action mode, and deselecting the last one finishes
        // it. With 3 items selected the title reads "3 selected".
        boolean hasChecked = adapter.getSelectedCount() > 0;
        Log.e("action", hasChecked + " ");
        if (hasChecked && actionMode == null) {
            Log.e("action", "action");
            // A detached fragment has no activity to host the action mode.
            if (getActivity() == null) {
                return;
            }
            actionMode = ((AppCompatActivity) getActivity())
                    .startSupportActionMode(new ActionModeCallback(getActivity(), adapter, calls));
        } else if (!hasChecked && actionMode != null) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
        if (actionMode != null)
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount())
                    + " selected");
    }

    private void filterCalls(String query) {
        final List<CallRecord> filteredModelList = new ArrayList<>();
        // Only records already paged into calls are searched.
        for (CallRecord model : calls) {
            // The name is matched case-insensitively and the number as a plain substring. A record
            // with a null name or number throws.
            if (model.getName().toLowerCase().contains(query.toLowerCase()) || model.getNumber().contains(query)) {
                filteredModelList.add(model);
            }
        }
        // An empty query (the search cleared or collapsed) gives the adapter calls itself back, so
        // later pages show.
        if (adapter != null)
            adapter.updateRecords(query.isEmpty() ? calls : filteredModelList);
    }

    private void loadMoreCalls() {
        CallRecordDatabase db = new CallRecordDatabase(getActivity());
        // Same status as reloadCalls, so the next pages stay outgoing calls.
        ArrayList<CallRecord> list = db.getRecords(offset, pageSize, 2);
        // Only an empty page turns off loading. A page of 10 rows that are all flagged private
        // adds nothing yet keeps paging, so the next load reads from offset 20.
        if (list.size() > 0) {
            for (CallRecord record : list) {
                // flagged records are only listed when the setting allows them
                if (settings.isPrivate() || record.getPrivateFlag().equals("0")) {
                    calls.add(record);
                }
            }
            adapter.notifyDataSetChanged();
        } else
            adapter.setLoadMoreEnabled(false);
    }

    private void reloadCalls() {
        // Each reload starts again from the first page with a fresh list, dropping earlier pages
        // and any filter.
        offset = 0;
        CallRecordDatabase db = new CallRecordDatabase(getActivity());
        List<CallRecord> list = db.getRecords(0, pageSize, 2);
        calls = new ArrayList<>();
        if (list.size() != 0)
            for (CallRecord record : list) {
                if (settings.isPrivate() || record.getPrivateFlag().equals("0")) {
                    calls.add(record);
                }
            }
        // Before the view exists nothing is shown. With no visible records the empty message shows
        // and the previous rows go.
        if (calls.size() > 0 && recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(true);
            emptyView.setVisibility(View.GONE);
            adapter = new SelectableRecordAdapter(calls, getActivity());
            if (loadMoreListener != null)
                adapter.setLoadMoreListener(null);
            // Compares visible records with the database row count. With 10 rows loaded of which 2
            // are private and hidden, 8 < 10 keeps load-more on even when no more rows exist.
            if (calls.size() < new CallRecordDatabase(getActivity()).countRecords(2))
                adapter.setLoadMoreListener(loadMoreListener);
            else
                adapter.setLoadMoreEnabled(false);
            recyclerView.setAdapter(adapter);
            // The old decoration and touch listener are removed first, so repeated resumes do not
            // stack headers or handle each touch twice.
            if (sectionDecoration != null)
                recyclerView.removeItemDecoration(sectionDecoration);
            sectionDecoration = new DateSectionDecoration(getActivity(),
                    getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), true, createSectionCallback(adapter));
            recyclerView.addItemDecoration(sectionDecoration);
            if (touchListener != null)
                recyclerView.removeOnItemTouchListener(touchListener);
            touchListener = new RecyclerItemClickListener(getActivity(),
                    recyclerView, new RecyclerItemClickListener
                    .GestureCallback() {

                @Override
                public void onItemClick(View view, int position) {
                    // A plain tap only toggles an item once a selection is already active.
                    if (actionMode != null) {
                        toggleSelection(position);
                    }
                }

                @Override
                public void onItemLongPress(View view, int position) {
                    // As in the All tab, a long press starts or extends a selection only while the
                    // search view is collapsed.
                    if (searchView.isIconified())
                        toggleSelection(position);
                }
            });
            recyclerView.addOnItemTouchListener(touchListener);
        } else if (recyclerView != null) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload runs before the shared action mode reference is cleared.
        reloadCalls();
        clearActionMode();
    }
}
