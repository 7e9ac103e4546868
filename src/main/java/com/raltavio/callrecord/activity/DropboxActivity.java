/*
 * Links a Dropbox account, uploads record files to it, and backs up or restores the database
 * archive. Everything depends on an access token. onCreate either reuses the token kept in the
 * "dropboxintegration" preferences or starts OAuth, and onResume picks up a newly granted token.
 * After that, loadAccountDetails fetches the account and may start uploadFiles. Uploads, backups
 * and restores each run as background tasks, and their callbacks update labels, the progress
 * dialog and settings. The close button forgets the account and returns to CloudActivity. The same
 * paused/pinShown PIN lock as CloudActivity runs through onPause, onResume and onActivityResult.
 */
package com.raltavio.callrecord.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.backup.DropboxAccountTask;
import com.raltavio.callrecord.backup.DropboxDownloadTask;
import com.raltavio.callrecord.backup.DropboxUploadTask;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.storage.StorageUtils;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.raltavio.callrecord.util.BackupUtils;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.users.FullAccount;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class DropboxActivity extends AppCompatActivity {
    Context context;
    private AppPreferences settings;
    private CallRecordDatabase database;
    /**
     * Loaded once in onCreate. uploadFiles walks this list, and its callbacks update each entry's
     * drive status in place.
     */
    private ArrayList<CallRecord> records;
    private AdView adView;
    /**
     * One dialog is shared by backup and restore: the click handlers show it and the task
     * callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * The token in use. It stays null until onCreate reads a stored one or onResume receives a new
     * one, and loadAccountDetails does nothing while it is null.
     */
    private String accessToken;
    /**
     * Spun by the sync button while uploads run. Each upload callback clears its animation.
     */
    private ImageView syncButton;
    private ImageView closeButton;
    private TextView lastSync;
    private TextView lastBackup;
    /**
     * Shows the stored cloud count. It is refreshed after each upload callback and reset to 0 when
     * the account is unlinked.
     */
    private TextView uploadCount;
    private TextView accountName;
    private LinearLayout syncLayout;
    /**
     * Set on every pause. Together with pinShown, it decides in onResume whether to ask for the
     * PIN.
     */
    boolean paused = false;
    boolean pinShown = false;

    // Restores the database.zip kept in Dropbox as it is, without uploading the current database over it
    private void restoreDatabase() {
        // A new client is built from accessToken for each task, so a token replaced in onResume is
        // used by the next request.
        new DropboxDownloadTask(this, AppUtils.createDropboxClient(accessToken),"database.zip", new DropboxDownloadTask.DownloadListener() {
            @Override
            public void onSuccess(File file) {
                if (!isFinishing()) {
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
                // Backup and restore both pass hashString of the stored account name, so the two
                // must see the same account name.
                if (!BackupUtils.restoreBackup(DropboxActivity.this, BackupUtils.hashString(settings.getAccountName()))) {
                    Toast.makeText(DropboxActivity.this, "Enable to Restore", Toast.LENGTH_LONG).show();
                    return;
                }
                // After a successful restore, FLAG_ACTIVITY_CLEAR_TOP brings an existing
                // MainActivity forward and removes activities above it in the task. This screen
                // then finishes.
                Intent intent = new Intent(DropboxActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                DropboxActivity.this.finish();
            }

            @Override
            public void onError(Exception error) {
                // The dialog is dismissed on failure too, and the screen stays open so the user
                // can try again.
                if (!isFinishing()) {
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
                Toast.makeText(DropboxActivity.this, "Enable to Restore", Toast.LENGTH_LONG).show();
            }

        }).execute(new FileMetadata[0]);
    }

    private void backupDatabase() {
        // The zip is built on the calling thread before the upload starts. It is keyed with the
        // same hashed account name that restoreDatabase passes to restoreBackup.
        File backupFile = BackupUtils.createBackupZip(DropboxActivity.this, BackupUtils.hashString(settings.getAccountName()));
        // With notifications on, one sync notification appears when the upload starts and a result
        // notification appears when it ends.
        if(settings.isNotification()){
            AppUtils.showSyncNotification(DropboxActivity.this);
        }
        // The boolean argument is true here and false for the record uploads in uploadFiles.
        new DropboxUploadTask(AppUtils.createDropboxClient(accessToken), getApplicationContext(), true, backupFile, new DropboxUploadTask.DropboxUploadCallback() {
            @Override
            public void onComplete(boolean result) {
                if(settings.isNotification()){
                    AppUtils.showUploadResult(DropboxActivity.this,result);
                }
                if (result) {
                    if (!isFinishing()) {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }
                    // The label text is stored first and then read back, so the screen shows
                    // exactly what onCreate loads on later visits.
                    settings.setBackupLastSync("Last Backup at :" + AppUtils.formatDate(System.currentTimeMillis()));
                    lastBackup.setText(settings.getBackupLastSync());
                    Toast.makeText(DropboxActivity.this,"BackUp Sucessfully",Toast.LENGTH_SHORT).show();
                } else {
                    if (!isFinishing()) {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }
                    // A failed backup leaves the previous last-backup label unchanged.
                    Toast.makeText(DropboxActivity.this, "Fail try after some time", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    private void uploadFiles() {
        // Logs the stored total size in readable form. Nothing below depends on it.
        Log.e("size", StorageUtils.formatSize(settings.getTotalSize(), true));
        for (int i = 0; i < records.size(); i++) {
            File file = null;
            // With data protection on, the uploaded file is the record's path plus ".acr".
            // Otherwise it is the path itself.
            if (settings.isDataProtection()) {
                file = new File(records.get(i).getFilePath() + ".acr");
            } else {
                file = new File(records.get(i).getFilePath());
            }
            // Skip records already uploaded
            if (!records.get(i).getDriveStatus().equalsIgnoreCase("1")) {
                // The index is captured for the callback, which runs later and must update the
                // record at this position. For example, with drive statuses "1", "0", "0", two
                // tasks start, for indexes 1 and 2, without waiting for each other.
                final int position = i;
                if(settings.isNotification()){
                    AppUtils.showSyncNotification(DropboxActivity.this);
                }
                new DropboxUploadTask(AppUtils.createDropboxClient(accessToken), getApplicationContext(), false, file, new DropboxUploadTask.DropboxUploadCallback() {
                    @Override
                    public void onComplete(boolean result) {
                        // A failed upload leaves the status unchanged, so the next pass tries that
                        // record again.
                        if (result) {
                            // The in-memory record is marked too, so a later pass skips it.
                            database.setRecordInDrive(String.valueOf(records.get(position).getId()), 1);
                            records.get(position).setDriveStatus("1");
                        }
                        // Each callback, success or not, refreshes the last-sync and upload-count
                        // labels from settings.
                        syncButton.clearAnimation();
                        lastSync.setText(settings.getLastSync());
                        uploadCount.setText("Total Upload File : " + settings.getCloudCount());
                        if(settings.isNotification()){
                            AppUtils.showUploadResult(DropboxActivity.this,result);
                        }
                    }
                }).execute();
            }

        }
    }

    /**
     * A non-null value from Auth.getOAuth2Token() is saved under "access-token". A null leaves the stored token
     * as it was.
     */
    private String loadAccessToken() {
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            SharedPreferences prefs = getSharedPreferences("dropboxintegration", Context.MODE_PRIVATE);
            prefs.edit().putString("access-token", accessToken).apply();
        }
        return accessToken;
    }

    /**
     * Removes the saved token and clears AuthActivity.result, so the next check starts OAuth again.
     */
    private void clearAccessToken() {
        SharedPreferences prefs = getSharedPreferences("dropboxintegration", Context.MODE_PRIVATE);
        prefs.edit().remove("access-token").apply();
        AuthActivity.result = null;
    }

    /**
     * True when any value is stored under "access-token". The token is not checked against Dropbox
     * here.
     */
    private boolean hasAccessToken() {
        SharedPreferences prefs = getSharedPreferences("dropboxintegration", Context.MODE_PRIVATE);
        String token = prefs.getString("access-token", null);
        return token != null;
    }

    /**
     * Reads the same preference as hasAccessToken, returns null when nothing is stored, and logs
     * which case it hit.
     */
    private String getStoredToken() {
        SharedPreferences prefs = getSharedPreferences("dropboxintegration", Context.MODE_PRIVATE);
        String token = prefs.getString("access-token", null);
        if (token == null) {
            Log.e("AccessToken Status", "No token found");
            return null;
        } else {
            Log.e("AccessToken Status", "Token exists");
            return token;
        }
    }

    /**
     * Does nothing without a token. On success it shows the sync controls and calls uploadFiles
     * under the same network, Wi-Fi-only and size conditions as the sync button.
     */
    private void loadAccountDetails() {
        if (accessToken == null) {
            return;
        }

        // The account lookup runs as a background task, and its callback updates the views.
        new DropboxAccountTask(AppUtils.createDropboxClient(accessToken), new DropboxAccountTask.DropboxAccountCallback() {
            @Override
            public void onAccount(FullAccount account) {
                // The value of account.getEmail() is stored as the account name, which the backup zip
                // hash is then built from.
                settings.setAccountName(account.getEmail());
                accountName.setText(account.getEmail());
                syncLayout.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                // The last-sync setting becomes "Dropbox". Upload callbacks later copy it into the
                // lastSync label.
                settings.setLastSync("Dropbox");
                // For example, with no purchase and no trial, a total size of 30,000,000 fails the
                // last test and no upload starts, while 25,000,000 passes.
                if (AppUtils.isNetworkAvailable(DropboxActivity.this)
                        && (!settings.isWifiOnly() || AppUtils.getNetworkType(getApplicationContext()) == 1)
                        && (settings.isPurchased() || settings.isTrail() || settings.getTotalSize() <= 25000000)) {
                    uploadFiles();
                }
                Log.e("User", account.getEmail());
                Log.e("User", account.getName().getDisplayName());
                Log.e("User", account.getAccountType().name());
            }

            @Override
            public void onError(Exception error) {
                // On failure the sync controls stay hidden or shown as they were, and nothing is
                // uploaded.
                Log.e("User", "Error receiving account details.");
            }
        }).execute();
    }

    @Override
    public void onBackPressed() {
        // Clears paused before finishing. The close button also leaves through here.
        paused = false;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The theme is set before setContentView so the layout inflates with it.
        settings = AppPreferences.getInstance(this);
        setTheme(settings.getAppTheme());
        setContentView(R.layout.activity_cloudaccount);
        settings = AppPreferences.getInstance(DropboxActivity.this);
        // Opened with the application context, which outlives this screen.
        database = new CallRecordDatabase(getApplicationContext());
        progressDialog = new ProgressDialog(context);
        TextView txtTitle = (TextView) findViewById(R.id.txtaccount);
        syncLayout = (LinearLayout) findViewById(R.id.syncll);
        LinearLayout accountLayout = (LinearLayout) findViewById(R.id.accountlogin);
        closeButton = (ImageView) findViewById(R.id.accountclose);
        accountName = (TextView) findViewById(R.id.accountname);
        syncButton = (ImageView) findViewById(R.id.btnsync);
        lastSync = (TextView) findViewById(R.id.lastsync);
        lastBackup = (TextView) findViewById(R.id.blastsync);
        uploadCount = (TextView) findViewById(R.id.txtcount);
        TextView backupButton = (TextView) findViewById(R.id.btnbackup);
        TextView restoreButton = (TextView) findViewById(R.id.btnrestore);
        Switch wifiSwtich = (Switch) findViewById(R.id.wifiSwtich);
        // The delete option is only stored here. This screen does not act on it.
        Switch deleteSwtich = (Switch) findViewById(R.id.deleteSwtich);
        Switch notificationSwtich = (Switch) findViewById(R.id.notificationSwtich);

        // Ads are shown only to users without a purchase. The container becomes visible only when
        // onAdLoaded fires.
        if(!settings.isPurchased()){
            final LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.banner_container);
            AdSettings.addTestDevice("238f0369-277e-42c7-9d63-3ad2bceebd64");
            // The banner's placement id comes from R.string.activity_cloudaccount_banner. adView
            // stays null for users with a purchase, and onDestroy checks for that.
            adView = new AdView(this, getString(R.string.activity_cloudaccount_banner), AdSize.BANNER_HEIGHT_50);
            bannerContainer.addView(adView);
            adView.setAdListener(new AdListener() {

                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // The container stays hidden until an ad has loaded. An error leaves it as it
                    // was.
                    bannerContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            adView.loadAd();
        }
        // Switches start from the stored settings, and each change is written back immediately.
        wifiSwtich.setChecked(settings.isWifiOnly());
        deleteSwtich.setChecked(settings.isDelete());
        notificationSwtich.setChecked(settings.isNotification());
        uploadCount.setText("Total Upload File : " + settings.getCloudCount());
        wifiSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setWifiOnly(isChecked);
            }
        });

        deleteSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setDelete(isChecked);
            }
        });

        notificationSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setNotification(isChecked);
            }
        });

        // Loaded once. uploadFiles reads statuses from this list, which its callbacks keep current.
        records = database.getAllRecords();
        txtTitle.setText(getString(R.string.act2));
        // Labels keep their layout text when the stored values are null or empty.
        if (!AppUtils.isNullOrEmpty(settings.getLastSync())) {
            lastSync.setText(settings.getLastSync());
        }
        if (!AppUtils.isNullOrEmpty(settings.getBackupLastSync())) {
            lastBackup.setText(settings.getBackupLastSync());
        }
        // With a stored token the account loads at once. Otherwise OAuth starts, and onResume
        // collects its result through loadAccessToken.
        if (hasAccessToken()) {
            accessToken = getStoredToken();
            loadAccountDetails();
        } else {
            Auth.startOAuth2Authentication(DropboxActivity.this, getString(R.string.APP_KEY));
        }

        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the account row starts OAuth only while no token is stored. With a
                // token, the tap does nothing.
                if (!hasAccessToken()) {
                    Auth.startOAuth2Authentication(DropboxActivity.this, getString(R.string.APP_KEY));
                }
            }
        });
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.isNetworkAvailable(DropboxActivity.this)) {
                    // With Wi-Fi-only set, only network type 1 lets the sync continue. Any other
                    // type shows the R.string.wifimsg toast.
                    if (settings.isWifiOnly()) {
                        if (AppUtils.getNetworkType(getApplicationContext()) == 1) {
                            RotateAnimation rotate = null;
                            if (settings.isPurchased() || settings.isTrail()) {
                                // The rotation turns 0 to 360 degrees around the view's centre
                                // every 2000 ms and repeats until an upload callback clears it.
                                rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            } else {
                                // Without purchase or trial, no sync above this total size
                                if (settings.getTotalSize() > 25000000) {
                                    return;
                                } else {
                                    rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                }
                            }
                            rotate.setRepeatCount(Animation.INFINITE);
                            rotate.setDuration(2000);
                            syncButton.startAnimation(rotate);
                            uploadFiles();
                        } else {
                            Toast.makeText(DropboxActivity.this, getString(R.string.wifimsg), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // Without Wi-Fi-only, the same size gate and animation apply on any
                        // available network.
                        RotateAnimation rotate = null;
                        if (settings.isPurchased() || settings.isTrail()) {
                            rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        } else {
                            if (settings.getTotalSize() > 25000000) {
                                return;
                            } else {
                                rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            }
                        }
                        rotate.setRepeatCount(Animation.INFINITE);
                        rotate.setDuration(2000);
                        syncButton.startAnimation(rotate);
                        uploadFiles();
                    }
                } else {

                    Toast.makeText(DropboxActivity.this, getString(R.string.nonet), Toast.LENGTH_LONG).show();
                }

            }
        });

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Backup needs a network, and network type 1 when Wi-Fi-only is set. The dialog
                // shows before the task starts, and the task's callback dismisses it.
                if (AppUtils.isNetworkAvailable(DropboxActivity.this)) {
                    if (!settings.isWifiOnly()) {
                        // The dialog is only shown while the activity is not finishing.
                        if (!isFinishing()) {
                            progressDialog.setMessage("please wait while backuping");
                            progressDialog.show();
                        }
                        backupDatabase();
                    } else if (AppUtils.getNetworkType(getApplicationContext()) == 1) {
                        if (!isFinishing()) {
                            progressDialog.setMessage("please wait while backuping");
                            progressDialog.show();
                        }
                        backupDatabase();
                    } else {
                        Toast.makeText(DropboxActivity.this, getString(R.string.wifimsg), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(DropboxActivity.this, getString(R.string.nonet), Toast.LENGTH_LONG).show();
                }

            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restore follows the same network rules as backup.
                if (AppUtils.isNetworkAvailable(DropboxActivity.this)) {
                    if (!settings.isWifiOnly()) {
                        if (!isFinishing()) {
                            progressDialog.setMessage("please wait while Restoring");
                            progressDialog.show();
                        }
                        restoreDatabase();
                    } else if (AppUtils.getNetworkType(getApplicationContext()) == 1) {
                        if (!isFinishing()) {
                            progressDialog.setMessage("please wait while Restoring");
                            progressDialog.show();
                        }
                        restoreDatabase();
                    } else {
                        Toast.makeText(DropboxActivity.this, getString(R.string.wifimsg), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(DropboxActivity.this, getString(R.string.nonet), Toast.LENGTH_LONG).show();
                }

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlinking sets Wi-Fi-only, notification and delete to false, true and false,
                // removes the token, and empties the account name, both sync labels and the upload
                // count.
                settings.setWifiOnly(false);
                settings.setNotification(true);
                settings.setDelete(false);
                clearAccessToken();
                settings.setAccountName("");
                settings.setLastSync("");
                settings.setBackupLastSync("");
                settings.setCloudCount(0);
                syncLayout.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                accountName.setText("Sign in With Dropbox");
                // This screen finishes and CloudActivity opens, so the user can pick a service
                // again.
                onBackPressed();
                Intent intent = new Intent(DropboxActivity.this, CloudActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // adView exists only when onCreate built the banner, which is why it is checked for null.
        // It is destroyed before super.onDestroy.
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Shares private mode with MainActivity through its static fields, the same way
        // CloudActivity does.
        MainActivity.privateModeOn = settings.isPrivate();
        MainActivity.wasStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keep the stored token when no new authentication result is present
        String token = loadAccessToken();
        // A new token replaces the current one and reloads the account, which also starts
        // uploadFiles. The same token, which the SDK keeps returning, changes nothing.
        if (token != null && !token.equals(accessToken)) {
            accessToken = token;
            loadAccountDetails();
        }
        // Leaving for OAuth triggers onPause, so on the way back paused is true and the PIN can be
        // asked right after the new token is taken.
        if (paused && !pinShown) {
            settings.setPrivate(false);
            if (settings.isProtection()) {
                pinShown = true;
                Intent intent = new Intent(this, PinCodeActivity.class);
                startActivityForResult(intent, 210);
            }
        }
        // A red status bar marks private mode, otherwise the theme's colour is restored.
        // setStatusBarColor needs API 21.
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
        // Matches the request code that onResume passes to startActivityForResult.
        if (requestCode == 210) {
            paused = pinShown = false;
            if (resultCode != RESULT_OK)
                finish();
        }
    }
}
