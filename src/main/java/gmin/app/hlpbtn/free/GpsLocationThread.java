/*
 * Waits on a background thread for a GPS fix and sends it once by SMS. run asks the main looper to
 * start GPS updates, then polls every 2 seconds until a fix has been sent, requestStop is called
 * or 300000 ms pass. It then removes the updates. The listener is static and reads the static
 * appContext and phoneNumber, so constructing a newer thread changes the target for any thread
 * still running, and locationFound is shared by all of them.
 */
package gmin.app.hlpbtn.free;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class GpsLocationThread extends Thread { //отсылает sms с указанием текущей гео-точки
    LocationManager locationManager=null;
    Handler handler;

    static Context appContext;
    static String phoneNumber;
    static boolean locationFound=false;
    boolean stopped;
    /**
     * Receives the SMS sent result and ignores it.
     */
    final static Handler.Callback resultCallback = new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        };
    };



    static LocationListener locationListener = new LocationListener(){
        public void onLocationChanged(Location location) {
            // Once an SMS has been handed off, further fixes are ignored until run resets the
            // flag.
            if(GpsLocationThread.locationFound==true) return;
            final ToneGenerator cToneGenerator =new ToneGenerator(AudioManager.STREAM_ALARM,40);
            cToneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 300);
            // released once its 300 ms tone has played
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() { cToneGenerator.release(); }
            }, 300);
            String strGpsRes=" ( GPS: Lat="+location.getLatitude()+" Lon="+location.getLongitude()+" )";
            // locationFound is set only when sendRequestSms returns 1, so a failed hand-off is
            // tried again on the next fix, with another tone. The body sent after the request
            // prefix reads like " ( GPS: Lat=10.5 Lon=-20.25 )".
            if(phoneNumber!=null && !phoneNumber.isEmpty() && GpsLocationThread.appContext!=null){
                int nRes=SmsHelper.sendRequestSms(appContext,phoneNumber,strGpsRes, resultCallback);
                if(nRes==1) GpsLocationThread.locationFound=true;
            }
        }
        public void onProviderDisabled(String provider){}
        public void onProviderEnabled(String provider){}
        public void onStatusChanged(String provider, int status, Bundle extras){}
    };

    public GpsLocationThread(Context appContext1, String phoneNumber1){
        GpsLocationThread.appContext =appContext1;
        GpsLocationThread.phoneNumber=phoneNumber1;
        // The new Handler() below needs a looper on the constructing thread, so the object must be
        // built on a looper thread such as the main thread.
        locationManager = (LocationManager) appContext1.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        stopped=false;
        handler=new Handler();
    }
    public synchronized void requestStop(){
        stopped=true;
    }
    // waits up to 5 minutes for a GPS fix, polling every 2 seconds
    public void run() {
        boolean bGpsEnabled=false;
        try {
            bGpsEnabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception e){
        }
        // With GPS off, or if the check throws, run ends at once without requesting updates or
        // sending anything.
        if(bGpsEnabled) {
            // Updates are requested from the main looper because this worker thread has no looper
            // to deliver listener callbacks on; a minimum time of 1 ms and distance of 0 let every
            // fix through.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, locationListener);
                }
            });

            GpsLocationThread.locationFound=false;
            long startTime=System.currentTimeMillis();
            // stopped and locationFound are checked once per 2-second sleep, so a stop or a sent
            // fix can take up to that long to end the wait; an interrupt only cuts one sleep
            // short.
            while(stopped==false){
                if(GpsLocationThread.locationFound) break;
                if((System.currentTimeMillis()-startTime)>=300000) break;
                try {
                    Thread.sleep(2000);
                }
                catch(InterruptedException e){
                }
            }
            if(locationManager!=null) locationManager.removeUpdates(locationListener);
        }
    }
}
