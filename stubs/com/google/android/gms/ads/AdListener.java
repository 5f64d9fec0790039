/*
 * Stand-in for Google Mobile Ads' AdListener: the callbacks an ad reports to. No ad service runs
 * here; the stand-in ads only ever report onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
