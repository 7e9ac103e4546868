/* Stand-in for Google Play services' Api: names an API (Drive.API, LocationServices.API) for GoogleApiClient.Builder.addApi. The stand-in client serves every API, so the name is not kept. */
package com.google.android.gms.common.api;

public final class Api {

    public Api(String name) {
    }
}
