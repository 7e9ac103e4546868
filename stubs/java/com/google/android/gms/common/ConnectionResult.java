/* Stand-in for Google Play services' ConnectionResult (the Play services app is not on this machine). The stand-in GoogleApiClient always connects, so this is only the type of the failure callback's argument. */
package com.google.android.gms.common;

public class ConnectionResult {
}
