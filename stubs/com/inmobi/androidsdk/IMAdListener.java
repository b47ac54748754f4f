// Stand-in for the InMobi SDK interface com.inmobi.androidsdk.IMAdListener (not the real SDK): what an IMAdView
// tells the app; implemented by AdManager/InMobiAdAdapter.
package com.inmobi.androidsdk;

public interface IMAdListener {

    void onAdRequestCompleted(IMAdView adView);

    void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode);

    void onDismissAdScreen(IMAdView adView);

    void onLeaveApplication(IMAdView adView);

    void onShowAdScreen(IMAdView adView);
}
