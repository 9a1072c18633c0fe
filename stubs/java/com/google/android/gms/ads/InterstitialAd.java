/* Stand-in for the Google Mobile Ads SDK (not served by any registry): the members the app calls, loading and showing no ads. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
    }

    /**
     * Ignored; the SDK calls this listener back.
     */
    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
