/* Stand-in for Google Play services' PendingResult. The stand-ins finish every call at once, so the result is always ready. */
package com.google.android.gms.common.api;

/**
 * The library's await() throws on the main thread; here it may run anywhere.
 */
public abstract class PendingResult<R extends Result> {

    /** Returns the result; it is always ready, so this never blocks. */
    public abstract R await();
}
