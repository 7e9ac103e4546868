/*
 * Resets shared state by reflection, sets a signing certificate on the package's shadow info and
 * grants two permissions. Only then does it call MyApp.onCreate, so the app's own startup runs
 * against that state. Any reflection failure stops the application from starting.
 */
package com.raltavio.callrecord.app;

import android.Manifest;
import android.content.pm.Signature;
import android.support.v4.content.LocalBroadcastManager;

import com.raltavio.callrecord.util.AppPreferences;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs this in place of MyApp (its Test-prefixed name), once for each test, and it
 * does what a new process on a device has and Robolectric's has not: the package's signing
 * certificate, the permissions granted at install, the manifest's Picasso provider, and no
 * singletons or receivers left from an earlier test (AppPreferences, Picasso, LocalBroadcastManager).
 */
public class TestMyApp extends MyApp {

    @Override
    public void onCreate() {
        try {
            // A null name clears every static reference field of AppPreferences, so the next
            // getInstance builds a fresh one.
            setStatics(AppPreferences.class, null, null);
            // Facebook's SDK keeps the process's LocalBroadcastManager, so its receivers go instead.
            for (String name : new String[]{"mReceivers", "mActions"}) {
                // The maps are cleared in place on the existing instance, which the SDK keeps.
                Field field = LocalBroadcastManager.class.getDeclaredField(name);
                field.setAccessible(true);
                ((java.util.Map<?, ?>) field.get(LocalBroadcastManager.getInstance(this))).clear();
            }
            // Clearing Picasso's singleton makes the next use build a new instance.
            setStatics(Picasso.class, "singleton", null);
            // What PicassoProvider's onCreate does when Android creates the manifest's provider.
            setStatics(PicassoProvider.class, "context", this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A fixed certificate is placed on the package info that the shadow package manager
        // returns for this package.
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }

    /** Sets the static field of that name, or every static reference field when name is null. */
    private static void setStatics(Class<?> type, String name, Object value) throws IllegalAccessException {
        // Primitive fields are skipped because null cannot be stored in them; with a name given,
        // only the field of that name is set.
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                    && (name == null || name.equals(field.getName()))) {
                field.setAccessible(true);
                field.set(null, value);
            }
        }
    }
}
