/*
 * Plays a sound URI once on the music stream at a requested level, and puts the stream back to its
 * earlier level when playback completes or fails. One MediaPlayer is created in the constructor
 * and reused: playSound resets it before each use, and the completion listener resets it again. In
 * vibrate mode it vibrates for 350 ms instead, and in silent mode it does nothing.
 */
package gmin.app.hlpbtn.free.rmd;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

public class AlertSoundPlayer {

	MediaPlayer player = null;

	Context context;
	MediaPlayer.OnCompletionListener completionListener;
	int fallbackVolume = 4;
	/**
	 * Captured only while still -1 and never set back to -1 in this class. The level from before
	 * the first call is therefore kept, so later calls do not record an already raised level as
	 * the original.
	 */
	int savedVolume = -1;
	
	public AlertSoundPlayer(final Context ctx) {
		completionListener = new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mediaPlayer) {
				// to avoid an IllegalStateException
				try {
					// The reset is wrapped in try because calling reset on a player in an
					// unexpected state can throw.
					player.reset();
				}
				catch (Exception ignore){
					
				}
				AudioManager audioSvc = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				int mode = audioSvc.getRingerMode();
				switch (mode) {
				// Normal mode and any unknown ringer value both restore the level. The two quiet
				// modes leave it alone, because playSound never raised it in those modes.
				default: // AudioManager.RINGER_MODE_NORMAL
					if (savedVolume != -1) {
						audioSvc.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					}
					break;
				case AudioManager.RINGER_MODE_SILENT :
				case AudioManager.RINGER_MODE_VIBRATE :
					break;
				}
			}};
		context = ctx;
		player = new MediaPlayer();
	}

	public void playSound(int volume, String uriPath) {

		if (uriPath == null)
			return;

		AudioManager audioSvc = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int mode = audioSvc.getRingerMode();

		boolean launchAudio = true;
		switch (mode) {
		case AudioManager.RINGER_MODE_NORMAL :
			break;
		case AudioManager.RINGER_MODE_SILENT :
			launchAudio = false;
			break;
		case AudioManager.RINGER_MODE_VIBRATE :
			launchAudio = false;
			// vibrate
			Vibrator vibr = ((Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
			if (vibr == null)
				break;
			if (vibr.hasVibrator() == true) {
				try {
					vibr.vibrate(350);
				} catch (Exception excp) {
				} // devices without vibrator
			}
			break;
		}
		
		if (launchAudio) {
			
			Uri uri = Uri.parse(uriPath);
			player.reset();
			player.setOnCompletionListener(completionListener);

			// save the current sound level
			if (savedVolume == -1)
				savedVolume = audioSvc.getStreamVolume(AudioManager.STREAM_MUSIC);

			// set the requested sound level 
			audioSvc.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			try {
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(context, uri);
				player.setVolume(volume, volume);
				player.prepare();
				player.start();
			} catch (Exception ignore) {
				// On any failure the stream returns to the saved level. The player is left as it
				// is, and the next call's reset clears it.
				if (savedVolume != -1) {
					audioSvc.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
			}
		}
	} // playSound

}
