/*
 * Runs the contextual action bar for multi-selected call records. It reads selected positions from
 * a SelectableRecordAdapter and applies delete, favourite or block to the matching entries of the
 * records list it was given, writing each change through CallRecordDatabase. Those positions are
 * used as indexes into records, so both must describe the same list in the same order. Any handled
 * action finishes the mode, and onDestroyActionMode then clears the selection and notifies the
 * three list fragments.
 */
package com.raltavio.callrecord.adapter;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.fragment.AllCallsFragment;
import com.raltavio.callrecord.fragment.CallListFragment;
import com.raltavio.callrecord.fragment.IncomingCallsFragment;
import com.raltavio.callrecord.model.CallRecord;

import java.util.ArrayList;

public class ActionModeCallback implements ActionMode.Callback {
    private SelectableRecordAdapter adapter;
    private Context context;
    private CallRecordDatabase dbHelper;
    /**
     * The list the selected positions index into; the delete action removes entries from it
     * directly.
     */
    private ArrayList<CallRecord> records;

    public ActionModeCallback(Context context, SelectableRecordAdapter adapter, ArrayList<CallRecord> records) {
        this.context = context;
        this.adapter = adapter;
        this.records = records;
        dbHelper = new CallRecordDatabase(context);
    }

    // Inflates the action menu when the mode starts
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_menu, menu);
        return true;
    }

    // Shows all actions in the bar
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(R.id.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_fav).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_block).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    // Applies the chosen action to the selected rows
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int i;
        SparseBooleanArray selected;
        switch (item.getItemId()) {
            case R.id.action_delete:
                selected = adapter.getSelectedItems();
                // Walks the selection from the highest key down, since SparseBooleanArray keeps
                // keys in ascending order and each removal shifts later indexes. With rows 2 and 5
                // selected, records.remove(5) runs before records.remove(2), so index 2 still
                // points at the same record.
                for (i = selected.size() - 1; i >= 0; i--) {
                    if (selected.valueAt(i)) {
                        CallRecord record = records.get(selected.keyAt(i));
                        Log.e("Selected Items", "Title - " + record.getName() +
                                "Sub Title - " + record.getNumber() + "Id - " + String.valueOf(record.getId()));
                        // The record is marked deleted with "1" in the database and dropped from
                        // the in-memory list.
                        dbHelper.markRecordDeleted(String.valueOf(records.get(selected.keyAt(i)).getId()), "1");
                        records.remove(selected.keyAt(i));
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.action_fav:
                selected = adapter.getSelectedItems();
                for (i = selected.size() - 1; i >= 0; i--) {
                    if (selected.valueAt(i)) {
                        CallRecord record = records.get(selected.keyAt(i));
                        // The flag is written to the database and to the record object, so a
                        // rebind shows the liked icon without a reload.
                        dbHelper.setRecordFavorite(String.valueOf(record.getId()), "1");
                        record.setFavorite("1");
                        adapter.notifyDataSetChanged();
                        Log.e("Selected Items", "Title - " + record.getName() + " Sub Title - " + record.getNumber() + " Id - " + record.getId());
                    }
                }
                Toast.makeText(context, "Favorite Contact", Toast.LENGTH_LONG).show();
                break;
            case R.id.action_block:
                selected = adapter.getSelectedItems();
                for (i = selected.size() - 1; i >= 0; i--) {
                    if (selected.valueAt(i)) {
                        CallRecord record = records.get(selected.keyAt(i));
                        // A status 2 entry is saved only when the number is stored under neither
                        // status 2 nor status 1. Repeat blocks add no duplicates, and a number
                        // already under status 1 is left as it is.
                        if (!(dbHelper.hasContact(2, record.getNumber()) || dbHelper.hasContact(1, record.getNumber()))) {
                            dbHelper.saveContactWithStatus(record.getContactId(), record.getName(), record.getPhotoUri(), record.getNumber(), 2);
                        }
                        Log.e("Selected Items", "Title - " + record.getName() + "\nSub Title - " + record.getNumber());
                    }
                }
                Toast.makeText(context, "Blocked Contact", Toast.LENGTH_LONG).show();
                break;
            default:
                return false;
        }
        // Lets row taps open CallEndDialogActivity again after any handled action.
        adapter.setCancelled(false);
        // Finishing the mode makes the framework call onDestroyActionMode, which clears the
        // selection.
        mode.finish();
        return false;
    }

    // Clears the selection when the mode ends
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.clearSelection();
        adapter.setCancelled(false);
        // Static calls, so they reach all three fragment classes whichever one started this mode.
        AllCallsFragment.clearActionMode();
        CallListFragment.clearActionMode();
        IncomingCallsFragment.clearActionMode();
    }
}
