/*
 * A grid that can page through full-height items and reports visible positions to an idle listener
 * after a configuration change. With pagination on, a touch listener records the first move's Y
 * and, on release, snaps one item forward or back when the drag passed half an item's height, then
 * runs an optional action with the new 1-based index. In the same mode, onInterceptTouchEvent
 * broadcasts touchEnablerWidget intents to switch widget touch off on press and back on at release
 * or cancel. mActiveFeature and currentY are shared between these steps.
 */
package com.minevel.Views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.minevel.GenericViews.PhotoGalleryViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;

public class PhotoGalleryView extends GridView
{	
    /**
     * Index of the item the paging logic treats as current, kept within 0 and getCount() - 1 after
     * each snap.
     */
    private int mActiveFeature = 0;
    private int featureHeight;
    /**
     * -1 means no move has been recorded since the last release.
     */
    private float currentY = -1;
    private boolean pagination = false;
    
    private PhotoGalleryViewController photoGalleryViewController;    
    
    //Widget where the Photo Gallery View is contained
    private WidgetViewController widgetParent;
    
    public static interface OnIdleScrollListener
    {
	    /**
	     * Receives the first and last visible positions; the return value is passed back by
	     * onIdleScroll().
	     */
	    public boolean onIdle(int first, int last);
    }
    
    private OnIdleScrollListener mOnIdleScrollListener;
    
    public PhotoGalleryView(Context context)
    {  
        super(context);
    }
    
    public PhotoGalleryView(PhotoGalleryViewController context,WidgetViewController parent, int fh, boolean pg)
    {  	
        super(context.parentActivity);
        
        photoGalleryViewController = context;
        
        this.widgetParent = parent;
    	
        
        if(pg)
        {
        	pagination = pg;
        	enablePagination();
        }
        
        
        featureHeight = fh;
        
        setScrollingCacheEnabled(false);
        setCacheColorHint(0);
        
    }
    
    public void enablePagination()
	{
    	//Simulates paging by snapping to the next or previous item
        //when a touch is released after moving more than half an item's height
        setOnTouchListener
        (new View.OnTouchListener()
        {	
            @Override
            
            public boolean onTouch(View v, MotionEvent event)
            {
            	boolean flag = false;
            	
            	// Only the first move after a release is recorded and consumed; later moves return
            	// false so the grid still scrolls under the finger.
            	if((event.getAction() == MotionEvent.ACTION_MOVE) && (currentY == -1))
            	{
            		currentY = event.getY();
            		flag = true;
            	}
            	else if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
            	{
            		flag = true;
            		float diff = (currentY == -1) ? 0.0f : event.getY() - currentY;
            		// Example: featureHeight 300 gives a threshold of 150, so dragging down by 200
            		// makes diff positive and moves to the previous item, while a drag of 100
            		// snaps back to the current one.
            		if(Math.abs(diff) > (featureHeight/2))
            		{
            			if(diff > 0.0f)
            				mActiveFeature--;
            			
            			else
            				mActiveFeature++;
            			
            			if(mActiveFeature < 0)
            				mActiveFeature = 0;
        		        else if(mActiveFeature >= getCount())
        		        	mActiveFeature = getCount() - 1;

            			smoothScrollToPosition(mActiveFeature);
            			Action a = ActionManager.alternativeActionFromDictionaryWithPrefix(photoGalleryViewController.configs,"pg");
            			
            			if(a != null)
            			{
            				// The action's parameters get "[indexy]" replaced by the 1-based
            				// index, so item 0 becomes "1".
            				a.params = a.params.replace("[indexy]", "" + (mActiveFeature + 1));
            				ActionManager.getInstance().performAction(a, photoGalleryViewController);
            			}
            		}
            		else
            			smoothScrollToPosition(mActiveFeature); 
            			
            		// Reset so the next gesture records a fresh start on its first move.
            		currentY = -1;
            	}
            	
                // Returning true on release keeps the grid's own fling from running, leaving
                // smoothScrollToPosition as the only scroll.
                return flag;
            }
        }
        );
	}
	
	
    
    public void setOnIdleScrollListener(OnIdleScrollListener p_OnIdleScrollListener)
    {
	    mOnIdleScrollListener = p_OnIdleScrollListener;
    }
    
    
    
    public boolean onIdleScroll()
    {
    	// setOnIdleScrollListener() must have been called first, since the listener is used
    	// without a null check.
    	return mOnIdleScrollListener.onIdle(getFirstVisiblePosition(), getLastVisiblePosition());
    }
    
    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
    	boolean result;
    	boolean processed = false;
    	int action = ev.getAction();
    	
    	if(pagination)
    	{
    		// An empty grid returns false at once and skips the superclass check.
    		if(this.getChildCount() == 0)
    			return processed;
    		
    		switch (action)
    		{
		        case MotionEvent.ACTION_DOWN:
		        {
		        	if(this.widgetParent != null)
		        	{
		        		try
		        		{
		        			// The press message carries the parent widget's avi along with
		        			// touchState false; the release message below sends only touchState
		        			// true.
		        			LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast((new Intent
		        					("touchEnablerWidget").putExtra("touchState",false).
		        					putExtra("avi",this.widgetParent.avi)));
		        		}
		        		catch(Exception e)
		        		{
		        			
		        		}
		        	}
		        	
		        	
		            break;
		        }
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_CANCEL:
		        {
		        	if(this.widgetParent!= null)
		        	{
		        		try
		        		{
		        			LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast((new Intent
		        					("touchEnablerWidget").putExtra("touchState",true)));
		        		}
		        		catch(Exception e)
		        		{
		        			
		        		}
		        	}
		        	break;
		        }
    		}
    	}

    	
    	result = super.onInterceptTouchEvent(ev);
    
        return result;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Posted so the visible positions are read after the grid has relaid out for the new
        // configuration.
        super.post(new Runnable()
        {
            @Override
            public void run()
            {
                onIdleScroll();
            }
        });
    }
}
