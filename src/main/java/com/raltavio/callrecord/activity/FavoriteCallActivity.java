/*
 * Shows the favourite call records as a paged list with date section headers. Rows are read from
 * CallRecordDatabase in pages of pageSize starting at pageOffset. A record is kept only when its
 * favourite flag is "1" and either private mode is on or its private flag is "0". onCreate reads
 * the first page and keeps reading until something is kept; after that, the adapter's load-more
 * callback advances pageOffset and calls loadNextPage, which appends to the single records list
 * that both the adapter and the date decoration read. onPause, onResume and onActivityResult share
 * the paused and pinShown flags to put the PIN screen in front when the screen comes back, and
 * unpurchased users get a banner ad.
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
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.adapter.SelectableRecordAdapter;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.DateSectionDecoration;
import com.raltavio.callrecord.util.AppUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FavoriteCallActivity extends AppCompatActivity {

    Context context;
    private RecyclerView recyclerView;
    private SelectableRecordAdapter adapter;
    /**
     * Shared by the adapter, the section callback and loadNextPage, and rows are appended to it in
     * place; replacing the list would leave those readers holding the old one and new pages would
     * never appear.
     */
    private List<CallRecord> records;
    private AppPreferences settings;
    /**
     * pageOffset counts database rows, not favourites: it moves 0, 10, 20 and so on by pageSize
     * before each read, however many rows of a page passed the filter.
     */
    private int pageSize = 10;
    private int pageOffset = 0;
    private AdView bannerAd;
    /**
     * paused is set in onPause and read in onResume; pinShown stops a second PIN screen from
     * starting while one is still pending, and onActivityResult clears both.
     */
    boolean paused = false, pinShown = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    public void onBackPressed() {
        paused = false;
        finish();
    }

    /**
     * Posted to the RecyclerView so that the offset change, the append and notifyDataSetChanged
     * run on a later pass of the main thread rather than inside the adapter's own callback.
     */
    private SelectableRecordAdapter.LoadMoreListener loadMoreListener = new SelectableRecordAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    pageOffset += pageSize;
                    loadNextPage();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        settings = AppPreferences.getInstance(FavoriteCallActivity.this);
        setTheme(settings.getAppTheme());
        setContentView(R.layout.fragment_calllist);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Favourite");
        }
        // Looked up again with the application context; the theme above came from the lookup with
        // the activity context, and this instance serves every later read.
        settings = AppPreferences.getInstance(getApplicationContext());
        // The banner container is made visible only once an ad has loaded, so a failed load leaves
        // it as the layout set it.
        if (!settings.isPurchased()) {
            final LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.banner_container);
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
            bannerAd = new AdView(FavoriteCallActivity.this, getString(R.string.fragment_calllist_banner), AdSize.BANNER_HEIGHT_50);
            bannerContainer.addView(bannerAd);
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    // Reveal the banner container
                    bannerContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Ad ad, AdError error) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            bannerAd.loadAd();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (settings.isPrivate()) {
                getWindow().setStatusBarColor(Color.RED);
            }
        }
        // First page at offset 0. For example, a page of 10 rows holding 3 favourites, one of them
        // private, keeps 2 rows with private mode off and all 3 with it on.
        List<CallRecord> fetchedRecords = new CallRecordDatabase((getApplicationContext())).getRecords(0, pageSize, 0);
        records = new ArrayList<>();
        if (fetchedRecords.size() != 0) {
            for (CallRecord rec : fetchedRecords) {
                if ("1".equals(rec.getFavorite())) {
                    if (settings.isPrivate()) {
                        records.add(rec);
                    } else {
                        if (rec.getPrivateFlag().equals("0")) {
                            records.add(rec);
                        }
                    }
                }
            }
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        TextView txtmsg = (TextView) findViewById(R.id.txtmsg);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SelectableRecordAdapter(records, this);
        // Only a shown row asks for more, so pages without a favourite are read here until one
        // has some or the rows run out. With none at all the adapter is never set, the empty
        // message stays visible and no load-more listener is attached.
        while (records.isEmpty() && pageOffset + pageSize < new CallRecordDatabase(this).countRecords(0)) {
            pageOffset += pageSize;
            loadNextPage();
        }
        // The empty message is hidden and the adapter attached only when at least one row was
        // kept. Load-more stays on while the kept count is below the total row count from
        // countRecords(0); otherwise it is switched off.
        if (records.size() > 0) {
            txtmsg.setVisibility(View.GONE);
            recyclerView.setAdapter(adapter);
            if (records.size() < new CallRecordDatabase(this).countRecords(0)) {
                adapter.setLoadMoreListener(loadMoreListener);
            } else {
                adapter.setLoadMoreEnabled(false);
            }
        }
        // Built over the same records list, so rows appended by later pages get headers too.
        DateSectionDecoration decoration = new DateSectionDecoration(this,
                getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), true,
                buildSectionCallback(records));

        recyclerView.addItemDecoration(decoration);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    /**
     * A row starts a section at position 0 or where its date string differs from the row above:
     * dates A, A, B give headers at 0 and 2, each titled with that row's date.
     */
    private DateSectionDecoration.SectionCallback buildSectionCallback(final List<CallRecord> records) {
        return new DateSectionDecoration.SectionCallback() {
            @Override
            public boolean isSectionHeader(int position) {
                return position == 0 ||
                        !records.get(position).getDate()
                                .equals(records.get(position - 1).getDate());
            }

            @Override
            public CharSequence getHeaderText(int pos) {
                return headerTextAt(pos);
            }

            public String headerTextAt(int pos) {
                return records.get(pos).getDate();
            }
        };
    }


    /**
     * Reads at the current pageOffset, so callers advance the offset first. An empty page means
     * the rows have run out and switches load-more off. Otherwise the kept rows are appended and
     * the adapter is fully refreshed, even when no row of the page passed the filter.
     */
    private void loadNextPage() {
        List<CallRecord> list = new CallRecordDatabase(this).
                getRecords(pageOffset, pageSize, 0);
        if (list.size() > 0) {
            for (CallRecord rec : list) {
                if ("1".equals(rec.getFavorite())) {
                    if (settings.isPrivate()) {
                        records.add(rec);
                    } else {
                        if (rec.getPrivateFlag().equals("0")) {
                            records.add(rec);
                        }
                    }
                }
            }

            adapter.notifyDataSetChanged();
        } else {
            adapter.setLoadMoreEnabled(false);
        }
    }


    /**
     * Every pause marks paused and copies the private-mode state into MainActivity.privateModeOn,
     * clearing MainActivity.wasStopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        MainActivity.privateModeOn = settings.isPrivate();
        MainActivity.wasStopped = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause, private mode is dropped, and with protection on the PIN screen is started
        // with request code 210. onActivityResult clears pinShown and paused for the next pause.
        if (paused && !pinShown) {
            settings.setPrivate(false);
            if (settings.isProtection()) {
                pinShown = true;
                Intent intent = new Intent(this, PinCodeActivity.class);
                startActivityForResult(intent, 210);
            }
        }
        // The adapter, built once in onCreate, opens a card once until this; back from the card,
        // the next tap opens one again.
        if (adapter != null)
            adapter.setCancelled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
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
            paused = pinShown = false;
            if (resultCode != RESULT_OK)
                finish();
        }
    }

    /**
     * The banner exists only for unpurchased users, hence the null check; it is destroyed before
     * the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }
}
