package com.raltavio.callrecord;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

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
}
