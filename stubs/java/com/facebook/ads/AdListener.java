/* Stand-in for Facebook Audience Network (not loadable on the JVM): every ad load reports an error, as with no fill. */
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
