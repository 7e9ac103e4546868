/* Stand-in for the Google Drive Android API's Metadata: a snapshot of a local Drive item's title, MIME type, id and parent. */
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Collections;

public class Metadata {

    private final String title;
    private final String mimeType;
    private final DriveId driveId;
    private final DriveId parentId;

    Metadata(String title, String mimeType, DriveId driveId, DriveId parentId) {
        this.title = title;
        this.mimeType = mimeType;
        this.driveId = driveId;
        this.parentId = parentId;
    }

    public String getTitle() {
        return title;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /** Reads the fields that the query filters use: title, mimeType, trashed (never, here) and parents. */
    @SuppressWarnings("unchecked")
    public <T> T get(MetadataField<T> field) {
        switch (field.getName()) {
            case "title":
                return (T) title;
            case "mimeType":
                return (T) mimeType;
            case "trashed":
                return (T) Boolean.FALSE;
            case "parents":
                return (T) Collections.singletonList(parentId);
            // In this stub any other field gives null, whereas the Drive API's Metadata returns
            // the item's stored value for fields such as starred or the modified date.
            default:
                return null;
        }
    }
}
