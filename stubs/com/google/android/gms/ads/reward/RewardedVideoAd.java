// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardedVideoAd.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

/**
 * Unlike the SDK's interface, this one has no show or isLoaded.
 */
public interface RewardedVideoAd {
    void loadAd(String adUnitId, AdRequest request);
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);
}
