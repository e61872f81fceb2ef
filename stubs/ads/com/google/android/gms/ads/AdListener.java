// Stand-in for the ad service's listener (the ad service is not rebuilt here).
package com.google.android.gms.ads;

/**
 * Only onAdLoaded here; the library's AdListener also has failure, opened and closed callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
