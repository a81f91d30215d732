// Stand-in for androidx.core's ContextCompat: hands on to the framework's Context.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import java.io.File;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }

    /**
     * Always calls the framework method, while androidx falls back to a single getExternalFilesDir
     * result below API 19.
     */
    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
