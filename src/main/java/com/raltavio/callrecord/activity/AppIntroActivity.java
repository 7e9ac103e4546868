/*
 * A one-screen activity with no fields of its own. Its only lasting effect is the preference flag
 * it writes when the start button is pressed.
 */
package com.raltavio.callrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.AppPreferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * First-run introduction, opened by SplashActivity while "Appintro"/"firstrun" is still true.
 * Its button clears that flag, so later launches go through the splash to MainActivity, and
 * opens MainActivity itself.
 */
public class AppIntroActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapped so the Calligraphy library can apply its fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated views pick up the theme.
        setTheme(AppPreferences.getInstance(this).getAppTheme());
        setContentView(R.layout.activity_appintro);

        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same file and key SplashActivity reads.
                SharedPreferences.Editor editor = getSharedPreferences("Appintro", MODE_PRIVATE).edit();
                // apply() writes to disk in the background, but the in-memory preferences already
                // hold false. Any read in this process sees the flag cleared at once.
                editor.putBoolean("firstrun", false);
                editor.apply();
                startActivity(new Intent(AppIntroActivity.this, MainActivity.class));
                // Finishing takes the intro off the back stack, so Back from MainActivity leaves
                // the app instead of coming back here.
                finish();
            }
        });
    }
}
