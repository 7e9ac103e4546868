/* The local Drive behind the Drive stand-in: every item is a real file or folder under the app's files dir, "drive/" being the root folder. Calls finish at once; a client that is not connected, a missing item or a bad title gives a failed status. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class LocalDrive implements DriveApi {

    private static final int SUCCESS = 0;
    private static final int ERROR = 1;

    private static File root(GoogleApiClient client) {
        // Items live under the app's own files dir, so clearing the app's data deletes them,
        // unlike files kept in Drive.
        File root = new File(client.getContext().getFilesDir(), "drive");
        root.mkdirs();
        return root;
    }

    /** Written bytes wait here until they are committed; it sits beside the root, so renaming moves them. */
    private static File newTempFile(GoogleApiClient client) throws IOException {
        File dir = new File(client.getContext().getFilesDir(), "drive-tmp");
        dir.mkdirs();
        return File.createTempFile("contents", ".tmp", dir);
    }

    private static Metadata metadataOf(File file) {
        String mimeType = DriveFolder.MIME_TYPE;
        if (!file.isDirectory()) {
            // The type is guessed from the file name alone; the library keeps the MIME type set in
            // the change set at creation.
            mimeType = URLConnection.guessContentTypeFromName(file.getName());
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
        }
        return new Metadata(file.getName(), mimeType, new DriveId(file), new DriveId(file.getParentFile()));
    }

    private static boolean isValidTitle(String title) {
        // Titles with a slash, ".", or ".." are refused because they would point outside the
        // folder on disk; Drive itself accepts slashes in titles.
        return title != null && !title.isEmpty() && !title.contains("/") && !title.equals(".") && !title.equals("..");
    }

    @SuppressWarnings("unchecked")
    private static <R extends Result> PendingResult<R> result(int statusCode, Object value) {
        // Outcome implements every result type of the Drive API.
        return PendingResults.immediatePendingResult((R) new Outcome(statusCode, value));
    }

    @Override
    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        if (!client.isConnected()) {
            return result(ERROR, null);
        }
        List<Metadata> found = new ArrayList<>();
        collect(root(client), query.getFilter(), found);
        return result(SUCCESS, new MetadataBuffer(found));
    }

    private static void collect(File folder, Filter filter, List<Metadata> found) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            Metadata metadata = metadataOf(child);
            if (filter.matches(metadata)) {
                found.add(metadata);
            }
            if (child.isDirectory()) {
                collect(child, filter, found);
            }
        }
    }

    @Override
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new Resource(root(client));
    }

    @Override
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        if (!client.isConnected()) {
            return result(ERROR, null);
        }
        try {
            return result(SUCCESS, new Contents(null, newTempFile(client)));
        } catch (IOException e) {
            return result(ERROR, null);
        }
    }

    /** One result type for every Drive call; each caller reads the getter of its own type. */
    static final class Outcome implements MetadataBufferResult, DriveContentsResult, DriveResource.MetadataResult,
            DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult {

        private final Status status;
        private final Object value;

        Outcome(int statusCode, Object value) {
            this.status = new Status(statusCode);
            this.value = value;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public MetadataBuffer getMetadataBuffer() {
            // A failed query gives an empty buffer, so callers that skip the status check just find nothing.
            return value instanceof MetadataBuffer ? (MetadataBuffer) value : new MetadataBuffer(new ArrayList<Metadata>());
        }

        @Override
        public DriveContents getDriveContents() {
            return (DriveContents) value;
        }

        @Override
        public Metadata getMetadata() {
            return (Metadata) value;
        }

        @Override
        public DriveFolder getDriveFolder() {
            return (DriveFolder) value;
        }

        @Override
        public DriveFile getDriveFile() {
            return (DriveFile) value;
        }
    }

    /** A file or folder on disk. */
    static final class Resource implements DriveFile, DriveFolder {

        private final File file;

        Resource(File file) {
            this.file = file;
        }

        @Override
        public DriveId getDriveId() {
            return new DriveId(file);
        }

        @Override
        public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
            if (!client.isConnected() || !file.exists()) {
                return result(ERROR, null);
            }
            return result(SUCCESS, metadataOf(file));
        }

        @Override
        public PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, MetadataChangeSet changeSet) {
            if (!client.isConnected() || !file.exists()) {
                return result(ERROR, null);
            }
            File renamed = rename(file, changeSet);
            return renamed == null ? result(ERROR, null) : result(SUCCESS, metadataOf(renamed));
        }

        @Override
        public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
            if (!client.isConnected() || !file.isDirectory() || !isValidTitle(changeSet.getTitle())) {
                return result(ERROR, null);
            }
            File folder = new File(file, changeSet.getTitle());
            if (!folder.isDirectory() && !folder.mkdir()) {
                return result(ERROR, null);
            }
            return result(SUCCESS, new Resource(folder));
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
            if (!client.isConnected() || !file.isDirectory() || !isValidTitle(changeSet.getTitle())) {
                return result(ERROR, null);
            }
            File target = new File(file, changeSet.getTitle());
            if (target.isDirectory()) {
                return result(ERROR, null);
            }
            try {
                if (contents instanceof Contents) {
                    if (!((Contents) contents).saveTo(target)) {
                        return result(ERROR, null);
                    }
                } else {
                    new FileOutputStream(target).close();
                }
            } catch (IOException e) {
                return result(ERROR, null);
            }
            return result(SUCCESS, new Resource(target));
        }

        @Override
        public PendingResult<DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
            // The progress listener is never called; the library reports download progress to it.
            if (!client.isConnected() || !file.isFile()) {
                return result(ERROR, null);
            }
            try {
                // Any mode but MODE_WRITE_ONLY opens to read; the library's MODE_READ_WRITE has no
                // counterpart here.
                if (mode == MODE_WRITE_ONLY) {
                    return result(SUCCESS, new Contents(file, newTempFile(client)));
                }
                return result(SUCCESS, new Contents(file, null));
            } catch (IOException e) {
                return result(ERROR, null);
            }
        }
    }

    /** Gives the file its new title, when the change set has one; null when that cannot be done. */
    private static File rename(File file, MetadataChangeSet changeSet) {
        if (changeSet == null || changeSet.getTitle() == null || changeSet.getTitle().equals(file.getName())) {
            return file;
        }
        File renamed = new File(file.getParentFile(), changeSet.getTitle());
        // Any existing item of the new title blocks the rename, where Drive would let both share
        // it.
        if (!isValidTitle(changeSet.getTitle()) || renamed.exists() || !file.renameTo(renamed)) {
            return null;
        }
        return renamed;
    }

    /** Read contents stream from the file; write contents go to a temporary file until saved. */
    static final class Contents implements DriveContents {

        private final File file;
        private final File temp;
        private final InputStream input;
        private final OutputStream output;

        /** With temp null the contents read file; otherwise they write temp, and file (null for new contents) is what commit replaces. */
        Contents(File file, File temp) throws IOException {
            this.file = file;
            this.temp = temp;
            this.input = temp == null ? new FileInputStream(file) : null;
            this.output = temp == null ? null : new FileOutputStream(temp);
        }

        @Override
        public InputStream getInputStream() {
            return input;
        }

        @Override
        public OutputStream getOutputStream() {
            return output;
        }

        @Override
        public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
            if (!client.isConnected() || file == null || temp == null) {
                return PendingResults.immediatePendingResult(new Status(ERROR));
            }
            File target = rename(file, changeSet);
            try {
                if (target == null || !saveTo(target)) {
                    return PendingResults.immediatePendingResult(new Status(ERROR));
                }
            } catch (IOException e) {
                return PendingResults.immediatePendingResult(new Status(ERROR));
            }
            return PendingResults.immediatePendingResult(new Status(SUCCESS));
        }

        /** Moves the written bytes to target, replacing it. */
        boolean saveTo(File target) throws IOException {
            if (temp == null) {
                return false;
            }
            output.close();
            return temp.renameTo(target);
        }
    }
}
