/*
 * Formats times and dates according to the system 12/24-hour clock setting, which is24HourClock
 * reads for formatTime and formatDateTime.
 */
package gmin.app.hlpbtn.free;

import android.content.Context;
import android.provider.Settings;

import java.util.Calendar;
import java.util.Locale;

public class TimeFormatter {
    public static String formatTime(Context context, int hour, int minute){
        String retVal;
        String timeText;
        boolean b24h;
        if(is24HourClock(context)) b24h=true;
        else b24h=false;
        // 24-hour text pads only the minutes: hour 9, minute 5 gives "9:05", and hour 14, minute
        // 30 gives "14:30".
        if(b24h){
            if(minute<10) {
                retVal=hour+":0"+minute;
            }
            else{
                retVal=hour+":"+minute;
            }

        }
        else{
            Calendar datetime = Calendar.getInstance();
            datetime.set(Calendar.HOUR_OF_DAY, hour);
            datetime.set(Calendar.MINUTE, minute);
            // Calendar.HOUR runs 0–11, so noon and midnight show 12 instead of 0.
            if(datetime.get(Calendar.HOUR)!=0) timeText=datetime.get(Calendar.HOUR)+":";
            else timeText="12:";
            if(minute<10) {
                timeText+=("0"+minute);
            }
            else{
                timeText+=minute;
            }
            // AM adds two spaces and PM adds " p", so 13:05 becomes "1:05 p" and 0:30 becomes
            // "12:30  ".
            if(datetime.get(Calendar.AM_PM)==0) timeText+="  ";
            else timeText+=" p";

            retVal=timeText;
        }
        return retVal;
    }

    public static String formatDateTime(Context context, Calendar clData){
        String retVal;
        // The date part is the day of month, short month name and four-digit year followed by two
        // spaces, the same in all three branches; formatTime then supplies the time.
        if(TimeFormatter.is24HourClock(context)) retVal=String.format(Locale.getDefault(), "%te %tb %tY  ",clData,clData,clData);
        else if(clData.get(Calendar.AM_PM)==0) retVal=String.format(Locale.getDefault(), "%te %tb %tY  ",clData,clData,clData);
        else retVal=String.format(Locale.getDefault(), "%te %tb %tY  ",clData,clData,clData);
        retVal+=TimeFormatter.formatTime(context,clData.get(Calendar.HOUR_OF_DAY),clData.get(Calendar.MINUTE));
        return retVal;
    }

    /**
     * Returns false only when TIME_12_24 reads exactly 12; a missing or non-numeric setting throws
     * SettingNotFoundException and leaves the default true.
     */
    public static boolean is24HourClock(Context context){
        boolean b24h;
        b24h=true;
        try {
            if(Settings.System.getInt(context.getContentResolver(),Settings.System.TIME_12_24)==12){
                b24h=false;
            }
        } catch (Settings.SettingNotFoundException e) {

        }
        return b24h;
    }
}
