/*
 * Changes two hooks of PrivateListActivity: loadContacts reads contacts by status, and saveContact
 * stores a status with each one. It uses the parent's fields dbHelper, recyclerView, emptyText and
 * titleText. type has to be set before the parent's onCreate runs.
 */
package com.raltavio.callrecord.activity;

import android.os.Bundle;
import android.view.View;

import com.raltavio.callrecord.adapter.ContactAdapter;
import com.raltavio.callrecord.model.BlockedEntry;

import java.util.ArrayList;

/**
 * The include list ("type" 1) or the exclude list ("type" 2) that the call filter reads. It works
 * like the private contact list, but on the contacts' status: added contacts get the list's status,
 * and a removed one goes back to status 0.
 */
public class PriorityBlockListActivity extends PrivateListActivity {

    /**
     * Set from the "type" extra, defaulting to 2 (the exclude list) when the extra is missing.
     */
    int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read first, because the list is loaded from the parent's onCreate.
        type = getIntent().getIntExtra("type", 2);
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, which inflates the layout. Any type other than 1 gets the
        // exclude title.
        titleText.setText(type == 1 ? "Include List" : "Exclude List");
    }

    @Override
    void loadContacts() {
        ArrayList<BlockedEntry> contacts = dbHelper.getContactsByStatus(type);
        // With no contacts, no adapter is set and emptyText keeps the visibility the parent gave
        // it.
        if (contacts.size() > 0) {
            recyclerView.setAdapter(new ContactAdapter(contacts, getApplicationContext()));
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Stores a contact with this list's status.
     */
    @Override
    void saveContact(String contentId, String name, String profileImageUri, String number) {
        dbHelper.saveContactWithStatus(contentId, name, profileImageUri, number, type);
    }
}
