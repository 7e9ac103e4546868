/*
 * Lets the user choose a cloud service and opens the matching account screen, behind the app's PIN
 * lock. The continue button checks for a network and compares the checked radio button's text with
 * R.string.act1 to choose between GoogleDriveActivity and DropboxActivity. It finishes this screen
 * before opening the next one. The paused and pinShown flags link onPause, onResume and
 * onActivityResult, so that a return from the background asks for the PIN once.
 */
package com.raltavio.callrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CloudActivity extends AppCompatActivity {

    /**
     * Read by the continue handler to find which service is checked.
     */
    private RadioGroup selectGroup;
    Context context;
    AppPreferences settings;
    boolean paused = false;
    boolean pinShown = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings reach the views this screen
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Clears paused before finishing. The back button and both continue paths leave through
        // here.
        paused = false;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        settings = AppPreferences.getInstance(this);
        // The stored theme must be set before setContentView, because the layout inflates with
        // whatever theme is active at that point.
        setTheme(settings.getAppTheme());
        setContentView(R.layout.activity_cloudstorage);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setTitle("Cloud Settings");
        }
        selectGroup = (RadioGroup) findViewById(R.id.select);
        ImageView btnContinue = (ImageView) findViewById(R.id.btncon);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.isNetworkAvailable(CloudActivity.this)) {
                    int selectedId = selectGroup.getCheckedRadioButtonId();
                    RadioButton radioButton = (RadioButton) findViewById(selectedId);
                    // Only text equal to R.string.act1, ignoring case, leads to Google Drive.
                    // Every other checked button leads to Dropbox.
                    if (radioButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.act1))) {
                        // This screen finishes before the next one starts, so pressing back on the
                        // service screen does not return here.
                        onBackPressed();
                        Intent intent = new Intent(CloudActivity.this, GoogleDriveActivity.class);
                        startActivity(intent);
                    } else {
                        onBackPressed();
                        Intent intent = new Intent(CloudActivity.this, DropboxActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // Without a network nothing opens and the choice stays on screen.
                    Toast.makeText(CloudActivity.this, getString(R.string.nonet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // On every pause, copies the current private mode into MainActivity's shared static field
        // and clears its wasStopped flag.
        MainActivity.privateModeOn = settings.isPrivate();
        MainActivity.wasStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause, resume resets private mode and, if protection is on, shows the PIN
        // screen. pinShown stops a second prompt until PinCodeActivity answers.
        if (paused && !pinShown) {
            settings.setPrivate(false);
            if (settings.isProtection()) {
                pinShown = true;
                Intent intent = new Intent(this, PinCodeActivity.class);
                startActivityForResult(intent, 210);
            }
        }
        // setStatusBarColor needs API 21. Red marks private mode, else the theme's colour is set
        // back.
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
        // 210 is the request code that onResume passes when it starts PinCodeActivity.
        if (requestCode == 210) {
            paused = pinShown = false;
            if (resultCode != RESULT_OK)
                finish();
        }
    }
}
