/*
 * Shows and edits the app's settings. On each start it stops any running alarm audio and flash
 * services, then loadSettings reads stored values through ConfigStore and contact picks through
 * ContactsStore into fields and labels, and refreshControls shows the receiver or transmitter
 * panel to match the mode toggle. Dialogs and pickers report back through the Handler callbacks
 * and onActivityResult, which change only the fields and labels. saveSettings runs when OK is
 * pressed: it writes those fields to ConfigStore, updates the home-screen widget icon and
 * finishes. The run mode toggle, beep check box and distance unit button store their changes at
 * once instead. A launch with the "scsh" extra set to 1 skips ads, shows sample contact names and
 * turns several labels into test launchers; other launches set up ad consent, ads and a
 * remote-config update check.
 */
package gmin.app.hlpbtn.free;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import gmin.app.hlpbtn.free.map.Map4TrackOSM;
import gmin.app.hlpbtn.free.rmd.AlarmAudioService;
import gmin.app.hlpbtn.free.rmd.AlarmFlashService;
import gmin.app.hlpbtn.free.rmd.ReminderAlertAct;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

//
// this activity allows the user to change default settings.
//
public class ActConfig extends Activity{
	/**
	 * Set in onCreate from the "scsh" intent extra. When true, the banner is hidden, loadSettings
	 * shows sample contact names, and the labels wired at the end of onCreate launch test alert
	 * screens.
	 */
	private boolean fromShortcut = false;
	private HeadsetStateBroadcastReceiver headsetReceiver;
	private MyMediaButtonIntentReceiver	mediaButtonReceiver;
	private AdView adView;
	private final boolean disabled = false;
	/**
	 * Request code for the recipient contact picker. The chosen name appears through loadSettings,
	 * which re-reads contact ids from ContactsStore on every onStart.
	 */
	private final int recipientRequestCode = 11223;
	/**
	 * Created in onCreate and handed to ContactsStore and VolumeDialog. It is closed by
	 * saveSettings, by the Cancel button and again in onDestroy.
	 */
	private DatabaseHelper dbHelper = null;
	Activity activity = this;
	com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
	ConsentForm consentForm;
	ProgressDialog progressDialog = null;
	Handler handler = null;
	String extraA = null;
	String extraB = null;
	/**
	 * Backup folder path. It is filled from config only while null, so a path returned by the file
	 * manager in onActivityResult survives the next loadSettings and is then written by
	 * saveSettings.
	 */
	private String bcpPath = null;
	
	/**
	 * Settings edited on this screen are cached in these fields. Null or -1 means "not loaded
	 * yet", so loadSettings reads each one from ConfigStore only once, and later onStart calls
	 * keep unsaved edits such as a tone chosen in the ringtone picker.
	 */
	String rescueAlertToneName = null;
	String rescueAlertToneUri = null;
	int rescueAlertVolume = -1;
	int rescueAlertPeriodMs = -1;
	
	String wlAlertToneName = null;
	String wlAlertToneUri = null;
	int wlAlertVolume = -1;
	int wlAlertPeriodMs = -1;
	
	/**
	 * Beep volume is stored as the number shown before " %", while the two alert volumes are music
	 * stream steps converted to a percent for display.
	 */
	int beepsVolume = -1;
	
	/**
	 * Period in ms for the re-transmission request; periodCallback sets it for sender id 0, and it
	 * has no label on this screen.
	 */
	int reTxRequestPeriodMs = -1;
	
	/**
	 * 1 when the call blocker check box is ticked and 0 when it is not; -1 until loadSettings
	 * reads it.
	 */
	int callBlockerEnabled = -1;
	
	// request handler of the calling thread
	Handler permissionHandler = new Handler(); // checking permissions...
	
	// we pass volume level of each stream type via a message sent to this handler.
	Handler.Callback volumeCallback = new Handler.Callback(){
	    @Override
	    public boolean handleMessage(Message m) {
	    	
	    	// VolumeDialog sends the chosen level in arg1 and the slot in arg2: 0 for beeps, 1 for
	    	// the rescue alert and 2 for the white list alert, the same slot numbers the volume
	    	// buttons pass in. applyVolume then updates the label and field.
	    	int vol = m.arg1;
	    	int streamType = m.arg2;
	    	
	    	applyVolume(streamType, vol);
	    	
	        return true;
	    }
	};
	
	// we pass period setting for BEEPS, RX ALERTS, etc
	Handler.Callback periodCallback = new Handler.Callback(){
		@Override
		public boolean handleMessage(Message m){
			// arg1 carries the id of the period button tapped in the dialog and is mapped to
			// milliseconds, e.g. R.id.per_15000ms gives 15000. arg2 is the sender id that
			// DialogHelper.showButtonDialog was given: 1 for the rescue alert period button and 2
			// for the white list one.
			int period = -1;
			int senderID = m.arg2;
			
			switch(m.arg1){
				case R.id.per_3000ms:
					period = 3000;
					break;
				case R.id.per_60000ms:
					period = 60000;
					break;
				case R.id.per_5000ms:
					period = 5000;
					break;
				case R.id.per_10000ms:
					period = 10000;
					break;
				case R.id.per_180000ms:
					period = 180000;
					break;
				case R.id.per_120000ms:
					period = 120000;
					break;
				case R.id.per_300000ms:
					period = 300000;
					break;
				case R.id.per_30000ms:
					period = 30000;
					break;
				case R.id.per_15000ms:
					period = 15000;
					break;
			}
			
			// find out who sent us this message and
			// update period accordingly:
			
			if(senderID == 0){
				// Sender 0 only updates the field since no label shows it; senders 1 and 2 also
				// rewrite their period button text through periodLabel.
				reTxRequestPeriodMs = period;
			}
			else if (senderID == 1){
				rescueAlertPeriodMs = period;
				
				TextView tv = (TextView)findViewById(R.id.rx_rescueAlertPeriod_btn);
				tv.setText(periodLabel(rescueAlertPeriodMs));
				
			} else if (senderID == 2){
				wlAlertPeriodMs = period;
				
				TextView tv = (TextView)findViewById(R.id.rx_wlAlertPeriod_btn);
				tv.setText(periodLabel(wlAlertPeriodMs));
			}
			
			// Re-reads the stored run state and reapplies panel visibility after each period
			// choice.
			refreshControls();
 
			return true;
		}
	};
	
