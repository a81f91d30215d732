// Stand-in for the Google consent SDK's consent information: no server; it answers at once with the status it holds.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;
    private ConsentStatus status = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    public void setConsentStatus(ConsentStatus status) { this.status = status; }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Answers at once with the stored status; the SDK first asks its server with these ids.
        listener.onConsentInfoUpdated(status);
    }

    public boolean isRequestLocationInEeaOrUnknown() { return true; }
}
