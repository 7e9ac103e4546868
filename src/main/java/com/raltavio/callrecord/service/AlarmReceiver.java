/*
 * Handles alarm broadcasts by changing stored preference flags according to the "requestCode"
 * string extra. A backup alarm also starts BackupOnWifiService to run the upload. An intent
 * without that extra only sets the show-dialog flag.
 */
package com.raltavio.callrecord.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences settings = AppPreferences.getInstance(context);
        Log.e("Alarm","Alarm");
        // The value is matched without regard to case, and a value matching none of the branches
        // changes nothing.
        if (intent.hasExtra("requestCode")) {
            String type=intent.getStringExtra("requestCode");
            if (type.equalsIgnoreCase("Trail")){
                settings.setTrail(false);
                settings.setCallReplay(true);
            }else if(type.equalsIgnoreCase("Month")||type.equalsIgnoreCase("Year")){
                settings.setPurchased(false);
                settings.setCallReplay(true);
            }else {
                if (type.equalsIgnoreCase("backup")){
                    settings.setDailyBackup(false);
                    // The service starts only when an account name is stored and a network is
                    // reachable; otherwise the daily-backup flag just stays cleared.
                    if (!AppUtils.isNullOrEmpty(settings.getAccountName()) && AppUtils.isNetworkAvailable(context)) {
                        Intent intent1 = new Intent(context, BackupOnWifiService.class);
                        intent1.setAction("ACTION_START_FOREGROUND_SERVICE");
                        // From Android O on, a background start has to use startForegroundService,
                        // and the service then calls startForeground itself.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent1);
                        } else {
                            context.startService(intent1);
                        }
                    }
                 }
            }
        }else {
            settings.setShowDialog(true);
        }
    }
}
