/*
 * Reacts to telephony state changes. On a ring it records the caller's number and may reject the
 * call: this happens when the stored config says the app is running and blocking is on, and the
 * number is not held as type 3 in ContactsStore. On the idle state after an unanswered ring it may
 * start ReminderService with the configured alert type. After an answered call it schedules a
 * short call-log read. The static ringing flag and incomingNumber are shared by every instance,
 * while wentOffHook and lastNumber belong to each listener, so the flags pair up only when
 * RINGING, OFFHOOK and IDLE reach the same listener in that order.
 */
package gmin.app.hlpbtn.free;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.android.internal.telephony.ITelephony;

import gmin.app.hlpbtn.free.rmd.ReminderService;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;

public class CallStateListener extends PhoneStateListener {

    private Context appContext;

    /**
     * Static, so shared with every other listener instance; set on RINGING, cleared on OFFHOOK and
     * on the idle that follows a ring.
     */
    private static boolean ringing;
    /**
     * Static caller number used by triggerAlert; never null after RINGING, and emptied on OFFHOOK.
     */
    private static String incomingNumber;

    /**
     * Per-instance flag set by OFFHOOK and cleared on the next IDLE once that idle has scheduled
     * the call-log read.
     */
    private boolean wentOffHook =false;
    /**
     * Per-instance copy of the ringing number, turned from null into ""; the idle handler raises
     * an alert only when this is blank.
     */
    private String lastNumber="";
    private String callerLabel="";
    private String timeText="";

    public CallStateListener(Context context) {
        this.appContext =context;
    }

