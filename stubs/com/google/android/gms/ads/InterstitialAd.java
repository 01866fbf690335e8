// Stand-in for the ad service's interstitial (an ad service is not rebuilt here): it loads
// nothing, so show() has no ad to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * The listener is dropped, so onAdFailedToLoad and onAdClosed never fire; the library calls
     * them.
     */
    public void setAdListener(AdListener listener) {
    }

    public void show() {
    }
}
