// Stand-in for the ad service's request (the ad service is not rebuilt here): it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * No builder options here, unlike the library's Builder.
     */
    public static class Builder {
        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
