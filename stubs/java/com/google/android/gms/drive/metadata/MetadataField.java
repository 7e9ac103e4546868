/* Stand-in for the Google Drive Android API's MetadataField: a named metadata value, read with Metadata.get. */
package com.google.android.gms.drive.metadata;

public interface MetadataField<T> {

    String getName();
}
