// Stand-in for androidx.core's NotificationCompat: its Builder hands on to the framework's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context context, String channelId) {
            b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }

        public Builder setLargeIcon(Bitmap icon) { b.setLargeIcon(icon); return this; }

        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }

        public Builder setSound(Uri sound, int streamType) { b.setSound(sound, streamType); return this; }

        public Builder setPriority(int priority) { b.setPriority(priority); return this; }

        public Builder setFullScreenIntent(PendingIntent intent, boolean highPriority) { b.setFullScreenIntent(intent, highPriority); return this; }

        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }

        public Builder setDeleteIntent(PendingIntent intent) { b.setDeleteIntent(intent); return this; }

        public Builder setAutoCancel(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }

        public Notification build() { return b.build(); }
    }
}
