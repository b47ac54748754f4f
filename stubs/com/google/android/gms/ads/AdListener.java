// Stand-in for the Google Mobile Ads class com.google.android.gms.ads.AdListener (not the real SDK): told when
// the stand-in AdView has an ad; the code overrides onAdLoaded.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
