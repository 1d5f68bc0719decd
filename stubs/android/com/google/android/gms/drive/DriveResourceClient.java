// Stand-in for Google Play services Drive (play-services-drive, not served): the file operations on
// the account's local folder. New contents are written to a temporary file and take the file's
// place on createFile or commitContents. Every task is already complete when returned.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DriveResourceClient {
    private final File root;

    DriveResourceClient(File root) {
        this.root = root;
    }

    public Task<DriveFolder> getRootFolder() {
        root.mkdirs();
        return Tasks.forResult(new DriveFolder(root));
    }

    public Task<DriveContents> createContents() {
        try {
            root.mkdirs();
            return Tasks.forResult(new DriveContents(File.createTempFile("contents", ".tmp", root), null));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Only the title is used, as the file name, and mime type and starring are not kept; a second
     * file with the same title replaces the first, where Drive keeps both as separate files.
     */
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        File target = new File(parent.folder, changeSet.title);
        if (!contents.pending.renameTo(target)) {
            return Tasks.forException(new IOException("Cannot create " + target));
        }
        return Tasks.forResult(new DriveFile(new DriveId(target.getPath())));
    }

    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        File target = new File(file.getDriveId().resourceId);
        if (!target.isFile()) {
            return Tasks.forException(new FileNotFoundException(target.getPath()));
        }
        try {
            File pending = openMode == DriveFile.MODE_READ_ONLY ? null
                    : File.createTempFile("contents", ".tmp", target.getParentFile());
            return Tasks.forResult(new DriveContents(pending, target));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changeSet) {
        if (contents.pending == null || !contents.pending.renameTo(contents.file)) {
            return Tasks.forException(new IOException("Cannot commit " + contents.file));
        }
        return Tasks.forResult(null);
    }
}
