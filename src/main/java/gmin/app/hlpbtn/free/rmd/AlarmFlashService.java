/*
 * Blinks the camera torch on a background thread for as long as the shared-preferences flag "alen"
 * stays true, pausing for the configured alert period between flashes. onStartCommand starts at
 * most one live worker per service instance. That worker takes the static wake lock, reads the
 * period from ConfigStore, then loops: flashTorch, then a wait that re-reads "alen" after each
 * sleep. Only another component writing "alen" false ends the loop, after which the worker
 * releases the wake lock. The lock is static, so other components can acquire or release it
 * without an instance, and onDestroy releases it as well.
 */
package gmin.app.hlpbtn.free.rmd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import gmin.app.hlpbtn.free.R;
import gmin.app.hlpbtn.free.ConfigStore;
import gmin.app.lib.modcsappcommon.WakeLockHelper;

public class AlarmFlashService extends Service {

	// ============================================================
	// static fields
	
	private static PowerManager.WakeLock wakeLock = null;
	static int savedVolume = -1;
	
	public static String getWakeLockTag(){
		return "hlb:lt:" + "ALF743k93aU";
	}
	
	// ============================================================
	// non-static fields
	
	MediaPlayer mediaPlayer = null;
	Thread worker;

	// -------------- FlashBinder -----------------------------------

	public class FlashBinder extends Binder {


	}

	private final IBinder binder = new FlashBinder();

	// ============================================================
	// private functions

	public static void acquireWakeLock(Context ctx) {
		// A new lock is taken only when none is held. ReminderService calls this before starting
		// the service and the worker calls it again, and together they still end up with one lock.
		// A lock that is no longer held gets replaced.
		if (wakeLock == null || wakeLock.isHeld() == false)
			wakeLock = new WakeLockHelper().acquire(ctx, getWakeLockTag());
	}

	/**
	 * Turns the torch on for about 100 ms with the legacy Camera API, or about 150 ms with the
	 * camera2 torch API, then turns it off. The thread busy-waits on the wall clock in between.
	 * Exceptions are swallowed, so one failed flash does not stop the worker loop.
	 */
	private void flashTorch() { // called in the worker thread
		
		long beginMs = System.currentTimeMillis();

		// CameraManager.setTorchMode only exists from Android M (API 23), so older devices switch
		// on torch flash mode with a running preview instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Camera cam = null;
			try {
				cam = Camera.open();
				Camera.Parameters params = cam.getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				cam.setParameters(params);
				cam.startPreview();
				// The 100 ms is measured from beginMs, which is taken before Camera.open. If
				// opening takes 80 ms, the torch is lit for only about 20 ms.
				while (System.currentTimeMillis() - beginMs < 100) {} // a short period to turn on the torch
				cam.stopPreview();
				cam.release();
			}
			catch(Exception excp) {
				// cam is still null when Camera.open itself threw, so only a camera that was
				// actually opened is released.
				if (cam != null)
					cam.release(); // a failed flash frees the camera too
			}
		}
		else {
			if (getApplicationContext().getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH) == false)
				return; // cannot do any flashing
			try {
				CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
				// The first listed camera is used. An empty list throws an index exception, which
				// the catch below absorbs, so no flash happens.
				String cameraId = camManager.getCameraIdList()[0];
				camManager.setTorchMode(cameraId, true);
				while (System.currentTimeMillis() - beginMs < 150) {} // a short period to turn on the torch
				camManager.setTorchMode(cameraId, false);
			}
			catch (Exception excp) {
			}
		} // else
		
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
		// A start request that arrives while the previous worker is alive returns at once, so a
		// second loop is never started.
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
				// The config value must parse as a decimal count of milliseconds. With "5000", one
				// sleep of 5000 ms already passes beginMs + periodMs, so the inner loop runs once
				// and a flash comes about every 5 s plus the flash time.
				long periodMs = Long.parseLong(rrp); // ms, a period between flashes
				SharedPreferences sp = getSharedPreferences(getApplicationContext().getPackageName(),
						Context.MODE_PRIVATE);
				// If "alen" is already false here, the loop body never runs and the wake lock is
				// released straight away.
				boolean enableAlarm = sp.getBoolean("alen", false);
				while (enableAlarm) {
					flashTorch();

					// wait for the period unless the alarm gets disabled
					final long beginMs = System.currentTimeMillis();
					// The loop sleeps a full period before it re-reads "alen", so turning the
					// alarm off takes effect only when the current sleep ends, up to periodMs
					// later. An interrupted sleep is ignored and just leads to the re-check.
					while (enableAlarm && System.currentTimeMillis() < beginMs + periodMs) {
						try {
							Thread.sleep(periodMs);
						} catch (Exception ignore) {
						}
						enableAlarm = sp.getBoolean("alen", false);
					}
				} // enableAlarm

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
