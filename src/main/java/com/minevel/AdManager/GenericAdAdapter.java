/*
 * Base type that AdManager drives. AdManager fills the package fields, then calls initialize(),
 * and calls start() only if adView is not null. Its lifecycle methods do nothing, so subclasses
 * override only what they need.
 */
package com.minevel.AdManager;

import android.app.Activity;
import android.view.View;

public class GenericAdAdapter {

	/**
	 * Size codes passed in as size; each adapter maps them to its own formats.
	 */
	static final int apsAdSize320_50 = 1;
	static final int apsAdSize320_250 = 2;
	static final int apsAdSize728_90 = 3;
	static final int apsAdSize120_600 = 4;
	static final int apsAdSize468_60 = 5;
	
	String key;
	String space;
	/**
	 * Told when an ad has loaded, which makes the hidden adView visible.
	 */
	AdManager delegate;
	Activity parentActivity;
	
	View adView;
	
	int size;
	int refreshInterval;
	boolean isTop;
	
	public void initialize() { 	}
	public void start() {}
	public void pause(){}
	public void resume(){}
	public void reorientate() {}
	public void stop() {}
	
}
