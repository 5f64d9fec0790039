/*
 * Stand-in for Google Mobile Ads' AdSize: the banner size constant the app asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
