/*
 * Builds a page indicator from an element's property map, optionally placed over a background
 * image, and keeps it in step with broadcast page events. The constructor reads "avi" and
 * "parent", creates the PageControl from "pi" and "spi", and registers the two local receivers.
 * initialize() then applies the background, border and image and adds the indicator.
 * relayoutView() later moves, resizes and fades the view. Broadcasts reach the indicator only when
 * their "avi" or "navz" extra equals parent. onDestroy() unregisters both receivers.
 */
package com.minevel.WidgetPrimitives;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.PageControl;
import com.minevel.Views.ResizeAnimation;
import com.makeramen.RoundedImageView;

import java.util.HashMap;

public class PaginationPrimitive extends RelativeLayout
{
    private HashMap<String, Object> element;
    public String avi;
    /**
     * Position and size in the units that UtilitiesClass converts with iPhoneXToAndroid and
     * iPhoneYToAndroid. They start at 0, and width and height also size the image request when
     * both are nonzero.
     */
    public int x,y,width,height;
    
    /**
     * Key matched against the "avi" and "navz" extras of incoming broadcasts. It defaults to ""
     * when the element has no "parent".
     */
    private String parent;
    
    /**
     * Stroke width, left at 0 unless "border" is "yes". It also insets the background image on
     * every side so the image does not cover the stroke.
     */
    private int borders = 0;
    public float alpha = 1;
    /**
     * Start value of the fade in relayoutView, which compares it with alpha to detect a change.
     * This class only reads it.
     */
    public float oldalpha = 1;
    public boolean scaleVertically = true;
    public boolean scaleHorizontally = true;
    public String scaleHorizontallyAlignment = "c";
    public String scaleVerticallyAlignment = "c";

    private boolean border;
    private PageControl holder;
    
    private WidgetViewController wvc; 

    /**
     * Leaves element, wvc and holder null, so initialize, relayoutView's image sizing and the
     * receivers are not usable from an instance built here.
     */
    public PaginationPrimitive(Context context)
    {
        super(context);
    }
	
    /**
     * The receivers are registered on the activity's LocalBroadcastManager and stay registered
     * until onDestroy runs.
     */
    public PaginationPrimitive( HashMap<String, Object>element, WidgetViewController wvc)
    {
		super(wvc.parentActivity);
		
		this.element = element;
        avi = GenericViewController.getVarValueString(element, element, "avi", "");
        parent = GenericViewController.getVarValueString(element, element, "parent", "");
        
        this.wvc = wvc;
        
        holder = new PageControl(wvc.parentActivity, GenericViewController.getVarValueString(element, element, "pi", null),
        		 				 GenericViewController.getVarValueString(element, element, "spi", null));
        
        
        LocalBroadcastManager.getInstance( wvc.parentActivity).registerReceiver(
			 pagesCounted, new IntentFilter("pagesCounted"));
        
        LocalBroadcastManager.getInstance( wvc.parentActivity).registerReceiver(
                 pageChanged, new IntentFilter("pageChanged"));
    }
	
