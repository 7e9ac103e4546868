/* Stand-in for the Google Drive Android API's DriveFolder: a folder of the local Drive stand-in. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Drive lets one folder hold several items of one title; here creating reuses or replaces.
 */
public interface DriveFolder extends DriveResource {

    String MIME_TYPE = "application/vnd.google-apps.folder";

    /** Gives the folder of that title in this folder, making it if it is not there yet. */
    PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet);

    /** Writes the file of that title in this folder, replacing one of the same title; null contents make an empty file. */
    PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents);

    interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }
}
