/* Stand-in for the Google Drive Android API's SearchableCollectionMetadataField: a field holding several values (such as the parents), for Filters.in. */
package com.google.android.gms.drive.metadata;

import java.util.Collection;

public interface SearchableCollectionMetadataField<T> extends MetadataField<Collection<T>> {
}
