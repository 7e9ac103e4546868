/* Stand-in for the Google Drive Android API's SearchableMetadataField: a field that query filters can compare. */
package com.google.android.gms.drive.metadata;

public interface SearchableMetadataField<T> extends MetadataField<T> {
}
