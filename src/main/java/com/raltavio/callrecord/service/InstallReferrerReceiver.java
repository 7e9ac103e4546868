package com.raltavio.callrecord.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raltavio.callrecord.util.AppPreferences;

/**
 * Stores the install broadcast's "referrer" extra as the referral code. If the extra is missing,
 * null is stored.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences settings = AppPreferences.getInstance(context);
        String referrerString = intent.getStringExtra("referrer");
        Log.e("referal", String.valueOf(referrerString));
        settings.setReferralCode(referrerString);
    }
}
