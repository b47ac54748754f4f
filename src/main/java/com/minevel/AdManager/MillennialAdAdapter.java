/*
 * Wraps a Millennial Media banner. initialize() builds either a 320×250 rectangle or a 320×53
 * bottom banner, passing the key and the clamped refresh interval to the view's constructor, and
 * registers this object as its listener. Only MMAdReturned reaches AdManager, moved onto the UI
 * thread; a failure is logged, and the other callbacks do nothing.
 */
package com.minevel.AdManager;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.DebugClass;
import com.millennialmedia.android.MMAdView;

public class MillennialAdAdapter extends GenericAdAdapter implements MMAdView.MMAdListener {

	public MillennialAdAdapter(Activity parentActivity) {
		this.parentActivity = parentActivity;

	}
	public void initialize() {
	
		// Only apsAdSize320_250 gets the rectangle. Every other code, including 728_90 and
		// 120_600, falls to the 320×53 banner.
		switch (size) {
		case GenericAdAdapter.apsAdSize320_250:
			adView = new MMAdView(parentActivity, key, "MMBannerAdRectangle",refreshInterval);
			adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			((MMAdView)adView).setWidth("320");
			((MMAdView)adView).setHeight("250");
			break;
		default:
			adView = new MMAdView(parentActivity, key, "MMBannerAdBottom",refreshInterval);
			adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			((MMAdView)adView).setWidth("320");
			((MMAdView)adView).setHeight("53");
			break;
		}
		
        ((MMAdView)adView).setListener(this);
 	}
	
	@Override
	public void MMAdCachingCompleted(MMAdView adView, boolean success) {

	}

	@Override
	public void MMAdClickedToNewBrowser(MMAdView clickedAdView) {

	}

	@Override
	public void MMAdClickedToOverlay(MMAdView clickedAdView) {

	}

	@Override
	public void MMAdFailed(MMAdView adView) {
		DebugClass.Log("MMAdFailed: " + adView);

	}

	@Override
	public void MMAdOverlayLaunched(MMAdView overlayAdView) {

	}

	@Override
	public void MMAdRequestIsCaching(MMAdView cachingAdView) {

	}

	@Override
	public void MMAdReturned(MMAdView adView) {
		// Posted with runOnUiThread so that didReceiveAd's visibility change runs on the UI
		// thread, whichever thread the callback arrives on.
		parentActivity.runOnUiThread(new Runnable() {
            public void run() {
        		delegate.didReceiveAd();
            }
		});
	}

}
