/*
 * Lists BlockedEntry rows in a RecyclerView with avatar, name, number and delete button, using the
 * same row layout and avatar rules as ContactAdapter. A photo URI is loaded with Picasso; without
 * one, a name gives a round first-letter avatar, and an empty name gives the launcher icon.
 * Tapping delete calls setContactPrivate with 0 for the entry's id, then removes the entry from
 * the list it was given.
 */
package com.raltavio.callrecord.adapter;

import android.content.Context;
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
import com.raltavio.callrecord.model.BlockedEntry;
import com.raltavio.callrecord.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactListViewHolder> {

    /**
     * Held by reference, not copied, so a delete tap shrinks the caller's list as well.
     */
    private final List<BlockedEntry> contacts;
    private final CallRecordDatabase dbHelper;
    private final Context context;

    public ContactListAdapter(List<BlockedEntry> contacts, Context context) {
        this.contacts = contacts;
        dbHelper = new CallRecordDatabase(context);
        this.context = context;
    }

    // Number of rows
    @Override
    public int getItemCount() {
        return this.contacts.size();
    }

    // Creates a row holder
    @Override
    public ContactListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_contact_row, parent, false);
        return new ContactListViewHolder(itemView);
    }

    // Binds a row
    @Override
    public void onBindViewHolder(ContactListViewHolder contactViewHolder, int position) {
        bindContact(contactViewHolder, position);
    }

    /**
     * Each branch sets profileImage, so a recycled holder never keeps an earlier row's avatar.
     */
    public void bindContact(final ContactListViewHolder holder, final int position) {
        final BlockedEntry entry = this.contacts.get(position);
        if (entry.getPhotoUri() == null) {
            // charAt(0) below only runs for names this check lets through.
            if (AppUtils.isNullOrEmpty(entry.getName())) {
                holder.profileImage.setImageResource(R.mipmap.ic_launcher);
            } else {
                // Round avatar showing the first letter of the name
                holder.profileImage.setImageDrawable(com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().width(50).textColor(this.context.getResources().getColor(R.color.colorPrimary)).height(50).endConfig().buildRound(String.valueOf(entry.getName().charAt(0)), Color.WHITE));
            }
        } else {
            Picasso.get().load(Uri.parse(entry.getPhotoUri())).into(holder.profileImage);
        }
        holder.nameText.setText(entry.getName());
        holder.numberText.setText(entry.getNumber());
        // Writes the database before removing the entry. The index is read at click time, not
        // captured when the row is bound; a row not yet laid out again since the last removal has
        // none, and its tap is ignored.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // The private flag is written for the id of the entry captured at bind time; the
                // removal index is read from the holder.
                dbHelper.setContactPrivate(String.valueOf(entry.getId()), 0);
                contacts.remove(holder.getAdapterPosition());
                // Rebinds every row rather than notifying a single removal, so visible rows pick
                // up their shifted indexes.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Looks up the four row views once per holder, so binding needs no findViewById calls.
     */
    static class ContactListViewHolder extends RecyclerView.ViewHolder {
        final ImageView deleteButton;
        final ImageView profileImage;
        private final TextView nameText;
        private final TextView numberText;

        ContactListViewHolder(View view) {
            super(view);
            this.deleteButton = (ImageView) view.findViewById(R.id.imgdelete);
            this.profileImage = (ImageView) view.findViewById(R.id.imgprofile);
            this.nameText = (TextView) view.findViewById(R.id.txtname);
            this.numberText = (TextView) view.findViewById(R.id.txtnumber);
        }
    }

}
