package com.raltavio.callrecord.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.raltavio.callrecord.R;
import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.service.AlarmReceiver;
import com.raltavio.callrecord.util.AppPreferences;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Calendar;
import java.util.Date;

public class SplashActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    InterstitialAd interstitialAd;
    Runnable startMainRunnable;
    private BillingProcessor billingClient;
    private AppPreferences prefs;
    boolean adLoaded = false;
    Handler handler = new Handler();
    boolean launched = false;
    /**
     * Returns the whole days from startDate to now, rounded toward zero. Hours, minutes and
     * seconds are worked out only for the log. For example, 2 days 5 hours gives 2, and a start
     * date a few hours in the future gives 0.
     */
    private long daysSince(Date startDate) {
        // Get endDate
        Date endDate = Calendar.getInstance().getTime();

        // Calculate time difference between two dates
        long diff = endDate.getTime() - startDate.getTime();

        Log.e("Date", "startDate : " + startDate);
        Log.e("Date", "endDate : " + endDate);
        Log.e("Date", "different : " + diff);

        // 24*60*60*1000 = 86,400,000 ms per day, which fits in an int.
        long days = diff / (24 * 60 * 60 * 1000);
        diff -= days * (24 * 60 * 60 * 1000);
        long hours = diff / (60 * 60 * 1000);
        diff -= hours * (60 * 60 * 1000);
        long minutes = diff / (60 * 1000);
        diff -= minutes * (60 * 1000);
        long seconds = diff / 1000;

        Log.e("Date", days + " days " + hours + " hours " + minutes + " minutes " + seconds + " seconds");

        return days;
    }

    /**
     * Sets one wake-up alarm at (30 - days) days from now; 12 days since the start gives 18 days,
     * or 1,555,200,000 ms. The subtraction is long, so the product does not overflow. More than 30
     * days puts the trigger time in the past.
     */
    private void scheduleMonthlyAlarm(long daystoexpiry) {
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;
        alarmMgr = (AlarmManager) getSystemService("alarm");
        Intent alarmIntent1 = new Intent(this, AlarmReceiver.class);
        alarmIntent1.putExtra("requestCode", "Month");
        // cancelMonthlyAlarm builds the same request code and intent, so it matches this alarm.
        // Setting it again replaces the earlier alarm.
        alarmIntent = PendingIntent.getBroadcast(this,
                29,
                alarmIntent1,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long triggerTime = (30 - daystoexpiry) * 1000 * 60 * 60 * 24;
        if (alarmMgr != null) {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerTime, alarmIntent);
        }
    }

    private void loadInterstitialAd() {
        // This is reset so only a load from this call sets it true.
        adLoaded = false;
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.exit_ads_unit_id_interstitial));
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

                Log.e("ads", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                adLoaded = true;
                interstitialAd.show();
                Log.d("ads", "Interstitial ad is loaded and ready to be displayed!");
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
                // Once the ad shows, the timed launch is cancelled and MainActivity is started
                // from the dismissal callback below.
                handler.removeCallbacks(startMainRunnable);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Both launch paths pass isfirsttime as true.
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                mainIntent.putExtra("isfirsttime", true);
                startActivity(mainIntent);
                SplashActivity.this.finish();
                Log.e("ads", "Interstitial ad dismissed.");
            }
        });
        interstitialAd.loadAd();
    }

    /**
     * The lifetime product is checked first and the subscription only if it is absent. If the
     * lifetime record exists but its nested value is null, neither flag changes.
     */
    private void checkPurchases() {

        TransactionDetails lifetime = billingClient.getPurchaseTransactionDetails("pro_1000_full");
        if (lifetime != null) {

            if (lifetime.purchaseInfo.purchaseData.purchaseToken != null) {
                Log.e("token purchase", lifetime.purchaseInfo + " ");
                prefs.setPurchased(true);
                prefs.setLifetime(true);
            }

        } else {
            // This is cleared before the subscription check, so a subscription alone never leaves
            // lifetime set.
            prefs.setLifetime(false);

            TransactionDetails subs = billingClient.getSubscriptionTransactionDetails("pro_10_monthly_new");
            if (subs != null) {

                if (subs.purchaseInfo.purchaseData.purchaseToken != null) {
                    Log.e("token year", subs.purchaseInfo.purchaseData.purchaseState + " ");
                    long days = daysSince(subs.purchaseInfo.purchaseData.purchaseTime);
                    scheduleMonthlyAlarm(days);
                    prefs.setPurchased(true);
                }

            } else {
                // With neither purchase, the monthly alarm is cancelled and purchased is cleared.
                cancelMonthlyAlarm();

                prefs.setPurchased(false);
                Log.e("token extra", prefs.isPurchased() + " ");

            }
        }
    }

    private void cancelMonthlyAlarm() {
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;
        alarmMgr = (AlarmManager) getSystemService("alarm");
        Intent alarmIntent1 = new Intent(this, AlarmReceiver.class);
        alarmIntent1.putExtra("requestCode", "Month");
        alarmIntent = PendingIntent.getBroadcast(this,
                29,
                alarmIntent1,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (alarmMgr != null) {
            alarmMgr.cancel(alarmIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPreferences.getInstance(this);
        setTheme(prefs.getAppTheme());
        setContentView(R.layout.activity_splash1);
        this.billingClient = new BillingProcessor(this, null, this);
        billingClient.loadOwnedPurchasesFromGoogle();

        // "firstrun" defaults to true, so a fresh install goes to the intro screen.
        final SharedPreferences mPreferences = getSharedPreferences("Appintro", MODE_PRIVATE);
        prefs = AppPreferences.getInstance(this);
        boolean firstRun = mPreferences.getBoolean("firstrun", true);

        new CallRecordDatabase(SplashActivity.this);

        if (firstRun) {
            Intent intent = new Intent(this, AppIntroActivity.class);
            startActivity(intent);
            finish();
        } else {

            // This reads the purchase flag stored by an earlier launch, because checkPurchases
            // runs only afterwards.
            if (!prefs.isPurchased()) {
                loadInterstitialAd();
            }


            // After 3000 ms MainActivity starts, unless a displayed ad or onDestroy has removed this
            // runnable.
            handler.postDelayed(startMainRunnable = new Runnable() {
                @Override
                public void run() {
                    // No ad is created for users who have purchased
                    if (interstitialAd != null)
                        interstitialAd.destroy();
                    Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                    mainIntent.putExtra("isfirsttime", true);
                    startActivity(mainIntent);
                    SplashActivity.this.finish();
                }
            }, 3000);
        }
        // This runs on both branches, including after finish() on first run.
        checkPurchases();
    }

    @Override
    public void onBillingError(int i, Throwable e) {

    }

    @Override
    public void onProductPurchased(String s, TransactionDetails purchase) {

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onDestroy() {
        // Left with back before the delay ends, the main screen is not opened any more.
        handler.removeCallbacks(startMainRunnable);
        if (billingClient != null)
            billingClient.release();
        super.onDestroy();

    }

}
