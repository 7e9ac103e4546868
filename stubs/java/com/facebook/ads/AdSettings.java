/* Stand-in for Facebook Audience Network (not loadable on the JVM): every ad load reports an error, as with no fill. */
package com.facebook.ads;

public class AdSettings {

    /** Test devices only matter to the real ad server, so this does nothing. */
    public static void addTestDevice(String deviceIdHash) {
    }
}
