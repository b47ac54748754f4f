/*
 * ScrollView whose scrolling enableScroll can switch off, leaving touches to its children.
 */
package com.minevel.Views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView
{

    private boolean isScrollable = true;

    public CustomScrollView(Context context)
    {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {

        // Asks ancestors not to intercept this gesture, so an outer scrolling parent does not take
        // it.
        requestDisallowInterceptTouchEvent(true);

        return (isScrollable) ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // While disabled, the touch is consumed but does not scroll.
        return (isScrollable) ? super.onTouchEvent(ev) : true;
    }
	
	public void enableScroll(boolean state){
		isScrollable = state;
	}
}
