// Stand-in for Google Play services Drive (play-services-drive, not served; the Drive Android API
// is shut down): each account's Drive is a local folder, files/drive/<account name>.
package com.google.android.gms.drive;

import android.accounts.Account;
import android.content.Context;

import java.io.File;

public final class Drive {
    private Drive() {
    }

    public static DriveResourceClient getDriveResourceClient(Context context, Account account) {
        return new DriveResourceClient(new File(new File(context.getFilesDir(), "drive"), account.name));
    }
}
