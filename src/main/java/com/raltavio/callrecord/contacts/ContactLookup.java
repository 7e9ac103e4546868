/*
 * Resolves a phone number to a contact through the contacts provider's phone-lookup filter URI and
 * returns the first match as a small string array. Empty input, no match and provider errors all
 * end in null, so callers need only one check.
 */
package com.raltavio.callrecord.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Looks a phone number up in the phone's contacts.
 */
public class ContactLookup {

    /**
     * Returns {content id, name, number, photo URI} of the contact with this number, or null when
     * there is none or the contacts can't be read. The number is the one given, so that the
     * contact row keeps joining the records stored under it. The photo URI is null when the
     * contact has no photo.
     */
    public static String[] retrieveContactFields(Context context, String number) {
        if (number == null || number.isEmpty()) return null;
        // Uri.encode keeps characters such as '+' or '#' inside the single path segment that the
        // filter URI expects.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_URI};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The indices follow the projection: 0 is _ID, 1 DISPLAY_NAME and 2 PHOTO_URI.
                // When several contacts share the number, only the first row is used.
                return new String[]{cursor.getString(0), cursor.getString(1), number, cursor.getString(2)};
            }
        } catch (RuntimeException e) {
            Log.e("ContactLookup", "lookup " + number, e);
        }
        return null;
    }
}
