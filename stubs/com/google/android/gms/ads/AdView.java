/*
 * Stand-in for Google Mobile Ads (not served here; ads are not rebuilt): an ad slot that shows
 * the word "Ad" and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFE0E0E0);
    }

    public void loadAd(AdRequest request) {
    }
}
