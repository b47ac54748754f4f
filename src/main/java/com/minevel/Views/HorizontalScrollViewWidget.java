/*
 * Horizontal scroller that can snap to pages of featureWidth pixels and reports page counts and
 * page changes to its WidgetViewController through local broadcasts tagged with the controller's
 * avi and navz. When paging is on, a touch listener feeds a VelocityTracker and, on release,
 * chooses a page from fling speed or nearest offset, then calls smoothScrollToPage. Scroll changes
 * across screen-width steps call the controller's initOrRestore, and the first draw after pages
 * are counted sizes the controller's bucket. Scrolling can be switched off, and then touches are
 * swallowed.
 */
package com.minevel.Views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import com.minevel.GenericViews.CoverFlowController;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;

public class HorizontalScrollViewWidget extends HorizontalScrollView{

	/**
	 * Page chosen by the last gesture or smoothScrollToPage. mActiveFeature is the page currently
	 * shown and is used to re-snap on layout.
	 */
	private 	   int newPos = 0;
	private 	   boolean rotation = true; 
	/**
	 * Stays -1 until the layout listener counts pages. onDraw sizes the bucket only once this is
	 * positive.
	 */
	private 	   int noPages = -1;
	public  	   int mActiveFeature = 0;
	private		   WidgetViewController widgetParent;
	public 		   int featureWidth;
	private 	   VelocityTracker velocity;
	private 	   boolean isScrollable;
	private 	   boolean defaultScrollable;
	public		   boolean shouldDispatch;
	public		   boolean permanentDispatch;
	
	public HorizontalScrollViewWidget(Context context) {
		super(context);
		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
	}

