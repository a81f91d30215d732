// Stand-in for the Google consent SDK's form listener.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {}

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {}

    public void onConsentFormOpened() {}

    public void onConsentFormError(String errorDescription) {}
}
