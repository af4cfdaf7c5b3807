// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace.converter.file;

import com.yy.grace.Callback;

/** A Callback that also follows a file download; both are asked on the download's thread. */
public interface FileCallback<T> extends Callback<T> {
    /** Bytes written so far, and the total (-1 when unknown). */
    void onProgress(long current, long total);

    /** True stops the download; the partial file is deleted and the call fails. */
    boolean isCancel();
}
