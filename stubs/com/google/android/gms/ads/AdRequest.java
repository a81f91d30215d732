// Stand-in for the Google Mobile Ads SDK's ad request: it keeps the network-extras bundle it was built with.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public final Bundle networkExtras;

    private AdRequest(Bundle networkExtras) { this.networkExtras = networkExtras; }

    public static class Builder {
        private Bundle extras;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            // Keeps only the last bundle, whatever the class; the SDK keeps one bundle per adapter
            // class.
            this.extras = extras;
            return this;
        }

        public AdRequest build() { return new AdRequest(extras); }
    }
}
