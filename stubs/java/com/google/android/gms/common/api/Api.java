/* Stand-in for Google Play services' Api: names an API (Drive.API, LocationServices.API) for GoogleApiClient.Builder.addApi. The stand-in client serves every API, so the name is not kept. */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public Api(String name) {
    }

    public interface ApiOptions {

        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
