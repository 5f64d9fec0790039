package com.valbevia.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/**
 * Ad listener that reports each ad event to the log. Screens subclass it to act on the events
 * and call super first.
 */
public class ToastAdListener extends AdListener {

    protected Context mContext;

    public ToastAdListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onAdLoaded() {
        Log.d("ValbeVia", "Ad loaded in " + mContext.getClass().getSimpleName());
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        String errorReason = errorCode == AdRequest.ERROR_CODE_NO_FILL ? "No fill" : "Error " + errorCode;
        Log.d("ValbeVia", "Ad failed to load in " + mContext.getClass().getSimpleName() + ": " + errorReason);
    }
}
