/*
 * Shows a dialog describing the last received help request: who sent it, when and where. The
 * sender's number comes from shared preferences, the time from ConfigStore's
 * last-received-help-time entry and the coordinates from the caller. OK and Delete both report the
 * clicked view id to the caller's Handler.Callback through sendResultAndDismiss.
 */
package gmin.app.hlpbtn.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import gmin.app.lib.modcsappcommon.CommonDialog;

public class MapInfoDialogs {
	
	/**
	 * Holds the most recently built dialog; the click listeners read this field when clicked, so
	 * they act on whichever dialog was built last.
	 */
	static CommonDialog dialog = null;
	
	public static void showMapItemInfo(Activity activity, String title, double latitude, double longitude, Handler.Callback okRemoveCallback) {

        dialog= new CommonDialog( activity, R.style.notitle_dialog_style );
        dialog.setContentView(R.layout.map_item_info_dlg);
        
        dialog.setTitle(title);
        DialogUtils.setTitleTextAppearance(dialog);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.flags = layoutParams.flags & ( ~ WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        window.setAttributes(layoutParams);
        
        Calendar      recTime = Calendar.getInstance();
        long  	      timeInMs = 0;
        
        try {
        	// A missing entry makes getConfigValue return null and parseLong throw, so the method
        	// returns before anything is shown.
        	timeInMs = Long.parseLong(ConfigStore.getConfigValue( activity, activity.getString(R.string.appCfg_lastReceivedHelpTime)));
        }
        catch( Exception e) {
        	return;
        }
        recTime.setTimeInMillis(timeInMs);
        
        SharedPreferences pref = activity.getSharedPreferences( activity.getPackageName(), Context.MODE_PRIVATE);
        String requesterPhoneNumber = pref.getString( activity.getString(R.string.shPref_lastReceivedHelpTn), "");
        // The dialog is shown only when a requester number is stored; otherwise it is built but
        // never shown.
        if( (requesterPhoneNumber != null) && (requesterPhoneNumber.isEmpty() == false)) {
        	
            // The lookup result replaces the number only when it is non-blank, so a number with no
            // match is displayed as is.
            String resolvedName = ContactHelper.findContactField(activity, requesterPhoneNumber, 1);
            if ((resolvedName != null) && (resolvedName.trim().length() != 0)) {
                requesterPhoneNumber = resolvedName; // rather show what the number is resolved to
            }

            ((TextView) dialog.findViewById(R.id.req_who_lbl)).setText(requesterPhoneNumber);
            ((TextView) dialog.findViewById(R.id.req_time_lbl)).setText(TimeFormatter.formatDateTime( activity, recTime));
            ((TextView) dialog.findViewById(R.id.req_loc_lbl)).setText("Lat:  " + String.format(Locale.getDefault(), "%.5f", latitude) + "\nLng:  " + String.format(Locale.getDefault(), "%.5f", longitude));

            final Handler.Callback callback = okRemoveCallback;

            dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendResultAndDismiss(v, dialog, callback);
                }
            });

            dialog.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendResultAndDismiss(v, dialog, callback);
                }
            });

            dialog.show();
        }
    }
	
    /**
     * Same result path as in ConfirmDeleteDialogs: the clicked id goes into arg1, the message is
     * queued on the calling thread's looper, and the dialog is dismissed before the callback runs.
     * The method always returns true.
     */
    public static boolean sendResultAndDismiss(View v, Dialog resultDialog, Handler.Callback list) {
	    Handler h = new Handler( list);
	    Message msg = new Message();
	    msg.arg1 = v.getId();                // the ID of whatever was clicked (button or one of the onClickables).
	    h.sendMessage(msg);
	    resultDialog.dismiss();
	    return true;
    }

}