	/**
	 * pg turns on paging and page counting, and isScr sets both the current and the default scroll
	 * state used later by enableScroll.
	 */
	public HorizontalScrollViewWidget(Context context, WidgetViewController m, int w, boolean pg, boolean isScr) {
		super(context);
		widgetParent = m;
		featureWidth = w;
		if (pg) {
			enablePagination();
			velocity = VelocityTracker.obtain();
			
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener (){
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout(){
					// Waits until a child exists, then removes itself so pages are counted and
					// broadcast only once.
					if (getChildAt(0) == null)
						return;
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// Pages are the child's width divided by featureWidth, rounded up. For
					// example, 1000 px with featureWidth 320 gives ceil(3.125) = 4.
					noPages = (int)Math.ceil((double)(getChildAt(0).getMeasuredWidth())/featureWidth);
					LocalBroadcastManager.getInstance(widgetParent.parentActivity).sendBroadcast(new Intent("pagesCounted").putExtra("avi", widgetParent.avi).putExtra("navz", widgetParent.navz).putExtra("pages", noPages));
				}
			});
		}
		isScrollable = isScr;
		defaultScrollable = isScr;
		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
	}

	/**
	 * Counts from the child's current measured width, so it needs a child at index 0 and a nonzero
	 * featureWidth.
	 */
	public int getNoPages() {
		return (int)Math.ceil((double)getChildAt(0).getMeasuredWidth()/featureWidth);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// Runs on the first draw and again after each configuration change. It sizes the parent's
		// bucket to exactly noPages × featureWidth, once the pages are counted.
		if (rotation && noPages > 0){
			rotation = false;
			widgetParent.bucket.getLayoutParams().width = featureWidth * noPages;
			widgetParent.bucket.requestLayout();
		}
    };
	
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
    	super.onLayout(changed, l, t, r, b);
    	// Every layout pass scrolls back to the active page's offset, which keeps the snap after
    	// resizing.
    	smoothScrollTo(mActiveFeature*featureWidth, 0);
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-arms the one-time bucket sizing in onDraw after rotation.
		rotation = true;
	}
    
	public void setFeatureWidth(int s) {
		featureWidth = s;
	}
	
	/**
	 * Updates the controller's page and always broadcasts "pageChanged". The "pg" action runs only
	 * when the page differs from the one shown, with "[indexx]" in its params replaced by the new
	 * index.
	 */
	public void smoothScrollToPage(int pos){
		newPos = pos;
		widgetParent.page = newPos;
		if (newPos!=mActiveFeature){
			Action pgAction = ActionManager.alternativeActionFromDictionaryWithPrefix(widgetParent.configs, "pg");
			if (pgAction!=null){
				pgAction.params = pgAction.params.replace("[indexx]", newPos+"");
				ActionManager.getInstance().performAction(pgAction, widgetParent);
			}
		}
		mActiveFeature = newPos;
		LocalBroadcastManager.getInstance(widgetParent.parentActivity).sendBroadcast(new Intent("pageChanged").putExtra("avi", widgetParent.avi).putExtra("navz", widgetParent.navz).putExtra("page", mActiveFeature));
		smoothScrollTo(pos*featureWidth,0);	
	}
	
	public void enablePagination(){
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean intercepted = false;
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					// Units of 1000 give velocity in pixels per second. The tracker is cleared so
					// the next gesture starts fresh.
					velocity.computeCurrentVelocity(1000);
		        	float x_velocity = velocity.getXVelocity();
		            velocity.clear();
					newPos = mActiveFeature;    	
					// A fling of at least 500 px/s moves exactly one page. A negative velocity
					// (finger moving left) goes forward. There is no fling when the content cannot
					// scroll.
					if(Math.abs(x_velocity) >=  500 && getMaxScrollAmount()>0){   		
						if(x_velocity < 0){  
							newPos++;    		
						} else  { 
							newPos--;    		
						}
						// Keeps the fling result within 0 to getNoPages() - 1. Going past the last
						// page steps back once.
						if(newPos < 0){
							newPos = 0;
						} else if(newPos > getNoPages() - 1){
							newPos--;
						}
					}else{
						// A slow release snaps to the nearest page by rounding. With featureWidth
						// 320 and scrollX 500, (500 + 160) / 320 gives page 2.
						newPos = (getScrollX() + (featureWidth/2))/featureWidth;
		    		}
					// If the controller names a sync target by syncx and the active view is a
					// CoverFlowController, that view moves to the same page.
					if (widgetParent != null && widgetParent.syncx != null){
						GenericViewController view = GlobalSettings.activeViews.get(widgetParent.syncx);
						if (view != null && view instanceof CoverFlowController){
							((CoverFlowController) view).changePage(newPos);
						}
					}
					smoothScrollToPage(newPos);
					mActiveFeature = newPos;   
					// Consumes the release so the base class does not fling the view away from the
					// snapped offset. Other events are only recorded and passed on.
					intercepted = true;
				}
				else
					velocity.addMovement(event);
				
				return intercepted;
			}
		});
	}                 
	               
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		// When not scrollable, touches are never intercepted from children, and onTouchEvent below
		// consumes them without scrolling.
		return (isScrollable) ? super.onInterceptTouchEvent(ev): false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		return (isScrollable) ? super.onTouchEvent(ev) : true;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
		super.onScrollChanged(l, t, oldl, oldt);
		// Works in whole screen widths. When the step changes, the controller is told an offset
		// two screens further on. With a 1080 px screen and l = 1200, the step is 1 and the offset
		// passed is 3240.
		int newPage = l/UtilitiesClass.getWidth();
		if (newPage != widgetParent.halfPage){
			widgetParent.halfPage = newPage;
			widgetParent.initOrRestore((newPage+2)*UtilitiesClass.getWidth());
		}
	}
	
	public void enableScroll(boolean state, String mAvi) {
		// The widget whose avi matches mAvi is always made scrollable. Others are disabled when
		// state is false and go back to their constructor default when it is true.
		if (mAvi != null && mAvi.equals(widgetParent.avi))
			isScrollable = true;
		else{
			isScrollable = state;
			if (state)
				isScrollable = defaultScrollable;
		}
	}
}
