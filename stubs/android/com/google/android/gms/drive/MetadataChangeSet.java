// Stand-in for Google Play services Drive (play-services-drive, not served): the metadata of a new
// file; its title is the file's name in the local folder.
package com.google.android.gms.drive;

public class MetadataChangeSet {
    final String title;
    final String mimeType;
    final boolean starred;

    MetadataChangeSet(String title, String mimeType, boolean starred) {
        this.title = title;
        this.mimeType = mimeType;
        this.starred = starred;
    }

    public static class Builder {
        private String title = "";
        private String mimeType = "";
        private boolean starred = false;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            this.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType, starred);
        }
    }
}