	/**
	 * Maps a period in ms to the string resource id of its label, e.g. 30000 gives
	 * R.string.text_30secs and 180000 gives R.string.text_3min. Any value outside the nine listed
	 * returns -1. Callers pass the result straight to TextView.setText(int).
	 */
	private int periodLabel(int msec){
		int labelId = -1;
		switch(msec){
			case 3000:
				labelId = R.string.text_3secs;
				break;
			case 60000:
				labelId = R.string.text_1min;
				break;
			case 5000:
				labelId = R.string.text_5secs;
				break;
			case 10000:
				labelId = R.string.text_10secs;
				break;
			case 180000:
				labelId = R.string.text_3min;
				break;
			case 120000:
				labelId = R.string.text_2min;
				break;
			case 300000:
				labelId = R.string.text_5min;
				break;
			case 30000:
				labelId = R.string.text_30secs;
				break;
			case 15000:
				labelId = R.string.text_15secs;
				break;
		}	
		return labelId;
	}
	
	// we pass message to this handler to have UI refreshed.
	Handler.Callback refreshCallback = new Handler.Callback(){
	    @Override
	    public boolean handleMessage(Message m) {
	    	refreshControls();
	    	
	        return true;
	    }
	};
	
	/**
	 * Runs only after fetchAndActivate succeeds. It compares the config version saved in shared
	 * preferences with the fetched one and shows the update dialog with the fetched download URL
	 * when they differ, unless the stored app version code is 148. For example, stored 3, fetched
	 * 4 and stored code 0 shows the dialog, while stored 4 and fetched 4 shows nothing.
	 */
	private void loadRemoteConfig(){
		SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		long oldVerNo = pref.getLong(getString(R.string.FCMRC_CONFIG_VERSION), 0);
		
		long newVerNo = remoteConfig.getLong(getString(R.string.FCMRC_CONFIG_VERSION));
		String appUpdateUrl = remoteConfig.getString(getString(R.string.FCMRC_APP_DOWNLOAD_URL));
		
		if(oldVerNo != newVerNo && pref.getInt(getString(R.string.FCMRC_APP_VERSION_CODE), 0) != 148){
			// new config version detected.
			DialogUtils.showUpdateDialog(activity, newVerNo, appUpdateUrl);
		}
		
	}
	
	/**
	 * Returns at once when AdsPolicy reports 0 (ads disabled). Otherwise it asks the consent SDK
	 * for the user's status. Outside the EEA, personalized ads are saved as allowed without
	 * asking. Inside it, an UNKNOWN status opens the consent form, and a known status is saved as
	 * true for PERSONALIZED or false for NON_PERSONALIZED. A failed update leaves the saved
	 * preference as it was.
	 */
	private void 
	setupConsent(final Activity activity)
	{
		if(gmin.app.lib.modcsappcommon.AdsPolicy.isAdsEnabled(this.activity) == 0) return;
		ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
		String[] publisherIds = {"pub-0000000000000000"};
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
		    @Override
		    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
		        boolean requestInEeaOrUnknown = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
		        
		        if(!requestInEeaOrUnknown){
		        	saveConsent(ActConfig.this.activity, true);
		        	return;
		        }
		        
		        // User's consent status successfully updated.
		        switch(consentStatus){
		        	case UNKNOWN:
		        		// show GUI to allow user to select OPT IN or OPT OUT of personalized ads.
		        		showConsentForm();
		        		break;
		        	case PERSONALIZED:
		        		saveConsent(ActConfig.this.activity, true);
		        		break;
		        	case NON_PERSONALIZED:
		        		saveConsent(ActConfig.this.activity, false);
		        		break;
		        }
		    }
		    
