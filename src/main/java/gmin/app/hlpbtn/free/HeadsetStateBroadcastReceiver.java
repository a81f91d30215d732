/*
 * Handles headset-plug broadcasts: on a plug-in it asks the AudioManager to make
 * MyMediaButtonIntentReceiver the media-button target again, naming it by component within this
 * package.
 */
package gmin.app.hlpbtn.free;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * When a headset is plugged in, registers MyMediaButtonIntentReceiver again as the media-button
 * receiver, so that the headset's button starts the alert.
 */
public class HeadsetStateBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing state extra defaults to 0, so only an explicit 1 goes on to register.
		if (intent.getIntExtra("state", 0) != 1) return; // unplugged
		AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		manager.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MyMediaButtonIntentReceiver.class.getName()));
	}
}
