/* Stand-in for the Google Drive Android API's DriveFile: a file of the local Drive stand-in. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile extends DriveResource {

    /**
     * This value is not the library's, so compare modes by name only.
     */
    int MODE_READ_ONLY = 1;

    int MODE_WRITE_ONLY = 2;

    /** MODE_READ_ONLY gives contents to read; MODE_WRITE_ONLY gives contents whose writes replace the file on commit. */
    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener);

    interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
