/*
 * Supplies device conditions that the app relies on and Robolectric lacks. These are its data
 * folder at the path a device uses, an active validated network of a chosen type, and in-process
 * HTTPS routing for the cloud and social SDKs. Tests call each static method before they build the
 * screens that need it.
 */
package com.raltavio.callrecord;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.dropbox.DropboxRouting;
import stubs.facebook.GraphMeHandler;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host side of a run under Robolectric: what a device has and Robolectric's does not.
 */
public class TestHost {

    /**
     * The app copies its database from Environment.getDataDirectory()/data/<package>/databases,
     * where a device keeps it; Robolectric keeps it in a folder of its own, linked there.
     */
    public static void linkDataDir(Context context) throws Exception {
        File link = new File(Environment.getDataDirectory(), "data/" + context.getPackageName());
        link.getParentFile().mkdirs();
        // Files.createSymbolicLink fails if the path already exists, so any earlier link is
        // removed first and repeated calls replace it.
        Files.deleteIfExists(link.toPath());
        Files.createSymbolicLink(link.toPath(), context.getDataDir().toPath());
    }

    /** A validated network of the given type (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE). */
    public static void network(Context context, int type) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // Reports a connected, available network of the given type, with subtype 0.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are keyed to the active network, so queries about that network see the
        // validated capability.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Routes the Dropbox SDK's requests to the DropboxServer kept in dropboxDir and Facebook's
     * Graph requests to GraphMeHandler, in process. A JVM takes one URL stream handler factory, so
     * both go through this one.
     */
    public static synchronized void installNetwork(File dropboxDir) {
        // This runs outside the guard, so each call points Dropbox requests at the folder it is
        // given.
        DropboxRouting.setFolder(dropboxDir);
        // URL.setURLStreamHandlerFactory throws if it is called twice in one JVM. A system
        // property is JVM-wide, so this guard holds across every test class that calls the method.
        if (System.getProperty("testhost.network") == null) {
            final URLStreamHandler https = DropboxRouting.handler(new GraphMeHandler());
            // Returning null for any other protocol leaves that protocol on the JVM's default
            // handlers.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? https : null);
            System.setProperty("testhost.network", "installed");
        }
    }
}
