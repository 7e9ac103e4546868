/*
 * Shows call records in a RecyclerView. Each row has a name coloured by the highlight flag, a
 * call-direction icon, an avatar, time, size, duration and a favourite toggle. A row tap passes
 * the row's index to the RecordClickListener given in the constructor. The favourite icon writes
 * through CallRecordDatabase and updates the record in place. Positions marked true in
 * selectedItems show the selected icon in place of the avatar.
 */
package com.raltavio.callrecord.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    /**
     * The caller's list, used by reference; records are looked up in it on each bind.
     */
    private final List<CallRecord> records;
    private final Context context;
    private final CallRecordDatabase dbHelper;
    private final RecordClickListener listener;
    /**
     * Keys are row positions; get returns false for a position never put, so unselected rows need
     * no entry.
     */
    private final SparseBooleanArray selectedItems;

    public RecordAdapter(List<CallRecord> records, Context context, RecordClickListener listener) {
        this.records = records;
        this.context = context;
        dbHelper = new CallRecordDatabase(context);
        selectedItems = new SparseBooleanArray();
        this.listener = listener;
    }

    // Number of rows
    @Override
    public int getItemCount() {
        return this.records.size();
    }

    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_record_row, parent, false);
        return new RecordViewHolder(itemView);
    }

    // Binds a row
    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        bindRecord(holder, position);
    }

    public void bindRecord(final RecordViewHolder holder, int position) {
        final CallRecord record = this.records.get(holder.getAdapterPosition());
        // getHighlight() and getCallType() have equals called on them, so both must be non-null
        // for every record. "1" colours the name red; any other value restores the layout's
        // colours, which a recycled holder needs after a red row.
        if (record.getHighlight().equals("1")) {
            holder.nameText.setTextColor(Color.RED);
        } else {
            holder.nameText.setTextColor(holder.nameColors);
        }
        holder.nameText.setText(record.getName());
        holder.numberText.setText(record.getNumber());
        // Only "1" picks the incoming icon; every other call type value shows the outgoing one.
        if (record.getCallType().equals("1")) {
            holder.numberText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_incoming, 0, 0, 0);
        } else {
            holder.numberText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_outgoing, 0, 0, 0);
        }
        // The order of checks sets precedence: selection, then a photo URI, then the empty-name
        // launcher icon, and a letter avatar last. A selected row that has a photo therefore shows
        // ic_selected.
        if (this.selectedItems.get(position)) {
            holder.profileImage.setImageResource(R.drawable.ic_selected);
        } else if (record.getPhotoUri() != null) {
            Picasso.get().load(Uri.parse(record.getPhotoUri())).into(holder.profileImage);
        } else if (AppUtils.isNullOrEmpty(record.getName())) {
            holder.profileImage.setImageResource(R.mipmap.ic_launcher);
        } else {
            // Round avatar showing the first letter of the name
            holder.profileImage.setImageDrawable(com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().width(50).textColor(context.getResources().getColor(R.color.colorPrimary)).height(50).endConfig().buildRound(String.valueOf(record.getName().charAt(0)), Color.WHITE));
        }
        holder.timeSizeText.setText(record.getTime() + ", " + record.getSize());
        holder.durationText.setText(record.getDuration());
        // A null favourite shows as not liked. Any value other than "0" counts as liked.
        if (record.getFavorite() != null) {
            if (record.getFavorite().equals("0")) {
                holder.favImage.setImageResource(R.drawable.ic_unlike);
            } else {
                holder.favImage.setImageResource(R.drawable.ic_like);
            }
        } else {
            holder.favImage.setImageResource(R.drawable.ic_unlike);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The index is read at tap time, so it reflects changes since binding. It is
                // RecyclerView.NO_POSITION when the row has no index at that moment, and the
                // listener receives that value.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The toggle writes the database first, then the in-memory record, so later rebinds show
        // the new state without a reload. "0" or null becomes "1"; anything else becomes "0".
        holder.favImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The early return keeps the two branches apart. A record with favourite "0"
                // becomes "1" and shows ic_like; a second tap finds "1" and falls through to set
                // "0".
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
    }

    public interface RecordClickListener {
        void onItemClick(int position);
    }

    /**
     * Finds each row view once when the holder is created, so binds only set values.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        final ImageView profileImage;
        final ImageView favImage;
        private final TextView nameText;
        private final TextView numberText;
        private final TextView timeSizeText;
        private final TextView durationText;
        // The name's colours from the row layout, put back on rows that are not highlighted.
        private final ColorStateList nameColors;

        RecordViewHolder(View view) {
            super(view);
            this.profileImage = (ImageView) view.findViewById(R.id.imgprofile);
            this.favImage = (ImageView) view.findViewById(R.id.imgfav);
            this.nameText = (TextView) view.findViewById(R.id.txtname);
            this.numberText = (TextView) view.findViewById(R.id.txtnumber);
            this.timeSizeText = (TextView) view.findViewById(R.id.txttimesize);
            this.durationText = (TextView) view.findViewById(R.id.txtduration);
            this.nameColors = nameText.getTextColors();
        }
    }
}
