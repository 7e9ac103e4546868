/*
 * Shows the call records whose number matches the "number" intent extra, grouped under date
 * headers, and ties the screen into the app's private mode and PIN lock. onCreate loads every
 * stored record, filters the records by number and private flag, then gives that one filtered list
 * to both the adapter and the date-section decoration. onPause, onResume and onActivityResult
 * share the paused and pinCodeShown flags. A pause followed by a resume turns private mode off
 * and, when protection is on, opens the PIN screen once. The PIN screen's result then clears both
 * flags or closes this screen.
 */
package com.raltavio.callrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.adapter.RecordAdapter;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.DateSectionDecoration;
import com.raltavio.callrecord.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HistoryCallActivity extends AppCompatActivity {
    TextView titleView;
    Context context;
    AppPreferences settings;
    /**
     * Set by onPause and cleared by the back button and by onActivityResult; onResume acts on it
     * only while it is true.
     */
    boolean paused = false;
    /**
     * Stops a second PIN screen from being launched while one is still waiting for its result.
     */
    boolean pinCodeShown = false;
    /**
     * Kept so that a new decoration replaces the old one rather than drawing a second set of
     * headers.
     */
    private DateSectionDecoration headerDecoration;

    /**
     * The callbacks index the same list the adapter shows, so a position passed in by the
     * decoration is a row of the adapter. For example, dates A, A, B give headers at positions 0
     * and 2. Reordering the list without rebuilding the decoration would misplace the headers.
     */
    private DateSectionDecoration.SectionCallback buildSectionCallbacks(final List<CallRecord> records) {
        return new DateSectionDecoration.SectionCallback() {

            // A new section starts wherever the date label changes
            @Override
            public boolean isSectionHeader(int pos) {
                return pos == 0 || !records.get(pos).getDate().equals(records.get(pos - 1).getDate());
            }

            public String headerTextAt(int pos) {
                return records.get(pos).getDate();
            }

            @Override
            public CharSequence getHeaderText(int pos) {
                return headerTextAt(pos);
            }
        };
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated here pick up its font
        // settings.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {

        paused = false;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        settings = AppPreferences.getInstance(this.getApplicationContext());
        // The theme is applied before setContentView so that the layout inflates with it.
        this.setTheme(settings.getAppTheme());

        setContentView(R.layout.fragment_calllist);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("History");


        }
        settings = AppPreferences.getInstance(this.getApplicationContext());
        titleView = (TextView) findViewById(R.id.tv_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        final TextView emptyView = (TextView) findViewById(R.id.txtmsg);

        titleView.setText("History");

        // A red status bar marks private mode. onResume checks this again and restores the normal
        // colour when private mode is off.
        if (settings.isPrivate() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.RED);
        }
        // Without the extra, no records are loaded, no adapter is attached and the empty message
        // stays as laid out.
        if (getIntent().hasExtra("number")) {
            String number = getIntent().getStringExtra("number");
            List<CallRecord> all = new CallRecordDatabase(this).getAllRecords();
            final List<CallRecord> filteredRecords = new ArrayList<>();
            if (all.size() != 0) {
                // Keep records matching this number; flagged ones only while in private mode
                for (CallRecord record : all) {
                    // Substring match in both directions, so "5551234" and "+15551234" match each
                    // other whichever side carries the prefix. An empty stored number matches none.
                    if (record.getNumber().contains(number) || (!record.getNumber().isEmpty() && number.contains(record.getNumber()))) {
                        // A private flag of "0" marks a regular record. Any other value is listed
                        // only while private mode is on.
                        if (settings.isPrivate() || record.getPrivateFlag().equals("0")) {
                            filteredRecords.add(record);
                        }
                    }
                }

            }

            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            // When nothing matches, the adapter and the decoration are skipped and the empty
            // message stays visible.
            if (filteredRecords.size() > 0) {
                emptyView.setVisibility(View.INVISIBLE);
                recyclerView.setAdapter(new RecordAdapter(filteredRecords, HistoryCallActivity.this, new RecordAdapter.RecordClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // A tap only logs the name of the record at that position in the filtered
                        // list.
                        Log.e("position", filteredRecords.get(position).getName());

                    }
                }));

                if (headerDecoration != null) {
                    recyclerView.removeItemDecoration(headerDecoration);
                }
                headerDecoration = new DateSectionDecoration(this, getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height),
                        true, buildSectionCallbacks(filteredRecords));
                recyclerView.addItemDecoration(headerDecoration);

            }
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Copies the current private-mode state into MainActivity's static fields and clears its
        // wasStopped flag.
        MainActivity.privateModeOn = settings.isPrivate();
        MainActivity.wasStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the background leaves private mode and asks for the PIN if protection is on
        if (paused && !pinCodeShown) {
            settings.setPrivate(false);
            if (settings.isProtection()) {
                // Set before launching so later resumes do not open the PIN screen again until
                // onActivityResult clears it.
                pinCodeShown = true;
                // Request code 210 is the one onActivityResult checks for.
                startActivityForResult(new Intent(this, PinCodeActivity.class), 210);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // The check runs after the reset above, so a resume from the background always ends
            // with the normal status bar colour.
            if (settings.isPrivate()) {
                window.setStatusBarColor(Color.RED);
            } else {
                window.setStatusBarColor(AppUtils.getStatusBarColor(this));
            }
        }

    }

    /**
     * The PIN screen answers just before onResume: that resume asks no more, the next pause asks
     * again. Leaving the PIN screen without the PIN closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 210) {
            // Clearing both flags lets the next pause and resume ask for the PIN again.
            paused = pinCodeShown = false;
            if (resultCode != RESULT_OK)
                finish();
        }
    }

}
