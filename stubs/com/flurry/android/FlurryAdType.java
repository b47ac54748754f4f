// Stand-in for the Flurry Ads enum com.flurry.android.FlurryAdType (not the real SDK): the kind of ad about to be
// shown, passed to FlurryAdListener.shouldDisplayAd. The stand-in only has banners.
package com.flurry.android;

public enum FlurryAdType {
    WEB_BANNER
}
