/*
 * Runs the help-request dialog in one of two roles read from the stored run mode. As sender it
 * takes the first configured recipient, marks the app as sending, and runs a background countdown
 * with beeps. When that countdown reaches zero without being stopped, it adds a GPS position or
 * starts location tracking, sends a request SMS and reacts to the send result. As receiver it
 * shows the name passed in the intent, starts the reminder service and plays only a short double
 * beep. Back, or cancel in sender mode, clears the countdown's shared running flag before
 * finishing, so no SMS goes out.
 */
package gmin.app.hlpbtn.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import gmin.app.hlpbtn.free.rmd.ReminderService;

import java.util.ArrayList;
import java.util.Locale;

public class FireAlertOrShowAckDialogActivity extends Activity {

	/**
	 * Set when the intent carries gpdm=1. The countdown and GPS step still run, but a hint is
	 * shown instead of sending.
	 */
	private boolean demoMode = false;

	Animation blinkAnimation;
	Activity hostActivity = this;
	DatabaseHelper dbHelper = null;
	ConfigStore settings = null;
	CountdownTask countdownTask = null;
	/**
	 * Created with the activity on the main thread, so runnables posted here, including those from
	 * the background countdown and the send callback, run on the UI thread.
	 */
	Handler handler = new Handler();

	private String targetName = null;
	/**
	 * Value from the tstm extra, where -1 means the extra was absent. Any other value replaces the
	 * header name with a fixed string and starts the countdown at 10 instead of 11.
	 */
	private int triggerTime = -1;
	
	/**
	 * Filled only in sender mode, from the first configured contact. It stays null in receiver
	 * mode and is handed to the countdown task in onStart.
	 */
	String recipientNumber = null;
	String recipientName = null;

	int runMode = -1; // 1 = receiver, 2 = sender
	
