package com.raltavio.callrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Toggles data protection. Turning it off requires a purchase.
 */
public class DataProtectionActivity extends AppCompatActivity {
    Context context;
    private AppPreferences settings;
    boolean paused = false;
    boolean pinShown = false;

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
        settings = AppPreferences.getInstance(getApplicationContext());
        setTheme(settings.getAppTheme());
        setContentView(R.layout.activity_dataprotection);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Data Protection");
        }
        final Switch protectionSwitch = (Switch) findViewById(R.id.protectionswitch);
        protectionSwitch.setChecked(settings.isDataProtection());
        protectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on is stored at once; the off transition is handled below.
                if (isChecked) settings.setDataProtection(true);
                if(!isChecked) {
                    // Turning protection off needs a purchase
                    if (settings.isPurchased()) {
                        settings.setDataProtection(false);
                    } else {
                        // Setting the switch back fires this listener again with isChecked true,
                        // which stores true again and goes no further, so there is no loop.
                        protectionSwitch.setChecked(true);
                        // The preference stays on. After buying, the user has to switch it off
                        // again.
                        Intent intent = new Intent(DataProtectionActivity.this, BillingActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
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
        // Every pause copies private mode into MainActivity's static fields and clears wasStopped.
        MainActivity.privateModeOn = settings.isPrivate();
        MainActivity.wasStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause, resume resets private mode and asks for the PIN. pinShown keeps later
        // resumes from prompting again until PinCodeActivity answers.
        if (paused && !pinShown) {
            settings.setPrivate(false);
            if (settings.isProtection()) {
                pinShown = true;
                Intent intent = new Intent(this, PinCodeActivity.class);
                startActivityForResult(intent, 210);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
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
}
