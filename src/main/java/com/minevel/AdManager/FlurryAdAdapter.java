package com.minevel.AdManager;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.DebugClass;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

/**
 * Flurry banner. Flurry draws its ad into a container the app owns, so adView is an empty FrameLayout that
 * start() hands to FlurryAds. The ad space is the "adspace" setting, or the key when no space is set. Flurry
 * banners have one size, so the size code only matters for the position (top or bottom banner). Ads were
 * initialised with the Flurry session in Main.
 */
public class FlurryAdAdapter extends GenericAdAdapter implements FlurryAdListener {

	private String adSpace;

	public FlurryAdAdapter(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}
	public void initialize() {
		adSpace = (space != null && !space.equals("")) ? space : key;

		adView = new FrameLayout(parentActivity);
		adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	}

	public void start() {
		// FlurryAds has one listener for all spaces, so the adapter started last receives the answers.
		FlurryAds.setAdListener(this);
		FlurryAds.fetchAd(parentActivity, adSpace, (ViewGroup) adView, isTop ? FlurryAdSize.BANNER_TOP : FlurryAdSize.BANNER_BOTTOM);
	}

	public void stop() {
		FlurryAds.removeAd(parentActivity, adSpace, (ViewGroup) adView);
	}

	@Override
	public boolean shouldDisplayAd(String adSpaceName, FlurryAdType type) {
		return true;
	}

	@Override
	public void spaceDidReceiveAd(String adSpaceName) {
		// The fetched ad is shown in this adapter's container, which then becomes visible.
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				FlurryAds.displayAd(parentActivity, adSpace, (ViewGroup) adView);
				delegate.didReceiveAd();
			}
		});
	}

	@Override
	public void spaceDidFailToReceiveAd(String adSpaceName) {
		DebugClass.Log("FlurryAdFailed: " + adSpaceName);
	}

}
