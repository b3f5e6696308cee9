// Stand-in for the ads SDK's interstitial ad, which can't be had here: an ad never loads, so
// isLoaded() is false and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(3); // no fill: there is never an ad
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
