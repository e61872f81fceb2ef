// Stand-in for the ad service's rewarded video (the ad service is not rebuilt here): a load reports
// back on the main thread; shown, the video "plays" at once, reports its reward, then its closing.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    /** Whether a video has loaded and waits to be shown. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded video once. */
    public void show() {
        // Runs every callback at once on the caller's thread, even when nothing has loaded; the
        // library plays a video first.
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        listener.onRewarded(new RewardItem() {
        });
        listener.onRewardedVideoAdClosed();
    }
}
