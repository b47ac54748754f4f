package com.minevel.Views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.minevel.GenericViews.WidgetViewController;

/**
 * List used inside widgets. It broadcasts "touchEnablerWidget" so listeners know whether a drag
 * belongs to this list or to its container.
 */
public class PullToRefreshListView extends com.handmark.pulltorefresh.library.PullToRefreshListView{
    private float touchedY;
    private boolean touched;
    private WidgetViewController widgetParent=null;
    public PullToRefreshListView(Context context) {
        super(context);
    }
    
    public PullToRefreshListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public PullToRefreshListView(final Context context, final Mode mode) {
        super(context, mode);
    }
    
    public PullToRefreshListView(final Context context, final Mode mode, final WidgetViewController widgetParent) {
        super(context, mode);
        this.widgetParent=widgetParent;
    }
    
    public PullToRefreshListView(final Context context, final Mode mode, final AnimationStyle style) {
        super(context, mode, style);
    }
    
    public PullToRefreshListView(Context context, Mode mode, AnimationStyle style, WidgetViewController widgetParent) {
        super(context, mode, style);
        this.widgetParent=widgetParent;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	 // Only lists created with a widget parent broadcast; others behave as the library list.
    	 if(widgetParent!=null){
	    	 if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	    		 
	    		 touched = true;
	             touchedY = ev.getY();
	             
	    	 } else {
	    		 
	    		 if(touched && ev.getY()!=touchedY){
	    			 
	    			 float deltaY = ev.getY() - touchedY;
	    		
	    			// touchState true is sent when the list cannot scroll further in the drag
	    			// direction. That is: dragging down with the first child's top at 0, dragging
	    			// up with the last child ending above the list's height, the list has no
	    			// rows, or the view is disabled. Otherwise false is sent, tagged with the widget's avi.
	    			if (getRefreshableView().getChildCount() == 0 || deltaY > 0 && getRefreshableView().getChildAt(0).getTop() == 0 || deltaY < 0 && (getRefreshableView().getHeight() > getRefreshableView().getChildAt(getRefreshableView().getChildCount() - 1).getBottom()) || !this.isEnabled()) {
	    				try{
	    					 LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));
	    				}catch(Exception ex){
	    						
	    				}	 
	    			}else{
	    				try{
	           		 		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false).putExtra("avi", widgetParent.avi));
	           	 		}catch(Exception ex){
	    					
	    				}
	    			}
	    			// One broadcast per gesture: the flag is cleared after the first move that
	    			// changes Y, until the next ACTION_DOWN.
	    			touched = false;
	    		 
	    		 }
	    	 }
    	 }
         // The broadcast never alters interception here; the library decides.
         return super.onInterceptTouchEvent(ev);
    }
}
