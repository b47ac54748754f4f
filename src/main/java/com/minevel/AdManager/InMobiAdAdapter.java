/*
 * Wraps an InMobi banner view. initialize() picks a unit code from the size, sets wrap-content
 * params and the clamped refresh interval, and registers this object as the listener. Only a
 * completed request reaches AdManager; failures are logged, and the other callbacks do nothing.
 * start, pause, resume and stop are the base class's empty versions.
 */
package com.minevel.AdManager;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.DebugClass;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;

public class InMobiAdAdapter extends GenericAdAdapter implements IMAdListener {

	public InMobiAdAdapter(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}
	public void initialize() {
		// InMobi ad unit codes for each supported size
		switch (size) {
		case GenericAdAdapter.apsAdSize320_50:
			adView = new IMAdView(parentActivity, 15, key);
			break;
		case GenericAdAdapter.apsAdSize320_250:
			adView = new IMAdView(parentActivity, 10, key);
			break;
		case GenericAdAdapter.apsAdSize728_90: {
			adView = new IMAdView(parentActivity, 11, key);
			break;
		}
		case GenericAdAdapter.apsAdSize120_600: {
			adView = new IMAdView(parentActivity, 13, key);
			break;
			}
		case GenericAdAdapter.apsAdSize468_60: {
			adView = new IMAdView(parentActivity, 12, key);
			break;
			}
		
		}
		((IMAdView)adView).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
  		((IMAdView)adView).setRefreshInterval(refreshInterval);
        ((IMAdView)adView).setIMAdListener(this);
	}
	
	public void onAdRequestCompleted(IMAdView adView) {
		// Makes the ad view visible through AdManager.
		delegate.didReceiveAd();
    }
    
	public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
		// Only logged; the view stays hidden and nothing retries here.
		DebugClass.Log("inMobiRequestFailed: " + errorCode);
	}

	public void onDismissAdScreen(IMAdView adView) {
		
	}

	public void onLeaveApplication(IMAdView adView) {
	}

	public void onShowAdScreen(IMAdView adView) {
	}

}