    // Rejects the ringing call: TelecomManager on Android P and later, hidden ITelephony before that
    private void endIncomingCall(Context ctx) {
        TelephonyManager telephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephony==null) return;
        // Looks up the hidden getITelephony method by reflection on the runtime TelephonyManager
        // class; any failure leaves telservice null, which only matters on the pre-P branch below.
        ITelephony telservice;
        try {
            Class<?> cls = Class.forName(telephony.getClass().getName());
            Method m = cls.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            telservice = (ITelephony) m.invoke(telephony);
        }
        catch (Exception e){
            e.printStackTrace();
            telservice=null;
        }
        // From Android P the call is ended through TelecomManager, which throws SecurityException
        // when the app lacks the answer-calls permission; the catch keeps the listener running.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecomManager = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) return;
            try {
                telecomManager.endCall();
            }
            catch (SecurityException e){
                e.printStackTrace();
            }
        }
        else{
            if(telservice==null)return;
            // Silencing and ending each have their own try block, so a failure to silence the
            // ringer still lets endCall run.
            try {
                telservice.silenceRinger();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            try {
                telservice.endCall();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts ReminderService in the foreground with action "AT" when every needed config value
     * exists, runState is non-zero and bit 0 of the alert flag for the caller's group is set. The
     * group depends on whether incomingNumber is a type-3 number in ContactsStore. For example, an
     * alertOn4OtherTns value of 3 gives 3 & 1 = 1 and proceeds, while 2 gives 0 and returns. The
     * matching alert type goes in extra "mdms", with "rwl" fixed at 2. Config values must parse as
     * integers, or Integer.parseInt throws.
     */
    private void triggerAlert(Context context){
        if(ConfigStore.getConfigValue(context, context.getResources().getString(R.string.appCfg_runState))==null) return;
        if(ConfigStore.getConfigValue(context, context.getResources().getString(R.string.appCfg_alertOn4SelectedTns))==null) return;
        if(ConfigStore.getConfigValue(context, context.getResources().getString(R.string.appCfg_alertOn4OtherTns))==null) return;
        if(Integer.parseInt(ConfigStore.getConfigValue(context, context.getResources().getString(R.string.appCfg_runState)))==0 ) return;
        boolean bContactIsSelected=ContactsStore.hasNumberOfType(3, context, new DatabaseHelper(context), incomingNumber);
        if (bContactIsSelected) {
            if ((Integer.parseInt(ConfigStore.getConfigValue(context, context.getResources().getString(R.string.appCfg_alertOn4SelectedTns))) & 0x01)==0) return;
        }else {
            if ((Integer.parseInt(ConfigStore.getConfigValue(context, context.getResources().getString(R.string.appCfg_alertOn4OtherTns))) & 0x01)==0) return;
        }
        int nType;
        if (bContactIsSelected) nType=Integer.parseInt(ConfigStore.getConfigValue(context, context.getResources().getString(R.string.appCfg_alertType4SelectedTns)));
        else nType=Integer.parseInt(ConfigStore.getConfigValue(context, context.getResources().getString(R.string.appCfg_alertType4OtherTns)));
        Intent sIntent=new Intent(context, ReminderService.class);
        sIntent.putExtra("mdms",new Integer(nType));
        sIntent.setAction("AT");
        sIntent.putExtra("rwl", new Integer(2));
        ContextCompat.startForegroundService(context, sIntent);
    }
    /**
     * RINGING stores the number and may reject the call; OFFHOOK marks a call in progress; IDLE
     * decides whether the finished ring needs an alert.
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumberp) {
        if(state == TelephonyManager.CALL_STATE_RINGING) {
            ringing = true;
            incomingNumber = incomingNumberp;
            lastNumber=incomingNumberp;
            if(incomingNumber==null) incomingNumber="";
            if(lastNumber==null) lastNumber="";

            // %tR gives a 24-hour time such as 14:05; when the system clock setting reads 12 it
            // becomes a form like 2:05 pm, and a missing setting keeps the 24-hour form.
            Calendar cld = Calendar.getInstance();
            timeText=String.format(Locale.getDefault(), "%tR",cld);
            try {
                if(Settings.System.getInt(appContext.getContentResolver(),Settings.System.TIME_12_24)==12){
                    timeText=String.format(Locale.getDefault(), "%tl:%tM %tp",cld,cld,cld);
                }
            } catch (Settings.SettingNotFoundException e) {
            }

            if(appContext==null) return;
            // Blocking needs both config values present, runState non-zero and callBlockerEnabled
            // exactly 1; numbers stored as type 3 in ContactsStore are let through and all others
            // are rejected.
            if(ConfigStore.getConfigValue(appContext, appContext.getString(R.string.appCfg_callBlockerEnabled))==null) return;
            if(ConfigStore.getConfigValue(appContext, appContext.getString(R.string.appCfg_runState))==null) return;
            if(Integer.parseInt(ConfigStore.getConfigValue(appContext, appContext.getResources().getString(R.string.appCfg_runState)))!=0 ) {
                if (Integer.parseInt(ConfigStore.getConfigValue(appContext, appContext.getString(R.string.appCfg_callBlockerEnabled))) == 1) {
                    if (!ContactsStore.hasNumberOfType(3, appContext, new DatabaseHelper(appContext), incomingNumber)) endIncomingCall(appContext);
                }
            }
        }
        // Off-hook sets wentOffHook. The next idle then skips the alert and runs the delayed
        // call-log read instead.
        if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
            ringing=false;
            incomingNumber="";
            wentOffHook=true;
        }
        if(state == TelephonyManager.CALL_STATE_IDLE) {
            if(ringing){
                if(!wentOffHook){
                    // Only a ring that ended without going off-hook and came with a blank number
                    // raises the alert.
                    if(lastNumber.trim().length()==0) triggerAlert(appContext);
                }
                // Cleared so the idle state that a newly registered listener gets at once raises
                // no second alert.
                ringing=false;
            }
            if(wentOffHook) {
                // new Handler() binds to the looper of the thread delivering this callback, so the
                // read runs on that thread 500 ms after the call goes idle.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String[] strFields = {android.provider.CallLog.Calls.NUMBER};
                        try {
                            Cursor mCallCursor = appContext.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, strFields, null, null,
                                    android.provider.CallLog.Calls.DATE + " desc");
                            if (mCallCursor.moveToFirst())
                                mCallCursor.getString(0);
                            mCallCursor.close();
                        } catch (Exception e) {
                        }
                    }
                }, 500);
                wentOffHook =false;
            }
        }
    }
}
