package com.raltavio.callrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.adapter.DeleteRecordAdapter;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.DateSectionDecoration;
import com.raltavio.callrecord.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RecyclebinActivity extends AppCompatActivity {

    /**
     * A header goes at position 0 and wherever the date string differs from the previous row.
     * Equal dates only share a header if they are adjacent: dates A, A, B give headers at 0 and 2.
     */
    private DateSectionDecoration.SectionCallback buildSectionCallback(final List<CallRecord> records) {
        return new DateSectionDecoration.SectionCallback() {
            @Override
            public boolean isSectionHeader(int position) {
                return position == 0 || !records.get(position).getDate().equals(records.get(position - 1).getDate());
            }

            @Override
            public CharSequence getHeaderText(int position) {
                return titleOf(position);
            }

            // This is an extra helper, not part of the callback interface.
            public String titleOf(int position) {
                return records.get(position).getDate();
            }
        };
    }

    Context context;
    AppPreferences prefs;
    TextView titleText;
    boolean paused = false;
    boolean pinRequested = false;

    @Override
    protected void attachBaseContext(Context newBase) {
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
        prefs = AppPreferences.getInstance(this);
        setTheme(prefs.getAppTheme());
        setContentView(R.layout.fragment_calllist);

        getSupportActionBar();
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText("Recycle Bin");
        CallRecordDatabase dbHelper = new CallRecordDatabase(getApplicationContext());

        // Only records whose deleted flag equals "1" are shown. A null flag would throw here.
        List<CallRecord> list = dbHelper.getAllRecords();
        List<CallRecord> deletedRecords = new ArrayList<>();
        if (!(list.size() == 0)) {

            for (CallRecord record : list) {
                if (record.getDeletedFlag().equals("1"))
                    deletedRecords.add(record);
            }
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        TextView txtmsg = (TextView) findViewById(R.id.txtmsg);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // With no deleted records, no adapter is set and the empty message stays visible.
        if (deletedRecords.size() > 0) {
            txtmsg.setVisibility(View.GONE);
            DeleteRecordAdapter callAdapter = new DeleteRecordAdapter(deletedRecords, getApplicationContext());
            recyclerView.setAdapter(callAdapter);
        }
        // The decoration reads the same filtered list the adapter shows, so section positions line
        // up with rows. It is added even when the list is empty.
        recyclerView.addItemDecoration(new DateSectionDecoration(this, getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height),
                true, buildSectionCallback(deletedRecords)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pause flag drives the PIN check in onResume, the same way as in
        // PrivateListActivity.
        paused = true;
        MainActivity.privateModeOn = prefs.isPrivate();
        MainActivity.wasStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // pinRequested stays set until the PIN screen answers, so it opens once per return after
        // a pause.
        if (paused && !pinRequested) {
            prefs.setPrivate(false);
            if (prefs.isProtection()) {
                pinRequested = true;
                Intent intent = new Intent(this, PinCodeActivity.class);
                startActivityForResult(intent, 210);

            }
        }
        // The status-bar color API needs API 21. Red marks private mode, else the theme's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (prefs.isPrivate()) {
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
            paused = pinRequested = false;
            if (resultCode != RESULT_OK)
                finish();
        }
    }
}
