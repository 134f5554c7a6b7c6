/*
 * Stand-in for the ad service's AdListener: the callbacks that XIAOWindowManager overrides.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
