/*
 * Builds one banner ad for a screen. It picks an adapter by provider name, copies the settings
 * into it and calls initialize(). If the adapter made a view, it places that view in the given
 * RelativeLayout, top or bottom, centred, and starts loading. The view stays hidden until an
 * adapter calls didReceiveAd().
 */
package com.minevel.AdManager;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.MainActivity;

public class AdManager {
	
    /**
     * True only when position is exactly "top"; any other value, including "Top", places the ad at
     * the bottom.
     */
    private boolean isTop;

   	private GenericAdAdapter adAdapter;
    public AdManager(MainActivity parentActivity, RelativeLayout backgroundLayout, String provider, String key, String space,
						String position, int size, int refreshInterval,
						boolean toolbar, boolean tabbar) {
    	
    	if (position.equals("top")){
    		this.isTop = true;
    	} else {
    		this.isTop = false;
    	}
    	
  		// Names are matched exactly. An unknown provider such as "adsense" falls through to
  		// CustomAdAdapter rather than failing.
  		if (provider.equals("admob")){
    		adAdapter = new AdMobAdAdapter(parentActivity);
    	}
    	else if (provider.equals("inmobi")){
    		adAdapter = new InMobiAdAdapter(parentActivity);
    	}
    	else if (provider.equals("millennial")){
    		adAdapter = new MillennialAdAdapter(parentActivity);
    	}
    	else if (provider.equals("flurry")){
    		adAdapter = new FlurryAdAdapter(parentActivity);
    	}
    	else {
    		adAdapter = new CustomAdAdapter(parentActivity);
    	}
    	
    	// These fields must be set before initialize(), because the adapters read size, key and
    	// refreshInterval while building their views.
    	adAdapter.key = key;
    	adAdapter.space = space;
    	adAdapter.isTop = isTop;
    	adAdapter.size = size;
    	// Clamped to at least 20: a value of 5 becomes 20, while 30 is kept.
    	adAdapter.refreshInterval = refreshInterval < 20 ? 20 : refreshInterval; 
    	adAdapter.delegate = this;
    	
    	adAdapter.initialize();
    	
    	
    	// The base adapter never creates a view, so only adapters that build one are placed and
    	// started.
    	if ((adAdapter.adView != null)){
	    	adAdapter.adView.setId(R.id.adwhirl_layout);
			RelativeLayout.LayoutParams lp;
				  
			// Keeps any RelativeLayout params the adapter already set, such as CustomAdAdapter's
			// fixed size, so the rules below add to them.
			if (adAdapter.adView.getLayoutParams() != null) {
				lp = (RelativeLayout.LayoutParams) adAdapter.adView
						.getLayoutParams();
			} else {
				// Use default params
				lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			
			// Handle vertical positioning
			if (isTop == true) {
				if (backgroundLayout.findViewById(R.id.myTitleBarLayout) != null) {
					lp.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
				} else {
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
			} else {
				// Toolbar wins when both bars are flagged; tabbar is only checked when there is no
				// toolbar.
				if (toolbar == true) { 
					lp.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout);
				} else if (tabbar == true) {
					lp.addRule(RelativeLayout.ABOVE, R.id.tabbar_layout);
				} else {
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
			} 
			
			// And center horizontally
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	
			adAdapter.adView.setLayoutParams(lp);
			adAdapter.adView.setBackgroundColor(Color.TRANSPARENT);
			backgroundLayout.addView(adAdapter.adView);
			// Hidden at first so that no empty space shows before an ad arrives.
			adAdapter.adView.setVisibility(View.GONE);
			
			adAdapter.start();
    	}
    }

  
    public void pauseAds(){
    	adAdapter.pause();
    }
    
    public void resumeAds(){
    	adAdapter.resume();
    }
	/**
	 * Adapters call this from their load callbacks, so it must run on the UI thread because it
	 * changes visibility.
	 */
	public void didReceiveAd() {
		adAdapter.adView.setVisibility(View.VISIBLE);
		
	}

	public void stop() {
		if (adAdapter != null) {
			adAdapter.stop();
		}
	}

	
}
