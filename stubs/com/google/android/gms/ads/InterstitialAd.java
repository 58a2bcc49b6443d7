/*
 * Stand-in for Google Mobile Ads (not served here; ads are not rebuilt): never loads an ad.
 */
package com.google.android.gms.ads;

public class InterstitialAd {
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
