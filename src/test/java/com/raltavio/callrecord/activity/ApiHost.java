/*
 * Server tests call setUp in @Before to get a running ApiServer, then call await after each screen
 * action. This is needed because Volley delivers its replies on the main looper, which Robolectric
 * only runs when a test idles it.
 */
package com.raltavio.callrecord.activity;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.raltavio.callrecord.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.api.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host side of the server tests: a validated network, the API replacement
 * server, and a bounded wait for Volley's replies on the main looper.
 */
public class ApiHost {

    /** A network, Facebook's SDK, and the API server started (stop it in @After). */
    public static ApiServer setUp() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        TestHost.network(context, ConnectivityManager.TYPE_WIFI);
        // Android creates the manifest's providers at process start; Facebook's initializes its SDK.
        Robolectric.setupContentProvider(FacebookInitProvider.class, context.getPackageName() + ".FacebookInitProvider");
        // The caller owns the returned server and must stop it.
        return ApiServer.start();
    }

    /**
     * Runs the main looper until done holds, for at most 10 seconds, then a moment longer for the
     * reply to the request the server has just handled.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The time is checked before each pass, so the test fails with "timed out" once 10000
            // ms have gone by.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets the server's threads make progress between passes, which allows
            // about 500 passes within the limit.
            Thread.sleep(20);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
