/*
 * Checks that the manifest's application class is the one MyApp.getInstance returns, that its
 * getJniString answers, and that it registers a NetworkChangeReceiver for connectivity changes.
 */
package com.raltavio.callrecord.app;

import android.net.ConnectivityManager;

import com.raltavio.callrecord.service.NetworkChangeReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    @Test
    public void manifestApplicationLoadsNativeLibraryAndRegistersNetworkReceiver() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        assertSame(app, MyApp.getInstance());
        assertEquals("", app.getJniString());

        boolean registered = false;
        // The flag is OR-ed over every registered receiver, so a single matching one is enough.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= wrapper.getBroadcastReceiver() instanceof NetworkChangeReceiver
                    && wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(registered);
    }
}
