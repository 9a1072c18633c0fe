/* Stand-in for the Google Mobile Ads SDK (not served by any registry): the members the app calls, loading and showing no ads. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
