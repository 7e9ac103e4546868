/* Stand-in for Google Play services' LocationServices (the Play services app is not on this machine): a location request reports at once the newest location that Android's LocationManager last knew, if any. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (!client.isConnected()) {
                return PendingResults.immediatePendingResult(new Status(1));
            }
            Location newest = null;
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                for (String provider : manager.getProviders(true)) {
                    try {
                        Location location = manager.getLastKnownLocation(provider);
                        if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                            newest = location;
                        }
                    } catch (SecurityException ignored) {
                        // Without a location permission this provider gives nothing.
                    }
                }
            }
            // With no last known location the listener is never called; otherwise it runs once,
            // here, before the call returns, whereas Play services keeps delivering fixes at the
            // request's interval until the updates are removed.
            if (newest != null) {
                listener.onLocationChanged(newest);
            }
            return PendingResults.immediatePendingResult(new Status(0));
        }

        /** A request reports once and keeps no listener, so there is nothing to remove. */
        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            return PendingResults.immediatePendingResult(new Status(client.isConnected() ? 0 : 1));
        }
    };

    private LocationServices() {
    }
}
