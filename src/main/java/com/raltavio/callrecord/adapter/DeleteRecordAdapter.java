package com.raltavio.callrecord.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.storage.StorageUtils;
import com.raltavio.callrecord.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists deleted records. Each row can either restore the record or delete it permanently, removing
 * both its database row and its file.
 */
public class DeleteRecordAdapter extends RecyclerView.Adapter<DeleteRecordAdapter.DeleteViewHolder> {

    /**
     * This is the caller's list, not a copy, so removals here also shrink it for the caller.
     */
    private final List<CallRecord> records;
    private final Context context;
    private final CallRecordDatabase dbHelper;

    public DeleteRecordAdapter(List<CallRecord> records, Context context) {
        this.records = records;
        this.context = context;
        dbHelper = new CallRecordDatabase(context);
    }

    // Number of rows
    @Override
    public int getItemCount() {
        return this.records.size();
    }

    public DeleteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_delete_row, parent, false);
        return new DeleteViewHolder(itemView);
    }

    // Binds a row
    @Override
    public void onBindViewHolder(DeleteViewHolder holder, int position) {
        bindRecord(holder, position);
    }

    public void bindRecord(final DeleteViewHolder holder, int position) {
        final CallRecord record = this.records.get(position);
        if (record.getHighlight().equals("1")) {
            holder.nameText.setTextColor(Color.RED);
        } else {
            holder.nameText.setTextColor(holder.nameColors);
        }
        holder.nameText.setText(record.getName());
        holder.numberText.setText(record.getNumber());
        if (record.getCallType().equals("1")) {
            holder.numberText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_incoming, 0, 0, 0);
        } else {
            holder.numberText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_outgoing, 0, 0, 0);
        }
        // Avatar order: contact photo, then the launcher icon for an empty name, then a letter
        // avatar.
        if (record.getPhotoUri() == null) {
            if (AppUtils.isNullOrEmpty(record.getName())) {
                holder.profileImage.setImageResource(R.mipmap.ic_launcher);
            } else {
                // Round avatar showing the first letter of the name
                holder.profileImage.setImageDrawable(com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().width(50).textColor(this.context.getResources().getColor(R.color.colorPrimary)).height(50).endConfig().buildRound(String.valueOf(record.getName().charAt(0)), Color.WHITE));
            }
        } else {
            Picasso.get().load(Uri.parse(record.getPhotoUri())).into(holder.profileImage);
        }
        holder.timeSizeText.setText(record.getTime() + ", " + record.getSize());
        holder.durationText.setText(record.getDuration());
        // Clears the deleted mark ("0") in the database, then drops the row from this list. The
        // index is read at click time; a row not yet laid out again since the last change has
        // none, and its tap is ignored.
        holder.restoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                dbHelper.markRecordDeleted(String.valueOf(record.getId()), "0");
                records.remove(holder.getAdapterPosition());
                notifyDataSetChanged();
            }
        });
        // Removes the database row first, then the stored file, then the list entry. If the file
        // delete throws, the row stays in the list although its database entry is gone. As with
        // restore, a tap on a row that has no index yet is ignored.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                dbHelper.deleteRecord(String.valueOf(record.getId()));
                StorageUtils.deleteFile(context, record.getFilePath());
                records.remove(holder.getAdapterPosition());
                notifyDataSetChanged();
            }
        });
    }

    static class DeleteViewHolder extends RecyclerView.ViewHolder {
        final ImageView profileImage;
        private final TextView nameText;
        private final TextView numberText;
        private final TextView timeSizeText;
        private final TextView durationText;
        // The name's colours from the row layout, put back on rows that are not highlighted.
        private final ColorStateList nameColors;
        final ImageView restoreButton;
        final ImageView deleteButton;

        private DeleteViewHolder(View view) {
            super(view);
            this.profileImage = (ImageView) view.findViewById(R.id.imgprofile);
            this.nameText = (TextView) view.findViewById(R.id.txtname);
            this.numberText = (TextView) view.findViewById(R.id.txtnumber);
            this.timeSizeText = (TextView) view.findViewById(R.id.txttimesize);
            this.durationText = (TextView) view.findViewById(R.id.txtduration);
            this.nameColors = nameText.getTextColors();
            this.restoreButton = (ImageView) view.findViewById(R.id.imgrestore);
            this.deleteButton = (ImageView) view.findViewById(R.id.imgdelete);
        }
    }

}
