/*
 * Builds AdMob ad requests whose personalization depends on an EU consent flag kept in the app's
 * private shared preferences. buildAdRequest reads the flag through isAdMobEuConsent and chooses
 * the request's shape from it.
 */
package gmin.app.hlpbtn.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdHelper {

    /**
     * Returns false when the preference was never written, so non-personalized requests are the
     * default.
     */
    public boolean isAdMobEuConsent(Context context) {
        // AdMob EU consent status
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean personalizd = pref.getBoolean(context.getString(R.string.appShPref_admobcns_eu), false);
        return personalizd;
    }


    public  AdRequest buildAdRequest(Context context) {

        AdRequest  adReq = null;
        try {
            final boolean _consent_eu = isAdMobEuConsent(context);
            if (_consent_eu) {
                // consent given: plain request without the non-personalization extras.
                adReq = new AdRequest.Builder().build();
            } else {
                // EU consent for admob is false:
                // Show Ad without personalization.
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adReq = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }
        }
        catch (Exception e){

        }
        // Stays null if reading the preference or building the request throws, because the
        // exception is dropped, so callers must handle a null request.
        return adReq;
    }


}
