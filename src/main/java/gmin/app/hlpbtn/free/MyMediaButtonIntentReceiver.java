/*
 * Turns a media-button broadcast into a help request. After a 2 s debounce it opens the alert
 * dialog, but only when the stored run mode is 2 and the run state is not 0.
 */
package gmin.app.hlpbtn.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MyMediaButtonIntentReceiver extends BroadcastReceiver {

	static long lastPressTime = 0;

	private void handlePress(Context con) {
		
		if (System.currentTimeMillis() - lastPressTime < 2000) {
			return;
		}
		// The time is stored before the mode checks, so a press ignored for its mode still starts
		// a new 2 s window. With presses at 0, 1500 and 2100 ms, the second is dropped without
		// updating the time, so the third passes.
		lastPressTime = System.currentTimeMillis();

		if (Integer.parseInt(ConfigStore.getConfigValue(con,
				con.getResources().getString(R.string.appCfg_runMode))) != 2) { // Not SENDER
			return;
		}

		if (Integer.parseInt(ConfigStore.getConfigValue(con,
				con.getResources().getString(R.string.appCfg_runState))) == 0) { // SENDER IS OFF
			return;
		}

		Intent alarmActIntent = new Intent(con.getApplicationContext(),
				FireAlertOrShowAckDialogActivity.class);
		// NEW_TASK is required to start an activity from a receiver context; CLEAR_TASK clears any
		// existing task for the dialog first.
		alarmActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		alarmActIntent.putExtra("md", new Integer(2));

		con.startActivity(alarmActIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // Called before the key event is read, so every media-button broadcast counts,
            // whatever its key code.
            handlePress(context.getApplicationContext());

            KeyEvent event = (KeyEvent) intent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (KeyEvent.KEYCODE_MEDIA_PLAY != event.getKeyCode()
                    && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN) {
                event.getKeyCode();
            }
		}
	}

}
