/*
 * Turns each element map of the inherited elements list into one child view, either a nested view
 * controller or one of five primitive widgets, placed in a RelativeLayout bucket inside a vertical
 * or a horizontal scroll widget. views and elements stay aligned by index, so methods map an avi
 * or key to a position and use it in both lists. Action methods ending in an underscore take
 * string argument lists, rewrite keys in an element map and call relayout, which recomputes frames
 * from those keys. Nested controllers each own a stack in backstackViews that push, pop and
 * replace change through doAnimations.
 */
package com.minevel.GenericViews;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.FlipAnimation;
import com.minevel.Views.HorizontalScrollViewWidget;
import com.minevel.Views.ScrollViewWidget;
import com.minevel.WidgetPrimitives.ImagePrimitive;
import com.minevel.WidgetPrimitives.LabelPrimitive;
import com.minevel.WidgetPrimitives.MediaSliderPrimitive;
import com.minevel.WidgetPrimitives.PaginationPrimitive;
import com.minevel.WidgetPrimitives.TextFieldPrimitive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class WidgetViewController extends GenericViewController
{
	/**
	 * Frame of one child as getSize returns it, before any conversion to pixels: position, width
	 * and height, each already rounded to a whole number.
	 */
	public static class FrameElement
	{
		int x, y, width, height;
		
		public FrameElement(int x, int y, int width, int height)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Child views in element order; index i pairs with elements.get(i), because configureChild
	 * adds children in element order and addWidget removes any element that yields no view.
	 */
	private ArrayList<View> views;
	/**
	 * One navigation stack per nested controller child, in creation order. A controller's
	 * namePositionOfViewInBackstack is the index of its stack, and the last entry of a stack is
	 * the controller placed in views.
	 */
	public ArrayList<ArrayList<GenericViewController>> backstackViews;
	
	/**
	 * initializeChild creates exactly one of these two scroll widgets, wrapping bucket; the other
	 * stays null, and code that handles both checks scrollView first.
	 */
	public ScrollViewWidget scrollView = null;
    public HorizontalScrollViewWidget hScrollView = null;
    /**
     * Holds every child view; bucket and views receive children in the same order, so a child's
     * bucket index is also its views and element index.
     */
    public RelativeLayout bucket;
    
    /**
     * For each element index, the indices of elements whose y is placed just below that element
     * (the ahy option); filled in addWidget and walked by repositionWidgetsForParentAtIndex.
     */
    private ArrayList<ArrayList<Integer>> dependencies;
    public int heightAvailable;
    
    /**
     * avi of a cover flow controller that scrollx_y_ keeps in step with horizontal scrolling; read
     * from the syncx config with null as default.
     */
    public String syncx = null;
    
    /**
     * Set from the pg config; makes the horizontal widget page, changes the default scroll
     * direction to x and gates nextp, prevp and gotop_.
     */
    private boolean pagination = false;
    public int halfPage = 0;
    
    /**
     * Twice the screen width in pixels, set in configureChild; children whose right edge lies
     * beyond it get no images at first layout, and initOrRestore uses it as the width of its
     * window.
     */
    private int widthBoundary;
    
    /**
     * Destination of the next capture, read by continueSnap and reset to none when it finishes.
     */
    private enum SnapType
    {
    	kAPSSnapTypeNone,
    	kAPSSnapTypePhotos,
    	kAPSSnapTypeDocuments,
    	kAPSSnapTypeRemote,
    };
    
    private SnapType snapType;
    /**
     * Upload target for a remote capture, set by snapto_.
     */
    private String snapPath = null;
    /**
     * Keeps startSnap from starting a second capture until continueSnap clears it.
     */
    public boolean snapStarted = false;
    /**
     * Toast text set by snap_; localized when shown and cleared afterwards.
     */
    private String snapText = null;
    
    public WidgetViewController(Context context)
    {
        super(context);
    }
    
    public WidgetViewController(MainActivity parentActivity, Intent intent)
    {
        super(parentActivity, intent);
    }
    
    /**
     * Receives local touchEnablerWidget broadcasts (registered in initializeChild, unregistered in
     * onStop) and passes the touchState flag, true when missing, and the avi extra to whichever
     * scroll widget exists.
     */
    private BroadcastReceiver touchEnablerWidget = new BroadcastReceiver()
    {
    	@Override 
    	public void onReceive(Context context, Intent intent)
    	{
    		if(scrollView != null)
    		{
                scrollView.enableScroll(intent.getBooleanExtra("touchState", true), intent.getStringExtra("avi"));
            }
            else if(hScrollView != null)
            {
                hScrollView.enableScroll(intent.getBooleanExtra("touchState", true), intent.getStringExtra("avi"));
            }
    	}
    };
    
    /**
     * Tears down every child: each gets its type's cleanup call and leaves bucket, and nested
     * controllers are also dropped from GlobalSettings.activeViews. Afterwards views,
     * backstackViews, dependencies, bucket and both scroll widgets are null, and only
     * initializeChild creates them again.
     */
    public void removeViews()
    {
    	if(views != null && views.size() > 0)
    	{
    		for(int x = 0; x < views.size(); ++x)
    		{
    			View view = views.get(x);
    			
    			if(view instanceof GenericViewController)
    			{
    				// The registry in GlobalSettings.activeViews is keyed by avi, so a child
    				// without an avi was never registered and is only stopped.
    				if(((GenericViewController) view).avi != null)
		    		    GlobalSettings.activeViews.remove(((GenericViewController) view).avi);
		    		
		    		((GenericViewController) view).onStop();
    			}
    			else if(view instanceof LabelPrimitive)
    			{
    				((LabelPrimitive) view).onDestroy();
    			}
    			else if(view instanceof ImagePrimitive)
    			{
					((ImagePrimitive) view).onDestroy();
				}
    			else if(view instanceof TextFieldPrimitive)
    			{
					((TextFieldPrimitive) view).onDestroy();
				}
				else if(view instanceof MediaSliderPrimitive)
				{
					((MediaSliderPrimitive) view).onDestroy();
				}
				else if(view instanceof PaginationPrimitive)
				{
					((PaginationPrimitive) view).onDestroy();
				}
    			
    			bucket.removeView(view);
    		}
    		
    		views.clear();
    		views = null;
    	}
    	
    	if(backstackViews != null)
    	{
    		for(ArrayList<GenericViewController> array : backstackViews)
    		{
    			// The last entry of each stack is skipped: push, pop, poptr, popt_, replace and
    			// replaceAll each put that entry into views, so the loop above has already stopped
    			// it.
    			for(int s = 0; s < array.size() - 1; ++s)
    			{
    				array.get(s).onStop();
    			}
    		}
    		backstackViews.clear();
    		backstackViews = null;
    	}
    	
    	if(dependencies != null)
    	{
    		dependencies.clear();
    		dependencies = null;
    	}
    	
    	if(bucket != null)
    	{
    		bucket.removeAllViews();
    		bucket = null;
    	}
    	
    	if(scrollView != null)
    	{
    		scrollView.removeAllViews();
    		scrollView = null;
    	}
    	
    	if(hScrollView != null)
    	{
    		hScrollView.removeAllViews();
    		hScrollView = null;
    	}
    }
    
    /**
     * Pause is forwarded only to nested controller children; primitives get no pause call.
     */
    @Override
    public void onPause(boolean foreground)
    {
        super.onPause(foreground);
        
        if(views != null && views.size() > 0)
        {
        	for(int x = 0;x < views.size(); ++x)
        	{
        		View view = views.get(x);
        		
        		if(view instanceof GenericViewController)
        			((GenericViewController) view).onPause(foreground);
        	}
        }
    }
    
    /**
     * Reloads images of this controller and then of each nested controller child; primitives
     * reload through replaceImage in configureChild and initOrRestore instead.
     */
    @Override
    public void restoreImages()
	{
		super.restoreImages();
		
		if(views != null && views.size() > 0)
        {
        	for(int x = 0;x < views.size(); ++x)
        	{
        		View view = views.get(x);
        		
        		if(view instanceof GenericViewController)
        			((GenericViewController) view).restoreImages();
        	}
        }
	}
	
	/**
	 * Counterpart of restoreImages: frees images of this controller and of its nested controller
	 * children only.
	 */
	@Override
    public void recycleImages()
	{
		super.recycleImages();
		
		if(views != null && views.size() > 0)
        {
        	for(int x = 0;x < views.size(); ++x)
        	{
        		View view = views.get(x);
        		
        		if(view instanceof GenericViewController)
        			((GenericViewController) view).recycleImages();
        	}
        }
	}
    
    /**
     * Resumes nested children, then relayouts when lastSeenInLandscape differs from the current
     * orientation, because frame and alpha keys carry an orientation prefix and the horizontal
     * widget's page width follows the screen.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        if(views != null && views.size() > 0)
        {
            for(View view : views)
            {
                if(view instanceof GenericViewController)
            	    ((GenericViewController) view).onResume();
            }
        }
        
        if(lastSeenInLandscape != GlobalSettings.currentOrientationIsLandscape)
		{
			if(hScrollView != null)
    		{
				// A nonzero width is converted with iPhoneXToAndroid into the page width; zero
				// means the full screen width in pixels.
				hScrollView.setFeatureWidth(width != 0 ? UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally) : UtilitiesClass.getWidth());
			}
			
			relayout();
		}
    }
    
    /**
     * Stops all children through removeViews, then detaches the touch receiver registered in
     * initializeChild.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        removeViews();
        
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(touchEnablerWidget);
        touchEnablerWidget = null;
    }
    
    /**
     * Reads var from the element as a string, using 0 when it is missing or blank. If it contains
     * a percent sign it is a share of fullValue, otherwise a plain number; either way the result
     * is rounded. Examples: 25% with fullValue 320 gives 0.25 × 320 = 80, 12.6 gives 13, and a
     * blank value gives 0. Text that is not a number after removing the percent signs throws
     * NumberFormatException.
     */
    public int getSize(String var, HashMap<String, Object> pageElement, float fullValue)
    {
    	String xstr = getVarValueString(pageElement, pageElement, var, "0");
    	
    	if(xstr.trim().length() == 0)
    	{
    		xstr = "0";
    	}
    	
		if(xstr.contains("%"))
		{
			xstr = xstr.replace("%", "");
			
			float f = Float.parseFloat(xstr)/100.0f;
			return Math.round(f*fullValue);
		}
		else
		{
			return Math.round(Float.parseFloat(xstr));
		}
    }
    
    /**
     * Key prefix is empty on a phone in portrait, l in landscape, pad on a tablet and padl on a
     * tablet in landscape, so a landscape tablet reads padlx, padly, padlw and padlh. Percentages
     * of x and w are taken of this controller's width, or of the screen width converted with
     * androidXToiPhone when width is 0; y and h use height, or the screen height less the tab bar,
     * navigation bar and menu heights.
     */
    public FrameElement getFrameForElement(HashMap<String, Object> element)
    {
    	String prefix = GlobalSettings.deviceIsTablet ? "pad" : "";
        prefix += (GlobalSettings.currentOrientationIsLandscape) ? "l" : "";
        
        int x = getSize(prefix+"x",element, width != 0 ? width : UtilitiesClass.androidXToiPhone(UtilitiesClass.getWidth(), scaleHorizontally));
        int y = getSize(prefix+"y",element, height != 0 ? height : UtilitiesClass.androidYToiPhone(UtilitiesClass.getHeight() - (GlobalSettings.tabBarView != null ? GlobalSettings.tabBarView.imgTabHeight : 0) - (navigationBarLayout != null ? navigationBarLayout.getLayoutParams().height : 0) - (mMenu != null ? mMenu.height : 0), scaleVertically));
        int w = getSize(prefix+"w",element, width != 0 ? width : UtilitiesClass.androidXToiPhone(UtilitiesClass.getWidth(), scaleHorizontally));
        int h = getSize(prefix+"h",element, height != 0 ? height : UtilitiesClass.androidYToiPhone(UtilitiesClass.getHeight() - (GlobalSettings.tabBarView != null ? GlobalSettings.tabBarView.imgTabHeight : 0) - (navigationBarLayout != null ? navigationBarLayout.getLayoutParams().height : 0) - (mMenu != null ? mMenu.height : 0), scaleVertically));
        
        return new FrameElement(x, y, w, h); 
    }
    
    /**
     * Tries the prefixed alpha key first, then plain alpha, then falls back to 1.0; a phone in
     * landscape reads lalpha before alpha. These are the same keys reaa_ writes.
     */
    public float getAlphaForElement(HashMap<String, Object> element)
    {
        float a = 1.0f;
        String prefix = GlobalSettings.deviceIsTablet ? "pad" : "";
        prefix += (GlobalSettings.currentOrientationIsLandscape) ? "l" : "";
        
        if(element.get(prefix+"alpha") != null)
            a = Float.parseFloat(getString(element, prefix+"alpha"));
        else if(element.get("alpha") != null)
            a = Float.parseFloat(getString(element, "alpha"));
        
        return a;
    }
    
    /**
     * Reports this widget's laid-out pixel height; a parent widget reads it in widgetSizeChanged
     * when this child's element has ah set.
     */
    @Override
    public int contentHeight()
	{
		return getHeight();
	}
    
    /**
     * Creates the containers and the scroll widget that wraps bucket, and returns that widget as
     * this controller's child view. A nested widget (widgetParent set) keeps its current scale
     * flags and alignments unless sv, sh, sha or sva override them; a top-level widget defaults to
     * vertical scaling on tablets, horizontal scaling on phones and alignment c on both axes.
     */
    @Override
    public View initializeChild()
    {
    	views = new ArrayList<View>();
        backstackViews = new ArrayList<ArrayList<GenericViewController>>();
    	bucket = new RelativeLayout(parentActivity);
        bucket.setId(R.id.widgetID);
        dependencies = new ArrayList<ArrayList<Integer>>();
        
        View ret = null;
        
        if(widgetParent != null)
		{
			scaleVertically = getVarValueString(configs, configs, "sv", ( scaleVertically ? "yes" : "no" ) ).equals("yes");
	    	scaleHorizontally = getVarValueString(configs, configs, "sh", ( scaleHorizontally ? "yes" : "no" ) ).equals("yes");
	    	
	    	scaleHorizontallyAlignment = getVarValueString(configs, configs, "sha", scaleHorizontallyAlignment );
	    	scaleVerticallyAlignment = getVarValueString(configs, configs, "sva", scaleVerticallyAlignment );
		}
		else
		{
			scaleVertically = getVarValueString(configs, configs, "sv",( GlobalSettings.deviceIsTablet ? "yes" : "no" ) ).equals("yes");
	    	scaleHorizontally = getVarValueString(configs, configs, "sh", ( GlobalSettings.deviceIsTablet ? "no" : "yes" ) ).equals("yes");
	    	
	    	scaleHorizontallyAlignment = getVarValueString(configs, configs, "sha", "c" );
	    	scaleVerticallyAlignment = getVarValueString(configs, configs, "sva", "c" );
		}
		
		// Only the exact value yes turns paging on.
		pagination = getVarValueString(configs, configs, "pg", "no").equals("yes");
		syncx = getVarValueString(configs, configs, "syncx",null);
		
		LocalBroadcastManager.getInstance(parentActivity).registerReceiver(touchEnablerWidget, new IntentFilter("touchEnablerWidget"));
		
        // The vertical widget is chosen only when scrolld is y and dvs is no; anything else yields
        // the horizontal widget. Example: pg yes with no scrolld makes the default x, so the page
        // scrolls horizontally.
        if(getVarValueString(configs, configs, "scrolld", pagination ? "x" : "y").equals("y") && getVarValueString(configs, configs, "dvs", "no").equals("no"))
		{
			scrollView = new ScrollViewWidget(parentActivity, this, !getVarValueString(configs, configs, "dvs", "no").equals("yes"));
			scrollView.addView(bucket);
			
			// hvs yes hides the vertical widget's horizontal scroll bar; hhs below does the same
			// for the horizontal widget.
			if(getVarValueString(configs, configs, "hvs", "no").equals("yes"))
				scrollView.setHorizontalScrollBarEnabled(false);
				
			ret = scrollView;
		}
		else
		{
			// The horizontal widget gets the page width in pixels (this controller's converted
			// width, or the screen width), the paging flag, and false as its last argument when
			// dhs is yes.
			hScrollView = new HorizontalScrollViewWidget(parentActivity, this, width != 0 ? UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally) : UtilitiesClass.getWidth(), pagination, !getVarValueString(configs, configs, "dhs", "no").equals("yes"));
			hScrollView.addView(bucket);
			
			if(getVarValueString(configs, configs, "hhs", "no").equals("yes"))
				hScrollView.setHorizontalScrollBarEnabled(false);
				
			ret = hScrollView;
		}
		
		return ret;
    }
    
    /**
     * Removes the child with the given avi from views and from backstackViews at the same
     * position, so that position must index both lists; bucket and elements are not changed.
     */
    public void removeWidget(String avi)
    {
    	int index = views.indexOf(getViewForId(avi));
		backstackViews.remove(index);
		views.remove(index);
    }
    
    /**
     * Returns the position of the first element whose ahid equals avi, or 0 when none matches, so
     * an unknown ahyrel attaches the element to the first element.
     */
    public int indexOfWidgetForAvi(String avi)
    {
	    for(int i = 0;i < elements.size();++i)
	    {
	    	HashMap<String, Object> element = elements.get(i);
		    
		    if(getVarValueString(element, element, "ahid", "").equals(avi))
		    {
		    	return elements.indexOf(element);
		    }
	    }
	    
	    return 0;
    }
    
    /**
     * Creates the child for one element and, when one is made, adds it to bucket and views. An
     * element with both vt and px becomes a nested controller; otherwise its type key picks a
     * primitive. Each child takes its frame from getFrameForElement and its alpha from
     * getAlphaForElement, stored both as alpha and as oldalpha.
     */
    public void addWidget(HashMap<String, Object> element)
    {
    	View newView = null;
		
		if(element.get("vt") != null && element.get("px") != null)
		{
			//Remote View
			FrameElement newViewRect = getFrameForElement(element);
			
			// The controller class comes from vt, and px reaches it as the paramXml intent extra.
			GenericViewController controller = UtilitiesClass.getViewControllerOfType(parentActivity, getString(element, "vt"), new Intent().putExtra("paramXml", getString(element, "px")));
			// durl overrides the dispatch value; otherwise the child takes this widget's dispatch.
			controller.dispatch = getVarValueString(element, element, "durl", dispatch);
			
			controller.scaleVertically = getVarValueString(element, configs, "sv",( GlobalSettings.deviceIsTablet ? "yes" : "no" ) ).equals("yes");
        	controller.scaleHorizontally = getVarValueString(element, configs, "sh", ( GlobalSettings.deviceIsTablet ? "no" : "yes" ) ).equals("yes");
        	
        	// A nested widget hands null alignments to its children; only a top-level widget
        	// passes sha and sva, default c.
        	controller.scaleHorizontallyAlignment = widgetParent != null ? null : getVarValueString(element, configs, "sha", "c" );
        	controller.scaleVerticallyAlignment = widgetParent != null ? null :  getVarValueString(element, configs, "sva", "c" );
        	
			// Navigation configs of the child are ignored unless the element sets nav to something
			// other than no.
			if(getVarValueString(element, element, "nav", "no").equals("no"))
				controller.ignoreNavigationConfigs = true;
			
			controller.widgetParent = this;
			controller.hudlessLoad = true;
			controller.drag = getVarValueString(element, element, "drag", "no").equals("yes");
			controller.dragx = getVarValueString(element, element, "dragx", "yes").equals("yes");
			controller.dragy = getVarValueString(element, element, "dragy", "yes").equals("yes");
			// snapd is given in seconds and kept in milliseconds: 0.25 becomes 250. maxx and maxy
			// default to -1, while minx and miny default to 0.
			controller.snapd = (int)(getVarValueFloat(element, element, "snapd", 0.0f) * 1000.0f);
			controller.minx = getVarValueInteger(element, element, "minx", 0);
			controller.miny = getVarValueInteger(element, element, "miny", 0);
			controller.maxx = getVarValueInteger(element, element, "maxx", -1);
			controller.maxy = getVarValueInteger(element, element, "maxy", -1);
			controller.navz = getVarValueString(element, element, "navz", "");
			
			if(element.get("avi") != null)
			    controller.avi = getString(element, "avi");
			
			// A master child shares this widget's own attachedRequestData map. Other children,
			// when post is yes (the default), get a fresh map with this widget's width and height,
			// its avi as referrer and the optional data string.
			controller.isSplitMaster = getVarValueString(element, element, "master", "no").equals("yes");
			
			if(getVarValueString(element, element, "master", "no").equals("yes"))
			{
				controller.attachedRequestData = attachedRequestData;
			}
			else if(getVarValueString(element, configs, "post","yes").equals("yes"))
			{
				controller.attachedRequestData = new HashMap<String, Object>();
				controller.attachedRequestData.put("view-width", width);
				controller.attachedRequestData.put("view-height", height);
				controller.attachedRequestData.put("referrer", getVarValueString(element, element, "master", "no").equals("yes") ? parent.avi : avi);
				
				String data = getVarValueString(element, element, "data", null);
			
				if(data != null)
				{
					controller.attachedRequestData.put("data", data);
				}
			}
			
			// loc yes makes the child attach location data; loca, when present, is turned into an
			// accuracy by UtilitiesClass.getAccuracy.
			if(getVarValueString(element, element, "loc", "no").equals("yes"))
			{
				controller.locationRequestData = true;
			}
			
			String loca = getVarValueString(element, element, "loca", null);
			
			if(loca != null)
			{
				controller.locationRequestAccuracy = UtilitiesClass.getAccuracy(loca);
			}
			
			controller.x = newViewRect.x;
			controller.y = newViewRect.y;
			controller.width = newViewRect.width;
			controller.height = newViewRect.height;
			
			controller.oldalpha = getAlphaForElement(element);
			controller.alpha = controller.oldalpha;
			controller.ah = getVarValueString(element, element, "ah", "no").equals("yes");
			
			// The new single-entry stack lands at index backstackViews.size(), which becomes the
			// child's namePositionOfViewInBackstack; push, pop and the replace methods use it to
			// find the stack again.
			controller.namePositionOfViewInBackstack = backstackViews.size();
			
			ArrayList<GenericViewController> stack = new ArrayList<GenericViewController>();
			stack.add(controller);
			backstackViews.add(stack);
            
			newView = controller;
		}
		else if(getVarValueString(element, element, "type", "empty").equals("image"))
		{
			//Image
			FrameElement newViewRect = getFrameForElement(element);
			// The primitive branches differ only in the class built: each gets the element map and
			// this widget, then the same scaling, frame and alpha setup as a nested controller.
			ImagePrimitive controller = new ImagePrimitive(element, this);
			
			controller.scaleVertically = getVarValueString(element, configs, "sv",( GlobalSettings.deviceIsTablet ? "yes" : "no" ) ).equals("yes");
        	controller.scaleHorizontally = getVarValueString(element, configs, "sh", ( GlobalSettings.deviceIsTablet ? "no" : "yes" ) ).equals("yes");
        	
        	controller.scaleHorizontallyAlignment = widgetParent != null ? null : getVarValueString(element, configs, "sha", "c" );
        	controller.scaleVerticallyAlignment = widgetParent != null ? null :  getVarValueString(element, configs, "sva", "c" );
			
			controller.x = newViewRect.x;
			controller.y = newViewRect.y;
			controller.width = newViewRect.width;
			controller.height = newViewRect.height;
			
			controller.oldalpha = getAlphaForElement(element);
			controller.alpha = controller.oldalpha;
            
			newView = controller;
		}
		else if(getVarValueString(element, element, "type", "empty").equals("label"))
		{
			//Label
			FrameElement newViewRect = getFrameForElement(element);
			LabelPrimitive controller = new LabelPrimitive(element, this);
			
			controller.scaleVertically = getVarValueString(element, configs, "sv",( GlobalSettings.deviceIsTablet ? "yes" : "no" ) ).equals("yes");
        	controller.scaleHorizontally = getVarValueString(element, configs, "sh", ( GlobalSettings.deviceIsTablet ? "no" : "yes" ) ).equals("yes");
        	
        	controller.scaleHorizontallyAlignment = widgetParent != null ? null : getVarValueString(element, configs, "sha", "c" );
        	controller.scaleVerticallyAlignment = widgetParent != null ? null :  getVarValueString(element, configs, "sva", "c" );
			
			controller.x = newViewRect.x;
			controller.y = newViewRect.y;
			controller.width = newViewRect.width;
			controller.height = newViewRect.height;
			
			controller.oldalpha = getAlphaForElement(element);
			controller.alpha = controller.oldalpha;
            
			newView = controller;
		}
		else if(getVarValueString(element, element, "type", "empty").equals("textfield"))
		{
			//Textfield
			FrameElement newViewRect = getFrameForElement(element);
			TextFieldPrimitive controller = new TextFieldPrimitive(element, this);
			
			controller.scaleVertically = getVarValueString(element, configs, "sv",( GlobalSettings.deviceIsTablet ? "yes" : "no" ) ).equals("yes");
        	controller.scaleHorizontally = getVarValueString(element, configs, "sh", ( GlobalSettings.deviceIsTablet ? "no" : "yes" ) ).equals("yes");
        	
        	controller.scaleHorizontallyAlignment = widgetParent != null ? null : getVarValueString(element, configs, "sha", "c" );
        	controller.scaleVerticallyAlignment = widgetParent != null ? null :  getVarValueString(element, configs, "sva", "c" );
			
			controller.x = newViewRect.x;
			controller.y = newViewRect.y;
			controller.width = newViewRect.width;
			controller.height = newViewRect.height;
			
			controller.oldalpha = getAlphaForElement(element);
			controller.alpha = controller.oldalpha;
            
			newView = controller;
		}
		else if(getVarValueString(element, element, "type", "empty").equals("mediaslider"))
		{
			//Media Slider
			FrameElement newViewRect = getFrameForElement(element);
			MediaSliderPrimitive controller = new MediaSliderPrimitive(element, this);
			
			controller.scaleVertically = getVarValueString(element, configs, "sv",( GlobalSettings.deviceIsTablet ? "yes" : "no" ) ).equals("yes");
        	controller.scaleHorizontally = getVarValueString(element, configs, "sh", ( GlobalSettings.deviceIsTablet ? "no" : "yes" ) ).equals("yes");
        	
        	controller.scaleHorizontallyAlignment = widgetParent != null ? null : getVarValueString(element, configs, "sha", "c" );
        	controller.scaleVerticallyAlignment = widgetParent != null ? null :  getVarValueString(element, configs, "sva", "c" );
			
			controller.x = newViewRect.x;
			controller.y = newViewRect.y;
			controller.width = newViewRect.width;
			controller.height = newViewRect.height;
			
			controller.oldalpha = getAlphaForElement(element);
			controller.alpha = controller.oldalpha;
            
			newView = controller;
		}
		else if(getVarValueString(element, element, "type", "empty").equals("pagination"))
		{
			//Pagination
			FrameElement newViewRect = getFrameForElement(element);
			PaginationPrimitive controller = new PaginationPrimitive(element, this);
			
			controller.scaleVertically = getVarValueString(element, configs, "sv",( GlobalSettings.deviceIsTablet ? "yes" : "no" ) ).equals("yes");
        	controller.scaleHorizontally = getVarValueString(element, configs, "sh", ( GlobalSettings.deviceIsTablet ? "no" : "yes" ) ).equals("yes");
        	
        	controller.scaleHorizontallyAlignment = widgetParent != null ? null : getVarValueString(element, configs, "sha", "c" );
        	controller.scaleVerticallyAlignment = widgetParent != null ? null :  getVarValueString(element, configs, "sva", "c" );
			
			controller.x = newViewRect.x;
			controller.y = newViewRect.y;
			controller.width = newViewRect.width;
			controller.height = newViewRect.height;
			
			controller.oldalpha = getAlphaForElement(element);
			controller.alpha = controller.oldalpha;
            
			newView = controller;
		}
		
		// Without a vt/px pair or a known type the element is dropped from elements, keeping views
		// and elements on matching indices; configureChild iterates a copy, so this removal does
		// not upset its loop.
		if(newView == null)
		{
			elements.remove(element);
		}
		else
		{
			// With ahy yes the element becomes a dependent of the element whose ahid matches
			// ahyrel or, without ahyrel, of the element just before it. Example: the element at
			// index 3 without ahyrel joins dependencies.get(2). The first element without ahyrel
			// has no parent and is skipped.
			if(getVarValueString(element, element, "ahy", "no").equals("yes"))
			{
				int i = elements.indexOf(element);
				
				if(i > 0 || element.get("ahyrel") != null)
				{
					int p = element.get("ahyrel") != null ? indexOfWidgetForAvi(getString(element, "ahyrel")) : i - 1;
					// configureChild creates one list per element before any addWidget call, so
					// the parent index can be looked up here.
					ArrayList<Integer> d = dependencies.get(p);
					d.add(i);
				}
			}
		
			// bucket and views grow together, keeping a child's bucket index equal to its views
			// index, which poptr and popt_ rely on.
			bucket.addView(newView);
			views.add(newView);
		}
    }
    
    /**
     * Rebuilds all children from elements when initializeChild has created the containers. Every
     * list is cleared and every stacked controller stopped, dependencies gets one empty list per
     * element, then on the UI thread each widget is added, initialized and laid out, and only
     * children whose right edge falls within widthBoundary load images.
     */
    @Override
    public void configureChild()
    {
    	if(bucket != null && views != null && backstackViews != null && dependencies != null)
    	{
    		bucket.removeAllViews();
    		views.clear();
    		
    		for(ArrayList<GenericViewController> array : backstackViews)
    		{
    			for(GenericViewController view : array)
    			{
    				view.onStop();
    			}
    		}
    		backstackViews.clear();
    		dependencies.clear();
    		
    		// Example: a 1080-pixel screen gives 2160, so on a horizontal page only children
    		// ending within the first two screen widths load images at once.
    		widthBoundary = UtilitiesClass.getWidth()*2;
    		
    		if(elements != null && elements.size() > 0)
	    	{
	    		int i;
	    		
	    		for(i = 0;i < elements.size();++i)
	    		{
	    			dependencies.add(new ArrayList<Integer>());
	    		}
	    		
	    		// A copy is iterated because addWidget removes elements that produce no view.
	    		final ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>(elements);
	    		
	    		// Views are created and attached on the UI thread, as Android requires.
	    		parentActivity.runOnUiThread(new Runnable()
	    		{
	    			public void run()
	    			{
	    				int i;
	    				
	    				for(i = 0;i < temp.size();++i)
	    				{
	    					addWidget(temp.get(i));
	    				}
	    				
	    				for(i = 0;i < views.size();++i)
	    				{
	    					View view = views.get(i);
							
							if(view instanceof GenericViewController)
							{
								((GenericViewController) view).initialize(true);
							}
							else if(view instanceof LabelPrimitive)
							{
								((LabelPrimitive) view).initialize(true);
							}
							else if(view instanceof ImagePrimitive)
							{
								((ImagePrimitive) view).initialize(true);
							}
							else if(view instanceof TextFieldPrimitive)
							{
								((TextFieldPrimitive) view).initialize(true);
							}
							else if(view instanceof MediaSliderPrimitive)
							{
								((MediaSliderPrimitive) view).initialize(true);
							}
							else if(view instanceof PaginationPrimitive)
							{
								((PaginationPrimitive) view).initialize();
							}
	    				}
	    				
	    				// The image pass below reads leftMargin and width from each child's
	    				// RelativeLayout params, so it runs after this layout step.
	    				relayout();
	    				
	    				for(i = 0;i < views.size();++i)
						{
							View view = views.get(i);
							
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
							
							// Example: leftMargin 2000 and width 300 give a right edge of 2300,
							// beyond a boundary of 2160, so that child's images wait for
							// initOrRestore.
							if(params.leftMargin + params.width <= widthBoundary)
							{
								if(view instanceof GenericViewController)
								{
									((GenericViewController) view).restoreImages();
								}
								else if(view instanceof LabelPrimitive)
							    {
								    ((LabelPrimitive) view).replaceImage();
							    }
							    else if(view instanceof ImagePrimitive)
							    {
								    ((ImagePrimitive) view).replaceImage();
							    }
							    else if(view instanceof TextFieldPrimitive)
							    {
								    ((TextFieldPrimitive) view).replaceImage();
							    }
							    else if(view instanceof MediaSliderPrimitive)
							    {
								    ((MediaSliderPrimitive) view).replaceImage();
							    }
							}
						}
	    			}
	    		});
	    	}
    	}
    }
    
    /**
     * Called with a child whose content height may have changed. If the child's element has ah
     * yes, its height becomes the content height plus ahe, e.g. 120 + 10 = 130, stored as padh and
     * padlh on tablets and as h and lh on phones. Dependents are then moved; if any exist every
     * child relays out, otherwise only this one. Integer.MAX_VALUE is skipped, and children other
     * than nested controllers, labels and pagination keep a height of 0.
     */
    public void widgetSizeChanged(View view)
    {
    	if(views.indexOf(view) != -1)
    	{
    		if(views.indexOf(view) < elements.size())
    		{
    			HashMap<String, Object> pageElement = elements.get(views.indexOf(view));
    			
    			int itemHeight = 0;
    			
    			if(view instanceof GenericViewController)
    			{
    				itemHeight = ((GenericViewController) view).contentHeight();
    			}
    			else if(view instanceof LabelPrimitive)
    			{
    				itemHeight = ((LabelPrimitive) view).contentHeight();
    			}
    			else if(view instanceof PaginationPrimitive)
					{
						itemHeight = ((PaginationPrimitive) view).contentHeight();
					}
    			
    			if(getVarValueString(pageElement, pageElement, "ah","no").equals("yes") && itemHeight != Integer.MAX_VALUE)
    			{
    				final int th = itemHeight + getVarValueInteger(pageElement, pageElement, "ahe", 0);
    				
    				if(GlobalSettings.deviceIsTablet)
    				{
    					pageElement.put("padh", th);
    					pageElement.put("padlh", th);
    				}
    				else
    				{
    					pageElement.put("h", th);
    					pageElement.put("lh", th);
    				}
    				
    				if(repositionWidgetsForParentAtIndex(views.indexOf(view)))
    				{
    					relayout(0);
    				}
    				else
    				{
    					relayout(view, pageElement, 0);
    				}
    			}
    		}
    	}
    }
    
    /**
     * Moves each ahy dependent of the element at index just below it: y becomes the parent's y + h
     * plus the dependent's yof, and ly becomes ly + lh plus lyof (the pad and padl keys on
     * tablets). Example: parent y 40 and h 130 with yof 8 give y 178. It recurses into each moved
     * dependent so chains move together, and returns false only when the element has no
     * dependents.
     */
    public boolean repositionWidgetsForParentAtIndex(int index)
    {
    	HashMap<String, Object> pageElement = elements.get(index);
		ArrayList<Integer> dependend = dependencies.get(index);
		
		if(dependend.size() == 0)
		{
			return false;
		}
		else
		{
			for(int x = 0;x < dependend.size();++x)
			{
				int dependendIndex = dependend.get(x);
				
				// An element listed as its own dependent is skipped, so it does not recurse into
				// itself.
				if(dependendIndex != index)
				{
				    HashMap<String, Object> widget = elements.get(dependendIndex);
			    
				    if(getVarValueString(widget, widget, "ahy", "no").equals("yes"))
				    {
				    	int ty, tl;
				    	
				    	if(GlobalSettings.deviceIsTablet)
					    {
						    ty = getVarValueInteger(pageElement, pageElement, "pady", 0) + getVarValueInteger(pageElement, pageElement, "padh", 0);
						    tl = getVarValueInteger(pageElement, pageElement, "padly", 0) + getVarValueInteger(pageElement, pageElement, "padlh", 0);
					    }
					    else
					    {
						    ty = getVarValueInteger(pageElement, pageElement, "y", 0) + getVarValueInteger(pageElement, pageElement, "h", 0);
						    tl = getVarValueInteger(pageElement, pageElement, "ly", 0) + getVarValueInteger(pageElement, pageElement, "lh", 0);
					    }
					    
					    if(GlobalSettings.deviceIsTablet)
					    {
						    widget.put("pady", ty + (getVarValueInteger(widget, widget, "padyof", 0)));
						    widget.put("padly", tl + (getVarValueInteger(widget, widget, "padlyof", 0)));
					    }
					    else
					    {
						    widget.put("y", ty + (getVarValueInteger(widget, widget, "yof", 0)));
						    widget.put("ly", tl + (getVarValueInteger(widget, widget, "lyof", 0)));
					    }
					    
					    repositionWidgetsForParentAtIndex(dependendIndex);
					}
				}
			}
		}
		
		return true;
    }
    
    /**
     * Applies refa_ to every element whose key contains the first argument. A key holds names
     * joined by :: with empty parts ignored, so top::menu matches top and menu. For each match the
     * first argument is replaced by that element's index; the search keeps using the original
     * name, and a name listed twice in one key applies twice.
     */
    public void refk_(ArrayList<String> arguments)
    {
    	String findKey = arguments.get(0);
    	
    	for(int i = 0;i < elements.size();++i)
    	{
    		HashMap<String, Object> element = elements.get(i);
    		
    		if(element.get("key") != null)
    		{
    			String elementkey = element.get("key").toString();
    	    	ArrayList<String> ekeys = new ArrayList<String>();
    	    	
    	    	String[] temp = elementkey.split("::",-1);
    	    	int i1;
    	    	
    	    	for(i1 = 0;i1 < temp.length;++i1)
    	    	{
    	    		String tempEl = temp[i1];
    	    		
    	    		if(tempEl.length() > 0)
    	    		{
    	    		    ekeys.add(tempEl);
    	    		}
    	    	}
    	    	
    	    	for(i1 = 0;i1 < ekeys.size();++i1)
    	    	{
    	    		String ekey = ekeys.get(i1);
    	    		
    	    		if(ekey.equals(findKey))
    	    		{
    	    			arguments.remove(0);
    	    			arguments.add(0, ""+i);
    	    			refa_(arguments);
    	    		}
    	    	}
    		}
    	}
    }
    
    /**
     * Turns the first argument, a child's avi or navz, into its views index and hands the list on
     * to refa_; logs and does nothing when no child matches.
     */
    public void ref_(ArrayList<String> arguments)
    {
		View view = getViewForId(arguments.get(0));
		
		if(view == null)
		{
			DebugClass.Log("View not found ref_");
		}
		else
		{
			arguments.remove(0);
			arguments.add(0, ""+views.indexOf(view));
			refa_(arguments);
		}
    }
    
    /**
     * Applies one geometry argument to varname: same leaves it, rel+N adds N to the current
     * number, rel-N subtracts it, and anything else, such as 50% or 120, is stored as given.
     * Example: current x 20 with rel+10 gives 30.0 and with rel-5 gives 15.0. The relative forms
     * need a numeric current value and store the result as a float.
     */
    public void setRelativePositionOnElement(HashMap<String, Object> pageElement, String var, String varname)
    {
    	if(!var.equals("same"))
		{
			if(var.contains("rel"))
			{
				if(var.contains("-"))
				{
					pageElement.put(varname, getFloat(pageElement, varname) - Float.parseFloat(var.replace("rel-", "")));
				}
				else
				{
					pageElement.put(varname, getFloat(pageElement, varname) + Float.parseFloat(var.replace("rel+", "")));
				}
			}
			else
			{
				pageElement.put(varname, var);
			}
		}
    }
    
    /**
     * Repositions a child by index. After the index come x, y, w and h; then optionally lx, ly,
     * lw, lh, then padx to padh, then padlx to padlh. A duration in seconds may follow a complete
     * group, so sizes 6, 10, 14 and 18 carry one; other sizes apply their complete groups without
     * a duration. Example: 2, same, rel+20, same, same, 0.3 moves element 2 down by 20 over 300
     * ms.
     */
    public void refa_(ArrayList<String> arguments)
    {
    	if(arguments.size() < 5)
    	{
    		DebugClass.Log("Insufficient arguments");
    	}
    	else
    	{
			int x;
    		
    		// Null entries become empty strings so the comparisons and parses below never see
    		// null; an empty duration then counts as 0.
    		for(x = 0;x < arguments.size();++x)
    		{
    			if(arguments.get(x) == null)
    			{
    				arguments.remove(x);
    				arguments.add(x, "");
    			}
			}
			
			float animationDuration = 0.0f;
    		int i = Integer.parseInt(arguments.get(0));
    		View view = views.get(i);
		
	    	if(view == null)
	    	{
		    	DebugClass.Log("View not found refa_");
	    	}
	    	else
	    	{
	    	    HashMap<String, Object> pageElement = elements.get(views.indexOf(view));
		    
	    		setRelativePositionOnElement(pageElement, arguments.get(1), "x");
	    		setRelativePositionOnElement(pageElement, arguments.get(2), "y");
    			setRelativePositionOnElement(pageElement, arguments.get(3), "w");
    			setRelativePositionOnElement(pageElement, arguments.get(4), "h");
		    
		    	if(arguments.size() == 6) //short
		    	{
					String ad = arguments.get(5);
	    			if(ad.length() == 0) { ad = "0"; }
	    			animationDuration = Float.parseFloat(ad);
		    	}
		    	else if(arguments.size() >= 9)
		    	{
	    			setRelativePositionOnElement(pageElement, arguments.get(5), "lx");
	    			setRelativePositionOnElement(pageElement, arguments.get(6), "ly");
	    			setRelativePositionOnElement(pageElement, arguments.get(7), "lw");
	    			setRelativePositionOnElement(pageElement, arguments.get(8), "lh");
	    			
	    			if(arguments.size() == 10) //full
	    			{
						String ad = arguments.get(9);
		    			if(ad.length() == 0) { ad = "0"; }
		    			animationDuration = Float.parseFloat(ad);
	    			}
	    			else if(arguments.size() >= 13)
	    			{
		    			setRelativePositionOnElement(pageElement, arguments.get(9), "padx");
		    			setRelativePositionOnElement(pageElement, arguments.get(10), "pady");
		    			setRelativePositionOnElement(pageElement, arguments.get(11), "padw");
		    			setRelativePositionOnElement(pageElement, arguments.get(12), "padh");
		    			
		    			if(arguments.size() == 14) //shortpad
		    			{
							String ad = arguments.get(13);
			    			if(ad.length() == 0) { ad = "0"; }
			    			animationDuration = Float.parseFloat(ad);
		    			}
		    			else if(arguments.size() >= 17)
		    			{
			    			setRelativePositionOnElement(pageElement, arguments.get(13), "padlx");
			    			setRelativePositionOnElement(pageElement, arguments.get(14), "padly");
			    			setRelativePositionOnElement(pageElement, arguments.get(15), "padlw");
			    			setRelativePositionOnElement(pageElement, arguments.get(16), "padlh");
			    			
			    			if(arguments.size() == 18) //full pad
			    			{
								String ad = arguments.get(17);
				    			if(ad.length() == 0) { ad = "0"; }
				    			animationDuration = Float.parseFloat(ad);
			    			}
		    			}
	    			}
		    	}
		    	
		    	// Seconds become milliseconds: 0.3 becomes 300.
		    	relayout(view, pageElement, (int)(animationDuration*1000.0f));
	    	}
    	}
    }
    
    /**
     * Key form of rea_: same :: key matching as refk_, with each matching element's index handed
     * to reaa_; needs at least five arguments.
     */
    public void reak_(ArrayList<String> arguments)
    {
    	if(arguments.size() < 5)
    	{
    		DebugClass.Log("reak_ Insufficient arguments");
    	}
    	else
    	{
    		String findKey = arguments.get(0);
    	
	    	for(int i = 0;i < elements.size();++i)
	    	{
	    		HashMap<String, Object> element = elements.get(i);
	    		
	    		if(element.get("key") != null)
	    		{
	    			String elementkey = element.get("key").toString();
	    	    	ArrayList<String> ekeys = new ArrayList<String>();
	    	    	
	    	    	String[] temp = elementkey.split("::",-1);
	    	    	int i1;
	    	    	
	    	    	for(i1 = 0;i1 < temp.length;++i1)
	    	    	{
	    	    		String tempEl = temp[i1];
	    	    		
	    	    		if(tempEl.length() > 0)
	    	    		{
	    	    		    ekeys.add(tempEl);
	    	    		}
	    	    	}
	    	    	
	    	    	for(i1 = 0;i1 < ekeys.size();++i1)
	    	    	{
	    	    		String ekey = ekeys.get(i1);
	    	    		
	    	    		if(ekey.equals(findKey))
	    	    		{
	    	    			arguments.remove(0);
	    	    			arguments.add(0, ""+i);
	    	    			reaa_(arguments);
	    	    		}
	    	    	}
	    		}
	    	}
    	}
    }
    
    /**
     * Finds the child by avi and hands its views index to reaa_; needs at least five arguments.
     */
    public void rea_(ArrayList<String> arguments)
    {
    	if(arguments.size() < 5)
    	{
    		DebugClass.Log("Insufficient arguments");
    	}
    	else
    	{
			View view = getViewForId(arguments.get(0));
		
    		if(view == null)
			{
				DebugClass.Log("View not found");
			}
    		else
	    	{
	    		arguments.remove(0);
	    		arguments.add(0,String.valueOf(views.indexOf(view)));
	    		reaa_(arguments);
	    	}
    	}
    }
    
    /**
     * Sets alpha keys of the element at the given index: argument 1 is alpha and 2 is lalpha, and
     * with seven or more arguments 5 is padalpha and 6 is padlalpha; same keeps a value, and
     * positions 3 and 4 are not read. Example: 4, 0.5, same, 0, 0, same, 1, 0.2 sets alpha 0.5 and
     * padlalpha 1, then animates over 200 ms.
     */
    public void reaa_(ArrayList<String> arguments)
    {
    	float animationDuration = 0.0f;
    	int x;
    			
    	for(x = 0;x < arguments.size();++x)
    	{
    		if(arguments.get(x) == null)
    		{
    			arguments.remove(x);
    			arguments.add(x, "");
    		}
		}
		
		int find = Integer.parseInt(arguments.get(0));
		HashMap<String, Object> widget = elements.get(find);
		
		int s = arguments.size();
		
    	if(!arguments.get(1).equals("same"))
		{
	       widget.put("alpha", arguments.get(1));
	    }
		if(!arguments.get(2).equals("same"))
	    {
		   widget.put("lalpha", arguments.get(2));
		}
		if(s >= 7) //full
    	{
			if(!arguments.get(5).equals("same"))
	        {
		       widget.put("padalpha", arguments.get(5));
		    }
			if(!arguments.get(6).equals("same"))
	        {
		       widget.put("padlalpha", arguments.get(6));
		    }
		}
		
		// an even argument count carries a trailing animation duration
		if(s % 2 == 0)
		{
			String ad = arguments.get(s-1);
	    	if(ad.length() == 0) { ad = "0"; }
	    	animationDuration = Float.parseFloat(ad);
		}
		
    	relayout(views.get(elements.indexOf(widget)), widget, (int)(animationDuration*1000.0f));
    }
    
    /**
     * Switches one property of a child between two sets of values. Argument 0 is the avi and 1 the
     * property name, followed by a first set and a second set of equal size: one value each with 4
     * or 5 arguments, two (plain and l-prefixed) with 6 or 7, three (adding pad) with 8 or 9, four
     * (adding padl) with 10 or 11. An odd count ends with a duration. An element holding the first
     * set gets the second, otherwise the first.
     */
    public void toggle_(ArrayList<String> arguments)
    {
    	if(arguments.size() < 4)
    	{
    		DebugClass.Log("Insufficient arguments");
    	}
    	else
    	{
			int x;
    		
    		for(x = 0;x < arguments.size();++x)
    		{
    			if(arguments.get(x) == null)
    			{
    				arguments.remove(x);
    				arguments.add(x, "");
    			}
			}
    		
    		float animationDuration = 0.0f;
    		View view = getViewForId(arguments.get(0));
		
	    	if(view == null)
	    	{
			    DebugClass.Log("View not found");
		    }
	    	else
	    	{
	    		String type = arguments.get(1);
		    
		    	HashMap<String, Object> pageElement = elements.get(views.indexOf(view));
			
		    	// true when the element currently holds the first set of values
			    boolean holdsFirstValues = false;
			    
			    // Values compare by equals against the argument strings, with same matching
			    // anything. Example: menu, alpha, 1, 0 with alpha stored as the string 1 switches
			    // it to 0; any other stored value becomes 1.
			    if(arguments.size() == 4 || arguments.size() == 5)
			    {
					holdsFirstValues = pageElement.get(type).equals(arguments.get(2));
			    }
			    else if(arguments.size() == 6 || arguments.size() == 7)
				{
					holdsFirstValues = (arguments.get(2).equals("same") || pageElement.get(type).equals(arguments.get(2))) && (arguments.get(3).equals("same") || pageElement.get("l"+type).equals(arguments.get(3)));
				}
    			else if(arguments.size() == 8 || arguments.size() == 9)
				{
					holdsFirstValues = (arguments.get(2).equals("same") || pageElement.get(type).equals(arguments.get(2))) && (arguments.get(3).equals("same") || pageElement.get("l"+type).equals(arguments.get(3))) && (arguments.get(4).equals("same") || pageElement.get("pad"+type).equals(arguments.get(4)));
				}
    			else if(arguments.size() == 10 || arguments.size() == 11)
				{
					holdsFirstValues = (arguments.get(2).equals("same") || pageElement.get(type).equals(arguments.get(2))) && (arguments.get(3).equals("same") || pageElement.get("l"+type).equals(arguments.get(3))) && (arguments.get(4).equals("same") || pageElement.get("pad"+type).equals(arguments.get(4))) && (arguments.get(5).equals("same") || pageElement.get("padl"+type).equals(arguments.get(5)));
				}
			
			    if(holdsFirstValues)
			    {
			    	if(arguments.size() == 4 || arguments.size() == 5) //very short
		    		{
			    		pageElement.put(type, arguments.get(3));
			    	}
			    	else if (arguments.size() == 6 || arguments.size() == 7) //short
    				{
	    				if(!arguments.get(4).equals("same"))
		    			pageElement.put(type, arguments.get(4));
	    				if(!arguments.get(5).equals("same"))
	    				pageElement.put("l"+type, arguments.get(5));
			    	}
                    else if (arguments.size() == 8 || arguments.size() == 9) //full
		    		{
	    				if(!arguments.get(5).equals("same"))
		    			pageElement.put(type, arguments.get(5));
	    				if(!arguments.get(6).equals("same"))
	    				pageElement.put("l"+type, arguments.get(6));
	    				if(!arguments.get(7).equals("same"))
	    				pageElement.put("pad"+type, arguments.get(7));
			    	}
                    else //full
		    		{
	    				if(!arguments.get(6).equals("same"))
		    			pageElement.put(type, arguments.get(6));
	    				if(!arguments.get(7).equals("same"))
		    			pageElement.put("l"+type, arguments.get(7));
	    				if(!arguments.get(8).equals("same"))
	    				pageElement.put("pad"+type, arguments.get(8));
	    				if(!arguments.get(9).equals("same"))
	    				pageElement.put("padl"+type, arguments.get(9));
			    	}
                }
			    else
                {
				    if(arguments.size() == 4 || arguments.size() == 5) //very short
		    		{
			    		pageElement.put(type, arguments.get(2));
			    	}
				    else if (arguments.size() == 6 || arguments.size() == 7) //short
		    		{
	    				if(!arguments.get(2).equals("same"))
		    			pageElement.put(type, arguments.get(2));
	    				if(!arguments.get(3).equals("same"))
	    				pageElement.put("l"+type, arguments.get(3));
			    	}
				    else if (arguments.size() == 8 || arguments.size() == 9) //full
		    		{
	    				if(!arguments.get(2).equals("same"))
		    			pageElement.put(type, arguments.get(2));
	    				if(!arguments.get(3).equals("same"))
	    				pageElement.put("l"+type, arguments.get(3));
	    				if(!arguments.get(4).equals("same"))
	    				pageElement.put("pad"+type, arguments.get(4));
			    	}
				    else //full
		    		{
	    				if(!arguments.get(2).equals("same"))
		    			pageElement.put(type, arguments.get(2));
	    				if(!arguments.get(3).equals("same"))
	    				pageElement.put("l"+type, arguments.get(3));
	    				if(!arguments.get(4).equals("same"))
	    				pageElement.put("pad"+type, arguments.get(4));
	    				if(!arguments.get(5).equals("same"))
	    				pageElement.put("padl"+type, arguments.get(5));
			    	}
			    }
			
    			// Only odd counts end with a duration; it is converted to milliseconds below.
    			String ad = "0";
			
			    if(arguments.size() == 5)
			    {
					ad = arguments.get(4);
	    			if(ad.length() == 0) { ad = "0"; }
	    			animationDuration = Float.parseFloat(ad);
				}
			    else if(arguments.size() == 7)
			    {
					ad = arguments.get(6);
	    			if(ad.length() == 0) { ad = "0"; }
	    			animationDuration = Float.parseFloat(ad);
				}
			    else if(arguments.size() == 9)
			    {
					ad = arguments.get(8);
	    			if(ad.length() == 0) { ad = "0"; }
	    			animationDuration = Float.parseFloat(ad);
				}
			    else if(arguments.size() == 11)
			    {
					ad = arguments.get(10);
	    			if(ad.length() == 0) { ad = "0"; }
	    			animationDuration = Float.parseFloat(ad);
				}
			    
			    // Every child is relaid out here, not just the toggled one.
			    relayout((int)(animationDuration*1000.0f));
		    }
    	}
    }
    
    /**
     * Toggles the background of an image or label child found by avi; any other view or an unknown
     * avi only logs.
     */
    public void tws_(ArrayList<String> arguments)
    {
	    View view = getViewForId(arguments.get(0));
	    
	    if(view instanceof ImagePrimitive == false && view instanceof LabelPrimitive == false)
	    {
		    DebugClass.Log("Only images and labels are toggleable!");
	    }
	    else
	    {
		    if(view instanceof ImagePrimitive)
		    {
			    ((ImagePrimitive) view).toggleBackground();
		    }
		    else if(view instanceof LabelPrimitive)
		    {
			    ((LabelPrimitive) view).toggleBackground();
		    }
	    }
    }
    
    /**
     * Redraws an image or label child found by avi through replaceImage; anything else only logs.
     */
    public void refreshl_(ArrayList<String> arguments)
    {
	    View view = getViewForId(arguments.get(0));
	    
	    if(view instanceof ImagePrimitive == false && view instanceof LabelPrimitive == false)
	    {
		    DebugClass.Log("Only images and labels are toggleable!");
	    }
	    else
	    {
		    if(view instanceof ImagePrimitive)
		    {
			    ((ImagePrimitive) view).replaceImage();
		    }
		    else if(view instanceof LabelPrimitive)
    		{
                ((LabelPrimitive) view).replaceImage();
            }
            else if(view instanceof TextFieldPrimitive)
            {
                ((TextFieldPrimitive) view).replaceImage();
            }
            else if(view instanceof MediaSliderPrimitive)
            {
                ((MediaSliderPrimitive) view).replaceImage();
            }
	    }
    }
	
    /**
     * Returns the first child in views order whose avi equals the given id; nested controllers
     * also match on navz. Returns null when nothing matches or there are no children.
     */
    public View getViewForId(String avi)
    {
		if(views != null && views.size() > 0)
	    {
		    for(int x = 0;x < views.size(); ++x)
		    {
		    	View view = views.get(x);
		    
		    	if(view instanceof GenericViewController)
		    	{
		    		GenericViewController gen = (GenericViewController) view;
		    	
			    	if((gen.avi != null && gen.avi.equals(avi)) || gen.navz != null && gen.navz.equals(avi))
			    	{
			    		return view;
			    	}
		    	}
		    	else if(view instanceof ImagePrimitive)
		    	{
			    	ImagePrimitive img = (ImagePrimitive) view;
			    	
			    	if(img.avi != null && img.avi.equals(avi))
			    	{
				    	return view;
				    }
			    }
			    else if(view instanceof LabelPrimitive)
			    {
				    LabelPrimitive lbl = (LabelPrimitive) view;
				    
				    if(lbl.avi != null && lbl.avi.equals(avi))
				    {
					    return view;
				    }
			    }
			    else if(view instanceof TextFieldPrimitive)
                {
                    TextFieldPrimitive lbl = (TextFieldPrimitive) view;
                    
                    if(lbl.avi != null && lbl.avi.equals(avi))
                    {
                        return view;
                    }
                }
			    else if(view instanceof MediaSliderPrimitive)
                {
                    MediaSliderPrimitive lbl = (MediaSliderPrimitive) view;
                    
                    if(lbl.avi != null && lbl.avi.equals(avi))
                    {
                        return view;
                    }
                }
			    else if(view instanceof PaginationPrimitive)
                {
                    PaginationPrimitive lbl = (PaginationPrimitive) view;
                    
                    if(lbl.avi != null && lbl.avi.equals(avi))
                    {
                        return view;
                    }
                }
		    }
	    }
		
		return null;
    }
    
    /**
     * Finds the child by avi and hands its views index to rpa_.
     */
    public void rps_(ArrayList<String> arguments)
    {
    	if(arguments.size() < 3)
    	{
    		DebugClass.Log("rps_ Insufficient arguments");
    	}
    	else
    	{
			View view = getViewForId(arguments.get(0));
		
    		if(view == null)
    		{
	    		DebugClass.Log("No view found!");
	    	}
    		else
    		{
    			arguments.remove(0);
	    		arguments.add(0,""+views.indexOf(view));
	    		rpa_(arguments);
    		}
    	}
    }
	
	/**
	 * Key form of rps_: each element whose :: separated key contains the first argument gets rpa_
	 * with that argument replaced by the element's index.
	 */
	@Override
	public void rpsk_(ArrayList<String> arguments)
    {
    	if(arguments.size() < 3)
    	{
    		DebugClass.Log("rpsk_ Insufficient arguments");
    	}
    	else
    	{
    		String findKey = arguments.get(0);
    	
	    	for(int i = 0;i < elements.size();++i)
	    	{
	    		HashMap<String, Object> element = elements.get(i);
	    		
	    		if(element.get("key") != null)
	    		{
	    			String elementkey = element.get("key").toString();
	    	    	ArrayList<String> ekeys = new ArrayList<String>();
	    	    	
	    	    	String[] temp = elementkey.split("::",-1);
	    	    	int i1;
	    	    	
	    	    	for(i1 = 0;i1 < temp.length;++i1)
	    	    	{
	    	    		String tempEl = temp[i1];
	    	    		
	    	    		if(tempEl.length() > 0)
	    	    		{
	    	    		    ekeys.add(tempEl);
	    	    		}
	    	    	}
	    	    	
	    	    	for(i1 = 0;i1 < ekeys.size();++i1)
	    	    	{
	    	    		String ekey = ekeys.get(i1);
	    	    		
	    	    		if(ekey.equals(findKey))
	    	    		{
	    	    			arguments.remove(0);
	    	    			arguments.add(0,""+i);
	    	    			rpa_(arguments);
	    	    		}
	    	    	}
	    		}
	    	}
    	}
	}
	
	/**
	 * Writes property pairs into the element of an image or label child and redraws it. After the
	 * index the list holds value, key pairs, so a list of size n yields (n-1)/2 pairs and a
	 * leftover entry is ignored. Values for pr and rspr have double underscores turned into ::,
	 * values for a and rsa have each underscore turned into a colon. Example: 3, scrollx_y_, a
	 * stores scrollx:y: under a.
	 */
	@Override
    public void rpa_(ArrayList<String> arguments)
    {
    	if(arguments.size() < 3)
    	{
    		DebugClass.Log("rpa_ Insufficient arguments");
    	}
    	else
    	{
			int i = Integer.parseInt(arguments.get(0));
			
			View view = null;
			
			// An index past the end of views leaves view null, which only logs.
			if(views != null && views.size() > i)
			{
				view = views.get(i);
			}
		
    		if(view == null)
    		{
	    		DebugClass.Log("No view found!");
	    	}
	    	else if(view instanceof ImagePrimitive == false && view instanceof LabelPrimitive == false)
	    	{
		    	DebugClass.Log("Perform this action on image or label!");
		    }
	    	else
	    	{
		    	HashMap<String, Object> element = elements.get(views.indexOf(view));
			
			    for(int x = 0;x < (arguments.size()-1)/2;++x)
			    {
					String key = arguments.get((x*2)+2);
					String value = arguments.get((x*2)+1);
                    
					if(key == null) { key = ""; }
					if(value == null) { value = ""; }
					
					if((key.equals("pr") || key.equals("rspr")))
					{
						value = value.replace("__", "::");
					}
					else if((key.equals("a") || key.equals("rsa")))
					{
						value = value.replace("_", ":");
					}
					
					DebugClass.Log("Setting value " + value + " for property " + key);
			    	element.put(key, value);
                }
                
	    	    if(view instanceof ImagePrimitive)
                {
                	((ImagePrimitive) view).replaceImage();
                }
		    	else if(view instanceof TextFieldPrimitive)
                {
                    ((TextFieldPrimitive) view).replaceImage();
                }
                else if(view instanceof MediaSliderPrimitive)
                {
                    ((MediaSliderPrimitive) view).replaceImage();
                }
                else
                {
                	((LabelPrimitive) view).replaceImage();
                }
		    }
    	}
    }
	
	/**
	 * Recomputes one child's frame and alpha from its element and passes duration, in
	 * milliseconds, to the child's relayoutView; the previous alpha is copied to oldalpha before
	 * the new one is set. A nested widget child also relays out its own children, since their
	 * percentages are taken of its new width and height.
	 */
	public void relayout(View child, HashMap<String, Object> pageElement,  int duration)
	{
		FrameElement newViewRect = getFrameForElement(pageElement);
		
		if(child instanceof GenericViewController)
		{
			GenericViewController view = (GenericViewController) child;
			view.x = newViewRect.x;
    		view.y = newViewRect.y;
    		view.width = newViewRect.width;
    		view.height = newViewRect.height;
    		view.oldalpha = view.alpha;
    		view.alpha = getAlphaForElement(pageElement);
    		
    		view.relayoutView(duration);
    		
    		if(child instanceof WidgetViewController)
			{
				WidgetViewController view2 = (WidgetViewController) child;
				
				view2.relayout();
			}
		}
		else if(child instanceof ImagePrimitive)
		{
			ImagePrimitive view = (ImagePrimitive) child;
			view.x = newViewRect.x;
    		view.y = newViewRect.y;
    		view.width = newViewRect.width;
    		view.height = newViewRect.height;
    		view.oldalpha = view.alpha;
    		view.alpha = getAlphaForElement(pageElement);
    		
    		view.relayoutView(duration);
		}
		else if(child instanceof LabelPrimitive)
		{
			LabelPrimitive view = (LabelPrimitive) child;
			view.x = newViewRect.x;
    		view.y = newViewRect.y;
    		view.width = newViewRect.width;
    		view.height = newViewRect.height;
    		view.oldalpha = view.alpha;
    		view.alpha = getAlphaForElement(pageElement);
    		
    		view.relayoutView(duration);
		}
		else if(child instanceof TextFieldPrimitive)
		{
			TextFieldPrimitive view = (TextFieldPrimitive) child;
			view.x = newViewRect.x;
    		view.y = newViewRect.y;
    		view.width = newViewRect.width;
    		view.height = newViewRect.height;
    		view.oldalpha = view.alpha;
    		view.alpha = getAlphaForElement(pageElement);
    		
    		view.relayoutView(duration);
		}
		else if(child instanceof MediaSliderPrimitive)
		{
			MediaSliderPrimitive view = (MediaSliderPrimitive) child;
			view.x = newViewRect.x;
    		view.y = newViewRect.y;
    		view.width = newViewRect.width;
    		view.height = newViewRect.height;
    		view.oldalpha = view.alpha;
    		view.alpha = getAlphaForElement(pageElement);
    		
    		view.relayoutView(duration);
		}
		else if(child instanceof PaginationPrimitive)
		{
			PaginationPrimitive view = (PaginationPrimitive) child;
			view.x = newViewRect.x;
    		view.y = newViewRect.y;
    		view.width = newViewRect.width;
    		view.height = newViewRect.height;
    		view.oldalpha = view.alpha;
    		view.alpha = getAlphaForElement(pageElement);
    		
    		view.relayoutView(duration);
		}
	}
	
	public void relayoutWithExclude(View exc)
	{
		if(elements != null && elements.size() > 0 && views != null && views.size() > 0)
		{
			for(int i = 0;i < elements.size();++i)
			{
				if(views.indexOf(exc) == -1)
				{
					relayout(views.get(i), elements.get(i), 0);
				}
			}
		}
	}
	
	/**
	 * Relays out every child with the same duration, pairing views.get(i) with elements.get(i);
	 * does nothing when either list is null or empty.
	 */
	public void relayout(int duration)
	{
		if(elements != null && elements.size() > 0 && views != null && views.size() > 0)
		{
			for(int i = 0;i < elements.size();++i)
			{
				relayout(views.get(i), elements.get(i), duration);
			}
		}
	}
	
	/**
	 * Relays out all children at once, without animation.
	 */
	public void relayout()
	{
		if(elements != null && elements.size() > 0 && views != null && views.size() > 0)
		{
			relayout(0);
		}
	}
    
    /**
     * Goes back one level in the stack holding oldView; with a single entry nothing happens. The
     * revealed controller takes oldView's place in views, is announced with a
     * navControllerNavigated broadcast whose show flag tells whether more than one entry remains,
     * and replaces oldView in GlobalSettings.activeViews. doAnimations, called with forward false,
     * stops oldView during the swap.
     */
    public void pop(GenericViewController oldView)
    {
    	ArrayList<GenericViewController> stack = backstackViews.get(oldView.namePositionOfViewInBackstack);
    	
    	if(stack.size() > 1)
    	{
    		int index = bucket.indexOfChild(oldView);
    		
    		stack.remove(oldView);
    		GenericViewController newView = stack.get(stack.size()-1);
    		
    		try
    		{
    		    // Any exception while building or sending the broadcast is swallowed, so
    		    // navigation goes on regardless.
    		    LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("navControllerNavigated").putExtra("navz", newView.navz).putExtra("show", stack.size() > 1).putExtra("title",getVarValueString(newView.configs, newView.configs, "title", "")));
    		}
    		catch(Exception e) { }
    		
    		// doAnimations moves the views inside bucket; views is updated here by hand to match.
    		doAnimations(index, oldView, newView, false);
    		
    		views.remove(oldView);
    		views.add(index, newView);
    		
    		GlobalSettings.activeViews.remove(oldView.avi);
    		
    		newView.onResume();
    		
    		GlobalSettings.activeViews.put(newView.avi, newView);
    	}
    }
    
    /**
     * Pops straight to the root of the stack and stops every controller above it. The child's
     * position in the bucket is its element index; its stack is the one it was given in
     * backstackViews.
     */
    public void poptr(String identifier)
    {
    	View delegate = getViewForId(identifier);
    	int index = bucket.indexOfChild((GenericViewController)delegate);
    	ArrayList<GenericViewController> stack = backstackViews.get(((GenericViewController)delegate).namePositionOfViewInBackstack);
    	
    	if(stack.size() > 1)
    	{
    		GenericViewController oldView = stack.get(stack.size()-1);
    		GenericViewController newView = stack.get(0);
    		
    		// Entries are removed from the top down and each is stopped, including the shown one;
    		// clearing and re-adding the root leaves the stack as exactly the root.
    		int i = stack.size()-1;
    		while(i > 0)
    		{
    			GenericViewController controller = stack.remove(i);
    			controller.onStop();
    			--i;
    		}
    		stack.clear();
    		stack.add(newView);
    		
    		// No animation here: bucket swaps the views directly at the same index.
    		bucket.removeView(oldView);
    		bucket.addView(newView, index);
    		
    		views.remove(oldView);
    		views.add(index, newView);
    		
    		try
    		{
    		    LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("navControllerNavigated").putExtra("navz", newView.navz).putExtra("show", stack.size() > 1).putExtra("title",getVarValueString(newView.configs, newView.configs, "title", "")));
    		}
    		catch(Exception e) { }
    		
    		newView.onResume();
    		
    		// The root was paused when something was pushed on it, so it is resumed and reloads
    		// its images before its frame is reapplied from its element.
    		newView.restoreImages();
    		relayout(newView, elements.get(index), 0);
    	}
    }
    
    /**
     * Pops the stack of caller's controller down to the first entry whose avi equals to; nothing
     * changes when no entry matches or the stack has one entry. Entries above the target are
     * stopped except the shown one, which is stopped only after it has been swapped out. Example:
     * stack A, B, C with to A removes C and B, stops B, swaps C for A, then stops C.
     */
    public void popt_(String caller, String to)
    {
    	View delegate = getViewForId(caller);
    	int index = bucket.indexOfChild((GenericViewController)delegate);
    	ArrayList<GenericViewController> stack = backstackViews.get(((GenericViewController)delegate).namePositionOfViewInBackstack);
    	
    	if(stack.size() > 1)
    	{
    		GenericViewController oldView = stack.get(stack.size()-1);
    		int findIndex = -1;
    		
    		for(int i = 0;i < stack.size(); ++i)
    		{
    			GenericViewController aview = stack.get(i);
    			
    			if(aview.avi.equals(to))
    			{
    				findIndex = i;
    				break;
    			}
    		}
    		
    		if(findIndex != -1)
    		{
    		    GenericViewController newView = stack.get(findIndex);
    		
        		int i = stack.size()-1;
        		while(i > findIndex)
        		{
        			GenericViewController controller = stack.remove(i);
        			if(controller != oldView)
        				controller.onStop();
        			--i;
        		}
        		
	        	bucket.removeView(oldView);
        		bucket.addView(newView, index);
	        	
	        	views.remove(oldView);
	        	views.add(index, newView);
	        	
	        	// When to names the shown entry, newView is oldView and it stays running.
	        	if(oldView != newView)
	        		oldView.onStop();
        		
        		try
        		{
        		    LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("navControllerNavigated").putExtra("navz", newView.navz).putExtra("show", stack.size() > 1).putExtra("title",getVarValueString(newView.configs, newView.configs, "title", "")));
        		}
        		catch(Exception e) { }
        		
        		newView.onResume();
    		    
    		    newView.restoreImages();
    		    relayout(newView, elements.get(index), 0);
    		}
    	}
    }
    
    /**
     * Shows newView in place of oldView within the same stack, doing nothing when oldView is not
     * in bucket. newView takes oldView's drag settings, limits, navz, scaling, frame and alpha and
     * gets oldView as parent. Unless it already has a button whose p is ln, it gets one with
     * action pop, titled with oldView's title or the localized Back.
     */
    public void push(GenericViewController newView, String identifier, GenericViewController oldView)
    {
    	ArrayList<GenericViewController> stack = backstackViews.get(oldView.namePositionOfViewInBackstack);
    	
    	int index = bucket.indexOfChild(oldView);
    	
    	if (index != -1)
    	{
			newView.ignoreNavigationConfigs = oldView.ignoreNavigationConfigs; 
	    	newView.drag = oldView.drag; 
	    	newView.dragx = oldView.dragx; 
	    	newView.dragy = oldView.dragy; 
	    	newView.snapd = oldView.snapd; 
	    	newView.minx = oldView.minx; 
	    	newView.miny = oldView.miny; 
	    	newView.maxx = oldView.maxx; 
	    	newView.maxy = oldView.maxy;
	    	newView.navz = oldView.navz; 
	    	newView.parent = oldView;
	    	newView.widgetParent = this;
	    	newView.namePositionOfViewInBackstack = oldView.namePositionOfViewInBackstack;
	    	
	    	newView.scaleVertically = oldView.scaleVertically;
        	newView.scaleHorizontally = oldView.scaleHorizontally;
        	newView.scaleHorizontallyAlignment = oldView.scaleHorizontallyAlignment;
        	newView.scaleVerticallyAlignment = oldView.scaleVerticallyAlignment;
        	
	    	newView.x = oldView.x;
	    	newView.y = oldView.y;
	    	newView.width = oldView.width;
	    	newView.height = oldView.height;
	    	newView.alpha = oldView.alpha;
	    	newView.oldalpha = oldView.oldalpha;
	    	
	    	boolean newButton = true;
	    	
	    	if(newView.buttons == null)
	    	newView.buttons = new ArrayList<HashMap<String, Object>>();
	    	
	    	for(int i = 0;i < newView.buttons.size(); ++i)
	    	{
	    		HashMap<String, Object> button = newView.buttons.get(i);
	    		
	    		if(getVarValueString(button, button, "p", "").equals("ln"))
	    		{
	    			newButton = false;
	    			break;
	    		}
	    	}
	    	
			if(newButton)
			{ 
		    	HashMap<String, Object> button = new HashMap<String, Object>();
		    	button.put("t", getVarValueString(oldView.configs, oldView.configs, "title", localizedString("Back")));
		    	button.put("p", "ln"); 
		    	button.put("br", "yes");
		    	button.put("a", "pop");
		    	newView.buttons.add(button);
	    	}
	    	
	    	// Paused rather than stopped, since oldView stays in the stack for a later pop.
	    	oldView.onPause(false);
	    	
	    	// doAnimations swaps the views in bucket and initializes newView; the stack and views
	    	// are updated right away.
	    	doAnimations(index, oldView, newView, true);
	    	
	    	stack.add(newView);
	    	
	    	views.remove(oldView);
	    	views.add(index, newView);
	    	
	    	try
		    {
		        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("navControllerNavigated").putExtra("navz", newView.navz).putExtra("show", stack.size() > 1).putExtra("title",getVarValueString(newView.configs, newView.configs, "title", "")));
    		}
    		catch(Exception e) { }
	    }
    }
    
    /**
     * Replaces oldView and everything stacked above it with newView; when oldView is not in the
     * stack the top entry is replaced. Settings come from oldView, but parent becomes oldView's
     * parent, so newView sits at oldView's depth. Example: stack A, B, C with oldView B ends as A,
     * newView, with C and B removed from activeViews and stopped. The animation always starts from
     * the shown top entry.
     */
    public void replace(GenericViewController newView, String identifier, GenericViewController oldView)
    {
    	ArrayList<GenericViewController> stack = backstackViews.get(oldView.namePositionOfViewInBackstack);
    	
    	int ind = stack.indexOf(oldView);
    	
    	// Bucket index of the shown top entry, taken before oldView may fall back to that entry.
    	int index1 = bucket.indexOfChild(stack.get(stack.size()-1));
    	
    	if(ind == -1)
    	{
    		oldView = stack.get(stack.size()-1);
    		ind = stack.indexOf(oldView);
    	}
    	
    	newView.ignoreNavigationConfigs = oldView.ignoreNavigationConfigs; 
    	newView.drag = oldView.drag; 
    	newView.dragx = oldView.dragx; 
    	newView.dragy = oldView.dragy; 
    	newView.snapd = oldView.snapd; 
    	newView.minx = oldView.minx; 
    	newView.miny = oldView.miny; 
    	newView.maxx = oldView.maxx; 
    	newView.maxy = oldView.maxy;
    	newView.navz = oldView.navz; 
    	newView.parent = oldView.parent;
    	newView.widgetParent = this;
    	newView.namePositionOfViewInBackstack = oldView.namePositionOfViewInBackstack;
    	
    	newView.scaleVertically = oldView.scaleVertically;
    	newView.scaleHorizontally = oldView.scaleHorizontally;
    	newView.scaleHorizontallyAlignment = oldView.scaleHorizontallyAlignment;
    	newView.scaleVerticallyAlignment = oldView.scaleVerticallyAlignment;
    	
    	newView.x = oldView.x;
    	newView.y = oldView.y;
    	newView.width = oldView.width;
    	newView.height = oldView.height;
    	newView.alpha = oldView.alpha;
    	newView.oldalpha = oldView.oldalpha;
    	
    	GenericViewController top = stack.get(stack.size()-1);
    	doAnimations(index1, top, newView, true);
    	
    	int i = stack.size()-1;
    	while(i >= ind)
    	{
    		GenericViewController controller = stack.remove(i);
    		
    		// A controller leaves activeViews only if it is registered there; removal is by its
    		// avi key.
    		if(GlobalSettings.activeViews.containsValue(controller))
	    	{
	    		GlobalSettings.activeViews.remove(controller.avi);
	    	}
	    	controller.onStop();
    		--i;
    	}
    	stack.add(newView);
    	
    	views.remove(top);
    	views.add(index1, newView);
    	
    	try
	    {
	        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("navControllerNavigated").putExtra("navz", newView.navz).putExtra("show", stack.size() > 1).putExtra("title",getVarValueString(newView.configs, newView.configs, "title", "")));
    	}
    	catch(Exception e) { }
    }
    
    /**
     * Like replace, but empties the whole stack, so newView becomes its only entry and the
     * broadcast reports show false. Settings still come from the given oldView, while the
     * animation starts from the shown top entry.
     */
    public void replaceAll(GenericViewController newView, String identifier, GenericViewController oldView)
    {
    	ArrayList<GenericViewController> stack = backstackViews.get(oldView.namePositionOfViewInBackstack);
    	
    	GenericViewController viewToReplace = stack.get(stack.size()-1);
    	int index1 = bucket.indexOfChild(viewToReplace);
    	
    	newView.ignoreNavigationConfigs = oldView.ignoreNavigationConfigs; 
    	newView.drag = oldView.drag; 
    	newView.dragx = oldView.dragx; 
    	newView.dragy = oldView.dragy; 
    	newView.snapd = oldView.snapd; 
    	newView.minx = oldView.minx; 
    	newView.miny = oldView.miny; 
    	newView.maxx = oldView.maxx; 
    	newView.maxy = oldView.maxy;
    	newView.navz = oldView.navz; 
    	newView.parent = oldView.parent;
    	newView.widgetParent = this;
    	newView.namePositionOfViewInBackstack = oldView.namePositionOfViewInBackstack;
    	
    	newView.scaleVertically = oldView.scaleVertically;
    	newView.scaleHorizontally = oldView.scaleHorizontally;
    	newView.scaleHorizontallyAlignment = oldView.scaleHorizontallyAlignment;
    	newView.scaleVerticallyAlignment = oldView.scaleVerticallyAlignment;
    	
    	newView.x = oldView.x;
    	newView.y = oldView.y;
    	newView.width = oldView.width;
    	newView.height = oldView.height;
    	newView.alpha = oldView.alpha;
    	newView.oldalpha = oldView.oldalpha;
    	
    	doAnimations(index1, viewToReplace, newView, true);
    	
    	int i = stack.size()-1;
    	while(i >= 0)
    	{
    		GenericViewController controller = stack.remove(i);
    		
    		if(GlobalSettings.activeViews.containsValue(controller))
	    	{
	    		GlobalSettings.activeViews.remove(controller.avi);
	    	}
	    	controller.onStop();
    		--i;
    	}
    	stack.add(newView);
    	
    	views.remove(viewToReplace);
    	views.add(index1, newView);
    	
    	try
	    {
	        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("navControllerNavigated").putExtra("navz", newView.navz).putExtra("show", stack.size() > 1).putExtra("title",getVarValueString(newView.configs, newView.configs, "title", "")));
    	}
    	catch(Exception e) { }
    }
    
    /**
     * Position of a child in views, which is also its element index; -1 when absent.
     */
    public int indexOfView(View view)
    {
    	return views.indexOf(view);
    }
    
    /**
     * Rotation changes which prefixed keys apply and the screen width, so the horizontal widget's
     * page width is refreshed before all children relay out.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	if(hScrollView != null)
    	{
			hScrollView.setFeatureWidth(width != 0 ? UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally) : UtilitiesClass.getWidth());
		}
		
		relayout();
	}
	
	/**
	 * In the horizontal case x is converted from layout units and the active page is set from it. The
	 * same x is forwarded to the cover flow named by syncx so both stay in step.
	 */
	public void scrollx_y_(ArrayList<String> args) { if(scrollView != null) { scrollView.scrollTo(getIntegerRatio(args.get(0)), getIntegerRatio(args.get(1))); } else if(hScrollView != null) { int amount = UtilitiesClass.iPhoneXToAndroid(Integer.parseInt(args.get(0)), scaleHorizontally); hScrollView.mActiveFeature = Math.round(amount/hScrollView.featureWidth); hScrollView.scrollTo(amount, UtilitiesClass.iPhoneYToAndroid(Integer.parseInt(args.get(1)), scaleVertically)); GenericViewController controller = GlobalSettings.activeViews.get(syncx); if(controller != null && controller instanceof CoverFlowController) { HashMap<String, Object> actionBunch = new HashMap<String, Object>(); actionBunch.put("a","scrollx:y:"); actionBunch.put("pr", args.get(0)); ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(actionBunch), controller); } } }
	/**
	 * Scrolls by offsets converted through getIntegerRatio, on whichever scroll widget exists.
	 */
	public void scrollrx_ry_(ArrayList<String> args) { if(scrollView != null) { scrollView.scrollBy(getIntegerRatio(args.get(0)), getIntegerRatio(args.get(1))); } else if(hScrollView != null) { hScrollView.scrollBy(getIntegerRatio(args.get(0)), getIntegerRatio(args.get(1))); } }
	/**
	 * Scrolls to a multiple of the content size: x is bucket width × ratio, clamped to 0 up to
	 * bucket width minus viewport width, and y likewise. Example: content 2000 wide in a 1080
	 * viewport with ratio 1 gives 2000, clamped to 920. The second x < 0 test sets x back to 0
	 * when the content is narrower than the viewport, where the upper bound is negative.
	 */
	public void scrollpx_py_(ArrayList<String> args) { int x = bucket.getWidth()*getIntegerRatio(args.get(0)); int y = bucket.getHeight()*getIntegerRatio(args.get(1)); if(scrollView != null) { if(x < 0) { x = 0; } else if(x > bucket.getWidth() - scrollView.getWidth()) { x = bucket.getWidth() - scrollView.getWidth(); } if(x < 0) { x = 0; } if(y < 0) { y = 0; } else if(y > bucket.getHeight() - scrollView.getHeight()) { y = bucket.getHeight() - scrollView.getHeight(); } if(y < 0) { y = 0; } scrollView.scrollTo(x, y); } else { if(x < 0) { x = 0; } else if(x > bucket.getWidth() - hScrollView.getWidth()) { x = bucket.getWidth() - hScrollView.getWidth(); } if(x < 0) { x = 0; } if(y < 0) { y = 0; } else if(y > bucket.getHeight() - hScrollView.getHeight()) { y = bucket.getHeight() - hScrollView.getHeight(); } if(y < 0) { y = 0; } hScrollView.scrollTo(x, y); } }
	
	/**
	 * Next page with wrap-around: with 5 pages and page 4 active it goes to page 0. Has no effect
	 * unless pagination is on.
	 */
	public void nextp(ArrayList<String> params) { if(pagination) { if (hScrollView.mActiveFeature+1 == hScrollView.getNoPages()) { hScrollView.smoothScrollToPage(0); } else { hScrollView.smoothScrollToPage(hScrollView.mActiveFeature+1); } } }
	/**
	 * Previous page with wrap-around: from page 0 it goes to the last page.
	 */
	public void prevp(ArrayList<String> params) { if(pagination) { if (hScrollView.mActiveFeature-1 < 0) { hScrollView.smoothScrollToPage(hScrollView.getNoPages()-1); } else { hScrollView.smoothScrollToPage(hScrollView.mActiveFeature-1); } } }
	/**
	 * Scrolls to the page given in the first argument; a negative index or one equal to the page
	 * count is ignored.
	 */
	public void gotop_(ArrayList<String> params) { if(pagination) {  int newPage = Integer.parseInt(params.get(0)); if(newPage != hScrollView.getNoPages() && newPage >= 0) { hScrollView.smoothScrollToPage(newPage); } } }
	
	/**
	 * Capture saved to the pictures folder.
	 */
	public void snap(ArrayList<String> params)
	{
		snapType = SnapType.kAPSSnapTypePhotos;
		
		startSnap();
	}
	
	/**
	 * Like snap, but the first argument, localized, is shown as a toast once the file is written.
	 */
	public void snap_(ArrayList<String> params)
	{
		snapText = params.get(0);
		snapType = SnapType.kAPSSnapTypePhotos;
		
		startSnap();
	}
	
	/**
	 * Capture saved under the internal files directory in a folder named after this widget's avi.
	 */
	public void snapd(ArrayList<String> params)
	{
		snapType = SnapType.kAPSSnapTypeDocuments;
		
		startSnap();
	}
	
	/**
	 * Capture uploaded to the path given in the first argument.
	 */
	public void snapto_(ArrayList<String> params)
	{
		snapType = SnapType.kAPSSnapTypeRemote;
		snapPath = params.get(0);
		
		startSnap();
	}
	
	/**
	 * Starts a capture unless one is running. Children whose element has hs yes are hidden first,
	 * with alpha 0 on API 11 and above where setAlpha exists. If a camera controller is among the
	 * children, the last one found has its snap method called; otherwise continueSnap runs at
	 * once.
	 */
	@SuppressLint("NewApi")
	public void startSnap()
	{
		if(!snapStarted)
		{
			snapStarted = true;
			
			CameraViewController controller = null;
			int i;
			
			for(i = 0;i < views.size();++i)
			{
				View view = views.get(i);
				HashMap<String, Object> pageElement = elements.get(i);
				
				if(getVarValueString(pageElement, pageElement, "hs", "no").equals("yes"))
				{
					if(Build.VERSION.SDK_INT >= 11)
					{
					    view.setAlpha(0.0f);
					}
					
					view.setVisibility(View.INVISIBLE);
				}
				
				if(view instanceof CameraViewController)
				{
					controller = (CameraViewController)view;
				}
			}
			
			if(controller != null)
			{
				controller.snap(null);
			}
			else
			{
				continueSnap(null);
			}
		}
	}
	
	/**
	 * Renders this widget into its drawing cache, saves or uploads it according to snapType, shows
	 * the hidden children again, hides the camera picture unless snapf says otherwise and resets
	 * the snap state.
	 */
	@SuppressLint("NewApi")
	public void continueSnap(CameraViewController controller)
	{
		// The background is cleared to color 0 while the cache is built and put back afterwards,
		// so the captured bitmap leaves it out.
		Drawable d = getBackground();
		
		if(d != null)
		{
			setBackgroundColor(0);
		}
		
		setDrawingCacheEnabled(true);
		buildDrawingCache();
		
		if(d != null)
		{
			setBackgroundDrawable(d);
		}
		
		if(snapType == SnapType.kAPSSnapTypePhotos)
		{
			File dir = Environment.getExternalStorageDirectory();
			// The name is the current time to the second, formatted with Locale.US so the digits
			// stay ASCII; a second capture within the same second gets the same name.
			File internalFile = new File(dir + "/" + Environment.DIRECTORY_PICTURES + "/" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".png");
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			
			try
			{
				// mkdirs creates every folder on the path, including one named like the file;
				// deleting that empty folder, or an earlier file of that name, lets createNewFile
				// make a fresh file.
				internalFile.mkdirs();
				internalFile.delete();
				internalFile.createNewFile();
				fos = new FileOutputStream(internalFile);
	    	    bos = new BufferedOutputStream(fos);
				
				// PNG is lossless, so the quality argument of 100 has no effect.
				getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.flush();
				
				setDrawingCacheEnabled(false);
				
				// The media scanner broadcast makes the new picture visible to gallery apps.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			    Uri contentUri = Uri.fromFile(internalFile);
			    mediaScanIntent.setData(contentUri);
			    parentActivity.sendBroadcast(mediaScanIntent);
				
				// The toast runs on the UI thread of the current view's activity, and snapText is
				// cleared only once it is shown.
				if(snapText != null)
				{
					GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast.makeText(GlobalSettings.currentView.parentActivity, localizedString(snapText), Toast.LENGTH_SHORT).show();
				    		snapText = null;
						}
					});
				}
			}
			catch(FileNotFoundException e)
			{
				DebugClass.Log("FNF EX: " + Log.getStackTraceString(e));
			}
			catch (IOException e)
			{
				DebugClass.Log("IO EX: " + Log.getStackTraceString(e));
			}
			finally
			{
				if(bos != null)
				{
					try 
					{
						bos.close();
					} 
					catch (IOException e) 
					{
						
					}
				}
				
				if(fos != null)
				{
					try 
					{
						fos.close();
					} 
					catch (IOException e) 
					{
						
					}
				}
			}
		}
		else if (snapType == SnapType.kAPSSnapTypeDocuments)
		{
			String ret = CoreGlobalSettings.getIntFilesDir() + "screens-" + avi + "/" + "screen-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".jpg";
    		
    		DebugClass.Log("Writing snap image to: " + ret);
    		
			File internalFile = new File(ret);
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			
			try
			{
				internalFile.mkdirs();
				internalFile.delete();
				internalFile.createNewFile();
				fos = new FileOutputStream(internalFile);
	    	    bos = new BufferedOutputStream(fos);
				
				getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.flush();
				
				setDrawingCacheEnabled(false);
				
				if(snapText != null)
				{
					GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast.makeText(GlobalSettings.currentView.parentActivity, localizedString(snapText), Toast.LENGTH_SHORT).show();
				    		snapText = null;
						}
					});
				}
			}
			catch(FileNotFoundException e)
			{
				DebugClass.Log("FNF EX: " + Log.getStackTraceString(e));
			}
			catch (IOException e)
			{
				DebugClass.Log("IO EX: " + Log.getStackTraceString(e));
			}
			finally
			{
				if(bos != null)
				{
					try 
					{
						bos.close();
					} 
					catch (IOException e) 
					{
						
					}
				}
				
				if(fos != null)
				{
					try 
					{
						fos.close();
					} 
					catch (IOException e) 
					{
						
					}
				}
			}
		}
		else if (snapType == SnapType.kAPSSnapTypeRemote)
		{
			// A new navigator sends a request to snapPath whose image field holds the cache bitmap
			// as a blob, with this widget as delegate; the cache is released once the blob exists.
			NavigatorController navigator = new NavigatorController(parentActivity);
			
			if(!navigator.started)
			{
				navigator.delegate = this;
				DataRequest request = new DataRequest(snapPath, navigator, localizedString("Loading"));
				request.data = new HashMap<String, Object>();
				request.data.put("image", ImageUtilities.convertBitmaptoBlob(getDrawingCache()));
				
				setDrawingCacheEnabled(false);
				
				navigator.request = request;
				navigator.navigate();
			}
		}
		
		// Runs after the write even when it failed, since write errors are caught above.
		for(int i = 0;i < views.size();++i)
		{
			View view = views.get(i);
			HashMap<String, Object> pageElement = elements.get(i);
			
			if(getVarValueString(pageElement, pageElement, "hs", "no").equals("yes"))
			{
				if(Build.VERSION.SDK_INT >= 11)
				{
				    view.setAlpha(1.0f);
				}
				
				view.setVisibility(View.VISIBLE);
			}
		}
		
		// When continueSnap was given a camera controller and snapf is no (the default), its
		// picture is hidden again.
		if(controller != null)
		{
		    if(getVarValueString(configs, configs, "snapf", "no").equals("no"))
		    {
			    controller.hidepic(null);
		    }
		}
		
		// Clearing the flag lets the next startSnap proceed.
		snapStarted = false;
		snapType = SnapType.kAPSSnapTypeNone;
	}
	
    /**
     * Swaps start for end at the given bucket index, animated by a code read from end's
     * lastAnimation going forward and from start's going back. Code 0 slides, 1/10 and 2/20 flip a
     * quarter turn in opposite directions over 100 ms, 8/80 turn start half a turn over 200 ms,
     * and 5/50, 6/60 and 7/70 load fade, pop and fall animations; any other code swaps at once.
     * Going back stops start; going forward initializes end.
     */
    public void doAnimations(final int indexOfWidgetForAvi, final GenericViewController start, final GenericViewController end, final boolean forward) 
    {
    	Animation startAnimation = null;
    	Animation endAnimation = null;
        
        switch(Integer.parseInt(forward ? end.lastAnimation : start.lastAnimation))
        {
        	case 0:
        	{
        		if(forward)
        		{
        			startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_out_left);
	                endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_in_right);
        		}
        		else
        		{
        			startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_out_right);
                    endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_in_left);
        		}
                break;
        	}
            case 2:
            case 20:
            {
            	if(forward)
            	{
            		// Both flips pivot at the centre of start: start turns from 0 to -90 while end
            		// turns from 90 back to 0.
            		startAnimation = new FlipAnimation(0, -90, start.getWidth() / 2, start.getHeight() / 2);
	                endAnimation = new FlipAnimation(90, 0, start.getWidth() / 2, start.getHeight() / 2);
            	}
            	else
            	{
            		startAnimation = new FlipAnimation(0, 90, start.getWidth() / 2, start.getHeight() / 2);
	                endAnimation = new FlipAnimation(-90, 0, start.getWidth() / 2, start.getHeight() / 2);
            	}
            	
                startAnimation.setDuration(100);
                startAnimation.setInterpolator(new AccelerateInterpolator());
                endAnimation.setDuration(100);
                endAnimation.setInterpolator(new AccelerateInterpolator());
                
                break;
            }
            case 1:
            case 10:
            {
            	if(forward)
            	{
            		startAnimation = new FlipAnimation(0, 90, start.getWidth() / 2, start.getHeight() / 2);
	                endAnimation = new FlipAnimation(-90, 0, start.getWidth() / 2, start.getHeight() / 2);
            	}
            	else
            	{
            		startAnimation = new FlipAnimation(0, -90, start.getWidth() / 2, start.getHeight() / 2);
	                endAnimation = new FlipAnimation(90, 0, start.getWidth() / 2, start.getHeight() / 2);
            	}
                startAnimation.setDuration(100);
                startAnimation.setInterpolator(new AccelerateInterpolator());
                endAnimation.setDuration(100);
                endAnimation.setInterpolator(new AccelerateInterpolator());
                
                break;
            }
            case 8:
            case 80:
            {
            	if(forward)
            	{
            		startAnimation = new FlipAnimation(0, -180, start.getWidth() / 2, start.getHeight() / 2);
            	}
            	else
            	{
            		startAnimation = new FlipAnimation(-180, 0, start.getWidth() / 2, start.getHeight() / 2);
            	}
            	
                startAnimation.setDuration(200);
                startAnimation.setInterpolator(new AccelerateInterpolator());
                // endAnimation must not be null, because the listener below is set on it whenever
                // startAnimation exists; a flip from 0 to 0 keeps end still for 200 ms.
                endAnimation = new FlipAnimation(0, 0, start.getWidth() / 2, start.getHeight() / 2);
                endAnimation.setDuration(200);
                
                break;
            }
            case 5:
            case 50:
            {
            	if(forward)
            	{
            		startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_out);
	                endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.pop_in);
            	}
            	else
            	{
            		startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.pop_out);
	                endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_in);
            	}
                
                break;
            }
            case 6:
            case 60:
            {
            	if(forward)
            	{
            		startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_out);
	                endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fall_in);
            	}
            	else
            	{
            		startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fall_out);
	                endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_in);
            	}
                
                break;
            }
            case 7:
            case 70:
            {
            	if(forward)
            	{
            		startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_out);
	                endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_in);
            	}
            	else
            	{
            		startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_out);
	                endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_in);
            	}
                
                break;
            }
        }
        
        // Every case that sets startAnimation also sets endAnimation.
        if(startAnimation != null)
        {
            // Going forward, end is initialized when its entry animation ends.
            endAnimation.setAnimationListener(new Animation.AnimationListener() 
            {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) 
                {
                	if(forward)
                	{
                	    end.initialize();
                	}
                }
            });
            
            final Animation endAnimation1 = endAnimation;
            
            // start's content and navigation bar play the exit animation; the swap still waits for
            // the exit duration even if neither exists.
            if(start.childView != null)
                start.childView.startAnimation(startAnimation);
            if(start.navigationBarLayout != null)
                start.navigationBarLayout.startAnimation(startAnimation);
                
                 // After the exit, a backward move stops start, end is inserted hidden at start's
                 // index and start removed; one posted step later end becomes visible and plays
                 // its entry animation.
                 postDelayed(new Runnable()
        				{
        					public void run()
        					{
                                if(!forward)
    							{
    								start.onStop();
    							}
    							
    							end.setVisibility(View.GONE);
    							
        						bucket.addView(end, indexOfWidgetForAvi);
        						bucket.removeView(start);
        						
        						start.post(new Runnable()
        						{
        							public void run()
        							{
        								end.setVisibility(View.VISIBLE);
        								
        								if(end.childView != null)
        									end.childView.startAnimation(endAnimation1);
        								if(end.navigationBarLayout != null)
        									end.navigationBarLayout.startAnimation(endAnimation1);
        									
        								// With neither a child view nor a navigation bar no entry
        								// animation runs and the listener never fires, so a
        								// forward end is initialized here instead.
        								if(end.childView == null && end.navigationBarLayout == null && forward)
        								{
                                            end.initialize();
        								}
        							}
        						});
        					}
        				}, startAnimation.getDuration());
        }
        else
        {
        	// Without an animation the swap happens at once, and end is initialized whether moving
        	// forward or back.
        	if(!forward)
        	{
        		start.onStop();
        	}
        	bucket.removeView(start);
			bucket.addView(end, indexOfWidgetForAvi);
			
			end.initialize();
        }	
	}
	
	/**
	 * Loads images for children inside a window of widthBoundary pixels ending at selectedFeature
	 * and frees them for the rest; pagination primitives are left alone. A child is inside when
	 * its right edge, leftMargin + width, lies between selectedFeature − widthBoundary and
	 * selectedFeature. Example: selectedFeature 3000 and boundary 2160 give 840 to 3000, so a
	 * child spanning 2000 to 2300 loads and one ending at 3200 is recycled.
	 */
	public void initOrRestore(int selectedFeature)
	{
		for(int i = 0;i < views.size();++i)
		{
			View view = views.get(i);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			
			int leftBoundary = selectedFeature;
			int rightBoundary = selectedFeature-widthBoundary;
			
			int left = params.leftMargin;
			int right = left + params.width;
			
			boolean showable = false;
			
			if(right <= leftBoundary && right >= rightBoundary)
			{
				showable = true;
			}
			
			if(showable)
			{
				if(view instanceof GenericViewController)
				{
					((GenericViewController) view).restoreImages();
				}
				else if(view instanceof LabelPrimitive)
				{
					((LabelPrimitive) view).replaceImage();
				}
				else if(view instanceof ImagePrimitive)
				{
					((ImagePrimitive) view).replaceImage();
				}
				else if(view instanceof TextFieldPrimitive)
				{
					((TextFieldPrimitive) view).replaceImage();
				}
				else if(view instanceof MediaSliderPrimitive)
				{
					((MediaSliderPrimitive) view).replaceImage();
				}
			}
			else
			{
				if(view instanceof GenericViewController)
				{
					((GenericViewController) view).recycleImages();
				}
				else if(view instanceof LabelPrimitive)
				{
					((LabelPrimitive) view).recycleImages();
				}
				else if(view instanceof ImagePrimitive)
				{
					((ImagePrimitive) view).recycleImages();
				}
				else if(view instanceof TextFieldPrimitive)
				{
					((TextFieldPrimitive) view).recycleImages();
				}
				else if(view instanceof MediaSliderPrimitive)
				{
					((MediaSliderPrimitive) view).recycleImages();
				}
			}
		}
	}
}
