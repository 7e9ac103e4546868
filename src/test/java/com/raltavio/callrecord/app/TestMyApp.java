package com.raltavio.callrecord.app;

import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs this in place of MyApp (its Test-prefixed name). It gives the package the
 * signing certificate that an installed app always has and Robolectric's package has not.
 */
public class TestMyApp extends MyApp {

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        super.onCreate();
    }
}
