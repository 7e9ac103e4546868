/* Stand-in for the Google Drive Android API (not served): Drive.DriveApi keeps the files and folders in the app's files dir under "drive/", so what is uploaded can be found by query and downloaded again. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api API = new Api("Drive.API");

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    public static final DriveApi DriveApi = new LocalDrive();

    private Drive() {
    }
}
