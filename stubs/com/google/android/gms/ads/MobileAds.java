// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (no ads SDK to start).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }

    /** A rewarded ad that never loads, so its listener is never called. */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd() {
            @Override public void loadAd(String adUnitId, AdRequest request) {}
            @Override public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {}
        };
    }
}
