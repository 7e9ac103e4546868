/* Stand-in for the Google Drive Android API's DriveContents: the bytes of a file of the local Drive stand-in, opened to read or to write. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {

    /** The stream to read, or null when the contents were opened to write. */
    InputStream getInputStream();

    /** The stream to write, or null when the contents were opened to read. */
    OutputStream getOutputStream();

    /** Saves what was written over the opened file, renaming it when the change set has a title. */
    PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet);
}