    public void initialize(  )
    {
        // Only the exact string "yes" turns the border on. Any other value keeps borders at 0.
        border = GenericViewController.getVarValueString(element, element, "border", "no" ).equals("yes");
        if( border )
        	borders = GenericViewController.getVarValueInteger(element, element, "borders", 1);

        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        String backgroundColor = GenericViewController.getVarValueString(element, element, "bc", "transparent");

        // Any positive "cr" gives rounded corners with a fixed radius of 10 on each corner; the
        // eight values are an x/y pair per corner. The "cr" value itself is not used as the radius
        // here.
        if( GenericViewController.getVarValueInteger(element, element, "cr", 0) > 0 )
        {
            GradientDrawable shape =  new GradientDrawable();
            shape.setColor(UtilitiesClass.getColorFromString( backgroundColor ) );
            shape.setCornerRadii(new float[] { 10, 10, 10, 10,10, 10, 10, 10 });
            
            if( border )
                shape.setStroke(GenericViewController.getVarValueInteger(element, element, "borders", 1), UtilitiesClass.getColorFromString( GenericViewController.getVarValueString(element, element, "borderc", "ffffff") ) );
            
            setBackgroundDrawable(shape);
        }
        else
        {
            // Without rounding, a drawable is needed only to carry the stroke; otherwise a plain
            // color is enough.
            if( border )
            {
            	GradientDrawable shape =  new GradientDrawable();
            	shape.setColor(UtilitiesClass.getColorFromString( backgroundColor ) );
            	shape.setStroke( borders, UtilitiesClass.getColorFromString( GenericViewController.getVarValueString(element, element, "borderc", "ffffff") ) );
            	setBackgroundDrawable(shape);
            }
            else
            {
                setBackgroundColor(UtilitiesClass.getColorFromString( backgroundColor ));
            }
        }
        
        final String bi = GenericViewController.getVarValueString(element, element, "bi", null);
        if( bi != null )
        {
            final RoundedImageView settingImage;
            settingImage =  new RoundedImageView(wvc.parentActivity);
            ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
            
            // The image fills the view minus the border on each side. For example, borders=2
            // leaves a 2px ring for the stroke.
            RelativeLayout.LayoutParams  relParams = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            
            relParams.setMargins(borders, borders, borders, borders);
            
            settingImage.setLayoutParams(relParams);
            // The image is added before the holder at the end of initialize, so the indicator
            // draws above it.
            addView(settingImage);
            
            // The view's own color is repeated behind the image unless the background is the
            // default "transparent".
            if( !backgroundColor.equals("transparent"))
            {
                settingImage.setBackgroundColor(UtilitiesClass.getColorFromString( backgroundColor ));    
            }
            
            imgreq.aviOfView = avi;
            // The size is passed only when both dimensions are nonzero, so x/y/width/height must
            // be set before initialize for it to count.
            if( width != 0 && height != 0 )
            {
            	imgreq.width = UtilitiesClass.iPhoneXToAndroid( width, scaleHorizontally );
            	imgreq.height = UtilitiesClass.iPhoneYToAndroid( height, scaleVertically );
            }
            
            imgreq.url = bi;
            imgreq.radius = GenericViewController.getVarValueInteger(element, element, "cr", 0);
            imgreq.backgroundLayout = this;
            imgreq.imageView = settingImage;
            
            // Caps are used only when both "ilc" and "itc" are nonzero. For example, ilc=5 with
            // itc=0 falls through to the content mode "icm", which defaults to "stf".
            if( GenericViewController.getVarValueInteger(element, element, "ilc", 0) != 0 &&  GenericViewController.getVarValueInteger(element, element, "itc", 0) != 0 )
            {
            	imgreq.leftCap =  GenericViewController.getVarValueInteger(element, element, "ilc", 0);
            	imgreq.topCap =  GenericViewController.getVarValueInteger(element, element, "itc", 0);
            }
            else
            {
            	imgreq.contentMode =  GenericViewController.getVarValueString(element, element, "icm", "stf");
            }
            
            
            ImageManager.getInstance().getImage(imgreq);
        }

        addView( holder );
    }

