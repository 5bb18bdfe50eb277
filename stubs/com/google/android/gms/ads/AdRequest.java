// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (no ads are served).
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
