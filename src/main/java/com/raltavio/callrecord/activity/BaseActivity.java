/*
 * Locks every screen to portrait and asks for the PIN when the app returns from the background.
 * The flags are static, so every BaseActivity subclass shares them. When an activity with
 * pinEnabled stops and no BaseActivity window holds focus, onStop marks the app as gone to the
 * background. A later onStart launches PinCodeActivity if pinCheckPending and pinEnabled are both
 * set and protection is on. onActivityResult closes the screen when the PIN was not passed.
 */
package com.raltavio.callrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.raltavio.callrecord.util.AppPreferences;

public class BaseActivity extends AppCompatActivity {


    private AppPreferences settings;
    /**
     * Public flags. pinEnabled must be true for onStart and onStop to take part in the PIN check;
     * the inner steps of onStop run only when pinEnabled is true.
     */
    public boolean pinEnabled=false,skipPinOnStop=false;
    Context activity;

    /**
     * Static, so it carries from one activity to the next: enterBackground sets it and
     * resumeFromBackground clears it.
     */
    private static boolean isAppWentToBg = false;

    static boolean pinCheckPending=false;
    /**
     * this static variable is used to check app has current focus or not
     **/
    private static boolean hasFocus = false;

    private static boolean isPause;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings=AppPreferences.getInstance(getApplicationContext());
        activity=BaseActivity.this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    /**
     * closes the activity when the pin screen was not passed
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==210&&resultCode!=RESULT_OK)
            finish();
    }

    @Override
    public void onBackPressed() {
        Log.e("BaseActivity","onBackPressed "+isPause+getLocalClassName());
        super.onBackPressed();
    }

    /**
     * when activity start this method will check app is in background or not
     **/
    @Override
    protected void onStart() {
        Log.e("BaseActivity", "onStart isAppWentToBg " + isAppWentToBg);
        Log.e("Application", "==>>>" + pinCheckPending);
        // Runs before super.onStart, and only when both flags are true.
        if (pinCheckPending&&pinEnabled) {
            resumeFromBackground();
        } else {
            Log.e("app ", "====>>>>>");
        }
        super.onStart();
        
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!skipPinOnStop || pinEnabled) {
            Log.e("Application call pause", "===>>>" + pinEnabled);
            if (pinEnabled) {
                // Leaving the screen turns private mode off and clears pinCheckPending before the
                // focus check.
                settings.setPrivate(false);
                pinCheckPending=false;
                enterBackground();
            }
        }
        Log.e("BaseActivity","onStop");
    }
    
    /**
     * this method shows the pin screen when the app returns from background
     */
    private void resumeFromBackground() {
        if (isAppWentToBg) {
            // Cleared even when protection is off, so the same trip to the background never leads
            // to a PIN request later.
            isAppWentToBg = false;
            Log.e("Application", "App is in foreground");
            if (settings.isProtection())
                startActivityForResult(new Intent(BaseActivity.this, PinCodeActivity.class), 210);
        }
    }

    /**
     * this method is used to check app is in bg
     */
    private void enterBackground() {

        // Because hasFocus is static, it holds the focus last reported by any BaseActivity window,
        // not only this one.
        if (!hasFocus) {
            isAppWentToBg = true;
            Log.e("Application", "App is Going to Background");

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The parameter hides the static field, so the field is named through the class.
        BaseActivity.hasFocus = hasFocus;
        if (isPause && !hasFocus) {
            isPause = false;
            BaseActivity.hasFocus = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

}
