/*
 * Inspects each incoming SMS and acts only when the run-mode and run-state config values both
 * exist. For each PDU it drops class-0 messages. It then requires the sender to be stored in
 * ContactsStore under type 0 (run mode 1) or type 1 (any other mode), and stops when run state is
 * 0. In mode 1, a body starting with the rescue-request prefix records any Lat=/Lon= coordinates
 * and the receive time, keeps the sender number, posts notification 114 and starts ReminderService
 * with action "BT". In other modes, a body equal to the acknowledge text posts notification 116.
 */
package gmin.app.hlpbtn.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import androidx.core.content.ContextCompat;

import gmin.app.hlpbtn.free.rmd.ReminderService;

import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {

	/**
	 * Both fields are overwritten for each PDU in the loop below.
	 */
	private String senderAddress = "";
	private String messageBody = "";
	

	public void onReceive (Context context, Intent intent) {
        // The action is compared with the SMS-received action ignoring case; any other broadcast
        // is ignored.
        if (!intent.getAction().equalsIgnoreCase("android.provider.Telephony.SMS_RECEIVED"))
		    return;

		/* SMS message parser */
		// Retrieve the sms message received
		Bundle smsData = intent.getExtras();
		// Both values must exist. Later parseInt calls rely on them being numeric and throw
		// NumberFormatException otherwise.
		if (gmin.app.hlpbtn.free.ConfigStore.getConfigValue (context, context.getResources().getString(R.string.appCfg_runMode)) == null)
            return;
		if (gmin.app.hlpbtn.free.ConfigStore.getConfigValue (context, context.getResources().getString(R.string.appCfg_runState)) == null)
            return;
		if (smsData != null) {
			// A PDU: Protocol Data Unit ( SMS message )
			Object[] pdu = (Object[]) smsData.get("pdus");

			// Each PDU is handled on its own, so a message split across several PDUs is checked
			// and matched part by part.
			final SmsMessage[] messages = new SmsMessage[pdu.length];
			for (int i = 0; i < pdu.length; i++) {
				messages[i] = SmsMessage.createFromPdu((byte[]) pdu[i]);
				senderAddress = messages[i].getOriginatingAddress();
				// return leaves the whole method, so any PDUs after a class-0 one are not handled
				// either.
				if (messages[i].getMessageClass() == SmsMessage.MessageClass.CLASS_0)
					return;
				if (senderAddress == null)
					senderAddress = "";
				messageBody = messages[i].getMessageBody().toString();
				// A new DatabaseHelper is created for each sender check.
				if (Integer.parseInt (gmin.app.hlpbtn.free.ConfigStore.getConfigValue(context, context.getResources().getString(R.string.appCfg_runMode))) ==
							1) {
					if (!ContactsStore.hasNumberOfType(0, context, new DatabaseHelper(context), senderAddress))
                        return;
                } else {
					if (!ContactsStore.hasNumberOfType(1, context, new DatabaseHelper(context), senderAddress))
                        return;
                }
        		// Checked only after the sender check, so a run state of 0 quietly drops messages
        		// from known numbers as well.
        		if (Integer.parseInt (gmin.app.hlpbtn.free.ConfigStore.getConfigValue(context, context.getResources().getString(R.string.appCfg_runState))) == 
        				0)
        		        return;
			    if (Integer.parseInt (gmin.app.hlpbtn.free.ConfigStore.getConfigValue(context, 
									context.getResources().getString(R.string.appCfg_runMode))) == 
						1) {
                    // The body is trimmed before the prefix test; the acknowledge branch below
                    // needs the whole trimmed body to match exactly.
                    if (messageBody.trim().startsWith(context.getString(R.string.text_rescueReqSmsPrefix))) {
                        String lat = null;
                        String lon = null;

                        if (messageBody!=null && messageBody.contains("Lat=") && messageBody.contains("Lon=")) {
                            // Splits on space, tab or ")", so a comma decimal stays in its value.
                            Pattern pattern = Pattern.compile("[ \t)]");
                            // For example, "Help Lat=52,1234 Lon=-0.5" splits into tokens, and the
                            // Lat token yields "52.1234" and the Lon token "-0.5".
                            for (String parm : pattern.split(messageBody)){
                                // Digits are needed on both sides of the separator, so "Lat=52"
                                // matches nothing; a later matching token replaces an earlier one.
                                if (parm.matches("Lat=[+-]*[0-9]+[.,][0-9]+"))
                                    lat = parm.substring(parm.indexOf("=")+1).replace(",", ".");
                                if (parm.matches("Lon=[+-]*[0-9]+[.,][0-9]+"))
                                    lon = parm.substring(parm.indexOf("=")+1).replace(",", ".");
                            }
                            // Both values are needed before anything is stored. A single value
                            // found still goes to the notification below.
                            if ( lat != null &&
                                    lon != null &&
                                    lat.matches("[+-]*[0-9]+[.][0-9]+") &&
                                    lon.matches("[+-]*[0-9]+[.][0-9]+")) {
                                try {
                                    // Both keys get the same "lat,lon" string; any failure is
                                    // ignored, and the receive time is still recorded.
                                    ConfigStore.updateConfigValue (context, context.getString(R.string.appCfg_lastReceivedHelpLocation), lat + "," + lon );
                                    ConfigStore.updateConfigValue (context, context.getString(R.string.appCfg_lastKnownLocation), lat + "," + lon );
                                } catch (Exception ex) {
                                }
                            }
                        } else {
                            lat = null;
                            lon = null;
                        }

                        try {
                            // Stored as milliseconds since the epoch, written as a decimal string.
                            ConfigStore.updateConfigValue (context, context.getString(R.string.appCfg_lastReceivedHelpTime), System.currentTimeMillis() + "" );
                        } catch (Exception ex) {
                        }

    					// The preferences file is named after the package; commit writes
    					// synchronously before the notification is posted.
    					SharedPreferences.Editor prefEditor = context.getSharedPreferences(context.getPackageName(), 
    									Context.MODE_PRIVATE).edit();
    					prefEditor.putString(context.getString(R.string.shPref_lastReceivedHelpTn), senderAddress);
    					prefEditor.commit();

    					try {
   						// Falls back to the sender number when the lookup gives null or empty
   						// text. Any failure in this block skips only the notification.
   						String displayName = ContactHelper.findContactField(context, senderAddress, 1);
   						if (displayName==null || displayName.isEmpty())
                            displayName = senderAddress;
                        NotificationHelper.showNotification(context, context.getString(R.string.text_AlertC) + " " + displayName,  "", 
    										R.drawable.ic_stbar_hlp_on,  114, false,
    										senderAddress, displayName, lat, lon);
    					} catch (Exception ex) {}

                        // ContextCompat uses startForegroundService on API 26 and later and
                        // startService before that. The "rtus" extra carries the stored tone URI
                        // string, which may be null.
                        Intent serviceIntent = new Intent (context, ReminderService.class);
                        serviceIntent.setAction("BT");
                        String par = ConfigStore.getConfigValue(context, context.getString(R.string.appCfg_rescueAlertToneUriStr));
                        serviceIntent.putExtra("rtus", par);

    					ContextCompat.startForegroundService(context, serviceIntent);
                    }
				} else {
                    // Not wrapped in try, so a lookup failure here leaves onReceive with an
                    // exception.
                    if (messageBody.trim().equals(context.getString(R.string.text_rescueAckSmsPrefix))) {
                        String displayName = ContactHelper.findContactField(context, senderAddress, 1);
                        if (displayName==null || displayName.isEmpty())
                            displayName = senderAddress;
                        // Id 116 differs from the request's 114, so both notifications can show at
                        // once.
                        NotificationHelper.showNotification(context, context.getString(R.string.text_AlarmConfirmedC) + " " + displayName,  "", 
                                                                    R.drawable.ic_stbar_hlp_on,  116, true,
                                                                    senderAddress, displayName, "", "");
                    }
                }
			}
		}
	}
}
