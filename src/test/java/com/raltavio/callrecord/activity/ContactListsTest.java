/*
 * Robolectric tests for the number-list screens (private contacts, exclude and include) and for
 * how those lists affect which incoming calls get recorded. PickedPhone stands in for the contacts
 * provider, and the SIM country is set to "in" so that the numbers saved are normalised with +91.
 * The helper methods act through the toolbar menu, the add-number dialog and the rows' delete
 * buttons. The recorded helper plays an answered incoming call through the telephony shadow and a
 * PHONE_STATE broadcast, and reports whether any service was started.
 */
package com.raltavio.callrecord.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.BlockedEntry;
import com.raltavio.callrecord.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactListsTest {

    /** The phone's contacts as the picker's result URI answers: one phone row. */
    public static class PickedPhone extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the same one-row cursor, whatever its URI, projection or selection. The
         * CONTACT_ID "7" matches the id that pickContact appends to the result URI.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor row = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI});
            row.addRow(new Object[]{"7", "Asha", "098765 43210", null});
            return row;
        }
        /**
         * The provider is read-only: inserts return null and deletes and updates touch no rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private Application app;
    private CallRecordDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Numbers are normalised with India's country code. For example, "098765 43210" loses its
        // spaces and leading 0 and becomes "+919876543210", as the assertions below check.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        // The provider is registered under the contacts authority, so a query on Phone.CONTENT_URI
        // made by the screen reaches PickedPhone.
        Robolectric.setupContentProvider(PickedPhone.class, ContactsContract.AUTHORITY);
        db = new CallRecordDatabase(app);
    }

    /** Picks the phone row through the list's "contacts" menu item, as the picker answers. */
    private static void pickContact(Activity list) {
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_contact, 0);
        // The "contacts" menu item starts a picker for a result. The answer is a Phone URI ending
        // in 7, which PickedPhone resolves.
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 7)));
    }

    /** Types a number into the list's "add number" dialog. */
    private static void typeNumber(Activity list, String number) {
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_addnew, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is run so that work posted by the positive button finishes before the caller
        // checks the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Removes the first row with its delete button; returns the rows left. */
    private static int removeFirst(Activity list) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        // The looper runs before any child is read, so that the RecyclerView has laid out its rows
        // and child 0 exists.
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(0).findViewById(R.id.imgdelete).performClick();
        return rows.getAdapter().getItemCount();
    }

    @Test
    public void privateContactsAreAddedNormalisedAndRemoved() {
        PrivateListActivity list = Robolectric.buildActivity(PrivateListActivity.class).setup().get();
        pickContact(list);
        typeNumber(list, "09811 123456");

        List<BlockedEntry> shown = db.getPrivateContacts();
        // Entries come back in the order they were added: the picked contact first, then the typed
        // number.
        assertEquals(2, shown.size());
        assertEquals("Asha", shown.get(0).getName());
        // Both kinds of input end up normalised: the picked "098765 43210" becomes
        // "+919876543210", and the typed "09811 123456" becomes "+919811123456".
        assertEquals("+919876543210", shown.get(0).getNumber());
        assertEquals("+919811123456", shown.get(1).getNumber());

        assertEquals(1, removeFirst(list));
        assertFalse(db.isPrivateContact("+919876543210"));
        // A tap on the next row before the list is laid out again is ignored.
        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(1).findViewById(R.id.imgdelete).performClick();
        assertTrue(db.isPrivateContact("+919811123456"));
    }

    /** An answered incoming call, as Android reports it; true when the recorder is started. */
    private boolean recorded(String number) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow call state is set as well as the broadcast sent, for code that asks
        // TelephonyManager rather than reading the intent. The call then moves from ringing to
        // off-hook, which counts as answered, and ends idle.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        boolean started = false;
        while (shadowOf(app).getNextStartedService() != null) started = true;
        return started;
    }

    @Test
    public void excludeAndIncludeListsDecideWhatIsRecorded() {
        GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        general.findViewById(R.id.exclude).performClick();
        // The activity is built from the intent the settings button started, so each list screen
        // gets that button's extras.
        Activity exclude = Robolectric.buildActivity(PriorityBlockListActivity.class, shadowOf(general).getNextStartedActivity()).setup().get();
        typeNumber(exclude, "098765 43210");
        assertFalse(recorded("+919876543210"));
        // Removing the only excluded number leaves no rows, and the same call is recorded again.
        assertEquals(0, removeFirst(exclude));
        assertTrue(recorded("+919876543210"));

        // With recording switched off in the drawer only the include list is recorded.
        AppPreferences.getInstance(app).setEnabled(false);
        general.findViewById(R.id.include).performClick();
        Activity include = Robolectric.buildActivity(PriorityBlockListActivity.class, shadowOf(general).getNextStartedActivity()).setup().get();
        // With recording switched off and the include list still empty, the call is not recorded.
        assertFalse(recorded("+919876543210"));
        pickContact(include);
        assertTrue(recorded("+919876543210"));
        // Include-list entries are kept apart from private contacts.
        assertEquals(0, db.getPrivateContacts().size());
        // A tap on the next row before the list is laid out again is ignored.
        typeNumber(include, "09811 123456");
        removeFirst(include);
        ((RecyclerView) include.findViewById(R.id.recyclerView)).getChildAt(1).findViewById(R.id.imgdelete).performClick();
        // Only one status-1 entry is left, because the second tap hit a row that had not been laid
        // out again.
        assertEquals(1, db.getContactsByStatus(1).size());
    }
}
