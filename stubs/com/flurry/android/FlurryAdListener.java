// Stand-in for the Flurry Ads interface com.flurry.android.FlurryAdListener (not the real SDK): what FlurryAds
// tells the app about an ad space; implemented by AdManager/FlurryAdAdapter.
package com.flurry.android;

public interface FlurryAdListener {

    /** Asked before an ad is put in its container; false keeps it out. */
    boolean shouldDisplayAd(String adSpaceName, FlurryAdType type);

    /** An ad for the space has been fetched and can be displayed. */
    void spaceDidReceiveAd(String adSpaceName);

    /** No ad could be fetched for the space. */
    void spaceDidFailToReceiveAd(String adSpaceName);
}
