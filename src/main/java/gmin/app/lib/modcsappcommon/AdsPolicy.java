/*
 * Ignores the context and always answers 1, so every caller shows ads.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;

/**
 * Whether the app shows ads: 0 means no ads. This free edition shows them.
 */
public class AdsPolicy {

    public static int isAdsEnabled(Context context) {
        return 1;
    }
}
