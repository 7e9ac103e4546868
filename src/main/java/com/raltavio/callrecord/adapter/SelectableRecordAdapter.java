/*
 * Binds call records into a RecyclerView with multi-select, paging and a row tap that starts
 * CallEndDialogActivity. Selection is a SparseBooleanArray of row positions. toggleSelection and
 * clearSelection change it, and ActionModeCallback reads it through getSelectedItems; selected
 * rows get a tinted background and the selected icon. Binds near the end of the list ask the
 * LoadMoreListener for more rows, and updateRecords swaps in a new list. The cancelled flag allows
 * one activity start per tap sequence until setCancelled(false) is called, as the action mode does
 * when it ends.
 */
package com.raltavio.callrecord.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.activity.CallEndDialogActivity;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Record list with multi-select, paging on scroll, and a tap that opens CallEndDialogActivity for the
 * record.
 */
public class SelectableRecordAdapter extends RecyclerView.Adapter<SelectableRecordAdapter.SelectableViewHolder> {

    /**
     * Not final, because updateRecords replaces it; selection keys are positions in whichever list
     * is current.
     */
    private List<CallRecord> records;
    private final Context context;
    private final CallRecordDatabase dbHelper;
    /**
     * Keys are positions in records; an entry exists only while its row is selected, since
     * unselecting deletes the key.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Set on the first row tap so repeated taps cannot start CallEndDialogActivity twice. Only
     * setCancelled(false) clears it.
     */
    private boolean cancelled = false;
    /**
     * When false, binds near the end of the list no longer call the LoadMoreListener.
     */
    private boolean loadMoreEnabled = true;

    AppPreferences prefs;
    private LoadMoreListener loadMoreListener;
    /**
     * False unless the three-argument constructor sets it; sent to CallEndDialogActivity as the
     * isPrivateState extra.
     */
    boolean privateState;

    public SelectableRecordAdapter(List<CallRecord> records, Context context) {
        this.records = records;
        this.context = context;
        dbHelper = new CallRecordDatabase(context);
        selectedItems = new SparseBooleanArray();
        prefs = AppPreferences.getInstance(context);
    }

    /**
     * Sets privateState, which is passed to CallEndDialogActivity. prefs stays null with this
     * constructor.
     */
    public SelectableRecordAdapter(List<CallRecord> records, Context context, boolean privateState) {
        this.records = records;
        this.context = context;
        dbHelper = new CallRecordDatabase(context);
        selectedItems = new SparseBooleanArray();
        this.privateState = privateState;
    }

