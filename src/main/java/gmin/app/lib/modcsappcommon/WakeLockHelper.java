/*
 * Wraps PowerManager partial wake locks, which keep the CPU running while the screen may turn off;
 * acquire holds the lock with no timeout, so the caller owns it until it passes the lock to
 * release.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.os.PowerManager;

/**
 * Acquires and releases partial wake locks.
 */
public class WakeLockHelper {

    /**
     * Returns a held partial wake lock with the given tag.
     */
    public PowerManager.WakeLock acquire(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        lock.acquire();
        return lock;
    }

    public void release(Context context, PowerManager.WakeLock lock) {
        lock.release();
    }
}
