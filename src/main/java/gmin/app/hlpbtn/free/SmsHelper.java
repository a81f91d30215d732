/*
 * Sends the app's rescue SMS texts through SmsManager. sendAckSms sends the ack prefix alone, and
 * sendRequestSms sends the request prefix, a newline and the caller's text. Both go through
 * sendSms, which returns at once and reports the radio result later to the optional callback.
 */
package gmin.app.hlpbtn.free;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;

public class SmsHelper {
    public static int sendAckSms(Context context, String phoneNumber, Handler.Callback callback){
        return sendSms(context,
                phoneNumber,
                context.getString(R.string.text_rescueAckSmsPrefix),
                callback);
    }
    public static int sendRequestSms(Context context, String phoneNumber, String strInitialText, Handler.Callback callback){
        return sendSms(context,
                phoneNumber,
                context.getString(R.string.text_rescueReqSmsPrefix)+"\n"+strInitialText,
                callback);
    }
    /**
     * Returns 1 when sendTextMessage accepted the message without throwing and 0 otherwise, for
     * example on an empty number or text; 1 means handed to the system, not delivered. The later
     * Message carries the broadcast result code in arg1, which is Activity.RESULT_OK on success.
     */
    private static int sendSms(Context context, String phoneNumber, String text, Handler.Callback callback){
        int nRet=0;
        final Handler.Callback resultCallback=callback;
        Intent sentIntent = new Intent("gmin.app.hlpbtn.SMSSENT");
        PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, 0, sentIntent, PendingIntent.FLAG_ONE_SHOT);
        // Each send has its own receiver, which unregisters itself on its first result.
        BroadcastReceiver sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context_Rec, Intent intent_Rec) {
                try {
                    context.unregisterReceiver(this);
                }
                catch (Exception e){
                }
                // A null callback still unregisters the receiver first; the Handler binds to the
                // looper of the thread running onReceive.
                if(resultCallback ==null) return;
                Handler resultHandler=new Handler(resultCallback);
                Message resultMessage=new Message();
                resultMessage.arg1 =getResultCode();
                resultHandler.sendMessage(resultMessage);
            }};
        try {
            // Registered before sending, so the sent broadcast cannot arrive before the receiver
            // is in place.
            context.registerReceiver(sentReceiver, new IntentFilter("gmin.app.hlpbtn.SMSSENT"));
        }
        catch (Exception e){
        }
        try {
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(phoneNumber, null, text, sentPendingIntent, null);
            nRet=1;
        }
        catch (Exception e) {
            nRet=0;
        }

        return nRet;
    }
}
