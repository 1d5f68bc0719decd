// Stand-in for Google Play services Drive (play-services-drive, not served): a folder of the local
// Drive.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFolder {
    final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }
}
