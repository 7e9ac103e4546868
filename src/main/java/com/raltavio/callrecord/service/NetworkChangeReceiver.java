/*
 * Starts the upload and backup services when a connectivity broadcast reports a connected network,
 * provided an account name is stored. The upload service is started only if four checks pass: the
 * wifi-only condition holds, no UploadFileService is running, the database has records without
 * their Drive flag, and the user is purchased, on trial or at a total size of at most 25000000.
 * The backup service is started on every such connection while daily backup is off. A disconnect
 * is only logged.
 */
package com.raltavio.callrecord.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppPreferences settings = AppPreferences.getInstance(context);
        CallRecordDatabase callStore = new CallRecordDatabase(context);
        // The database helper is opened before the action is checked, so it is created for any
        // broadcast this receiver gets.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The extra describes the network whose state changed; a broadcast without it does
                // nothing.
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (info != null) {
                    // Only the CONNECTED and DISCONNECTED detailed states lead anywhere;
                    // intermediate states such as CONNECTING are ignored.
                    if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        Log.e("Network", "Internet YAY" + "" + AppUtils.getNetworkType(context));

                        // Without a stored account, neither the upload service nor the backup
                        // service is started.
                        if (AppUtils.isNullOrEmpty(settings.getAccountName()))
                            return;

                        if (settings.isWifiOnly()) {
                            // Under wifi-only, an upload starts only when AppUtils.getNetworkType
                            // returns 1; any other type goes straight on to the backup check.
                            if (AppUtils.getNetworkType(context) == 1) {
                                if (!AppUtils.isServiceRunning(UploadFileService.class, context) && callStore.hasRecordsNotInDrive()) {
                                    // Purchased or trial users upload at any total size. Others
                                    // upload only while getTotalSize is at most 25000000, so a
                                    // total of 24000000 starts the service and 26000000 does not.
                                    if (settings.isPurchased() || settings.isTrail()) {
                                        Intent serviceIntent = new Intent(context, UploadOnWifiService.class);
                                        serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
                                        // From API 26 a background start must use
                                        // startForegroundService, after which the service has to
                                        // call startForeground itself within a short time.
                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                            context.startService(serviceIntent);
                                        } else {
                                            context.startForegroundService(serviceIntent);
                                        }
                                    } else if (settings.getTotalSize() <= 25000000) {
                                        Intent serviceIntent = new Intent(context, UploadOnWifiService.class);
                                        serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                            context.startService(serviceIntent);
                                        } else {
                                            context.startForegroundService(serviceIntent);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without wifi-only, the same running, record and size checks apply on
                            // any connected network type.
                            if (!AppUtils.isServiceRunning(UploadFileService.class, context) && callStore.hasRecordsNotInDrive()) {
                                if (settings.isPurchased() || settings.isTrail()) {
                                    Intent serviceIntent = new Intent(context, UploadOnWifiService.class);
                                    serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
                                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                        context.startService(serviceIntent);
                                    } else {
                                        context.startForegroundService(serviceIntent);
                                    }
                                } else if (settings.getTotalSize() <= 25000000) {
                                    Intent serviceIntent = new Intent(context, UploadOnWifiService.class);
                                    serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
                                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                        context.startService(serviceIntent);
                                    } else {
                                        context.startForegroundService(serviceIntent);
                                    }
                                }
                            }
                        }

                        // Reached on every connected broadcast with an account, whatever the
                        // wifi-only setting and whether an upload was started.
                        if (!settings.isDailyBackup()) {
                            Intent serviceIntent = new Intent(context, BackupOnWifiService.class);
                            serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                context.startService(serviceIntent);
                            } else {
                                context.startForegroundService(serviceIntent);
                            }
                        }

                    } else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                        Log.e("Network", "No internet :(");
                    }
                }
            }
        }
    }
}
