/* Stand-in for Google Play services' PendingResults: makes a PendingResult whose result is already there. */
package com.google.android.gms.common.api;

public final class PendingResults {

    private PendingResults() {
    }

    public static <R extends Result> PendingResult<R> immediatePendingResult(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await() {
                return result;
            }
        };
    }
}
