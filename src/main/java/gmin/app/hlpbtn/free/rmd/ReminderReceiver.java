/*
 * On a broadcast with action "BE", clears "alen" so that both alarm worker loops end after their
 * current wait. It then releases each service's static wake lock and stops both services. Any
 * other action, or a null action, changes nothing.
 */
package gmin.app.hlpbtn.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReminderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		
		if (intent.getAction() != null && intent.getAction().equals("BE")) {
			spe.putBoolean("alen", false);
			spe.commit();

			Intent intent2 = null;

			// stop the audio alarm
			AlarmAudioService.releaseWakeLock(context);
			intent2 = new Intent(context, AlarmAudioService.class);
			context.stopService(intent2);
			
			// stop the flash alarm
			AlarmFlashService.releaseWakeLock(context);
			intent2 = new Intent(context, AlarmFlashService.class);
			context.stopService(intent2);
		}
	}

}
