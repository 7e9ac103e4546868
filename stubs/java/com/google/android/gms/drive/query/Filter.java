/* Stand-in for the Google Drive Android API's query Filter. matches is the stand-in's own: the local Drive asks each item's metadata through it. */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {

    boolean matches(Metadata metadata);
}
