/*
 * Scroll view whose scrolling can be switched on or off at runtime. While scrolling is off, it
 * lets children receive touches and swallows its own touches without scrolling. dvs keeps the
 * setting given at construction, and enableScroll uses it when scrolling is turned back on.
 */
package com.minevel.Views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.minevel.GenericViews.WidgetViewController;

public class ScrollViewWidget extends ScrollView{

	/**
	 * The field defaults to false, so the one-argument constructor leaves scrolling off.
	 */
	private boolean isScrollable;
	public boolean permanentDispatch;
	public boolean shouldDispatch;
	private boolean dvs;
	private WidgetViewController widgetParent=null;
	
	public ScrollViewWidget(Context context) {
        super(context);
    }
	
	public ScrollViewWidget(Context context, WidgetViewController widget, boolean scrollEnabled) {
        super(context);
        widgetParent=widget;
        isScrollable=scrollEnabled;
        dvs=scrollEnabled;
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    // Don't do anything with intercepted touch events if
	    // we are not scrollable
	    if (!isScrollable) {
	        return false;
	    } else {
	        return super.onInterceptTouchEvent(ev);
	    }
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    if (!isScrollable) {
	        // Returning true consumes the event while doing nothing, so the view does not scroll
	        // and the touch does not pass to the parent.
	        return true;
	    } else {
	        return super.onTouchEvent(ev);
	    }
	}
	
	public void enableScroll(boolean state, String mAvi){
		// A null or different avi applies state, but turning scrolling on restores the
		// construction-time setting rather than forcing true. An avi equal to this widget's avi
		// always enables scrolling.
		if(mAvi==null||!(mAvi.equals(widgetParent.avi))){
			isScrollable=state;
			if(state){
				isScrollable=dvs;
			}
		}else{
			isScrollable=true;
		}
	}
}
