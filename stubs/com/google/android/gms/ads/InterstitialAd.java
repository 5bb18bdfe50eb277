// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd (loads nothing).
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
