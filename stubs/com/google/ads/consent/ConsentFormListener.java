// Stand-in for the Google consent SDK's form listener: a() = loaded, b() = opened.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void a() {}

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {}

    public void b() {}

    public void onConsentFormError(String errorDescription) {}
}
