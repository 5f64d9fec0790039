/*
 * Stand-in for Google Mobile Ads' InterstitialAd: serves no ad. loadAd reports
 * onAdFailedToLoad(ERROR_CODE_NO_FILL) to the listener, posted on the main looper; show() does
 * nothing, as there is never a loaded ad to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.reportNoFill(adListener);
    }

    public void show() {
    }
}
