package gmin.app.hlpbtn.free.rmd;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;

import gmin.app.hlpbtn.free.R;
import gmin.app.hlpbtn.free.ConfigStore;
import gmin.app.lib.modcsappcommon.WakeLockHelper;

/**
 * Repeats the alarm tone from a single worker thread for as long as the shared "alen" preference
 * stays true. A static partial wake lock is held while the loop runs.
 */
public class AlarmAudioService extends Service {

	// ============================================================
	// static fields
	
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * -1 means no volume is saved, so there is nothing to restore. The field is static and shared
	 * by the completion listener and the error path.
	 */
	static int savedVolume = -1;
	
	public static String getWakeLockTag(){
		return "hlb:lt:" + "ALS643k93aU";
	}
	
	// ============================================================
	// non-static fields
	
	MediaPlayer mediaPlayer = null;
	Thread worker;

	// -------------- AudioBinder -----------------------------------

	public class AudioBinder extends Binder {


	}

	private final IBinder binder = new AudioBinder();

	// ============================================================
	// private functions

	public static void acquireWakeLock(Context ctx) {
		// A new lock is created only when none is held. Calls from ReminderService and from the
		// worker therefore do not stack locks.
		if (wakeLock == null || wakeLock.isHeld() == false)
			wakeLock = new WakeLockHelper().acquire(ctx, getWakeLockTag());
	}

	/**
	 * In normal ringer mode this plays uriStr once at the configured volume. In vibrate mode it
	 * gives one 350 ms pulse, and in silent mode it does nothing. A null or blank uriStr plays
	 * nothing.
	 */
	private synchronized void playAlarmSound(String uriStr) { // played in the worker thread
		
		int mode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
		switch (mode) {
		case AudioManager.RINGER_MODE_NORMAL :
			if (mediaPlayer == null)
				mediaPlayer = new MediaPlayer();
			else if (mediaPlayer.isPlaying())
				break; // the earlier play still runs and restores the volume when it ends
			ContentValues cv = ConfigStore.loadAllConfig(getApplicationContext());
			if (uriStr != null && uriStr.trim().length() != 0) { 
				int sysSvc_notifVol = cv.getAsInteger(getApplicationContext().getString(R.string.appCfg_rescueAlertVolume));
				Uri uri = Uri.parse(uriStr);
				// Cleared before the try, so a failure before getStreamVolume does not restore a
				// value left by an earlier play.
				savedVolume = -1; // init for check below
				try {
					// save the current media sound level 3
					AudioManager audioSvc = (AudioManager) getSystemService(AUDIO_SERVICE);
					savedVolume = audioSvc.getStreamVolume(AudioManager.STREAM_MUSIC); // 3

					// set the media sound level to the configured value
					audioSvc.setStreamVolume(AudioManager.STREAM_MUSIC, sysSvc_notifVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE); // 3

					mediaPlayer.setDataSource(
						getApplicationContext(),
						uri
					);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mediaplayer) {
							synchronized (AlarmAudioService.this) {
							// restore the savedVolume
							if (savedVolume != -1) {
								AudioManager aSvc = (AudioManager) getSystemService(AUDIO_SERVICE);
								aSvc.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE); // 3
							}
							// The player is released and nulled so the next playAlarmSound builds
							// a fresh one.
							mediaPlayer.reset();
							mediaPlayer.release();
							mediaPlayer = null;
							}
						}});
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (Exception ignore) {
					// On any failure the music stream goes back to its saved level, and the
					// failed player is dropped so the next pass builds a fresh one.
					if (savedVolume != -1) {
						((AudioManager) getSystemService(AUDIO_SERVICE))
						.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE); // 3
					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
			break;
		case AudioManager.RINGER_MODE_SILENT : // silent
			break;
		case AudioManager.RINGER_MODE_VIBRATE : // vibrate
			Vibrator vibr = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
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
	}

	public static void releaseWakeLock(Context ctx) {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				new WakeLockHelper().release(ctx, wakeLock);
				wakeLock = null;
			}
		}
	}

	// ============================================================
	// Override methods

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				new WakeLockHelper().release(getApplicationContext(), wakeLock);
				wakeLock = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents without the "rtus" tone extra start no worker, nor does the null intent of a
		// sticky restart.
		if (intent == null || intent.hasExtra("rtus") == false)
			return super.onStartCommand(intent, flags, startId);
		final String toneUri = intent.getStringExtra("rtus");
		// Only one worker runs at a time. A start while it is alive is a no-op.
		if (worker != null && worker.isAlive() == true)
			return super.onStartCommand(intent, flags, startId);
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				acquireWakeLock(getApplicationContext());
				// read the alert period
				String rrp = ConfigStore.getConfigValue(getApplicationContext(), 
						getApplicationContext().getString(R.string.appCfg_rescueAlertPeriodMs));
				// The stored value must be a decimal millisecond count.
				long periodMs = Long.parseLong(rrp); // ms, a period to play the message
				SharedPreferences sp = getSharedPreferences(getApplicationContext().getPackageName(),
						Context.MODE_PRIVATE);
				boolean enableAlarm = sp.getBoolean("alen", false);
				while (enableAlarm) {
					playAlarmSound(toneUri);

					// wait for the period unless the alarm gets disabled
					final long beginMs = System.currentTimeMillis();
					// Each pass sleeps a full period before re-reading "alen". A disable is
					// noticed up to one period late, e.g. up to 5 s when periodMs is 5000.
					while (enableAlarm && System.currentTimeMillis() < beginMs + periodMs) {
						try {
							Thread.sleep(periodMs);
						} catch (Exception ignore) {
						}
						enableAlarm = sp.getBoolean("alen", false);
					}
				} // enableAlarm

				// Reached only once "alen" reads false.
				releaseWakeLock(getApplicationContext());
					

			}
		});
		worker.start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

}
