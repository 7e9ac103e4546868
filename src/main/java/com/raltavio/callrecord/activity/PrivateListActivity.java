package com.raltavio.callrecord.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.adapter.ContactListAdapter;
import com.raltavio.callrecord.country.CountryCodes;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.BlockedEntry;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PrivateListActivity extends AppCompatActivity {

    CallRecordDatabase dbHelper;
    RecyclerView recyclerView;
    TextView emptyText, titleText;
    Context context;
    boolean paused = false;
    boolean pinRequested = false;
    AppPreferences prefs;
    PhoneNumberUtil phoneNumberUtil;

    /**
     * Numbers starting with "+" only lose their spaces. Otherwise one leading "0" is dropped, and
     * the SIM country's dial code is put in front if the rest parses as a valid number for that
     * country. For example, "0 12 34" is parsed as "12 34".
     */
    private String normalizePhoneNumber(String phoneNumber) {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service or no SIM country there is nothing to parse against, so no
        // dial code is added.
        String CountryISO = tm != null ? tm.getSimCountryIso() : null;
        if (!phoneNumber.startsWith("+")) {

            // Only one zero is stripped, so "00..." keeps its second zero.
            if (phoneNumber.startsWith("0")) {
                phoneNumber = phoneNumber.substring(1, phoneNumber.length());
            }

            if (CountryISO != null) {
                boolean isValid = false;
                // A parse failure leaves isValid false, and the number is returned without a dial
                // code.
                try {
                    phoneNumberUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(phoneNumber, CountryISO.toUpperCase());
                    isValid = phoneNumberUtil.isValidNumber(parsedNumber);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                if (isValid) {
                    String code = null;
                    try {
                        code = CountryCodes.getDialCode(CountryISO.toUpperCase());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If the lookup throws or finds nothing, the number stays unprefixed.
                    if (code != null)
                        phoneNumber = code + phoneNumber;
                }
            }
        }
        // Only plain spaces are removed; dashes and brackets stay.
        return phoneNumber.replaceAll(" ", "");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }



    @Override
    public void onBackPressed() {
        // This finishes without calling super, so back always closes this screen.
        paused = false;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = AppPreferences.getInstance(this);
        // The theme must be set before setContentView so the layout inflates with it.
        setTheme(prefs.getAppTheme());
        setContentView(R.layout.fragment_calllist);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Contact List");
        }
        dbHelper = new CallRecordDatabase(getApplicationContext());
        context = this;
        prefs = AppPreferences.getInstance(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyText = (TextView) findViewById(R.id.txtmsg);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText("Contact List");
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The themes have no action bar, so the add menu is shown on the list's toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        onCreateOptionsMenu(toolbar.getMenu());
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        loadContacts();
    }

    /**
     * Only the first row of the picked phone-data URI is read. Any exception is logged and
     * dropped, and the cursor is closed in every case.
     */
    private void handleContactPick(Intent data) {

        Cursor cursor = null;
        try {
            // A result without a data URI saves nothing.
            if (data.getData() != null) {
                cursor = getContentResolver().query(data.getData(), null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();


                    String number;
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    number = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String image = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                    // Picked numbers are normalized before saving, like numbers typed in the dialog.
                    saveContact(id, name, image, normalizePhoneNumber(number));
                    loadContacts();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The adapter is replaced only when the database returns entries. On an empty result, the old
     * adapter and the empty message are left as they were.
     */
    void loadContacts() {
        ArrayList<BlockedEntry> contacts = dbHelper.getPrivateContacts();
        if (contacts.size() > 0) {
            ContactListAdapter adapter = new ContactListAdapter(contacts, getApplicationContext());
            recyclerView.setAdapter(adapter);
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.excludeinclude_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_contact) {
            // This picks from phone-number rows rather than contacts, so the returned URI has the
            // Phone columns that handleContactPick reads.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // 855 must match the request code checked in onActivityResult.
            startActivityForResult(intent, 855);
            return true;

        }
        if (id == R.id.action_addnew) {
            showAddNumberDialog();

        }
        return super.onOptionsItemSelected(item);
    }

    private void showAddNumberDialog() {
        AlertDialog.Builder addNumberDialog = new AlertDialog.Builder(this);
        addNumberDialog.setTitle("Add Number");
        addNumberDialog.setMessage("Enter Call Number");
        final EditText numberInput = new EditText(this);
        numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        numberInput.setLayoutParams(params);
        addNumberDialog.setView(numberInput);
        addNumberDialog.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                // Typed numbers are stored normalized, with the typed text as the name and a single
                // space as the id and image.
                if (!AppUtils.isNullOrEmpty(numberInput.getText().toString())) {
                    saveContact(" ", numberInput.getText().toString(), " ", normalizePhoneNumber(numberInput.getText().toString()));
                    loadContacts();
                } else
                    Toast.makeText(getApplicationContext(), "Please Enter Number", Toast.LENGTH_LONG).show();

            }
        });
        addNumberDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });


        addNumberDialog.show();
    }

    /**
     * Stores a contact as private.
     */
    void saveContact(String contentId, String name, String profileImageUri, String number) {
        dbHelper.saveContact(contentId, name, profileImageUri, number);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result is logged, whatever the request code, including the PIN screen's 210.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 855) {
                handleContactPick(data);
            }
        } else {
            Log.e("MainActivity", "Failed to pick contact");
        }
        // The PIN screen answers just before onResume: that resume asks no more, the next pause
        // asks again. Leaving it without the PIN closes this screen.
        if (requestCode == 210) {
            paused = pinRequested = false;
            if (resultCode != Activity.RESULT_OK)
                finish();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // After this, the next onResume treats the screen as returning from the background. The
        // current private flag is passed on through MainActivity's static fields.
        paused = true;
        MainActivity.privateModeOn = prefs.isPrivate();
        MainActivity.wasStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // pinRequested stays set until the PIN screen answers, so it opens once per return after
        // a pause, and private mode is switched off on that return.
        if (paused && !pinRequested) {
            prefs.setPrivate(false);
            if (prefs.isProtection()) {
                pinRequested = true;
                Intent intent = new Intent(this, PinCodeActivity.class);
                startActivityForResult(intent, 210);

            }
        }
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The red status bar marks private mode, else the theme's colour is set back.
            if (prefs.isPrivate()) {
                window.setStatusBarColor(Color.RED);
            } else {
                window.setStatusBarColor(AppUtils.getStatusBarColor(this));
            }
        }
    }
}
