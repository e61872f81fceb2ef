// Stand-in for the ad service's reward (the ad service is not rebuilt here): the app reads nothing of it.
package com.google.android.gms.ads.reward;

/**
 * Empty here; the library's RewardItem has getType and getAmount.
 */
public interface RewardItem {
}
