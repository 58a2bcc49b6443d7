/*
 * Stand-in for Google Mobile Ads (not served here; ads are not rebuilt): nothing to initialise.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