	/**
	 * The work is posted to the view's queue. It compares the current layout params with the
	 * converted targets and does nothing when position, size and alpha are all unchanged. The cast
	 * assumes the RelativeLayout params set in initialize.
	 */
	public void relayoutView(final int duration)
	{
		post(new Runnable() {
            
             @Override
             public void run()
             {
            	 RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) getLayoutParams();
            	 if( rlp.width != UtilitiesClass.iPhoneXToAndroid( width , PaginationPrimitive.this.scaleHorizontally)
                     || rlp.height !=  UtilitiesClass.iPhoneYToAndroid( height ,  PaginationPrimitive.this.scaleVertically)
                     || rlp.topMargin != UtilitiesClass.iPhoneYToAndroid( y , PaginationPrimitive.this.scaleVertically, PaginationPrimitive.this.scaleVerticallyAlignment)
                     || rlp.leftMargin != UtilitiesClass.iPhoneXToAndroid( x , PaginationPrimitive.this.scaleHorizontally, PaginationPrimitive.this.scaleHorizontallyAlignment)
                     || oldalpha != alpha )
            	 {
            		 // With zero duration the params are applied at once. A zero-length alpha
            		 // animation with fillAfter then holds the new transparency.
            		 if( duration ==  0 )
                     {
                         rlp.width = UtilitiesClass.iPhoneXToAndroid( width , PaginationPrimitive.this.scaleHorizontally);
                         rlp.height =  UtilitiesClass.iPhoneYToAndroid( height ,  PaginationPrimitive.this.scaleVertically);

                         rlp.leftMargin = UtilitiesClass.iPhoneXToAndroid( x , PaginationPrimitive.this.scaleHorizontally, PaginationPrimitive.this.scaleHorizontallyAlignment);
                         rlp.topMargin = UtilitiesClass.iPhoneYToAndroid( y , PaginationPrimitive.this.scaleVertically, PaginationPrimitive.this.scaleVerticallyAlignment);

                         setLayoutParams(rlp);
                         AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
                         aa.setDuration(0);
                         aa.setFillAfter(true);
                         startAnimation(aa);
                     }
                     else
                     {
                         // Size, margins and alpha animate together over the same duration with a
                         // linear interpolator. fillAfter keeps the final alpha once it ends.
                         AnimationSet ac = new AnimationSet(true);
                         ac.setInterpolator(new LinearInterpolator());
                         ac.setFillAfter(true);
                        
                         ResizeAnimation ra = new ResizeAnimation(PaginationPrimitive.this, rlp.width, rlp.height, UtilitiesClass.iPhoneXToAndroid(width, PaginationPrimitive.this.scaleHorizontally), UtilitiesClass.iPhoneYToAndroid(height,  PaginationPrimitive.this.scaleVertically), rlp.leftMargin, rlp.topMargin, UtilitiesClass.iPhoneXToAndroid( x , PaginationPrimitive.this.scaleHorizontally, PaginationPrimitive.this.scaleHorizontallyAlignment), UtilitiesClass.iPhoneYToAndroid( y , PaginationPrimitive.this.scaleVertically, PaginationPrimitive.this.scaleVerticallyAlignment));
                         AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
                         ac.addAnimation(ra);
                         ac.addAnimation(aa);
                
                         ac.setDuration(duration);
                         startAnimation(ac);
                     }
            		 
            		 // Visibility is set right after the animation starts, not when it finishes.
            		 // Only an alpha of exactly 0 gives GONE.
            		 if(alpha == 0)
            			 setVisibility(View.GONE);
            		 else
            			 setVisibility(View.VISIBLE);
            	 }
             }
		});
	}
	
	/**
	 * Returns the unconverted height field, not the measured on-screen height.
	 */
	public int contentHeight()
	{
		return height;
	}
    
    /**
     * The "pages" extra defaults to 0 and is handed to holder.addPages when the broadcast is for
     * this view's parent.
     */
    private BroadcastReceiver pagesCounted = new BroadcastReceiver()
	{
        public void onReceive(Context context, Intent intent)
        {
        	String aviFromBroadcast = intent.getStringExtra("avi");
        	String navzOfBroadcast = intent.getStringExtra("navz");
        	
        	int pages = intent.getIntExtra("pages", 0);
        	
        	if( aviFromBroadcast.equals(parent) || navzOfBroadcast.equals(parent) )
        		holder.addPages(pages);
        }
    };

    private BroadcastReceiver pageChanged = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String aviFromBroadcast = intent.getStringExtra("avi");
			String navzOfBroadcast = intent.getStringExtra("navz");
        	
        	// A missing "page" extra yields -1, which is passed on unchanged to holder.changePage.
        	int page = intent.getIntExtra("page", -1);
        	
        	if( aviFromBroadcast.equals(parent) || navzOfBroadcast.equals(parent) )
                holder.changePage(page);			
		}
	};
	
	/**
	 * Both receivers must be dropped here, or the broadcast manager keeps referencing this view.
	 * Clearing wvc means initialize must not be called afterwards.
	 */
	public void onDestroy()
	{
        LocalBroadcastManager.getInstance( wvc.parentActivity).unregisterReceiver(pagesCounted);
        LocalBroadcastManager.getInstance( wvc.parentActivity).unregisterReceiver(pageChanged);
        
        wvc = null;
	}
}
