// Stand-in for the Google consent SDK's consent form: no page is shown; load reports loaded, show reports opened.
package com.google.ads.consent;

import android.content.Context;
import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) { this.listener = listener; }

    /**
     * Reports loaded at once; the SDK first loads the form page and may report an error instead.
     */
    public void load() { listener.onConsentFormLoaded(); }

    public void show() { listener.onConsentFormOpened(); }

    public static class Builder {
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {}

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() { return this; }

        public Builder withNonPersonalizedAdsOption() { return this; }

        public ConsentForm build() { return new ConsentForm(listener); }
    }
}
