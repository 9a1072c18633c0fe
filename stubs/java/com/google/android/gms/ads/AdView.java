/* Stand-in for the Google Mobile Ads SDK (not served by any registry): the members the app calls, loading and showing no ads. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing; the SDK loads a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
