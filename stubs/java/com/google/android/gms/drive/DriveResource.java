/* Stand-in for the Google Drive Android API's DriveResource: a file or folder of the local Drive stand-in. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveResource {

    DriveId getDriveId();

    PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

    /** Renames the item when the change set has a title. */
    PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, MetadataChangeSet changeSet);

    interface MetadataResult extends Result {
        Metadata getMetadata();
    }
}
