/*
 * Shows the activity_splash1 layout and nothing else; it starts no other screen itself.
 */
package com.raltavio.callrecord.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.raltavio.callrecord.R;

public class splashActivity1 extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash1);
    }
}
