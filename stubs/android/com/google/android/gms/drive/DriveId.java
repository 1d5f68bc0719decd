// Stand-in for Google Play services Drive (play-services-drive, not served): the id of a file of the
// local Drive, which is its path.
package com.google.android.gms.drive;

public class DriveId {
    final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String encodeToString() {
        return "DriveId:" + resourceId;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }
}
