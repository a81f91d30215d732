/*
 * Posts one high-priority, silent notification. Tapping it opens either ActConfig or
 * ReminderAlertAct with the given phone number and optional coordinates, and clearing it
 * broadcasts action "BE" to ReminderReceiver. On Android O and later it first registers a channel
 * named after the app, which notify needs there.
 */
package gmin.app.hlpbtn.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.hlpbtn.free.rmd.ReminderAlertAct;
import gmin.app.hlpbtn.free.rmd.ReminderReceiver;

public class NotificationHelper {
    /**
     * Replaced by the app name on every call before it is used.
     */
    private static String channelId="?";
    public static void showNotification(final Context ctx, String title, String txt, int ico, int a_Id,boolean bConfig, String tn,String dn,String latstr, String lngstr) {
        channelId=ctx.getString(R.string.app_name);
        // Creating a channel that already exists does not reset settings the user has changed on
        // it; at most its name and description are updated.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId,ctx.getString(R.string.app_name),android.app.NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(false);
            // A null sound URI makes the channel silent on O and later.
            notificationChannel.setSound(null,new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            );
            NotificationManagerCompat.from(ctx).createNotificationChannel(notificationChannel);
        }
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(ctx);
        android.content.Intent actIt = new Intent();
        // bConfig opens ActConfig with no extras; otherwise ReminderAlertAct gets rhp 0 and the
        // number as rtn, and latstr and lngstr are added only when both are non-null and
        // non-empty.
        if(bConfig){
            actIt.setClass(ctx, ActConfig.class);
        }
        else{
            actIt=new Intent(ctx, ReminderAlertAct.class);
            actIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            actIt.putExtra("rhp", 0);
            actIt.putExtra("rtn", tn);
            if(latstr!=null && lngstr!=null && !latstr.isEmpty() && !lngstr.isEmpty()) {
                actIt.putExtra("latstr", latstr);
                actIt.putExtra("lngstr", lngstr);
            }
        }
        // FLAG_UPDATE_CURRENT puts this request's extras into an equal pending intent still held
        // by the system.
        PendingIntent actPit = PendingIntent.getActivity(ctx, 0, actIt, PendingIntent.FLAG_UPDATE_CURRENT);

        // Sent when the user clears the notification.
        Intent deleteIntent = new Intent(ctx, ReminderReceiver.class);
        deleteIntent.setAction("BE");
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(),
                0,
                deleteIntent,
                0);
        // Priority 1 is PRIORITY_HIGH, which sets importance on systems without channels; posting
        // again with the same a_Id replaces the earlier notification, and auto-cancel removes it
        // when tapped.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx, channelId)
                        .setSmallIcon(ico)
                        .setLargeIcon(BitmapFactory .decodeResource(ctx.getResources(), R.drawable.app_ico))
                        .setContentTitle(title)
                        .setContentText(txt)
                        .setSound(null, AudioManager.STREAM_NOTIFICATION)
                        .setPriority(1)
                        .setFullScreenIntent(null, true)
                        .setContentIntent(actPit)
                        .setDeleteIntent(deletePendingIntent)
                        .setAutoCancel(true);
        Notification notification = builder.build();
        notificationManager.notify(a_Id, notification);
    }

}
