// Stand-in for the Google Mobile Ads SDK's banner view: no ads are fetched; it keeps the last request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdRequest request;

    public AdView(Context context) { super(context); }

    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void loadAd(AdRequest request) { this.request = request; }

    public void resume() {}

    public void pause() {}

    public void destroy() {}
}
