// Stand-in for the Google Mobile Ads class com.google.android.gms.ads.AdRequest (not the real SDK): a request for
// one ad; the code builds it with no targeting.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
