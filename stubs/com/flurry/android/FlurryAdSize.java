// Stand-in for the Flurry Ads enum com.flurry.android.FlurryAdSize (not the real SDK): where a banner goes.
package com.flurry.android;

public enum FlurryAdSize {
    BANNER_TOP,
    BANNER_BOTTOM
}
