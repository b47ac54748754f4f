/*
 * Shows ads from the app's own ad server in a WebView sized to the chosen slot. The page URL is
 * the key plus query parameters. When the page finishes loading, it notifies AdManager and keeps
 * the page title as the banner id. JavaScript alerts go to the current view. Links with the
 * minevel-act prefix are reported as clicks and run as app actions.
 */
package com.minevel.AdManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.xActionManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomAdAdapter extends GenericAdAdapter {

	/**
	 * Set from the page title in onPageFinished and sent as adid in click reports; it stays null
	 * if a click comes before the first page finishes.
	 */
	private String bannerId = null;

	public CustomAdAdapter(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public void initialize() {
		adView = new WebView(parentActivity);
		adView.setBackgroundColor(0);
		
		// Each size maps its width and height through getIntegerRatio. For any other size no
		// params are set, so AdManager falls back to wrap-content.
		switch (size) {
		case GenericAdAdapter.apsAdSize320_50:
			adView.setLayoutParams(new RelativeLayout.LayoutParams(GenericViewController.getIntegerRatio(320),GenericViewController.getIntegerRatio(50)));
			break;
		case GenericAdAdapter.apsAdSize320_250:
			adView.setLayoutParams(new RelativeLayout.LayoutParams(GenericViewController.getIntegerRatio(320),GenericViewController.getIntegerRatio(250)));
			break;
		case GenericAdAdapter.apsAdSize728_90: {
			adView.setLayoutParams(new RelativeLayout.LayoutParams(GenericViewController.getIntegerRatio(728),GenericViewController.getIntegerRatio(90)));
			break;
		}
		case GenericAdAdapter.apsAdSize120_600: {
			adView.setLayoutParams(new RelativeLayout.LayoutParams(GenericViewController.getIntegerRatio(120),GenericViewController.getIntegerRatio(600)));
			break;
			}
		case GenericAdAdapter.apsAdSize468_60: {
			adView.setLayoutParams(new RelativeLayout.LayoutParams(GenericViewController.getIntegerRatio(468),GenericViewController.getIntegerRatio(60)));
			break;
			}
		}
		
		((WebView) adView).getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		((WebView) adView).getSettings().setJavaScriptEnabled(true);
		((WebView) adView).getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		((WebView) adView).getSettings().setBuiltInZoomControls(false);
		((WebView) adView).getSettings().setSupportZoom(false);
		((WebView) adView).setVerticalScrollBarEnabled(false);
		((WebView) adView).setHorizontalScrollBarEnabled(false);
		
		((WebView) adView).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes only move events, so the ad cannot be dragged or scrolled while taps
				// still reach the page.
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
		
		((WebView) adView).setWebChromeClient(new WebChromeClient(){

		        @Override
		        public boolean onJsAlert(WebView view,
		                String url, String message, final JsResult result){

		 			// The alert text is passed as a one-item list to the current view's alert_.
		 			ArrayList<String> alert = new ArrayList<String>();
		 			alert.add(message);
		 			GlobalSettings.currentView.alert_(alert);

		             // Confirming lets the page's script go on. Returning true stops the WebView
		             // from showing its own dialog.
		             result.confirm();

		            return true;
		        }

		});
		
		((WebView) adView).setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// Fires for every finished page, including pages loaded later from links, so
				// didReceiveAd may run more than once.
				delegate.didReceiveAd();
				
				bannerId = view.getTitle();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 	// Only URLs with this prefix become app actions. All other URLs load inside the
			 	// same ad view, and the method always returns true.
			 	if (url.startsWith("minevel-act")) {
					
			 		// Posts an adClicked record with the banner id and slot size before the action
			 		// runs.
			 		HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("act", "adClicked");
					data.put("adid", bannerId);
					data.put("size", size);
					
					xActionManager.getInstance().postXActionWithData(data, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeNone);
					
			 		Action act = new Action();
					Uri myUri = Uri.parse(url);
					if (myUri.getHost() != null)
						act.action = myUri.getHost().replace(".", "_");

					if (myUri.getQuery() != null) {

						act.params = myUri.getQuery().replace("%20", " ");

						if (!(act.action).endsWith("_")) {
							act.action = act.action + "_";
						}
					}
					act.target = GlobalSettings.currentView;
					ActionManager newAction = new ActionManager();
					newAction.performAction(act);

				} else {
					view.loadUrl(url);
				}

				return true;
			}
			
			@Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            // Shows the WebView's error description as a short toast; the ad view stays
	            // hidden.
	            Toast.makeText(parentActivity, "Oh no! " + description, Toast.LENGTH_SHORT).show();

	           
	        }

		});
		
		// For key K, size 1 on a phone, this gives
		// K?adSize=1&platform=3&space=...&appId=...&uid=...; tablets send platform=4.
		String url = key + "?adSize="+ size +"&platform="+(GlobalSettings.deviceIsTablet?"4":"3")+"&space=" + space + "&appId=" + ACoreServices.getAppID() + "&uid=" + ACoreServices.getUDID();
		
		DebugClass.Log("customAds url: " + url );
		
		((WebView)adView).loadUrl(url); 
	}
}
