/*
 * Handles queued intents one at a time on the IntentService worker thread, choosing the work by
 * action. "BT" sets "alen" true and starts AlarmAudioService with the "rtus" tone. It also starts
 * AlarmFlashService when bit 1 of featureFlags is set and the device has a flash. "BSP" clears the
 * flags and "alen" and stops both services, while "BA" and "AT" do nothing. On Android O and
 * later, every intent first moves the service to the foreground with a silent notification.
 */
package gmin.app.hlpbtn.free.rmd;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.hlpbtn.free.R;

public class ReminderService extends IntentService {

	// ================================================================
	// static fields

	private static int featureFlags = 0;

	private static PowerManager.WakeLock wakeLock = null;
	
	// non-static fields
	// -------------------------------------------------------------------------------
	
	Context appContext;
	
	private IntentFilter actionFilter = new IntentFilter();
	
	// ================================================================
	// Constructor
	

	public ReminderService() {
		// IntentService uses this name for its worker thread.
		super("XTRH");
		actionFilter.addAction("ST");
		actionFilter.addAction("RM");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so appContext is set whenever intents are
		// handled.
		appContext = getApplicationContext();
	}

	// ============================================================
	// Intent handling

	@Override
	protected void onHandleIntent(Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = appContext.getString(R.string.app_name);
			String CHANNEL_NAME = CHANNEL_ID + "-" + appContext.getString(R.string.text_Remind).replace(":", "");//reminder
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setShowBadge(false);
			// A null sound URI gives the channel no notification sound.
			channel.setSound(null, new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build()
					);
			NotificationManagerCompat nmgr = NotificationManagerCompat.from(appContext);
			// Creating a channel whose ID already exists does not add a second channel, so
			// repeating this for every intent is harmless.
			nmgr.createNotificationChannel(channel);

			Notification notification = new NotificationCompat.Builder(appContext, CHANNEL_ID)
			.setContentTitle(CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_stbar_hlp_on)
			.setSound(null, AudioManager.STREAM_NOTIFICATION)
			.setContentText(CHANNEL_ID + "-" + appContext.getString(R.string.text_Remind).replace(":", "")) //reminder
			.build();
			// startForeground needs a non-zero notification id. The same id 1 is reused for every
			// intent.
			startForeground(1, notification);
		}

		String callFrom = intent.getAction();
		Context ctx = appContext;
		SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(),
				Context.MODE_PRIVATE);
		
		
		if (callFrom != null && callFrom.equals("BT")) {
			// start the flash only if the flash feature flag is set
			if ((featureFlags & 1) != 0) {
				if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					SharedPreferences.Editor spe = sp.edit();
					// "alen" is written before the service starts, because the worker reads it
					// when it begins and exits at once if it is false.
					spe.putBoolean("alen", true);
					spe.commit();
					
					// The lock is taken here so the CPU stays awake until the service's worker
					// runs. The worker's own acquire then finds the lock held and skips.
					AlarmFlashService.acquireWakeLock(getApplicationContext());
					Intent intent2 = new Intent(ctx, AlarmFlashService.class);
					ctx.startService(intent2); // AlarmFlashService.onStartCommand will be invoked
				}
			}
			String toneStr = intent.getStringExtra("rtus");
			SharedPreferences.Editor spe = sp.edit();
			spe.putBoolean("alen", true);
			spe.commit();

			AlarmAudioService.acquireWakeLock(getApplicationContext());
			Intent intent2 = new Intent(ctx, AlarmAudioService.class);
			// A null tone still sets the extra, so hasExtra is true and the worker starts.
			// playAlarmSound then skips the null URI and plays nothing.
			intent2.putExtra("rtus", toneStr);
			ctx.startService(intent2); // AlarmAudioService.onStartCommand will be invoked
		}
		else if (callFrom != null && callFrom.equals("BSP")) {
			// With the flags at 0, a later "BT" starts only the audio alarm.
			featureFlags = 0;
			SharedPreferences.Editor spe = sp.edit();
			spe.putBoolean("alen", false);
			spe.commit();
			Intent intent2 = new Intent(ctx, AlarmAudioService.class);
			// stopService does not stop the worker threads. They end only once they read "alen" as
			// false after their current sleep.
			ctx.stopService(intent2);
			intent2 = new Intent(ctx, AlarmFlashService.class);
			ctx.stopService(intent2);
		}
		else if (callFrom != null && callFrom.equals("BA")) {
			// nothing to do
		}
		else if (callFrom != null && callFrom.equals("AT")) {
			// nothing to do
		}

	} //onHandleIntent

}
