/*
 * Each OK press sends the typed text to checkPin. newPin carries the first entry of a new PIN over
 * to the next press. RESULT_OK is set only by unlock, so leaving with Back gives the activity's
 * default RESULT_CANCELED. unlocked, set only in unlock, is what onPause reports to MainActivity.
 */
package com.raltavio.callrecord.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * PIN screen. It answers RESULT_OK once the stored PIN is typed, and stays on a wrong one. With no
 * PIN stored yet, the user sets one by typing it twice, and it is stored before RESULT_OK.
 * "mode" 1 is the call that turns private mode on.
 */
public class PinCodeActivity extends AppCompatActivity {
    /**
     * Entries are accepted only at exactly this length. Any other length is refused without
     * touching newPin or the stored PIN.
     */
    static final int PIN_LENGTH = 4;
    AppPreferences settings;
    private EditText pinInput;
    private TextView messageText;
    // The first entry of a new PIN, waiting for its confirmation.
    private String newPin;
    private boolean unlocked = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppPreferences.getInstance(getApplicationContext());
        setTheme(settings.getAppTheme());
        setContentView(R.layout.activity_pincode);
        pinInput = (EditText) findViewById(R.id.et_pin);
        messageText = (TextView) findViewById(R.id.tv_pin_message);
        if (isSettingPin()) {
            messageText.setText(R.string.pin_set);
        } else if (getIntent().getIntExtra("mode", 0) == 1) {
            messageText.setText(R.string.pin_private);
        }
        findViewById(R.id.btn_pin_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPin(pinInput.getText().toString());
            }
        });
    }

    private boolean isSettingPin() {
        return AppUtils.isNullOrEmpty(settings.getPinCode());
    }

    private void checkPin(String pin) {
        // The field is cleared before the check, so each press, right or wrong, starts with an
        // empty input.
        pinInput.setText("");
        if (pin.length() != PIN_LENGTH) {
            messageText.setText(R.string.pin_length);
        } else if (!isSettingPin()) {
            // Compared as a plain string against the stored PIN.
            if (pin.equals(settings.getPinCode())) {
                unlock();
            } else {
                messageText.setText(R.string.pin_wrong);
            }
        } else if (newPin == null) {
            // For example, "1234" is held here. Then "1234" again stores it and unlocks, while
            // "1243" clears it and shows the mismatch message.
            newPin = pin;
            messageText.setText(R.string.pin_confirm);
        } else if (pin.equals(newPin)) {
            // Once stored, isSettingPin is false, so later openings compare against this PIN and
            // Back no longer leaves through the setting case.
            settings.setPinCode(pin);
            unlock();
        } else {
            // The two entries differ, so the new PIN is typed again from the start.
            newPin = null;
            messageText.setText(R.string.pin_mismatch);
        }
    }

    private void unlock() {
        unlocked = true;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // As every screen that MainActivity opens does: MainActivity was not stopped for a lock, so
        // it does not ask again on its return. Private mode is on only after the right PIN in mode 1.
        MainActivity.wasStopped = false;
        // Mode 1 with the right PIN gives true. Mode 1 left with Back gives false, and any other
        // mode gives false even after unlocking.
        MainActivity.privateModeOn = unlocked && getIntent().getIntExtra("mode", 0) == 1;
    }

    /**
     * Back cannot get past the lock. Only where nothing is unlocked, while turning private mode on
     * or setting a first PIN, does it leave without RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        // In all other cases Back does nothing, so the only way out is the right PIN.
        if (getIntent().getIntExtra("mode", 0) == 1 || isSettingPin()) {
            super.onBackPressed();
        }
    }
}