	/**
	 * Shared exit for back and the sender's cancel button. Stopping the task first matters: once
	 * running is false the finish step skips the SMS, even if the background loop is mid-sleep. In
	 * receiver mode it also sends RM to the location service before closing.
	 */
	private void dismissAlert() {
		if (countdownTask != null) {
			countdownTask.stopCountdown();
		}
		
		if (runMode == 1) {
			Intent servIntent = new Intent(hostActivity, TxGpsLocService.class);		
			servIntent.setAction("RM");
			ContextCompat.startForegroundService(hostActivity, servIntent);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		DialogUtils.applyDialogTheme(hostActivity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.fire_alert_dlg_act);
		
		if (getIntent() != null) {
			// demo request: no SMS is sent
			if ( getIntent().getIntExtra("gpdm", 0) == 1) {
				this.demoMode = true;
			}
		}
		
		// Touches outside the dialog window pass to the windows behind it instead of being
		// blocked.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		targetName = getIntent().getStringExtra("tn");

		triggerTime = getIntent().getIntExtra("tstm", -1);

		// A missing or non-numeric stored run mode leaves -1, and onCreate then returns before any
		// helper or view state is set up.
		runMode = -1;
		try {
			runMode = Integer.parseInt(ConfigStore.getConfigValue(hostActivity,
					getResources().getString(R.string.appCfg_runMode)));
		} catch(Exception ex) { }

		if (runMode == -1) {
			return;
		}

		settings = new ConfigStore(getApplicationContext());
		dbHelper = new DatabaseHelper(getApplicationContext());

		blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_fade_in_out);

		((ImageView)findViewById(R.id.call_ico_iv)).startAnimation(blinkAnimation);

		if (runMode == 1) { // receiver
			
			((TextView) findViewById(R.id.counter_tv)).setVisibility(View.GONE);

			((ImageView)findViewById(R.id.ok_iv)).startAnimation(blinkAnimation);

			if (triggerTime != -1) {
				targetName = getApplicationContext().getString(R.string.text_MySonJack);
			}
			((TextView) findViewById(R.id.hdr_tv)).setText(targetName);
			((TextView) findViewById(R.id.hdr_tv)).setTextColor(Color.WHITE);

			((Button) findViewById(R.id.cancel_btn)).setTextColor(Color.GREEN);
			((Button) findViewById(R.id.cancel_btn)).setText(hostActivity.getString(R.string.text_Ok));

			findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					FireAlertOrShowAckDialogActivity.this.finish();
				}
			});
	     
			// Sends action BSP to the reminder service as a foreground-service start, which
			// requires that service to call startForeground soon after.
			Intent servIntent = new Intent(getApplicationContext(), ReminderService.class);
			servIntent.setAction("BSP");
			ContextCompat.startForegroundService(getApplicationContext(), servIntent);
		} else { // sender
				((ImageView)findViewById(R.id.ok_iv)).setVisibility(View.GONE);
				
				// Only the first id is used. With none configured, the user is sent to the
				// configuration screen and this dialog closes.
				ArrayList<Integer> recipients = ContactsStore.getPhonebookIds(1, hostActivity, dbHelper);
				
				if (recipients == null || recipients.size() == 0) { // no recipient configured
					Intent actConfigIntent = new Intent(getApplicationContext(), ActConfig.class);
					startActivity(actConfigIntent);
					hostActivity.finish();
					return;
				}

				ContactEntry ce = ContactHelper.getContactInfo(hostActivity, recipients.get(0).intValue());
				
				this.recipientNumber = ce.value;
				this.recipientName = ce.displayName;
				if (triggerTime != -1) {
					recipientName = getApplicationContext().getString(R.string.text_MySonJack);
				}
				((TextView) findViewById(R.id.hdr_tv)).setText(recipientName);
				((TextView) findViewById(R.id.hdr_tv)).setTextColor(Color.WHITE);

				// we are sending now
				ConfigStore.updateConfigEntry(hostActivity, hostActivity.getResources().getString(R.string.appCfg_runMode),
						"2");
				// Run state 1 marks the sender as on. The media-button receiver acts only while it
				// is not 0, and the widget shows the on icon for 1.
				ConfigStore.updateConfigEntry(hostActivity, hostActivity.getResources().getString(R.string.appCfg_runState),
						"1");

				findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dismissAlert();
					}
				});
		}
	}
	@Override
	protected void onDestroy() {
		// dbHelper stays null when onCreate returned early, hence the check.
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is taken over. It runs dismissAlert and returns true so the default
		// back handling does not also run.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		dismissAlert();
		return true;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// A new task is built on every start because an AsyncTask can be executed only once. The
		// one from an earlier start is stopped first, so only the new one can send.
		if (countdownTask != null) {
			countdownTask.stopCountdown();
		}
		countdownTask = new CountdownTask(recipientNumber, recipientName);
		
		// Both branches start the task the same way; the trigger value changes only the starting
		// count.
		if (triggerTime == -1 )
		{
			countdownTask.execute();
		} else {
			countdownTask.execute();
		}
	}
	
	/**
	 * Counts down off the UI thread and delivers the outcome through onPostExecute. secondsLeft
	 * and running are shared with the UI side: stopCountdown clears running, and the finish step
	 * sends only when running is still true and the count reached exactly zero.
	 */
	class CountdownTask extends AsyncTask<Void, Void, Integer> { // args, progress, result
		
		int secondsLeft;
		boolean running;

		String recipientNumber;
		String recipientName;

		public CountdownTask(String recipientNumber, String recipientName) {
			
			this.recipientNumber = recipientNumber;
			this.recipientName = recipientName;
			
			// The sender loop decrements before it shows the count. A start of 11 therefore shows
			// 10 down to 0, with ten beeps and about ten seconds of waiting.
			if (triggerTime == -1 ) {
				secondsLeft = 11;
			} else {
				secondsLeft = 10;
			}
			this.running = true;
			
			// The task is constructed in onStart on the UI thread, so this handler shows the
			// starting count before the task executes.
			Handler handler = new Handler(); 
		    handler.post(new Runnable() {
		        public void run() {
		    		((TextView) findViewById(R.id.counter_tv)).setText("" + secondsLeft );
		        }
		    });
		}

		@Override
		protected Integer doInBackground(Void... values) { 

			SharedPreferences prefs = hostActivity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE);
			final boolean isBeepEnabled = prefs.getBoolean(hostActivity.getString(R.string.shPref_Beep), true);
			// Used as the ToneGenerator volume, which takes 0 to 100.
			final int beepsVolume = Integer.parseInt(ConfigStore.getConfigValue(hostActivity, hostActivity.getString(R.string.appCfg_beepsVolume)));
			
			ToneGenerator tg=null;
			// If the generator cannot be created, tg stays null and every beep is skipped while
			// the countdown still runs.
			try {
				tg = new ToneGenerator(AudioManager.STREAM_ALARM, beepsVolume);
			}catch(Exception ex_) { }

			// Only sender mode counts down; any other mode takes the double-beep branch.
			if (runMode == 2) {
				while (running)
				{
					// Ends the loop once the count hits zero. The while condition ends it earlier
					// when stopCountdown clears running, leaving secondsLeft above zero.
					if (secondsLeft <= 0)
					{
						break;
					}
					if (secondsLeft > 0)
					{
						secondsLeft--;
					}

				    // update the counter on the UI thread
				    handler.post(new Runnable() {
				        public void run() {
				    		((TextView) findViewById(R.id.counter_tv)).setText("" + secondsLeft );
				        }
				    });
					
					// The final zero gets no beep and no sleep, so the loop ends right after
					// showing 0.
					if (secondsLeft != 0 && isBeepEnabled && tg != null) {
						try {
							tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
						} catch(Exception ex_) { }
					}

					if (secondsLeft > 0)
					{
						try {
							Thread.sleep(1000);
						} catch(Exception ex_) { }
					}
				}
			} else {
				// Plays two DTMF 0 tones 400 ms apart, then waits 700 ms so the second tone plays
				// out before the generator is released.
				if (isBeepEnabled && tg != null) {
					try {
						tg.startTone(ToneGenerator.TONE_DTMF_0, 700);
						Thread.sleep(400);
						tg.startTone(ToneGenerator.TONE_DTMF_0, 700);
						Thread.sleep(700);
					} catch(Exception ex_) { }
				}
			}
			if (tg != null) {
				tg.release();
			}
			// The result value is not used; onCountdownFinished decides from running and
			// secondsLeft.
			return 1;
		}
			
		public void stopCountdown() {
			this.running = false;
		}

		@Override
		protected void onPreExecute() {
		}

		protected void onCountdownFinished(Integer countdownResult) { // final result
			// Both conditions are needed, so a stopped task never sends.
			if (running == true && secondsLeft == 0) {
				// Attach GPS location to SMS message
				boolean gpsEnabled = false;
				LocationManager locationManager = null;
				// Any failure getting the service or checking the provider leaves gpsEnabled
				// false, and the message gets the unknown-position text.
				try {
					locationManager = (LocationManager) hostActivity.getApplicationContext()
							.getSystemService(Context.LOCATION_SERVICE);
					gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} catch (Exception ex) {

				}

				String gpsText="";
				if ( gpsEnabled == true ) {
					Location loc = null;
					try {
						loc = locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					} catch (SecurityException ex) {

					}
					// A missing fix, or one at exactly 0,0, counts as unknown. The location
					// service is then started with ST and the recipient number; otherwise it gets
					// RM.
					if (loc == null || (loc.getLatitude() == 0 && loc.getLongitude() == 0)) {
						gpsText += " ( GPS: " + "? )";
						Intent trackIntent = new Intent(hostActivity, TxGpsLocService.class);
						trackIntent.setAction("ST");
						trackIntent.putExtra("tn", FireAlertOrShowAckDialogActivity.this.recipientNumber);
						ContextCompat.startForegroundService(hostActivity, trackIntent);
					} else {
						Intent servIntent = new Intent(hostActivity, TxGpsLocService.class);
						servIntent.setAction("RM");
						ContextCompat.startForegroundService(hostActivity, servIntent);

						// Uses five decimals in the default locale. For example, 52.2297 and
						// 21.0122 give " ( GPS: Lat=52.22970 Lon=21.01220 )", and locales with a
						// decimal comma print 52,22970.
						gpsText += " ( GPS: " + "Lat="
								+ String.format(Locale.getDefault(), "%.5f", loc.getLatitude())
								+ " Lon=" + String.format(Locale.getDefault(), "%.5f",
										loc.getLongitude()) + " )";
					}
				} else {
					gpsText += " ( GPS: " + "? )";
				}

				// Demo runs end here after the GPS step, so the location service may already have
				// been started, but no SMS is sent.
				if (demoMode) {
					DialogUtils.showUsageHint(hostActivity, "p3021",
							getString(R.string.text_Demo_SmsNotSent),
							"\n" + getString(R.string.text_moved2url_msg));
					return;
				}
				
				// The send result comes back through sendResultCallback.
				SmsHelper.sendRequestSms(hostActivity, recipientNumber, gpsText,
						sendResultCallback);
			}
		}

		@Override
		protected void onPostExecute(Integer countdownResult) { // Final result
			// onPostExecute runs on the UI thread, so the finish step can start services and show
			// dialogs directly.
			onCountdownFinished(countdownResult);
		}
	}
    /**
     * arg1 of Activity.RESULT_OK is treated as sent. Any other value shows the error state and
     * leaves the dialog open.
     */
    final Handler.Callback sendResultCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
        	// The success branch posts its view changes, but the error branch changes views
        	// directly, so it relies on handleMessage running on the UI thread.
        	if (message.arg1 == Activity.RESULT_OK) {
        		handler.post(new 
        				Runnable() {
                    public void run() {
                    	((TextView) findViewById(R.id.hdr_tv)).setText(hostActivity.getString(R.string.text_MessageSent));
                    	((TextView) findViewById(R.id.hdr_tv)).setTextColor(0xFFCCFFDD);
                    	((Button) findViewById(R.id.cancel_btn)).setTextColor(Color.GREEN);
                    	((Button) findViewById(R.id.cancel_btn)).setText(hostActivity.getString(R.string.text_Ok));
						findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								hostActivity.finish();
							}
						});
                    }
               });
               	SharedPreferences prefs = hostActivity.getSharedPreferences(hostActivity.getPackageName(),
						Context.MODE_PRIVATE);
				final boolean isBeepEnabled = prefs.getBoolean(hostActivity.getString(R.string.shPref_Beep), true);
				if (isBeepEnabled) {
					// Runs on the handler's thread 100 ms later. Its three 400 ms tones, with
					// sleeps between them, hold that thread for about 1.2 s.
					handler.postDelayed(new Runnable() {
						public void run() {
							final int beepsVolume = Integer.parseInt(ConfigStore.getConfigValue(hostActivity, hostActivity.getString(R.string.appCfg_beepsVolume)));
							ToneGenerator toneGenerator1 = new ToneGenerator(AudioManager.STREAM_ALARM, beepsVolume);
							toneGenerator1.startTone(ToneGenerator.TONE_DTMF_0, 400);
							try { Thread.sleep(400); } catch (Exception e){}
							toneGenerator1.startTone(ToneGenerator.TONE_DTMF_5, 400);
							try { Thread.sleep(400); } catch (Exception e){}
							toneGenerator1.startTone(ToneGenerator.TONE_DTMF_9, 400);
							try { Thread.sleep(400); } catch (Exception e){}
							toneGenerator1.release();
						}
					}, 100);
				}
				// Closes the dialog 3 s after a successful send, whether or not OK is pressed.
				handler.postDelayed(new Runnable() {
					public void run() {
						hostActivity.finish();
					}
				}, 3000);
             } else {
                ((TextView) findViewById(R.id.hdr_tv)).setText(hostActivity.getString(R.string.text_Error));
                ((TextView) findViewById(R.id.hdr_tv)).setTextColor(0xFFFFDDAA);
                ((TextView) findViewById(R.id.hdr_tv)).startAnimation(blinkAnimation);
                ((ImageView)findViewById(R.id.call_ico_iv)).clearAnimation();
                ((ImageView)findViewById(R.id.call_ico_iv)).setAnimation(null);
            }
            // Returning true marks the message as handled.
            return true;
        }
    };

}
