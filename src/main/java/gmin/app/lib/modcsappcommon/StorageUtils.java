/*
 * Compares the current external storage state with MEDIA_MOUNTED, so read-only, removed or shared
 * storage all report false.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.os.Environment;

/**
 * External storage checks.
 */
public class StorageUtils {

    /**
     * True when the external storage is mounted for reading and writing.
     */
    public boolean isExternalStorageWritable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
