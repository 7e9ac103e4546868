package com.raltavio.callrecord;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.file.Files;

import stubs.dropbox.DropboxRouting;
import stubs.facebook.GraphMeHandler;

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
        Files.deleteIfExists(link.toPath());
        Files.createSymbolicLink(link.toPath(), context.getDataDir().toPath());
    }

    /**
     * AppPreferences keeps its first context for the whole process, while each test has an
     * application of its own.
     */
    public static void resetPreferences() throws Exception {
        for (Field field : com.raltavio.callrecord.util.AppPreferences.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /**
     * Routes the Dropbox SDK's requests to the DropboxServer kept in dropboxDir and Facebook's
     * Graph requests to GraphMeHandler, in process. A JVM takes one URL stream handler factory, so
     * both go through this one.
     */
    public static synchronized void installNetwork(File dropboxDir) {
        DropboxRouting.setFolder(dropboxDir);
        if (System.getProperty("testhost.network") == null) {
            final URLStreamHandler https = DropboxRouting.handler(new GraphMeHandler());
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? https : null);
            System.setProperty("testhost.network", "installed");
        }
    }
}
