/*
 * Lets the user view and change recording settings stored in AppPreferences: the save folder, file
 * format, audio source, a recording-time and a cut-time choice, and the prompt and replay
 * switches. onCreate fills each TextView from the stored value or a displayed default, then wires
 * each row to a chooser or a single-choice dialog whose callback saves the pick and rewrites the
 * same TextView. The include and exclude rows open PriorityBlockListActivity with a "type" extra.
 * On a few device brands an extra row opens the maker's autostart screen, trying other components
 * in turn when one fails. Turning replay off is kept only for purchasers, and the screen runs a
 * PIN gate on resume through paused and pinShown.
 */
package com.raltavio.callrecord.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.codekidlabs.storagechooser.StorageChooser;
import com.raltavio.callrecord.R;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GeneralSettingsActivity extends AppCompatActivity {

    Context context;
    private AppPreferences settings;
    /**
     * Filled once in onCreate and rewritten by each dialog callback, so the screen shows a new
     * choice as soon as it is saved.
     */
    private TextView pathView;
    private TextView formatView;
    private TextView sourceView;
    private TextView cutTimeView;
    private TextView recordTimeView;
    // Compared against the lower-cased manufacturer name
    private final String[] manufacturers = {"xiaomi", "oppo", "vivo", "letv", "honor"};
    private AdView bannerAd;
    /**
     * paused is set in onPause and read in onResume; pinShown stops a second PIN screen from
     * starting while one is pending, and onActivityResult clears both.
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


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        settings = AppPreferences.getInstance(GeneralSettingsActivity.this);
        setTheme(settings.getAppTheme());
		// Set after setTheme so the layout is inflated with the chosen theme, and before any
		// findViewById below.
		setContentView(R.layout.activity_generalsettings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("General");
        }

        context = this;
        // Looked up again with the application context; every listener below uses this instance.
        settings = AppPreferences.getInstance(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (settings.isPrivate()) {
                getWindow().setStatusBarColor(Color.RED);
            }
        }

        final LinearLayout filePicker = (LinearLayout) findViewById(R.id.filepicker);
        LinearLayout fileType = (LinearLayout) findViewById(R.id.filetype);
        LinearLayout exclude = (LinearLayout) findViewById(R.id.exclude);
        LinearLayout include = (LinearLayout) findViewById(R.id.include);
        LinearLayout audiosource = (LinearLayout) findViewById(R.id.audiosource);
        LinearLayout callrecordtime = (LinearLayout) findViewById(R.id.ll_callrecodtime);
        LinearLayout recordcuttime = (LinearLayout) findViewById(R.id.ll_recod_cuttime);
        LinearLayout autostart = (LinearLayout) findViewById(R.id.xiammi);

        pathView = (TextView) findViewById(R.id.textpath);
        formatView = (TextView) findViewById(R.id.textformat);
        sourceView = (TextView) findViewById(R.id.textasource);
        recordTimeView = (TextView) findViewById(R.id.tv_callrecodtime);
        cutTimeView = (TextView) findViewById(R.id.tv_recod_cuttime);
        Switch prompt = (Switch) findViewById(R.id.notificationSwitch);
        final Switch recreplay = (Switch) findViewById(R.id.calldetailSwitch);
        // The banner container is made visible only once an ad has loaded, so a failed load leaves
        // it as the layout set it.
        if (!settings.isPurchased()) {
            final LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.banner_container);
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
            bannerAd = new AdView(GeneralSettingsActivity.this, getString(R.string.activity_generalsettings_banner), AdSize.BANNER_HEIGHT_50);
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

        // The autostart row is shown only when the lower-cased manufacturer is in the list. Its
        // click handler dispatches on Build.BRAND instead, so a device that shows the row but
        // whose brand matches none of the five names opens nothing.
        if (Arrays.asList(manufacturers).contains(Build.MANUFACTURER.toLowerCase())) {
            autostart.setVisibility(View.VISIBLE);
        }
        // Defaults are only displayed, not saved: an empty stored path shows the external storage
        // directory plus a separator and "ACRCall", an empty format shows "mp3", and an empty
        // source shows "DEFAULT".
        pathView.setText(!AppUtils.isNullOrEmpty(settings.getFilePath())
                ? settings.getFilePath() : Environment.getExternalStorageDirectory()
                .getAbsoluteFile() + File.separator + "ACRCall");
        formatView.setText(!AppUtils.isNullOrEmpty(settings.getFileFormat())
                ? settings.getFileFormat() : "mp3");
        sourceView.setText(!AppUtils.isNullOrEmpty(settings.getAudioSource())
                ? settings.getAudioSource() : "DEFAULT");

        // A stored "0" means no limit and is shown as "NONE"; any other value is shown as stored,
        // without the prefix the record-time dialog adds when the user picks a value.
        recordTimeView.setText(!settings.getCallTime().equalsIgnoreCase("0")
                ? settings.getCallTime() : "NONE");
        cutTimeView.setText(!settings.getRecordTime().equalsIgnoreCase("0")
                ? settings.getRecordTime() : "NONE");
        prompt.setChecked(settings.isPrompt());
        recreplay.setChecked(settings.isCallReplay());

        filePicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Create the directory chooser and register a callback
                StorageChooser directoryChooserDialog =
                        new StorageChooser.Builder()
                                .withActivity(GeneralSettingsActivity.this)
                                .withFragmentManager(getFragmentManager())
                                .allowAddFolder(true)
                                .setType("dir")
                                .withMemoryBar(true)
                                .shouldResumeSession(true)
                                .showHidden(true)
                                .allowCustomPath(true)
                                .build();
                        // The select listener is attached after show(); a picked folder is saved
                        // as the file path, shown in pathView and logged.
                        directoryChooserDialog.show();
                directoryChooserDialog.setOnSelectListener(new StorageChooser.OnSelectListener() {
                    @Override
                    public void onSelect(String chosenDir) {
                        settings.setFilePath(chosenDir);
                        pathView.setText(chosenDir);
                        Log.e("SELECTED_PATH", chosenDir);

                    }
                });
            }
        });

        fileType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showAudioTypeDialog();

            }
        });

        exclude.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The include and exclude rows open the same activity and differ only in this
                // extra: 2 here, 1 for the include row.
                startActivity(new Intent(GeneralSettingsActivity.this
                        , PriorityBlockListActivity.class).putExtra("type", 2));

            }
        });

        include.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(GeneralSettingsActivity.this
                        , PriorityBlockListActivity.class).putExtra("type", 1));
            }
        });

        audiosource.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showAudioSourceDialog();

            }
        });
        callrecordtime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showRecordTimeDialog();

            }
        });
        recordcuttime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showCutTimeDialog();

            }
        });
        autostart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Brand names are compared ignoring case, with one opener per brand; a brand
                // matching none of them does nothing.
                if (Build.BRAND.equalsIgnoreCase("xiaomi")) {
                    openXiaomiAutostart();
                } else if (Build.BRAND.equalsIgnoreCase("vivo")) {
                    openVivoAutostart();
                } else if (Build.BRAND.equalsIgnoreCase("oppo")) {
                    openOppoStartup();
                } else if (Build.BRAND.equalsIgnoreCase("Letv")) {
                    openLetvAutostart();
                } else if (Build.BRAND.equalsIgnoreCase("Honor")) {
                    openHuaweiProtect();
                }
            }
        });
        // Saved on every toggle, with no purchase check.
        prompt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                settings.setPromptEnabled(isChecked);

            }
        });

        recreplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Switching on is always saved. Switching off is saved only for purchasers;
                // otherwise the switch is set back on, which runs this listener again with
                // isChecked true and saves true, and then the purchase dialog opens. An
                // unpurchased user therefore always ends with the stored value true.
                if (isChecked || settings.isPurchased()) {
                    settings.setCallReplay(isChecked);
                } else {
                    recreplay.setChecked(true);
                    showPurchaseDialog();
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

    /**
     * Buy opens BillingActivity and also finishes this screen; cancel only dismisses the dialog.
     */
    private void showPurchaseDialog() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_purches_app,
                null);
        final AlertDialog mAlertDialog = new AlertDialog.Builder(this)
                .create();
        mAlertDialog.setView(view);
        view.findViewById(R.id.bt_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, BillingActivity.class);
                startActivity(intent);
                finish();
            }
        });
        view.findViewById(R.id.bt_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.show();
    }

    private void showAudioTypeDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(GeneralSettingsActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.genopttype));

        final String[] audioList = getResources().getStringArray(R.array.audiotype);

        // The preselected item is the index of the stored format in the array, with the last match
        // winning; when nothing is stored or nothing matches, the first entry is checked. If the
        // stored value equals the third entry, index 2 is checked.
        int checkedItem = 0;
        if (settings.getFileFormat() != null && settings.getFileFormat().length() > 0) {
            for (int i = 0; i < audioList.length; i++) {
                if (settings.getFileFormat().equals(audioList[i])) {
                    checkedItem = i;
                }
            }
        }

        alertDialog.setSingleChoiceItems(audioList, checkedItem,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {

                       // The array entry itself is stored as the format, so the saved value reads
                       // exactly as the list shows it. Tapping an item saves it and dismisses the
                       // dialog without a confirm button.
                       settings.setFileFormat(audioList[position]);
                       formatView.setText(audioList[position]);
                        dialog.dismiss();


                    }
                });

        alertDialog.create().show();

    }

    private void showAudioSourceDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(GeneralSettingsActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.genoptsrc));
        final String[] audiosrc = getResources().getStringArray(R.array.audiosrc);
        // Same preselection rule as the format dialog: the last matching index, or 0 when the
        // stored source is empty or matches nothing.
        int checkedItem = 0;
        if (settings.getAudioSource() != null && settings.getAudioSource().length() > 0) {
            for (int i = 0; i < audiosrc.length; i++) {
                if (settings.getAudioSource().equals(audiosrc[i])) {
                    checkedItem = i;
                }
            }
        }
        alertDialog.setSingleChoiceItems(audiosrc, checkedItem,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {

                       settings.setAudioSource(audiosrc[position]);
                        sourceView.setText(audiosrc[position]);
                        dialog.dismiss();

                    }
                });

        alertDialog.create().show();
    }

    private void showRecordTimeDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(GeneralSettingsActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.genoptrecodtime));

        final String[] time = getResources().getStringArray(R.array.recodtime);

        // A stored "0" always ends on position 0: either time[0] matches it, or nothing matches
        // and the default stays.
        int checkedItem = 0;
        for (int i = 0; i < time.length; i++) {
            if (settings.getCallTime().equals(time[i])) {
                checkedItem = i;
            }
        }
        alertDialog.setSingleChoiceItems(time, checkedItem,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Position 0 is the no-limit choice, stored as "0" and shown as its own
                        // label. Any other position stores its label and shows it after
                        // call_record_time_prefix; picking position 2 stores time[2] and shows the
                        // prefix, a space, then time[2].
                        if (position == 0) {
                           settings.setCallTime("0");
                            recordTimeView.setText(time[position]);
                        } else {
                          settings.setCallTime(time[position]);
                            recordTimeView.setText(getString(R.string.call_record_time_prefix) + " " + time[position]);
                        }
                        dialog.dismiss();
                    }
                });

        alertDialog.create().show();
    }

    private void showCutTimeDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(GeneralSettingsActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.genoptrecodcuttime));

        // Uses the same array as the record-time dialog but reads and writes the separate
        // record-time preference.
        final String[] cuttime = getResources().getStringArray(R.array.recodtime);

        int checkedItem = 0;
        for (int i = 0; i < cuttime.length; i++) {
            if (settings.getRecordTime().equals(cuttime[i])) {
                checkedItem = i;
            }
        }
        alertDialog.setSingleChoiceItems(cuttime, checkedItem,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // As in the record-time dialog, position 0 is stored as "0". Here, though,
                        // the view shows the chosen label for every position, with no prefix.
                        if (position == 0) {
                           settings.setRecordTime("0");
                        } else {
                           settings.setRecordTime(cuttime[position]);
                        }
                        cutTimeView.setText(cuttime[position]);
                        dialog.dismiss();
                    }
                });

        alertDialog.create().show();

    }

    /**
     * Three components are tried in order. Each fallback runs only when the previous startActivity
     * threw, as it does when the component is absent on the device. The last failure is only
     * logged, and this screen stays open.
     */
    private void openVivoAutostart() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
                    startActivity(intent);
                } catch (Exception e3) {
                    Log.e("vivo", "error " + e3.getMessage());
                }
            }
        }
    }

    /**
     * A single component; if startActivity throws, the trace is printed and nothing else opens.
     */
    private void openXiaomiAutostart() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three components are tried in order, each only after the previous startActivity threw; the
     * last failure is only logged.
     */
    private void openOppoStartup() {
        try {
            Intent intent1 = new Intent();
            intent1.setClassName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity");
            startActivity(intent1);
        } catch (Exception e1) {
            e1.printStackTrace();

            try {
                Intent intent2 = new Intent();
                intent2.setClassName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
                startActivity(intent2);
            } catch (Exception e2) {
                e2.printStackTrace();

                try {
                    Intent intent3 = new Intent();
                    intent3.setClassName("com.coloros.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity");
                    startActivity(intent3);
                } catch (Exception e3) {
                    Log.e("oppo", "error " + e3.getMessage());

                }
            }
        }
    }

    /**
     * A single component; a failure is printed and nothing else opens.
     */
    private void openLetvAutostart() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Reached for the "Honor" brand; a single component, and a failure is printed and nothing else
     * opens.
     */
    private void openHuaweiProtect() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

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
