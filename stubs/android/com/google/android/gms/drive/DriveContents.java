// Stand-in for Google Play services Drive (play-services-drive, not served): the contents of a file
// in the local folder; writes go to a temporary file until they are committed.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    final File pending;
    final File file;

    DriveContents(File pending, File file) {
        this.pending = pending;
        this.file = file;
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(pending);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
