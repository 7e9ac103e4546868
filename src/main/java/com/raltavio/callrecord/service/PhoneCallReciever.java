/*
 * Follows phone calls so that a recording service starts when a permitted call goes off-hook and
 * stops when the call ends. Each phone-state broadcast saves its number to shared preferences.
 * When the broadcast carries a number and is not an IDLE report, it also registers a
 * CallStateListener with TelephonyManager. The listener checks the number against the database's
 * contact lists and puts the SIM country's dial code in front of a valid national number. It
 * starts ForgroundCallRecordingService on OFFHOOK, and on the first IDLE after a call was seen it
 * stops that service and unregisters itself. A callback handed to a ForgroundCallRecordingService
 * object can show an interstitial ad and then a call-end screen.
 */
package com.raltavio.callrecord.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.raltavio.callrecord.R;
import com.raltavio.callrecord.activity.CallEndDialogActivity;
import com.raltavio.callrecord.country.CountryCodes;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.listener.CallStateCallback;
import com.raltavio.callrecord.util.AppPreferences;
import com.raltavio.callrecord.util.AppUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneCallReciever extends BroadcastReceiver {
    CallStateCallback recordingListener;
    ForgroundCallRecordingService recordingService;
    InterstitialAd interstitialAd;
    Runnable adTimeoutRunnable;
    AppPreferences settings;
    /**
     * Shared by every listener this receiver instance creates. It is set to "1" on RINGING and
     * passed to the recording service on OFFHOOK, so a call that went off-hook without ringing
     * first is sent with "2".
     */
    private String recordingType = "2";
    private Context context;
    private CallRecordDatabase callStore;
    Handler handler = new Handler();
    boolean adLoaded = false;
    /**
     * Set from the recording callback's state and read by showCallEndDialog, which opens the
     * screen only while this is IDLE.
     */
    int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Copied from settings.isEnabled on each broadcast; it chooses which contact list decides
     * whether a call is recorded.
     */
    private boolean filterInverted;
    boolean recordingActive = true;

    /**
     * Holds the latest broadcast's number under "tempno", so a listener whose callback reports no
     * number can still use it. It is cleared when a call ends.
     */
    private String getSavedNumber() {
        SharedPreferences pref = context.getSharedPreferences("callstorage", Context.MODE_PRIVATE);
        return pref.getString("tempno", null);
    }

    private void saveNumber(String number) {
        SharedPreferences pref = context.getSharedPreferences("callstorage", Context.MODE_PRIVATE);
        pref.edit().putString("tempno", number).apply();

    }

    private class CallStateListener extends PhoneStateListener {

        String number;

        public CallStateListener(String number) {
            this.number = number;
        }

        /**
         * Recomputed on every state change from the resolved number and the current filter mode.
         */
        boolean allowed = false;
        /**
         * Set at RINGING or OFFHOOK. Android reports the current state as soon as a listener is
         * registered, so an IDLE before this is set is not the end of this listener's call.
         */
        boolean callSeen = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.e("onCallStateChanged", "===>>>" + state + " inccoming nbumber" + incomingNumber);

            // Number fallback order: the callback's number, then the saved number, then the number
            // this listener was created with.
            if (AppUtils.isNullOrEmpty(incomingNumber)) {
                incomingNumber = getSavedNumber();
                if (AppUtils.isNullOrEmpty(incomingNumber)) {
                    incomingNumber = this.number;
                }
            }

            // In inverted mode every number not in list 2 is recorded; otherwise only numbers in
            // list 1 are. The check runs before the dial code is added below, so the lists are
            // matched against the number as reported or saved.
            if (filterInverted) {
                allowed = !callStore.hasContact(2, incomingNumber);
            } else {
                allowed = callStore.hasContact(1, incomingNumber);
            }

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryPrefix = null;
            String countryIso = manager != null ? manager.getSimCountryIso() : null;
            if (countryIso != null && incomingNumber != null) {

                // Numbers already starting with "+" are left alone. Otherwise one leading 0 is
                // dropped and the rest is parsed for the SIM's country. For example "0612345678"
                // becomes "612345678". If that parses as valid, the CountryCodes prefix is put in
                // front of it; a parse failure or an invalid result leaves it without the 0.
                if (!incomingNumber.isEmpty() && !incomingNumber.startsWith("+")) {
                    if (incomingNumber.startsWith("0"))
                        incomingNumber = incomingNumber.substring(1, incomingNumber.length());

                    boolean validForCountry = false;
                    try {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(incomingNumber, countryIso.toUpperCase());
                        validForCountry = phoneUtil.isValidNumber(parsedNumber);
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }

                    if (validForCountry) {
                        try {
                            countryPrefix = CountryCodes.getDialCode(countryIso.toUpperCase());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (countryPrefix != null)
                            incomingNumber = countryPrefix + incomingNumber;

                    }
                }
            }

            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (!callSeen)
                            break;
                        // Clearing the saved number keeps it from serving as the fallback for the
                        // next call.
                        saveNumber(null);
                        try {
                            // If stopService throws, a start command carrying the stop action is
                            // sent instead, through startForegroundService on API 26 and above.
                            context.stopService(new Intent(context, ForgroundCallRecordingService.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent stopIntent = new Intent(context, ForgroundCallRecordingService.class);
                            stopIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                context.startService(stopIntent);
                            } else {
                                context.startForegroundService(stopIntent);
                            }
                        }
                        // The call has ended: this listener has nothing more to follow.
                        manager.listen(this, PhoneStateListener.LISTEN_NONE);
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        recordingType = "1";
                        callSeen = true;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        callSeen = true;
                        // No second service is started while one is running, so a repeated OFFHOOK
                        // within the same call records only once.
                        if (allowed && !AppUtils.isServiceRunning(ForgroundCallRecordingService.class, context)) {
                            try {
                                Intent intent = new Intent(context, ForgroundCallRecordingService.class);
                                intent.setAction("ACTION_START_FOREGROUND_SERVICE");
                                intent.putExtra("phoneNo", incomingNumber);
                                intent.putExtra("recordingType", recordingType);
                                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                    context.startService(intent);
                                } else {
                                    context.startForegroundService(intent);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                // Exceptions from the state handling are logged here, so the base class callback
                // below is still called.
                Log.e("PhoneCallReciever", e.getMessage());
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }


    /**
     * Loads a new interstitial and shows it as soon as it loads. Once the ad is displayed, the
     * 3-second timeout posted by the caller is removed, and dismissing the ad opens the call-end
     * screen. If loading fails, nothing happens here and the timeout opens the screen instead.
     */
    private void showInterstitialAd() {
        interstitialAd = new InterstitialAd(context, context.getResources().getString(R.string.exit_ads_unit_id_interstitial));
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        InterstitialAdListener adListener = new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                adLoaded = true;
                interstitialAd.show();
                Log.d("ads", "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad failed to load
                Log.e("ads", "Interstitial ad failed to load: " + adError.getErrorMessage());

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d("ads", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d("ads", "Interstitial ad impression logged!");
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e("ads", "Interstitial ad displayed.");
                handler.removeCallbacks(adTimeoutRunnable);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                showCallEndDialog();
                Log.e("ads", "Interstitial ad dismissed.");

            }
        };
        interstitialAd.setAdListener(adListener);

        interstitialAd.loadAd();

    }


    /**
     * Opens CallEndDialogActivity only while callState is IDLE. FLAG_ACTIVITY_NEW_TASK is needed
     * because a receiver's context is not an activity, and REORDER_TO_FRONT brings an existing
     * instance forward instead of stacking another one.
     */
    private void showCallEndDialog() {
        AppPreferences.getInstance(context);
        if (callState == TelephonyManager.CALL_STATE_IDLE) {

            Intent intent = new Intent(context, CallEndDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.e("Broadcast Received with onCallStateChanged", "===>>>" + intent.getStringExtra("state"));
        // Each broadcast replaces the context, database and settings that this receiver's
        // listeners use.
        this.context = context;
        this.callStore = new CallRecordDatabase(context);
        settings = AppPreferences.getInstance(context);
        filterInverted = settings.isEnabled();
        recordingService = new ForgroundCallRecordingService();
        // The EXTRA_PHONE_NUMBER extra is tried first, then "incoming_number". The result is saved
        // even when it is null, which clears an earlier number.
        String number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");

        if (AppUtils.isNullOrEmpty(number)) {
            number = intent.getStringExtra("incoming_number");
        }
        saveNumber(number);
        // Nothing is shown unless recording is true, protection is off and call replay is on.
        // Purchased users get the call-end screen at once; all others get an interstitial first.
        recordingListener = new CallStateCallback() {

            @Override
            public void onRecordingResult(int state, boolean recording) {
                if (recording) {
                    callState = state;
                    if (!settings.isProtection()) {
                        if (settings.isCallReplay()) {
                            //call recorded
                            if (!settings.isPurchased()) {
                                showInterstitialAd();
                                // Show the dialog anyway if the ad is not displayed within 3 seconds.
                                handler.postDelayed(adTimeoutRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs only if the ad was not displayed within 3000 ms,
                                        // since displaying the ad removes this runnable.
                                        interstitialAd.destroy();
                                        showCallEndDialog();
                                    }
                                }, 3000);
                            } else showCallEndDialog();
                        }
                    }
                }
            }
        };

        recordingService.setCallback(recordingListener);
        // Only broadcasts that carry a number register a state listener, and none that reports IDLE,
        // since no call is left for it to follow.
        if (!AppUtils.isNullOrEmpty(number) && !TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra("state"))) {
            // Each qualifying broadcast registers a new listener. That listener unregisters itself
            // only after it has seen the call ring or go off-hook and then go idle.
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            CallStateListener callStateListener = new CallStateListener(number);
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }


}
