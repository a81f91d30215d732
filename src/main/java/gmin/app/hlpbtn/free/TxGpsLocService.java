/*
 * Starts and stops one shared GpsLocationThread in response to intents with action "ST" or "RM".
 * On API 26 and later, each intent first creates a silent notification channel and puts the
 * service in the foreground with notification 19. "ST" ends any existing thread and waits for it,
 * then starts a new one for the number in the "tn" extra. "RM" asks the current thread to stop.
 * The thread is kept in a static field, so it outlives each intent.
 */
package gmin.app.hlpbtn.free;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class TxGpsLocService extends IntentService { 

    Context appContext = null;

    private IntentFilter actionFilter = new IntentFilter();
    static GpsLocationThread gpsThread;

    public TxGpsLocService() {
        // setIntentRedelivery(true) makes the system redeliver the intent if the process is killed
        // before onHandleIntent returns.
        super("XTPGH");

        actionFilter.addAction("ST");
        actionFilter.addAction("RM");
        this.setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so appContext is set by the time intents
        // arrive.
        appContext = getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The app name serves as both the channel id and the notification title.
            String CHANNEL_ID = appContext.getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID + "-" + appContext.getString(R.string.text_Location).replace(":", ""), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(false);
            // The channel sound is null, so the channel is silent.
            notificationChannel.setSound(null, new AudioAttributes.Builder().
                    setUsage(AudioAttributes.USAGE_NOTIFICATION).
                    setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());

            NotificationManagerCompat.from(appContext).createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                    .setContentTitle(CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stbar_bgtask_empty);
            startForeground(19, builder.setSound(null, AudioManager.STREAM_NOTIFICATION).
                    setContentText(CHANNEL_ID + "-" + appContext.getString(R.string.text_Location).replace(":", "")).build());
        }

        String action = intent.getAction();
        if (action.equals("ST")) {
            if (appContext == null)
                return;
            // Without a "tn" extra, nothing is started.
            if (gpsThread==null) {
                if (intent.hasExtra("tn")) {
                    gpsThread = new GpsLocationThread(appContext, intent.getStringExtra("tn"));
                }
            } else {
                // Interrupts the thread, then polls every 100 ms until it ends. This blocks the
                // service's worker, so later intents wait in the queue.
                if (gpsThread.isAlive())
                    gpsThread.interrupt();
                while (gpsThread.isAlive()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {}
                }
                if (intent.hasExtra("tn")) {
                    gpsThread = new GpsLocationThread(appContext, intent.getStringExtra("tn"));
                } else {
                    gpsThread = null; // the old thread has ended and cannot be started again
                }
            }
            // A finished Thread cannot be restarted, so only a newly built thread reaches start
            // here.
            if (gpsThread != null)
                gpsThread.start();
        } else
        if (action.equals("RM")) {
            // gpsThread is not cleared here, so a later "ST" waits for this thread to end.
            if (gpsThread != null)
                gpsThread.requestStop();
        }
    }
}
