package com.yy.base.utils;

import java.io.File;

public class YYFileUtils {

    /** Deletes the file; true when it was deleted. */
    public static boolean delete(File file) {
        // False for null, for a missing file, or for a non-empty directory.
        return file != null && file.delete();
    }
}
