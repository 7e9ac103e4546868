/*
 * The protection switch writes the protection flag in AppPreferences, which this and the other
 * settings screens read in onResume to decide whether to open the lock. PinCodeActivity is started
 * with two request codes: 103 sets a first PIN from the switch, and 210 is the lock after a pause.
 * paused and pinShown follow the same rules as on the other settings screens.
 */
package com.raltavio.callrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hidden mode: the switch for the PIN protection, and the way into the private contact list.
 * Protection goes on only with a PIN stored; without one, PinCodeActivity has the user set it first.
 */
public class HiddenModeActivity extends AppCompatActivity {
    private AppPreferences settings;
    /**
     * Kept as a field so both the listener and onActivityResult can change its state.
     */
    private Switch protectionSwitch;
    boolean paused = false;
    /**
     * Also set while the PIN-setting screen is open, so returning from it does not stack the lock
     * on top.
     */
    boolean pinShown = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppPreferences.getInstance(getApplicationContext());
        setTheme(settings.getAppTheme());
        setContentView(R.layout.activity_hiddenmode);
        protectionSwitch = (Switch) findViewById(R.id.hiddenSwitch);
        // Set before the listener is attached, so this does not store anything or open the PIN
        // screen.
        protectionSwitch.setChecked(settings.isProtection());
        protectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && AppUtils.isNullOrEmpty(settings.getPinCode())) {
                    // The switch stays off until the new PIN comes back with RESULT_OK.
                    protectionSwitch.setChecked(false);
                    pinShown = true;
                    startActivityForResult(new Intent(HiddenModeActivity.this, PinCodeActivity.class), 103);
                } else {
                    settings.setProtection(isChecked);
                }
            }
        });
        findViewById(R.id.privatelist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HiddenModeActivity.this, PrivateListActivity.class));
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A PIN is stored now, so checking the switch turns protection on.
        if (requestCode == 103 && resultCode == RESULT_OK) {
            // This fires the listener with true. Now that a PIN is stored, it takes the else
            // branch and stores protection as on.
            protectionSwitch.setChecked(true);
        }
        // A PIN screen answers just before onResume: that resume asks no more, the next pause
        // asks again. Leaving the lock (210) without the PIN closes this screen.
        if (requestCode == 103 || requestCode == 210) {
            paused = pinShown = false;
            if (requestCode == 210 && resultCode != RESULT_OK)
                finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Same hand-over to MainActivity's static fields as the other settings screens do on
        // pause.
        MainActivity.privateModeOn = settings.isPrivate();
        MainActivity.wasStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As on the other settings screens: after a pause, private mode is dropped and the PIN is
        // asked for once.
        if (paused && !pinShown) {
            settings.setPrivate(false);
            if (settings.isProtection()) {
                pinShown = true;
                startActivityForResult(new Intent(this, PinCodeActivity.class), 210);
            }
        }
        // Before Lollipop neither branch runs and the status bar keeps the theme's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && settings.isPrivate()) {
            getWindow().setStatusBarColor(Color.RED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AppUtils.getStatusBarColor(this));
        }
    }
}
