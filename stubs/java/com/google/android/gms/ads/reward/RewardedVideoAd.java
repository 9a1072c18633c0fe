/* Stand-in for the Google Mobile Ads SDK (not served by any registry): the members the app calls, loading and showing no ads. */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
    }

    public void loadAd(String adUnitId, AdRequest request) {
    }

    /**
     * Shows nothing; the SDK plays the video.
     */
    public void show() {
    }
}
