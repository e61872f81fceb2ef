// Stand-in for the ad service's rewarded video listener (the ad service is not rebuilt here).
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    /** Loaded. */
    void a();

    /** Opened. */
    void b();

    /** Started playing. */
    void c();

    /** Closed. */
    void d();

    /** Left the app. */
    void e();

    /** Played to the end. */
    void f();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
