/*
 * Answers the storage question by delegating to a new StorageUtils on each call, and holds no
 * state of its own.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;

/**
 * Tells whether the external storage can hold the app's files.
 */
public class StorageCheck {

    public boolean isStorageReady(Context context) {
        return new StorageUtils().isExternalStorageWritable(context);
    }
}
