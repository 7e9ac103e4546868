/* Stand-in for the Google Drive Android API's MetadataChangeSet: the title to give a local Drive item. The local Drive tells folders from files itself, so the MIME type is not kept. */
package com.google.android.gms.drive;

public final class MetadataChangeSet {

    private final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {

        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
