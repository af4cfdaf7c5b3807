package com.yy.base.utils.filestorage;

import android.content.Context;

import java.io.File;

/**
 * Folders under the app's own files folders.
 */
public class FileStorageUtils {
    private static final FileStorageUtils sInstance = new FileStorageUtils();

    private volatile Context mAppContext;

    public static FileStorageUtils getInstance() {
        return sInstance;
    }

    private FileStorageUtils() {}

    public void setAppContext(Context context) {
        mAppContext = context;
    }

    /**
     * The named folder under the app's external files folder when preferExternal is true and that
     * folder is available, else under the internal files folder; created when missing.
     */
    public File getDirAndCreate(boolean preferExternal, String name) {
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // folder is used then. setAppContext must have run first.
        File root = preferExternal ? mAppContext.getExternalFilesDir(null) : null;
        if (root == null) {
            root = mAppContext.getFilesDir();
        }
        File dir = new File(root, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
