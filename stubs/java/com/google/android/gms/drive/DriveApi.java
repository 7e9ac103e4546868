/* Stand-in for the Google Drive Android API's DriveApi; LocalDrive implements it over a local folder. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

public interface DriveApi {

    /** Finds every file and folder, at any depth, that matches the query. */
    PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query);

    DriveFolder getRootFolder(GoogleApiClient client);

    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client);

    interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }
}
