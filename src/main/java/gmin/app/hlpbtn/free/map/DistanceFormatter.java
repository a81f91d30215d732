/*
 * Turns positions into display distances. distanceBetween truncates the float meters from
 * Location.distanceTo to an int, and formatDistance turns meters into a {quantity, unit} pair.
 */
package gmin.app.hlpbtn.free.map;

import android.app.Activity;
import android.location.Location;

public class DistanceFormatter{

    static int distanceBetween(Activity activity, Location loc1, Location loc2){
        int meters = (int)loc1.distanceTo(loc2);
        return meters;
    }

    /**
     * unitSystem 0 is metric, and any other value is imperial. Short distances are floored to
     * tens: 987.6 m gives "980" m, and 500 m is 546.8 yd, shown as "540" yd. Longer distances keep
     * one decimal unless whole: 2500 m gives "2.5" km and 3218 m gives "2" mi. %.1f uses the
     * default locale's decimal separator.
     */
    public static String[] formatDistance(double meters, int unitSystem)
    {
        String unitName = "m";
        String quantity = "";
        if(unitSystem == 0){
            if(meters < 1000){
                quantity = String.format("%d", (int)(meters / 10.0) * 10);
                unitName = "m";
            }else{
                double kilometers = meters / 1000.0;
                double kilometersF = kilometers % 1;
                if(kilometersF > 0) {//display decimal
                    quantity = String.format("%.1f", kilometers);
                }else{
                    quantity = String.format("%d", (int)kilometers);
                }
                unitName = "k" + "m";
            }
        }

        else //If imperial ...
        {
            if(meters < 1610){
                double yardage = meters / 0.9144;
                quantity = String.format("%d", (int)(yardage / 10.0) * 10);
                unitName = "yd";
            }else{
                double miles = meters / 1609.0;
                double milesF = miles % 1;
                if(milesF > 0){//display decimal
                    quantity = String.format("%.1f", miles);
                }else{
                    quantity = String.format("%d", (int)miles);
                }
                unitName = "mi";

            }
        }


        return new String [] { quantity, unitName };

    }



}
