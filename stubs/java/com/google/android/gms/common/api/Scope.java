/* Stand-in for Google Play services' Scope: an OAuth scope passed to GoogleApiClient.Builder.addScope. The stand-in client grants every scope, so the name is not kept. */
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