    /**
     * Deleting instead of storing false keeps size() equal to the number of selected rows. The
     * full refresh repaints both the old and new selection state.
     */
    private void setSelected(int position, boolean checked) {
        if (checked) {
            selectedItems.put(position, true);
        } else {
            selectedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // A new array replaces the old one, so an array obtained earlier from getSelectedItems
        // keeps its entries.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public SparseBooleanArray getSelectedItems() {
        // Returns the live array, not a copy; later toggles show up in it until clearSelection
        // replaces it.
        return selectedItems;
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled){
        this.loadMoreEnabled = loadMoreEnabled;
    }

    public void toggleSelection(int position) {
        // get returns false for an absent key, so the first toggle of a position selects it.
        // Toggling 4 twice puts 4, then deletes it, and getSelectedCount goes 1, then 0.
        setSelected(position, !selectedItems.get(position));
    }

    // Number of rows
    @Override
    public int getItemCount() {
        return this.records.size();
    }

    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_record_row, parent, false);
        return new SelectableViewHolder(itemView);
    }

    // Binds a row
    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        bindRecord(holder, position);
    }
    public void setLoadMoreListener(LoadMoreListener loadMoreListener){
        this.loadMoreListener = loadMoreListener;
    }
    public void bindRecord(final SelectableViewHolder holder, final int position) {
        // Ask for more rows when nearing the end of the list
        if (position >= getItemCount() - 3 && loadMoreEnabled && loadMoreListener != null) {
            // This runs inside onBindViewHolder, and RecyclerView rejects notify calls made while
            // it computes a layout. A listener that adds rows has to post its notify call rather
            // than make it here.
            loadMoreListener.onLoadMore();
        }

        final CallRecord record = this.records.get(position);
        // Setting the colour in both branches resets a recycled row that was red before.
        if (record.getHighlight().equals("1")) {
            holder.nameText.setTextColor(Color.RED);
        } else {
            holder.nameText.setTextColor(holder.nameColors);
        }
        // Translucent highlight behind selected rows
        holder.itemView.setBackgroundColor(this.selectedItems.get(position) ? -1724598812 : 0);
        holder.nameText.setText(record.getName());
        holder.numberText.setText(record.getNumber());
        if (record.getCallType().equals("1")) {
            holder.numberText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_incoming, 0, 0, 0);
        } else {
            holder.numberText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_outgoing, 0, 0, 0);
        }
        // Selection takes precedence over the photo and the name-based avatar, so a selected row
        // shows ic_selected whatever its contact data.
        if (this.selectedItems.get(position)) {
            holder.profileImage.setVisibility(View.VISIBLE);
            holder.noProfileImage.setVisibility(View.GONE);
            holder.profileImage.setImageResource(R.drawable.ic_selected);
        } else if (record.getPhotoUri() == null) {
            // Names starting with "+" get the placeholder view instead of a letter avatar, as
            // empty names do. charAt(0) is reached only after the first test fails.
            if (AppUtils.isNullOrEmpty(record.getName()) || String.valueOf(record.getName().charAt(0)).equalsIgnoreCase("+")) {
                holder.profileImage.setVisibility(View.GONE);
                holder.noProfileImage.setVisibility(View.VISIBLE);
            } else {
                // Each branch sets the visibility of both image views, so a recycled row does not
                // keep the other branch's state.
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.noProfileImage.setVisibility(View.GONE);
                // Round avatar showing the first letter of the name
                holder.profileImage.setImageDrawable(com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().width(50).textColor(context.getResources().getColor(R.color.colorPrimary)).height(50).endConfig().buildRound(String.valueOf(record.getName().charAt(0)), Color.WHITE));
            }
        } else {
            holder.profileImage.setVisibility(View.VISIBLE);
            holder.noProfileImage.setVisibility(View.GONE);
            // Picasso loads the parsed URI asynchronously into profileImage.
            Picasso.get().load(Uri.parse(record.getPhotoUri())).into(holder.profileImage);
        }
        holder.timeSizeText.setText(record.getTime() + ", " + record.getSize());
        holder.durationText.setText(record.getDuration());
        // A null favourite shows as not liked, and a tap makes it "1" as for "0".
        if (record.getFavorite() != null) {
            if (record.getFavorite().equals("0")) {
                holder.favImage.setImageResource(R.drawable.ic_unlike);
            } else {
                holder.favImage.setImageResource(R.drawable.ic_like);
            }
        } else {
            holder.favImage.setImageResource(R.drawable.ic_unlike);
        }
        holder.favImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Null and "0" both become "1"; any other value becomes "0". The database is
                // written before the record object, and the early return skips the unlike branch.
                if (record.getFavorite() == null || record.getFavorite().equals("0")) {
                    dbHelper.setRecordFavorite(String.valueOf(record.getId()), "1");
                    record.setFavorite("1");
                    holder.favImage.setImageResource(R.drawable.ic_like);
                    return;
                }
                dbHelper.setRecordFavorite(String.valueOf(record.getId()), "0");
                record.setFavorite("0");
                holder.favImage.setImageResource(R.drawable.ic_unlike);
            }
        });
        // Opens CallEndDialogActivity at most once until setCancelled(false). The flag is set even when
        // the activity is finishing and nothing is started.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("cancel", String.valueOf(cancelled));
                if (!cancelled) {
                    cancelled = true;
                    // context must be a FragmentActivity, or this cast throws ClassCastException.
                    if (!((FragmentActivity) context).isFinishing()) {
                        Intent intent = new Intent(context, CallEndDialogActivity.class);
                        Log.e("isPrivateState", "===>>>" + privateState);
                        intent.putExtra("isPrivateState",privateState);
                        // The putExtra overload chosen for record requires CallRecord to be
                        // Parcelable or Serializable.
                        intent.putExtra("record", record);
                        context.startActivity(intent);
                    }
                }
            }
        });
    }

    public void updateRecords(List<CallRecord> records) {
        // The list is replaced, not copied into. selectedItems is kept, so its positions now refer
        // to rows of the new list.
        this.records = records;
        notifyDataSetChanged();
    }

    /**
     * The list the rows are bound from: the loaded list, or the filtered one during a search.
     */
    public List<CallRecord> getRecords() {
        return records;
    }

    /**
     * Pass false to allow the next row tap to open CallEndDialogActivity again.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        final ImageView profileImage;
        final ImageView noProfileImage;
        final ImageView favImage;
        private final TextView nameText;
        private final TextView numberText;
        private final TextView timeSizeText;
        private final TextView durationText;
        // The name's colours from the row layout, put back on rows that are not highlighted.
        private final ColorStateList nameColors;

        SelectableViewHolder(View view) {
            super(view);
            this.profileImage = (ImageView) view.findViewById(R.id.imgprofile);
            this.noProfileImage = (ImageView) view.findViewById(R.id.iv_no_profile);
            this.favImage = (ImageView) view.findViewById(R.id.imgfav);
            this.nameText = (TextView) view.findViewById(R.id.txtname);
            this.numberText = (TextView) view.findViewById(R.id.txtnumber);
            this.timeSizeText = (TextView) view.findViewById(R.id.txttimesize);
            this.durationText = (TextView) view.findViewById(R.id.txtduration);
            this.nameColors = nameText.getTextColors();
        }
    }

    public interface LoadMoreListener{
        void onLoadMore();
    }
}
