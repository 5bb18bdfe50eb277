/*
 * Static helpers that initialize the Mobile Ads library with an app id and then request one ad of
 * a given kind: a banner, a rewarded video or an interstitial. Each method calls
 * MobileAds.initialize before it builds its request, so any of them can be called first. The ad
 * objects are created locally and not returned. Rewarded-video events are only written to the log
 * when BaseU.debug is set.
 */
package service.admob;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import common.util.BaseU;

public final class AdmobU {

    /**
     * Creates a banner view sized AdSize.SMART_BANNER for the given unit and starts loading it
     * with a default request.
     */
    public static void loadAds(Context context, String admobAppId, String admobBannerId) {
        MobileAds.initialize(context, admobAppId);
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(admobBannerId);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The listener is attached after loadAd has been called, and its failure handler only
        // defers to the default AdListener behaviour.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });
    }

    /**
     * Loads a rewarded video into the instance MobileAds hands out for this context, using the
     * given unit id and a default request.
     */
    public static void loadRewardedVideoAd(Context context, String admobAppId, String admobRewardedVideoUnitId) {
        MobileAds.initialize(context, admobAppId);
        RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        AdRequest adRequest = new AdRequest.Builder().build();
        rewardedVideoAd.loadAd(admobRewardedVideoUnitId, adRequest);
        // Every event, including the reward and a load failure, is only logged under its event
        // name when debugging is on. The error code passed to the failure callback is not logged.
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
        {
            @Override
            public void onRewardedVideoAdLoaded() {
                if (BaseU.debug) BaseU.log(this, "onRewardedVideoAdLoaded");
            }

            @Override
            public void onRewardedVideoAdOpened() {
                if (BaseU.debug) BaseU.log(this, "onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                if (BaseU.debug) BaseU.log(this, "onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                if (BaseU.debug) BaseU.log(this, "onRewardedVideoAdClosed");
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                if (BaseU.debug) BaseU.log(this, "onRewarded");
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                if (BaseU.debug) BaseU.log(this, "onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                if (BaseU.debug) BaseU.log(this, "onRewardedVideoAdFailedToLoad");
            }

            @Override
            public void onRewardedVideoCompleted() {
                if (BaseU.debug) BaseU.log(this, "onRewardedVideoCompleted");
            }
        });
    }

    /**
     * Builds a new interstitial for the unit and starts loading it with a default request.
     */
    public static void loadInterstitialAd(Context context, String admobAppId, String admobInterstitialUnitId) {
        MobileAds.initialize(context, admobAppId);
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(admobInterstitialUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
}
