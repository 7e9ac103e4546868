/* Stand-in for the Google Drive Android API's DriveId: names a file or folder of the local Drive stand-in by its place on disk. */
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    final File file;

    DriveId(File file) {
        this.file = file.getAbsoluteFile();
    }

    /**
     * Gives the absolute path, not the library's opaque id string.
     */
    public String encodeToString() {
        return file.getPath();
    }

    public DriveFile asDriveFile() {
        return new LocalDrive.Resource(file);
    }

    public DriveFolder asDriveFolder() {
        return new LocalDrive.Resource(file);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DriveId && ((DriveId) other).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
