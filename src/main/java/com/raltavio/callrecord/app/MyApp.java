/*
 * Sets up process-wide state when the application starts. It keeps a static handle to itself,
 * loads the native library and caches one string from it, logs the signing key hash, installs a
 * default font and registers a connectivity receiver. Other code reaches these through
 * getInstance, getJniString and addToRequestQueue; the last of these creates a single Volley queue
 * on first use.
 */
package com.raltavio.callrecord.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDex;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.raltavio.callrecord.R;
import com.raltavio.callrecord.service.NetworkChangeReceiver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MyApp extends Application {

    /**
     * Set in onCreate, so getInstance returns null if it is called before the application object
     * has been created.
     */
    private static MyApp sInstance;

    private static final String TAG = "MyApp";

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // The library must be loaded before stringFromJNI is called, or the native call fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
        jniString = stringFromJNI();

        printKeyHash();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/robotoregular.ttf")
                .setFontAttrId(R.attr.fontPath).build());

        registerReceiver(new NetworkChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public native String stringFromJNI();

    public static synchronized MyApp getInstance() {
        return sInstance;
    }

    /**
     * Built lazily with the application context, so the queue is not tied to any activity, and
     * later calls reuse the same queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    @SuppressLint("PackageManagerGetSignatures")
    private void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.raltavio.callrecord",
                    PackageManager.GET_SIGNATURES);
            // Logs one line per signing certificate: the SHA-1 digest of the certificate bytes,
            // Base64 encoded.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }



    private String jniString;

    public String getJniString() {
        return jniString;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Every request gets the same tag, so all pending requests added here can be cancelled
        // together by that tag.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Runs before onCreate, so MultiDex is installed before anything in onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
