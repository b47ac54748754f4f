package com.minevel.AdManager;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdMobAdAdapter extends GenericAdAdapter {

	public AdMobAdAdapter(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}
	public void initialize() {
		AdView temp = new AdView(parentActivity);
		temp.setAdSize(size == apsAdSize320_50 ? AdSize.BANNER : size == apsAdSize320_250 ? AdSize.MEDIUM_RECTANGLE : size == apsAdSize728_90 ? AdSize.LEADERBOARD : size == apsAdSize468_60 ? AdSize.FULL_BANNER : AdSize.WIDE_SKYSCRAPER);
		temp.setAdUnitId(key);
		
		this.adView = temp;
 
		//Use the ad listener interface to impement action after the ad loads.
        ((AdView)this.adView).setAdListener(new AdListener() {
           	@Override
        	public void onAdLoaded() {
           		// Code to be executed when an ad finishes loading.
               	delegate.didReceiveAd();	
            }
        }); 		
	}
	
    public void start() {
        AdRequest adRequest = new AdRequest.Builder().build();
 
         //Start loading the ad in the background
        ((AdView)adView).loadAd(adRequest);
		
    }
    
    public void stop() {
    	((AdView)adView).destroy();
    }

}
