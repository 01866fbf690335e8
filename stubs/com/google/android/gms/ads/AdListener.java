// Stand-in for the ad service's listener (an ad service is not rebuilt here): no network, no ads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