		    @Override
		    public void onFailedToUpdateConsentInfo(String errorDescription) {
		        // User's consent status failed to update.
		    }
		});
	}
	
	// save user's consent choice in the app's preferences:
	private void 
	saveConsent(Context context, boolean val)
	{
		// commit writes synchronously, so the stored choice is on disk before the SDK callback
		// returns.
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(context.getString(R.string.appShPref_admobcns_eu), val);
		editor.commit();
	}
	
	/**
	 * Fills the screen from stored config and returns early when ConfigStore gives null. The mode
	 * and run state toggles and both contact labels are set on every call, while the cached fields
	 * are read only while they still hold their null or -1 marker. It ends with refreshControls so
	 * panel visibility matches the mode toggle.
	 */
	private void
	loadSettings()
	{
		ContentValues cvs = ConfigStore.loadAllConfig(this.getApplicationContext());
		
		if(cvs == null) return;
		
		// Keeps a path already picked in the file manager; otherwise it takes the stored path and
		// creates the folder if it is missing, ignoring any failure.
		if(this.bcpPath == null) this.bcpPath = cvs.getAsString(getResources().getString(R.string.appCfg_bcpPath));
		if(this.bcpPath != null){
    		// make sure the backup folder exists
    		File f = new File(this.bcpPath); 
    		if(!f.isDirectory()) try{f.mkdirs();}catch(Exception e){}; 
		}
		
		// Run mode 1 is receiver mode, shown as the toggle unchecked; any other value checks it
		// for transmitter mode. saveSettings writes 1 or 2 back.
		int iRunMode = cvs.getAsInteger(getApplicationContext().getResources().getString(R.string.appCfg_runMode));
		if(iRunMode == 1) // RX mode
		{
			((ToggleButton)findViewById(R.id.runMode_btn)).setChecked(false);
		}
		else // TX mode
		{
			((ToggleButton)findViewById(R.id.runMode_btn)).setChecked(true);
		}
		
		int iRunState = cvs.getAsInteger(getApplicationContext().getResources().getString(R.string.appCfg_runState));
		if(iRunState == 0) {
			((ToggleButton)findViewById(R.id.runState_btn)).setChecked(false); // app is NOT running
		}
		else {
			((ToggleButton)findViewById(R.id.runState_btn)).setChecked(true); // app is running
		}
		
		AudioManager am = null;
		
		am = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		
		// The beep value is shown unchanged: (v * 100) / 100 equals v, so 70 shows "70 %".
		if(beepsVolume == -1){
			beepsVolume = Integer.parseInt(ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_beepsVolume)));
			int percent = (beepsVolume * 100) / 100;
			String percentTxt = "" + percent + " %";
			((TextView)findViewById(R.id.tx_beepVolume_btn)).setText(percentTxt);
		}
		
		// display RESCUE ALERT volume as % of max vol level
		if(rescueAlertVolume == -1){
			// Alert volumes are shown as a percent of the music stream maximum using integer
			// division, e.g. 9 of 15 shows "60 %" and 7 of 15 shows "46 %".
			rescueAlertVolume = Integer.parseInt(ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_rescueAlertVolume)));
			int percent = (rescueAlertVolume * 100) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			String percentTxt = "" + percent + " %";
			((TextView)findViewById(R.id.rx_rescueAlertVolume_btn)).setText(percentTxt);
		}
		
		// display WHITELIST ALERT volume as % of max vol level
		if(wlAlertVolume == -1){
			wlAlertVolume = Integer.parseInt(ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_wlAlertVolume)));
			int percent = (wlAlertVolume * 100) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			String percentTxt = "" + percent + " %";
			((TextView)findViewById(R.id.rx_WhiteList_alertVolume_btn)).setText(percentTxt);
		}

		String audioTxt = "-";
		
		if(rescueAlertToneUri == null){
			rescueAlertToneName = ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_rescueAlertToneName));
			rescueAlertToneUri = ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_rescueAlertToneUriStr));
			((TextView)findViewById(R.id.rx_rescueAlertAudio_btn)).setText(rescueAlertToneName);
			
			// A URI of three characters or fewer after trimming is treated as no tone, and the
			// label shows "-" instead of the tone name.
			audioTxt = rescueAlertToneUri.trim();
			if(audioTxt.length() > 3) ((TextView)findViewById(R.id.rx_rescueAlertAudio_btn)).setText(rescueAlertToneName);
			else ((TextView)findViewById(R.id.rx_rescueAlertAudio_btn)).setText("-");
		}
		
		if(wlAlertToneUri == null){
			wlAlertToneName = ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_wlAlertToneName));
			wlAlertToneUri = ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_wlAlertToneUriStr));
			
			audioTxt = wlAlertToneUri.trim();
			if(audioTxt.length() > 3)((TextView)findViewById(R.id.rx_WL_AlertAudioName_btn)).setText(wlAlertToneName);
			else ((TextView)findViewById(R.id.rx_WL_AlertAudioName_btn)).setText("-");
		}
		
		// rescue alert period...
		if(rescueAlertPeriodMs == -1){
			// Loaded once, then shown through periodLabel; later changes come from periodCallback.
			rescueAlertPeriodMs = Integer.parseInt(ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_rescueAlertPeriodMs)));
			TextView tv = (TextView)findViewById(R.id.rx_rescueAlertPeriod_btn); 
			tv.setText(periodLabel(rescueAlertPeriodMs));
		}
		
		// white list alert period...
		if(wlAlertPeriodMs == -1){
			wlAlertPeriodMs = Integer.parseInt(ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_wlAlertPeriodMs)));
			TextView tv = (TextView)findViewById(R.id.rx_wlAlertPeriod_btn); 
			tv.setText(periodLabel(wlAlertPeriodMs));
		}
		
		if(reTxRequestPeriodMs == -1) reTxRequestPeriodMs = Integer.parseInt(ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_reTxRequestPeriodMs)));
		
		// call blocker enabled?
		if(this.callBlockerEnabled == -1){
			this.callBlockerEnabled = Integer.parseInt(ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_callBlockerEnabled)));
			if(this.callBlockerEnabled == 0) ((CheckBox)findViewById(R.id.callBlocker_cb)).setChecked(false);
			else ((CheckBox)findViewById(R.id.callBlocker_cb)).setChecked(true);
		}
		
		// display contact name assosiated with stored reminder RECIPIENT ID
		// name will be displayed assuming that contact is accessible.
		{
			// Contact type 1 is the request recipient. Only the first stored id is used, resolved
			// to a display name through ContactHelper, and "?" is shown when none is stored. This
			// block has no load-once guard, so a pick made in PhoneContactsListAct shows when the
			// screen comes back.
			ArrayList<Integer> selRecipientIdList = ContactsStore.getPhonebookIds(1, activity, this.dbHelper);
			int recipientId = -1;
			if(selRecipientIdList != null && selRecipientIdList.size() > 0){
				recipientId = selRecipientIdList.get(0);
			
				ContactEntry cei = ContactHelper.getContactInfo(activity, recipientId);
				
				((TextView)findViewById(R.id.reqRecipientSel_btn)).setText(cei.displayName);
			}
			else
			{
				((TextView)findViewById(R.id.reqRecipientSel_btn)).setText("?");
			}
		}
		
		
		
		// display contact name assosiated with REQUEST # ID
		// name will be displayed assuming that contact is accessible.
		{
			// Same lookup for contact type 0, the request sender shown in the receiver panel.
			ArrayList<Integer> selSenderIdList = ContactsStore.getPhonebookIds(0, activity, this.dbHelper);
			int senderId = -1;
			if(selSenderIdList != null && selSenderIdList.size() > 0){
				senderId = selSenderIdList.get(0);
			
				ContactEntry cei = ContactHelper.getContactInfo(activity, senderId);
				
				((TextView)findViewById(R.id.rx_reqSenderSel_btn)).setText(cei.displayName);
			}
			else
			{
				((TextView)findViewById(R.id.rx_reqSenderSel_btn)).setText("?");
			}
		}
		
		
		// launched from shortcut: show sample contact names
		if(this.fromShortcut){
			// A shortcut launch replaces the label of the visible panel with a sample name: the
			// sender in receiver mode (toggle unchecked) and the recipient in transmitter mode.
			if(!((ToggleButton)findViewById(R.id.runMode_btn)).isChecked()){
				((TextView)findViewById(R.id.rx_reqSenderSel_btn)).setText(activity.getString(R.string.text_MyMom));
			}
			else{
				((TextView)findViewById(R.id.reqRecipientSel_btn)).setText(activity.getString(R.string.text_MySonJack));
			}
			
		}
		
		refreshControls();
	}
	
	/**
	 * Runs on OK. It writes the backup path only when non-empty, then the run mode as 1 for
	 * receiver or 2 for transmitter, the run state as 0 or 1, and then each cached field as text.
	 * Finally it closes the database helper and finishes, so dbHelper must not be used after this
	 * call.
	 */
	private void
	saveSettings()
	{
		// BCP
		if(this.bcpPath != null && this.bcpPath.length() > 0) ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_bcpPath), this.bcpPath);
		
		// update WIDGET:
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
		RemoteViews remoteViews = new RemoteViews(activity.getPackageName(), R.layout.app_widget);
		int widgetIconResId = R.drawable.ic_app_widget_rx_off;
		
		if(!((ToggleButton)findViewById(R.id.runMode_btn)).isChecked()){
			ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_runMode), "1");
			widgetIconResId = R.drawable.ic_app_widget_rx_off;
			
			if(((ToggleButton)findViewById(R.id.runState_btn)).isChecked()) widgetIconResId = R.drawable.ic_app_widget_rx_on;
		}
		else{
			ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_runMode), "2");
			widgetIconResId = R.drawable.ic_app_widget_tx_off;
			
			if(((ToggleButton)findViewById(R.id.runState_btn)).isChecked()) widgetIconResId = R.drawable.ic_app_widget_tx_on;
		}
		remoteViews.setImageViewResource(R.id.rdr_iv, widgetIconResId);
		// The icon is chosen from mode and state, e.g. transmitter mode with the run toggle
		// checked gives ic_app_widget_tx_on. Updating by ComponentName pushes the same RemoteViews
		// to every widget instance of MyAppWidgetProvider.
		appWidgetManager.updateAppWidget(new ComponentName(activity, MyAppWidgetProvider.class), remoteViews);
		
		if(!((ToggleButton)findViewById(R.id.runState_btn)).isChecked()) ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_runState), "0");
		else ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_runState), "1");
		
		
		//----  RX mode settings:
		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_rescueAlertToneName), ""+this.rescueAlertToneName);
		// String concatenation turns each value into text for ConfigStore; loadSettings parses the
		// numeric ones back with Integer.parseInt.
		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_rescueAlertToneUriStr), ""+this.rescueAlertToneUri);
		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_rescueAlertVolume), "" + this.rescueAlertVolume);
		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_rescueAlertPeriodMs), "" + this.rescueAlertPeriodMs);

		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_wlAlertToneName), ""+this.wlAlertToneName);
		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_wlAlertToneUriStr), ""+this.wlAlertToneUri);
		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_wlAlertVolume), "" + this.wlAlertVolume);
		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_wlAlertPeriodMs), "" + this.wlAlertPeriodMs);
		
		
		// beeps volume
		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_beepsVolume), "" + this.beepsVolume);
		
		// request re-transmission parameters
		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_reTxRequestPeriodMs), "" + this.reTxRequestPeriodMs);
		
		// call blocker enabled?
		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_callBlockerEnabled), "" + this.callBlockerEnabled);
		
		dbHelper.close(); // close connection to DB
		
		finish();
	}
	
	// reloads current run state and refreshes UI to match the selected mode.
	private void
	refreshControls()
	{
		// Re-reads the run state from ConfigStore on each call, so afterwards the run state toggle
		// matches the stored value. Receiver mode (mode toggle unchecked) shows the receiver
		// controls, the map panel and the unit button; transmitter mode shows only the transmitter
		// controls.
		ContentValues cvs = ConfigStore.loadAllConfig(this.getApplicationContext());
		
		int iRunState = cvs.getAsInteger(getResources().getString(R.string.appCfg_runState));  
		if(iRunState == 0) {
			((ToggleButton)findViewById(R.id.runState_btn)).setChecked(false); // app is NOT running
		}
		else {
			((ToggleButton)findViewById(R.id.runState_btn)).setChecked(true); // app is running
		}
		
		if(!((ToggleButton)findViewById(R.id.runMode_btn)).isChecked()){
			((LinearLayout)findViewById(R.id.transmitterControls_ll)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.receiverControls_ll)).setVisibility(View.VISIBLE);
			// show MAP panel in the RX mode
			((LinearLayout)findViewById(R.id.map_rl)).setVisibility(View.VISIBLE);
			this.findViewById(R.id.map_units_rl).setVisibility(View.VISIBLE);
		} else {
			((LinearLayout)findViewById(R.id.transmitterControls_ll)).setVisibility(View.VISIBLE);
			((LinearLayout)findViewById(R.id.receiverControls_ll)).setVisibility(View.GONE);
			// hide MAP panel in the TX mode
			((LinearLayout)findViewById(R.id.map_rl)).setVisibility(View.GONE);
			this.findViewById(R.id.map_units_rl).setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without saving, like Cancel; the database helper is then closed in
		// onDestroy.
		if (keyCode == KeyEvent.KEYCODE_BACK){  
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode,  event);
	}
	
	// display policy form & ask user if he agrees to personalized ads
	private void showConsentForm() {
		// Takes the privacy policy URL from resources, leaving it null if the text is malformed.
		// The form offers both personalized and non-personalized options; load() starts loading,
		// and onConsentFormLoaded shows the form. The closed, opened and error callbacks take no
		// action.
		URL privacyUrl = null;
		try {
			privacyUrl = new URL(activity.getString(R.string.appShPref_prvplcy_url));
		} catch (MalformedURLException e) {
		    // Handle exception.
		}
		
		consentForm = new ConsentForm.Builder(activity, privacyUrl)
		    .withListener(new ConsentFormListener() {
		        @Override
		        public void onConsentFormLoaded() {
		            // Consent form loaded successfully.
		        	consentForm.show();
		        }
		
		        @Override
		        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
		            // Consent form was closed.
		        }
		
		        @Override
		        public void onConsentFormOpened() {
		        }
		        
		        @Override
		        public void onConsentFormError(String errorDescription) {
		            // Consent form error.
		        }
		    })
		    .withPersonalizedAdsOption()
		    .withNonPersonalizedAdsOption()
		    .build();
		consentForm.load();
	}
	
	/**
	 * Called from volumeCallback. Slot 0 is the beep volume, stored and shown unchanged as a
	 * percent. Slots 1 and 2 are alert volumes shown as a percent of the music stream maximum,
	 * e.g. 12 of 15 shows "80 %". Any other slot changes nothing. Only the field and label change
	 * here; saveSettings stores the value.
	 */
	public void
	applyVolume(int streamType, int volumeLevel){
		AudioManager audioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE); 
		int percent = (volumeLevel * 100) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		String percentTxt = "" + percent + " %";
		
		if(streamType == 0){
			percent = (volumeLevel * 100) / 100;
			percentTxt = "" + percent + " %";
			((TextView)findViewById(R.id.tx_beepVolume_btn)).setText(percentTxt);
			this.beepsVolume = volumeLevel;
		} else if (streamType == 1){
			((TextView)findViewById(R.id.rx_rescueAlertVolume_btn)).setText(percentTxt);
			this.rescueAlertVolume = volumeLevel;
		} else if (streamType == 2){
			((TextView)findViewById(R.id.rx_WhiteList_alertVolume_btn)).setText(percentTxt);
			this.wlAlertVolume = volumeLevel;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The file manager returns the chosen backup folder under the appCfg_bcpPath key; the
		// folder is created on the next loadSettings only if bcpPath was still null, and stored on
		// OK.
		if(requestCode == getResources().getInteger(R.integer.MY_FILE_MANAGER_ACTIVITY_ID)){
	      	if (resultCode == Activity.RESULT_OK){
	      		this.bcpPath = data.getStringExtra(getResources().getString(R.string.appCfg_bcpPath));
	      	}
		}
		
		// select rescue alert audio name and URI
		if(resultCode == Activity.RESULT_OK && (requestCode == 121 || requestCode == 122)){
			// Request 121 comes from the rescue alert tone button and 122 from the white list tone
			// button. When no ringtone title can be read, the pick is ignored; otherwise the name
			// and URI string go into the fields and label only, until OK saves them.
			Uri uri = data.getParcelableExtra (RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
			String ringtoneName = ringtone == null ? null : ringtone.getTitle(getApplicationContext());
			
			String sUri = null;
			if(uri != null) sUri = uri.toString();
			
			if(ringtoneName != null){	
				// save sound name and URI in the class'es members, DB will be updated later,
				// when user will hit OK on settings dialog
				
				if(requestCode == 121){ // rescue alert audio ?
					this.rescueAlertToneUri = sUri;
					this.rescueAlertToneName = ringtoneName;
					((TextView)findViewById(R.id.rx_rescueAlertAudio_btn)).setText(this.rescueAlertToneName);
				}
				
				
				if (requestCode == 122){ // white-list alert audio ?
					this.wlAlertToneUri = sUri;
					this.wlAlertToneName = ringtoneName;
					((TextView)findViewById(R.id.rx_WL_AlertAudioName_btn)).setText(this.wlAlertToneName);
				}
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme and the no-title window feature are applied before setContentView, because
		// requestWindowFeature must come before the content is set.
		DialogUtils.applyTheme(this);
		
		//-----
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.app_config);

		// A shortcut launch carries the int extra "scsh" = 1; a missing extra reads as 0, which
		// counts as a normal launch.
		if(getIntent() != null && getIntent().getIntExtra("scsh", 0) == 1){ // launched from shortcut ?
			this.fromShortcut = true;
		}
		else{
			this.fromShortcut = false;
		}
		
		if(!fromShortcut){ // no ads when launched from shortcut
			
			// Consent, ads initialization and banner loading run only for normal launches.
			setupConsent(activity);
			
			com.google.android.gms.ads.MobileAds.initialize(activity, "ca-app-pub-0000000000000000~0000000000");

    		AdHelper ah = new AdHelper();
    		
    		adView = (AdView) findViewById(R.id.adView);
    	    adView.loadAd(ah.buildAdRequest(activity));
    	    
    	    findViewById(R.id.adView).setVisibility(View.VISIBLE);
		}
		else{ // hide Ads banner...
    		findViewById(R.id.adView).setVisibility(View.GONE); // hide
		}
		
		// - remote config..
		remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
		// Fetched values are cached for at least 3600 seconds, one hour, between fetches; defaults
		// come from the remote_config_defaults XML resource.
		com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L).build();
		remoteConfig.setConfigSettingsAsync(configSettings);
		remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
		
		// The listener is scoped to this activity, so it is dropped if the activity stops before
		// the fetch completes; only a successful fetch runs the update check.
		remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
	        @Override
	        public void onComplete(Task<Boolean> task) {
	            if (task.isSuccessful()) {
	                loadRemoteConfig();
	            }
	        }
	    });
		
		//--
		dbHelper = new DatabaseHelper(this.getApplicationContext());
		
		// The config database is prepared here, before onStart calls loadSettings.
		ConfigStore cs = new ConfigStore(activity); 
	    cs.initConfigDatabase();
		
		handler = new Handler(); 
		
		// use the system check box drawable for the call blocker check box
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("btn_check", "drawable", "android");
		((CheckBox)findViewById(R.id.callBlocker_cb)).setButtonDrawable(id);
		
		ImageView mapBtn = (ImageView)this.findViewById(R.id.map_btn_iv);
		mapBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Opens the map with ACTION_PICK and passes the shortcut flag on, so the map
				// screen gets the same "scsh" marker.
				Intent intent = new Intent(activity, Map4TrackOSM.class);
				intent.setAction(Intent.ACTION_PICK);
				if(fromShortcut){
					intent.putExtra("scsh", 1);
				}
				startActivity(intent);
			}
		});
		
		// -------  OK button on the CONFIG panel
		this.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				saveSettings();	
			}
		});
		
		// ------- CANCEL button on the CONFIG panel
		this.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if(dbHelper != null) dbHelper.close(); // close connection to DB
				finish();
			}
		});
		
		DialogUtils.setThemeNameOnButton(activity, (Button)findViewById(R.id.uiThemeSel_btn));
		
		// THEME button allows user to select application THEME.
		this.findViewById(R.id.uiThemeSel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogUtils.cycleThemeAndRestart(activity);
			}
		});
		
		// ------- REQUEST RECIPIENT CONTACT button...
		this.findViewById(R.id.reqRecipientSel_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// call contact selection dialog. give it a hint what contact type we are looking for
				Intent selectRecipientIntent = new Intent(getApplicationContext(), PhoneContactsListAct.class);
				// The "ctp" extra tells PhoneContactsListAct which contact list to edit; this is
				// the only contact picker started for a result.
				int ct = 1; // REQUEST RECIPIENT!
				selectRecipientIntent.putExtra("ctp", ct);
				
				startActivityForResult(selectRecipientIntent, recipientRequestCode);
			}
		});
		
		// ------- CONFIG PANEL: RESCUE/REQUEST SENDER CONTACT button...
		this.findViewById(R.id.rx_reqSenderSel_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// call contact selection dialog. give it a hint what contact type we are looking for
				Intent selectSenderIntent = new Intent(getApplicationContext(), PhoneContactsListAct.class);
				// Contact type hint for the picker: 0 request sender, 1 request recipient, 2 white
				// list. ContactsStore.getPhonebookIds uses the same 0 and 1.
				int ct = 0; // REQUEST SENDER
				selectSenderIntent.putExtra("ctp", ct);
				
				startActivity(selectSenderIntent);
			}
		});
		
		// ------- CONFIG PANEL: NEARBY NUMBER WHITE LIST ACCESS button...
		this.findViewById(R.id.rx_WLlistSel_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// call contact selection dialog. give it a hint what contact type we are looking for
				Intent selectSenderIntent = new Intent(getApplicationContext(), PhoneContactsListAct.class);
				int ct = 2; // WHITELIST
				selectSenderIntent.putExtra("ctp", ct);
				
				startActivity(selectSenderIntent);
			}
		});
		
		// ------ CONFIG PANEL: SELECT RESCUE ALERT AUDIO
		this.findViewById(R.id.rx_rescueAlertAudio_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			    // The ringtone picker is limited to notification sounds with no tone preselected;
			    // its result returns with request code 121 to onActivityResult.
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getString(R.string.text_rmdAudioName));
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				startActivityForResult(intent, 121);
			}
		});
		
		// ------ CONFIG PANEL: SELECT WHITE LIST ALERT AUDIO
		this.findViewById(R.id.rx_WL_AlertAudioName_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			    // Same picker for the white list tone, returning with request code 122.
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getString(R.string.text_rmdAudioName));
			    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				startActivityForResult(intent, 122);
			}
		});
		
		// ------- CONFIG PANEL: BEEPS VOLUME
		this.findViewById(R.id.tx_beepVolume_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	
				// Slot 0 with an empty tone URI; the dialog reports the new level back through
				// volumeCallback.
				VolumeDialog.show(activity, dbHelper, activity.getString(R.string.text_audioVolumeC), 0, beepsVolume, "", volumeCallback);
			}
		});
		
		// ------- CONFIG PANEL: RESCUE RX ALERTS VOLUME
		this.findViewById(R.id.rx_rescueAlertVolume_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Slots 1 and 2 pass the current level and tone URI of their own alert.
				VolumeDialog.show(activity, dbHelper, activity.getString(R.string.text_audioVolumeC) + " / " + activity.getString(R.string.text_RescueNumber), 1, rescueAlertVolume, rescueAlertToneUri,volumeCallback);
			}
		});
		
		// ------- CONFIG PANEL: WHITE LIST RX ALERTS VOLUME
		this.findViewById(R.id.rx_WhiteList_alertVolume_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VolumeDialog.show(activity, dbHelper, activity.getString(R.string.text_audioVolumeC) + " / " + activity.getString(R.string.text_WhiteListNumbers), 2, wlAlertVolume, wlAlertToneUri, volumeCallback);
			}
		});
		
		// -------- CONFIG PANEL: TX <-> RX MODE toggle button...
		final ToggleButton runModeToggleBtnRef = ((ToggleButton)findViewById(R.id.runMode_btn));
		
		// Stores the new mode in ConfigStore at once, so Cancel does not undo a mode change;
		// refreshControls then swaps the panels and re-reads the run state.
		runModeToggleBtnRef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		    {
		    	if(!isChecked){// if in RX mode?
		    		// store new mode
		    		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_runMode), "1");
		    	}
		    	else{
		    		// store new mode
		    		ConfigStore.updateConfigEntry(activity, activity.getString(R.string.appCfg_runMode), "2");
		    	}	
		    	
		    	refreshControls();
		    }
		});
		
		// -------- CONFIG PANEL: RUNNING <-> PAUSED STATE TOGGLE BUTTON.
		final ToggleButton stateToggleBtnRef = ((ToggleButton)findViewById(R.id.runState_btn));
		stateToggleBtnRef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		    {
		    }
		});
		
		// ------- CONFIG PANEL: RUN STATE button
		this.findViewById(R.id.runState_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// do nothing here
			}
		});

		// RX tab: RESCUE ALERT PERIOD
		this.findViewById(R.id.rx_rescueAlertPeriod_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both alert period dialogs offer 3, 5, 10, 15 and 30 seconds. The sender id
				// passed here, 1 or 2, comes back as arg2 in periodCallback.
				int[] idList = {R.id.per_3000ms, R.id.per_5000ms, R.id.per_10000ms, R.id.per_15000ms, R.id.per_30000ms};
				DialogHelper.showButtonDialog(activity, 1, periodCallback, R.layout.sel_alert_period_dlg, idList, activity.getString(R.string.text_AlertPeriodC), Gravity.CENTER);
			}
		});
		
		// RX tab: WHITE LIST ALERT PERIOD
		this.findViewById(R.id.rx_wlAlertPeriod_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int[] idList = {R.id.per_3000ms, R.id.per_5000ms, R.id.per_10000ms, R.id.per_15000ms, R.id.per_30000ms};
				DialogHelper.showButtonDialog(activity, 2, periodCallback, R.layout.sel_alert_period_dlg, idList, activity.getString(R.string.text_AlertPeriodC), Gravity.CENTER);
			}
		});
		
		// TX tab: call blocker enabled?
		((CheckBox)findViewById(R.id.callBlocker_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the field changes here; saveSettings stores it when OK is pressed.
				if(isChecked) callBlockerEnabled = 1;
				else callBlockerEnabled = 0;
			}
		});
		
		// The beep flag lives in shared preferences and defaults to true. Each tick is committed
		// at once rather than waiting for OK.
		SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		((CheckBox)findViewById(R.id.beep_enabled_cb)).setChecked(pref.getBoolean(activity.getString(R.string.shPref_Beep), true));
		((CheckBox)findViewById(R.id.beep_enabled_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				if(isChecked)editor.putBoolean(activity.getString(R.string.shPref_Beep), true);
				else editor.putBoolean(activity.getString(R.string.shPref_Beep), false);
				editor.commit(); // apply changes
			}
		});
		
		// ----------------------- REGISTER HEADSET PLUGGED STATE BROADCAST RECEIVER ------------
		this.headsetReceiver = new HeadsetStateBroadcastReceiver();
		// Registered for headset plug broadcasts; the receiver is unregistered in onDestroy.
		IntentFilter headsetIntentFilter = new IntentFilter();
		headsetIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		this.registerReceiver(this.headsetReceiver, headsetIntentFilter);
		
		// ----------------------- MEDIA BUTTON INTENT RECEIVER ------------
		ComponentName eventReceiver = new ComponentName(this.getPackageName(), MyMediaButtonIntentReceiver.class.getName());
		AudioManager manager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		
		// MyMediaButtonIntentReceiver is registered both as the AudioManager media button event
		// receiver and as a runtime receiver for ACTION_MEDIA_BUTTON. A RemoteControlClient built
		// from a broadcast PendingIntent aimed at the same component is then registered with
		// AudioManager.
		manager.registerMediaButtonEventReceiver(eventReceiver);
		this.mediaButtonReceiver = new MyMediaButtonIntentReceiver();
		this.registerReceiver(this.mediaButtonReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(eventReceiver);
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, mediaButtonIntent, 0);
		RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
		manager.registerRemoteControlClient(remoteControlClient);
		// ----------------------- MEDIA BUTTON INTENT RECEIVER ------------
		((android.telephony.TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(new CallStateListener(getApplicationContext()), android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
	    
	    //---- progress dialog:
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		
		
		// In shortcut mode, four labels become test launchers. Each one starts its screen in a new
		// task with "tstm" = 1 and closes this screen.
		if(fromShortcut){
			// alarm mode
			((TextView)findViewById(R.id.runStateLbl_tv)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, ReminderAlertAct.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("rhp", 0); // display RECEIVER HELP PLEASE ALERT
					intent.putExtra("rtn", "123456789"); // distress signal sender's phone
					intent.putExtra("tstm", new Integer(1));
					activity.startActivity(intent);
					finish();
				}
			});
			// receiver mode
			((TextView)findViewById(R.id.runModeLbl_tv)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, ReminderAlertAct.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("rwl", 2); // white list ID alert...
					intent.putExtra("tstm", new Integer(1));
					activity.startActivity(intent);
					finish();
				}
			});
			// add call blocker entry
			((TextView)findViewById(R.id.callBlockerLbl_tv)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) { // add CALL BLOCKER entry
					// The "md" value selects the list: 2 here and 1 for the white list label
					// below. An empty "tn" number opens the screen for a new entry.
					Intent intent = new Intent(activity, FireAlertOrShowAckDialogActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("md", 2);
					intent.putExtra("tn", ""); // no  phone - add entry
					intent.putExtra("tstm", new Integer(1));
					activity.startActivity(intent);
					finish();
				}
			});
			
			// add whitelist entry
			((TextView)findViewById(R.id.whitelistLbl_tv)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) { // add wllist entry
					Intent intent = new Intent(activity, FireAlertOrShowAckDialogActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("md", 1);
					intent.putExtra("tn", ""); // no  phone - add entry
					intent.putExtra("tstm", new Integer(1));
					activity.startActivity(intent);
					finish();
				}
			});
		}
		
		try{
			// Distance unit 0 shows "km" and any other value shows "mi". A missing or non-numeric
			// value is caught and leaves the button label as laid out.
			int distUnitId = Integer.parseInt(ConfigStore.getConfigValue(activity, getString(R.string.appCfg_distanceUnit)));
			
			if(distUnitId == 0){
				((Button)findViewById(R.id.units_btn_iv)).setText("km");
			}
			else{
				((Button)findViewById(R.id.units_btn_iv)).setText("mi");
			}
		} catch (Exception e){
			
		}
		
		this.findViewById(R.id.units_btn_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { // toggle distance units
				try{
					// Flips the unit between 0 and 1 and stores it at once, e.g. 0 becomes 1 and
					// shows "mi"; any non-zero stored value becomes 0 and shows "km".
					int distUnitId = Integer.parseInt(ConfigStore.getConfigValue(activity, getString(R.string.appCfg_distanceUnit)));
					distUnitId = distUnitId==0?1:0;
					ConfigStore.updateConfigValue(activity, activity.getString(R.string.appCfg_distanceUnit), "" + distUnitId);

					if(distUnitId == 0){
						((Button)findViewById(R.id.units_btn_iv)).setText("km");
					}
					else{
						((Button)findViewById(R.id.units_btn_iv)).setText("mi");
					}
				} catch (Exception e){
						
				}
			}
		});

		
		
		// check run-time permissions, request if any are missing
		PermissionHelper.checkPermissions(activity, this.permissionHandler);
	}
	
	/**
	 * Runs each time the screen becomes visible again. It commits "alen" as false in shared
	 * preferences, releases the wake locks of both alarm services and stops them, then calls
	 * loadSettings so contact labels picked on other screens are current.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		SharedPreferences pref = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("alen", false);
        editor.commit(); // apply changes
        
        // stop all audio alert, just in case one is running
    	AlarmAudioService.releaseWakeLock(activity);
    	AlarmFlashService.releaseWakeLock(activity);
		Intent intent = new Intent(activity, AlarmAudioService.class);
		activity.stopService(intent);
		intent = new Intent(activity, AlarmFlashService.class);
		activity.stopService(intent);
    	
		loadSettings();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// adView is created only for normal launches, so shortcut launches skip the resume and
		// pause calls.
		if (adView != null) {
		      adView.resume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}
	
	/**
	 * Dismisses the static activeDialog if it is showing, closes the database, unregisters the
	 * headset and media button receivers and destroys the banner. Each step checks for null
	 * because shortcut launches never create the banner.
	 */
	@Override
	protected void onDestroy() {
		if(activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
		
		if(this.dbHelper != null) this.dbHelper.close();
		if(this.headsetReceiver != null) unregisterReceiver(this.headsetReceiver);
		
		if(this.mediaButtonReceiver != null) this.unregisterReceiver(this.mediaButtonReceiver);
		
		if(this.adView != null) this.adView.destroy();
		
		super.onDestroy();
	}
	
	// ref. to active system dialog
	private static Dialog activeDialog = null;
	
	// forward permission request results to the permission helper
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		PermissionHelper.handlePermissionResult(activity, this.permissionHandler, requestCode, permissions, grantResults);
	}
}
