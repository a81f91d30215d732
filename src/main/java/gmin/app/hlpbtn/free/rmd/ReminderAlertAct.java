/*
 * Shows a dialog-styled alert screen. onCreate fills the header and icon from the intent extras
 * "rhp", "rwl", "scsh" and "rtn", and takes a tone URI from ConfigStore. The OK button either
 * sends an acknowledgement SMS in the rescue case or closes the screen. The SMS result comes back
 * through resultCallback, which updates the header and then opens the map or closes the screen
 * three seconds later. A partial wake lock is held from onCreate until onDestroy.
 */
package gmin.app.hlpbtn.free.rmd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.hlpbtn.free.R;
import gmin.app.hlpbtn.free.ConfigStore;
import gmin.app.hlpbtn.free.DatabaseHelper;
import gmin.app.hlpbtn.free.map.Map4TrackOSM;
import gmin.app.hlpbtn.free.ContactHelper;
import gmin.app.hlpbtn.free.SmsHelper;
import gmin.app.hlpbtn.free.DialogUtils;

/**
 * Alert screen for a rescue message (rhp == 0) or a white-list call (rwl == 2). Starting it clears
 * "alen" and stops both alarm services.
 */
public class ReminderAlertAct extends Activity {

	// ===============================================================
	// static fields
	
	private static PowerManager.WakeLock wakeLock = null;
	
	// ===============================================================
	// non-static fields

	Activity alertActivity = this;
	private boolean momMode = false;
	DatabaseHelper dbHelper = null;
	Handler handler = new Handler();
	String toneUri;
	String latitude = null;
	String longitude = null;
	
	// ===============================================================
	
	private void sendAlertMessage(){
		// Sends only in the rescue case. The result arrives asynchronously in resultCallback,
		// which decides whether the screen closes.
		int helpRequestMode = getIntent().getIntExtra("rhp", -1);
		if (helpRequestMode == 0) {
			String phoneNo = getIntent().getStringExtra("rtn");
			SmsHelper.sendAckSms(getApplicationContext(), phoneNo, resultCallback);
		}
		
	}

	// ===============================================================
	// Override methods

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DialogUtils.applyDialogTheme(alertActivity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.rmd_alert);
		
		// FLAG_NOT_TOUCH_MODAL passes touches outside this window on to the windows behind it.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				
		// A null intent or a missing "scsh" extra both count as normal mode; only the value 1
		// switches it on.
		if (getIntent() != null && getIntent().getIntExtra("scsh", 0) == 1)
			momMode = true;
		else
			momMode = false;
		
		dbHelper = new DatabaseHelper(getApplicationContext());
		latitude = getIntent().getStringExtra("latstr");
		longitude = getIntent().getStringExtra("lngstr");

		((ImageView) findViewById(R.id.rescueAlert_iv)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.callIco_iv)).setVisibility(View.GONE);

		// When an intent has both rhp == 0 and rwl == 2, the white-list block below runs second,
		// so its header and tone win.
		int helpRequestMode = getIntent().getIntExtra("rhp", -1);
		if (helpRequestMode == 0) {
			String phoneNo = getIntent().getStringExtra("rtn");
			String owner = "";
			if (phoneNo != null) {
				owner = ContactHelper.findContactField(getApplicationContext(), phoneNo, 1);
				// A null phone number or an empty lookup result leaves owner as "", which keeps
				// the default header unless momMode replaces it.
				if (owner == null || owner.trim().length() == 0)
					owner = "";
			}
			String ownDefault = getApplicationContext().getString(R.string.text_AlertC);
			if (this.momMode)
				owner = getApplicationContext().getString(R.string.text_MyMom);
			// A value of three characters or fewer keeps the default header. A four-character
			// value is shown instead.
			if (owner.trim().length() > 3)
				ownDefault = owner; // real owner or 'Mom'
			((TextView) findViewById(R.id.hdr_tv)).setText(ownDefault);
			((ImageView) findViewById(R.id.rescueAlert_iv)).setVisibility(View.VISIBLE);
			toneUri = ConfigStore.getConfigValue(getApplicationContext(), 
					getApplicationContext().getString(R.string.appCfg_rescueAlertToneUriStr));
		}
		int whiteListMode = getIntent().getIntExtra("rwl", -1);
		if (whiteListMode == 2) {
			((TextView) findViewById(R.id.hdr_tv)).setText(getApplicationContext().getString(R.string.text_CallC));
			((ImageView) findViewById(R.id.callIco_iv)).setVisibility(View.VISIBLE);
			toneUri = ConfigStore.getConfigValue(getApplicationContext(), 
					getApplicationContext().getString(R.string.appCfg_wlAlertToneUriStr));
		}
		
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int helpRequestMode = getIntent().getIntExtra("rhp", -1);
				// In the rescue case the screen stays open until the SMS result arrives. Any other
				// case closes it through the Back handling.
				if (helpRequestMode == 0)
					sendAlertMessage();
				else
					onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		findViewById(R.id.start_app_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes this screen.
				finish();
			}
		});

		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// The partial lock keeps the CPU running while the alert is shown. A failure to acquire is
		// ignored, and the screen opens anyway.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hlb:lt:" + "HPAD43k93aU");
		if (wakeLock != null)
			try { wakeLock.acquire(); } catch(Exception excp) {}
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
		}
		if (wakeLock != null) {
			// Releasing a lock that is no longer held throws a runtime exception, which this try
			// absorbs.
			try { wakeLock.release(); } catch(Exception excp) {}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the screen immediately. The OK button also reaches this path, passing a
			// null event.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every start, including a return from the background, so the alarms are
		// silenced again each time the screen becomes visible.
		SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("alen", false);
		spe.commit();

		Intent intent = new Intent(alertActivity, AlarmAudioService.class);
		stopService(intent);
		intent = new Intent(alertActivity, AlarmFlashService.class);
		stopService(intent);
	}
	
	// ================================================================
	// Handlers and Callbacks here
	
	final Handler.Callback resultCallback = new Handler.Callback() {
		@Override
		/**
		 * After the message is sent, open the map if coordinates are known,
		 * otherwise close the activity after a short delay
		 */
		public boolean handleMessage(Message message) {
			// arg1 carries the send result that SmsHelper posts. Any value other than RESULT_OK
			// shows the error header and leaves the screen open.
			if (message.arg1 == Activity.RESULT_OK) {
				((TextView)findViewById(R.id.hdr_tv)).setText(alertActivity.getString(R.string.text_MessageSent));
				// Only the presence of both coordinate extras is checked here; the map intent
				// itself carries just the PICK action.
				if (latitude != null && longitude != null) {
					Intent intent = new Intent(alertActivity, Map4TrackOSM.class);
					intent.setAction(Intent.ACTION_PICK);
					startActivity(intent);
					setResult(Activity.RESULT_OK);
					finish();
				}
				else {
					// The delay gives the user three seconds to see the sent message before the
					// screen closes on the main thread.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							alertActivity.finish(); 
						}
						}, 3000);
				}
			}
			else {
				((TextView)findViewById(R.id.hdr_tv)).setText(alertActivity.getString(R.string.text_Error));
			}
			return true;
		}
	};
	
}
