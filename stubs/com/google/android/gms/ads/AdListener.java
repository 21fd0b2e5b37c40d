// Stand-in for Google Mobile Ads' AdListener (ads are not served here): told that every load
// failed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
