package com.raltavio.callrecord.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The Google Drive counterpart of DropboxActivity.
 */
public class GoogleDriveActivity extends AppCompatActivity {
}
