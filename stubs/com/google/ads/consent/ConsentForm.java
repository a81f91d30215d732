// Stand-in for the Google consent SDK's consent form: no page is shown; load a() reports loaded, show b() reports opened.
package com.google.ads.consent;

import android.content.Context;
import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) { this.listener = listener; }

    public void a() { listener.a(); }

    public void b() { listener.b(); }

    public static class Builder {
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {}

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder a() { return this; }

        public Builder b() { return this; }

        public ConsentForm build() { return new ConsentForm(listener); }
    }
}
