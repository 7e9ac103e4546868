/* Stand-in for Google Play services' LocationRequest. The stand-in FusedLocationApi reports one location at once, so the settings are only accepted. */
package com.google.android.gms.location;

public final class LocationRequest {

    /**
     * Play services gives this constant the value 100, not 1.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 1;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
