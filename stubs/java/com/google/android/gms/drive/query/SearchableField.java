/* Stand-in for the Google Drive Android API's SearchableField: the metadata fields that the app's queries filter on. */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.metadata.SearchableCollectionMetadataField;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

/**
 * Defines only four of the Drive API's searchable fields; others that the library has, such as
 * STARRED and MODIFIED_DATE, are missing from this stub.
 */
public class SearchableField {

    public static final SearchableMetadataField<String> TITLE = new SearchableMetadataField<String>() {
        @Override
        public String getName() {
            return "title";
        }
    };

    public static final SearchableMetadataField<String> MIME_TYPE = new SearchableMetadataField<String>() {
        @Override
        public String getName() {
            return "mimeType";
        }
    };

    public static final SearchableMetadataField<Boolean> TRASHED = new SearchableMetadataField<Boolean>() {
        @Override
        public String getName() {
            return "trashed";
        }
    };

    public static final SearchableCollectionMetadataField<DriveId> PARENTS = new SearchableCollectionMetadataField<DriveId>() {
        @Override
        public String getName() {
            return "parents";
        }
    };
}
