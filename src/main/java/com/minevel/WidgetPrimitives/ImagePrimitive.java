/*
 * Shows one configured element from a property map as a rounded image view, with a background
 * fill, alpha, rotation, tap actions, dragging with snap points and swipe actions. The map-based
 * constructor reads the fixed settings, initialize wires listeners and receivers, and replaceImage
 * picks the bitmap from form data or an image URL depending on backgroundToggled. Position, size
 * and alpha are held in public fields in element units, and relayoutView turns them into
 * RelativeLayout margins, either at once or through an animation. Three local broadcasts drive
 * updates: form image changes, navigation show or hide matching bz, and media playback state.
 * onDestroy unregisters all three receivers and drops the controller, and a drag writes the new
 * position back into the element map.
 */
package com.minevel.WidgetPrimitives;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.OnSwipeTouchListener;
import com.minevel.Views.ResizeAnimation;
import com.minevel.media.APSMediaPlayer;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/*******************************************************************************
 * The ImageView element.
 * 	
 * 	"a"		-	Action invoked on image
 * 	"abc"	-	Background color of the view toggled
 * 	"ai"	-	Image toggled
 * 	"i"		-	Image
 *******************************************************************************/
public class ImagePrimitive extends RoundedImageView
{
	public String avi;
	/**
	 * Controller that owns the parent activity; it is used for broadcasts, actions and the image
	 * load queue, and onDestroy sets it to null.
	 */
	private WidgetViewController wvc;
	private HashMap<String, Object> element;
	/**
	 * Orientation seen at the last layout; relayoutView compares it with GlobalSettings to decide
	 * whether the image must be reloaded.
	 */
	private boolean currentOrientationIsLandscape;
	/**
	 * Together with gkey, names a form entry whose byte[] value replaces the configured image;
	 * both must be non-null for that path to be used.
	 */
	private String gid;
	private String gkey;
	public String bz;
	/**
	 * width, height, x and y are in element units, not pixels; relayoutView and replaceImage
	 * convert them with the UtilitiesClass iPhone-to-Android helpers.
	 */
	public int width;
	public int height;
	public int x;
	public int y;
	public boolean drag;
	public boolean dragx;
	public boolean dragy;
	/**
	 * Snap animation length in milliseconds, built from the "snapd" value in seconds, e.g. 0.25
	 * becomes 250.
	 */
	public int snapd;
	public int minx;
	public int miny;
	/**
	 * A value of -1 for maxx or maxy makes the drag bound fall back to UtilitiesClass.getWidth()
	 * or getHeight().
	 */
	public int maxx;
	public int maxy;
	/**
	 * Rotation in degrees that onDraw applies to the canvas around its origin before drawing.
	 */
	public int angle;
	private String mp;

	private Paint paintBackground;

	/**
	 * When true, the alternate image "ai" and the alternate background "abc" are used, and a tap
	 * runs the alternate "aa" action if one is set.
	 */
	private boolean backgroundToggled = false;

	private float mLastTouchX;
	private float mLastTouchY;

	private boolean border = false;
	private int borders = 0;
	/**
	 * Used both as the corner radius of the background round rect in onDraw and as the radius
	 * passed to the image request.
	 */
	private int cr = 0;
	private RectF rectCorner = null;

	/**
	 * alpha is the target opacity and oldalpha is the start of the next AlphaAnimation;
	 * relayoutView fades from oldalpha to alpha.
	 */
	public float alpha = 1;
	public float oldalpha = 1;

	/**
	 * Show or hide fade duration in seconds; navControllerNavigated multiplies it by 1000, so the
	 * default of 0.5 gives a 500 ms relayout.
	 */
	public float bzad = 0.5f;
	
	public boolean scaleVertically = true;
	public boolean scaleHorizontally = true;
	
	public String scaleHorizontallyAlignment = "c";
	public String scaleVerticallyAlignment = "c";
	
	/**
	 * Reloads the image when a form change names this view's gid and gkey; replaceImage registers
	 * it each time so it is only active for form-backed views.
	 */
	private BroadcastReceiver formImageChanged = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(gid != null && gkey != null)
			{
				// Compares from this view's side of the call would be needed if an intent lacked
				// the extras; here both extras are read and compared directly.
				if(intent.getStringExtra("gid").equals(ImagePrimitive.this.gid) && intent.getStringExtra("gkey").equals(ImagePrimitive.this.gkey))
				{
					replaceImage();
				}
			}

		}
	};

	/**
	 * Shows or hides this view when a navigation broadcast carries a "navz" equal to bz; it is
	 * only registered when bz is non-null.
	 */
	private BroadcastReceiver navControllerNavigated = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String navz = intent.getStringExtra("navz");
			boolean show = intent.getBooleanExtra("show", false);
			if(navz != null && bz != null)
			{
				if(navz.equals(bz))
				{
					// On show the fade starts at 0 and goes to the element's configured alpha; on
					// hide it goes from the current alpha to 0, and relayoutView then sets the
					// view to GONE.
					if(show) {
						oldalpha = 0;
						alpha = wvc.getAlphaForElement(element);
						
					}
					else {
						oldalpha = alpha;
						alpha = 0;
						
					}

					relayoutView((int)(bzad*1000));
					
				}
			}
		}
	};

	/**
	 * Mirrors the global player state into backgroundToggled, so the alternate image shows while
	 * playing; it is registered only when "mp" is set, and it does not check which media is
	 * playing.
	 */
	private BroadcastReceiver mediaPlaybackStateChanged = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(APSMediaPlayer.getInstance().playbackState() == APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying)
			{
				backgroundToggled = true;
			}
			else
			{
				backgroundToggled = false;
			}
			
			try 
			{
				replaceImage(); 
			} 
			catch(Exception ex) { } 
			
		}
		
	};

	/**
	 * Leaves element and wvc unset; only the map-based constructor prepares the view for
	 * initialize, replaceImage and relayoutView.
	 */
	public ImagePrimitive(Context context)
	{
		super(context);
	}

	public ImagePrimitive(HashMap<String, Object> element, WidgetViewController wvc)
	{
		super(wvc.parentActivity);

		this.element = element;
		// Reads settings that are fixed for the life of the view; settings read in initialize and
		// replaceImage are reread each time those run.
		avi = GenericViewController.getVarValueString(element, element, "avi", "");

		this.wvc = wvc;
		currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
		
		this.gid = GenericViewController.getVarValueString(element, element, "gid", null);
		this.gkey = GenericViewController.getVarValueString(element, element, "gkey", null);

		bz = GenericViewController.getVarValueString(element, element, "bz", null);
		if(bz != null)
		{
			try
			{
				// Registration failures are ignored, which leaves the view without show or hide
				// handling rather than failing to build.
				LocalBroadcastManager.getInstance(wvc.parentActivity).registerReceiver(navControllerNavigated,
				new IntentFilter("navControllerNavigated"));
			}
			catch(Exception ex) { }
		}

		bzad = GenericViewController.getVarValueFloat(element, element, "bzad", 0.5f);

		drag = GenericViewController.getVarValueString(element, element, "drag", "no").equals("yes");
		dragx = GenericViewController.getVarValueString(element, element, "dragx", "yes").equals("yes");
		dragy = GenericViewController.getVarValueString(element, element, "dragy", "yes").equals("yes");
		// Converts seconds to milliseconds for ResizeAnimation.setDuration.
		snapd = (int)(GenericViewController.getVarValueFloat(element, element, "snapd", 0) * 1000);
		minx = GenericViewController.getVarValueInteger(element, element, "minx", 0);
		miny = GenericViewController.getVarValueInteger(element, element, "miny", 0);
		maxx = GenericViewController.getVarValueInteger(element, element, "maxx", -1);
		maxy = GenericViewController.getVarValueInteger(element, element, "maxy", -1);
		angle = GenericViewController.getVarValueInteger(element, element, "angle", 0);
		
		// The fill color is set later in replaceImage; until then it stays at Paint's default of
		// 0, which onDraw skips.
		paintBackground = new Paint();
		paintBackground.setStyle(Paint.Style.FILL);
		paintBackground.setAntiAlias(true);
		paintBackground.setDither(true);
		paintBackground.setFilterBitmap(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Reuses one RectF across draws and only updates its size to the measured width and
		// height.
		if(rectCorner == null)
		{
			rectCorner = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
		else
		{
			rectCorner.right = getMeasuredWidth();
			rectCorner.bottom = getMeasuredHeight();
		}

		// Maps the 0..1 alpha to 0..255 for the offscreen layer, e.g. 0.5 gives Math.round(127.5)
		// = 128, so the background and image fade together.
		int aa = Math.round(alpha * (float)255);
		int saveCount = canvas.saveLayerAlpha(rectCorner, aa, Canvas.ALL_SAVE_FLAG);
		canvas.rotate(angle);
		// A color value of 0 skips the background fill.
		if(paintBackground.getColor() != 0)
		{
			canvas.drawRoundRect(rectCorner, cr, cr, paintBackground);
		}
		super.onDraw(canvas);
		// Restores to the count returned by saveLayerAlpha, which drops both the alpha layer and
		// the rotation.
		canvas.restoreToCount(saveCount);
	}

	/**
	 * Passing true skips the final replaceImage so the caller can load the image later; border, cr
	 * and backgroundToggled are set first because replaceImage reads them.
	 */
	public void initialize(boolean doNotInitialize)
	{
		border = GenericViewController.getVarValueString(element, element, "border", "no").equals("yes");
		if(border)
		{
			borders = GenericViewController.getVarValueInteger(element, element, "borders", 1);
		}

		// "cr" wins over "icr", and the radius is 0 when neither key is set.
		cr = GenericViewController.getVarValueIntegerRatio(element, element, "cr", GenericViewController.getVarValueIntegerRatio(element, element, "icr", 0));

		if(GenericViewController.getVarValueString(element, element, "a", null) != null)
		{
			setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The alternate "aa" action runs only while toggled; otherwise "a" runs. This
					// branch is reached only if "a" resolved to non-null when initialize ran.
					if(backgroundToggled && element.get("aa") != null)
					{
						ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "a"), wvc);
					}
					else if(element.get("a") != null)
					{
						ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(element), wvc);
					}

					// mp is read at click time, so for media-bound views the playback receiver
					// owns the toggle and a tap does not flip it.
					if(mp == null) toggleBackground();
				}
			});
		}

		// Read after the click listener is created, but the listener reads mp only when clicked,
		// so the order does not matter.
		mp = GenericViewController.getVarValueString(element, element, "mp", null);
		if(mp != null)
		{
			try
			{
				LocalBroadcastManager.getInstance(wvc.parentActivity).registerReceiver(mediaPlaybackStateChanged,
				new IntentFilter("com.minevel.mp.notifications.statuschanged"));
			}
			catch(Exception ex) { }
		}

		// Dragging takes precedence, so a view with both "drag" and "swipe" set to yes only gets
		// the drag listener.
		if(drag)
		{
			ImagePrimitive.this.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// The cast assumes the parent is a RelativeLayout, because position is kept in
					// leftMargin and topMargin.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ImagePrimitive.this.getLayoutParams();

					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						{
							// touchState false is sent on down and true on up, so every drag that
							// starts here ends with the matching true broadcast on ACTION_UP or
							// ACTION_CANCEL.
							LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
							mLastTouchX = event.getRawX();
							mLastTouchY = event.getRawY();

							break;
						}

						// Uses raw screen coordinates, so moving the view does not change the
						// reference frame of the deltas.
						case MotionEvent.ACTION_MOVE:
						{
							float x = event.getRawX();
							float y = event.getRawY();

							int dx = (int)(x - mLastTouchX);
							int dy = (int)(y - mLastTouchY);

							if(dragx)
							{
								params.leftMargin += dx;
								// A step that crosses a bound is undone as a whole rather than
								// clamped, e.g. leftMargin 50 with dx 20 and a max of 60 gives 70
								// > 60, so it stays at 50.
								if(params.leftMargin < UtilitiesClass.iPhoneXToAndroid(minx, scaleHorizontally, scaleHorizontallyAlignment) || params.leftMargin > UtilitiesClass.iPhoneXToAndroid(maxx != -1 ? maxx : UtilitiesClass.getWidth(), scaleHorizontally, scaleHorizontallyAlignment))
								{
									params.leftMargin -= dx;
								}
								// Stores the dragged position under both the portrait and
								// landscape keys, using the pad-prefixed keys on tablets, so a
								// later layout keeps it.
								ImagePrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", UtilitiesClass.androidXToiPhone(params.leftMargin, scaleHorizontally));
								ImagePrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", UtilitiesClass.androidXToiPhone(params.leftMargin, scaleHorizontally));
							}

							if(dragy)
							{
								params.topMargin += dy;
								if(params.topMargin < UtilitiesClass.iPhoneYToAndroid(miny, scaleVertically, scaleVerticallyAlignment) || params.topMargin > UtilitiesClass.iPhoneYToAndroid(maxy != -1 ? maxy : UtilitiesClass.getHeight(), scaleVertically, scaleVerticallyAlignment))
								{
									params.topMargin -= dy;
								}
								ImagePrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically));
								ImagePrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padly" : "ly", UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically));
							}

							ImagePrimitive.this.setLayoutParams (params);

							mLastTouchX = x;
							mLastTouchY = y;

							break;
						}

						// Re-enables touch for other widgets when the gesture is cancelled, just
						// as on ACTION_UP.
						case MotionEvent.ACTION_CANCEL:
						{
							LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));

							break;
						}

						case MotionEvent.ACTION_UP:
						{
							LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));

							// Snap points are read for the current orientation and sorted; a
							// single point always wins, whatever the drop position.
							ArrayList<Integer> snapx = GenericViewController.getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ? "snaplx" : "snapx", null);
							if(snapx != null) {Collections.sort(snapx);}
							ArrayList<Integer> snapy = GenericViewController.getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ? "snaply" : "snapy", null);
							if(snapy != null) {Collections.sort(snapy);}

							if(snapx != null)
							{
								if(snapx.size() == 1)
								{
									x = snapx.get(0);
									element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", x);
									element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", x);
								}
								else
								{
									// Finds the nearest point, keeping the earlier one on ties.
									// For snapx [100, 200, 300] and x 240, 100 gives 140 > 140,
									// which is false; 200 gives 140 > 40, so closest becomes 200;
									// 300 gives 40 > 60, which is false; the result is 200.
									int closest = snapx.get(0);
									x = UtilitiesClass.androidXToiPhone(params.leftMargin, scaleHorizontally);
									for(int value : snapx)
									{
										if(Math.abs(x - closest) > Math.abs(value - x))
										{
											closest = value;
										}
									}
									x = closest;
									element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", x);
									element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", x);
								}
							}
							if(snapy != null)
							{
								if(snapy.size() == 1)
								{
									y = snapy.get(0);
									element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", y);
									element.put(GlobalSettings.deviceIsTablet ? "padly" : "ly", y);
								}
								else
								{
									int closest = snapy.get(0);
									y = UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically);
									for(int value : snapy)
									{
										if(Math.abs(y - closest) > Math.abs(value - y))
										{
											closest = value;
										}
									}
									y = closest;
									element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", y);
									element.put(GlobalSettings.deviceIsTablet ? "padly" : "ly", y);
								}
							}

							if(snapx != null || snapy != null)
							{
								// Slides from the current margins to the snapped point over snapd
								// milliseconds. The x and y fields now hold the snapped (or, for an
								// axis without snap points, the dragged) iPhone-unit values that
								// relayoutView reads.
								if(snapx == null) x = UtilitiesClass.androidXToiPhone(params.leftMargin, scaleHorizontally);
								if(snapy == null) y = UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically);
								ResizeAnimation ra = new ResizeAnimation(ImagePrimitive.this, params.leftMargin, params.topMargin,
									snapx != null ? UtilitiesClass.iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment) : params.leftMargin,
									snapy != null ? UtilitiesClass.iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment) : params.topMargin);
								ra.setDuration(snapd);
								ImagePrimitive.this.startAnimation(ra);
							}

							mLastTouchX = event.getRawX();
							mLastTouchY = event.getRawY();

							break;
						}
					}

					// Always consumes the event, so no click listener fires on a draggable view.
					return true;
				}
			});
		}
		else if(GenericViewController.getVarValueString(element, element, "swipe", "no").equals("yes"))
		{
			// Each direction runs the action stored under its own prefix and reports the swipe as
			// handled.
			setOnTouchListener(new OnSwipeTouchListener(wvc.parentActivity)
			{
				@Override
				public boolean onSwipeRight()
				{
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swr"), wvc);
					return true;
				}

				@Override
				public boolean onSwipeLeft()
				{
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swl"), wvc);
					return true;
				}

				@Override
				public boolean onSwipeTop()
				{
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swt"), wvc);
					return true;
				}

				@Override
				public boolean onSwipeBottom()
				{
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swb"), wvc);
					return true;
				}
			});
		}
		
		// Starts in the toggled state if the saved favorites for the category hold an entry whose
		// "itm" equals "afavitm" and which either has no key or has a key equal to "afavkey".
		if(element.get("afavcat") != null) 
		{
			String categoryName = "appc_favs" + GenericViewController.getString(element, "afavcat");
			
			ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>)ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
			for(int i = 0; i < favs.size(); ++i)
			{
				HashMap<String, Object> fv = favs.get(i);
				if(fv.get("itm") != null && element.get("afavitm") != null && GenericViewController.getString(fv, "itm").equals(GenericViewController.getString(element, "afavitm")) && ((fv.get("appc_favs_key") != null && element.get("afavkey") != null && GenericViewController.getString(fv, "appc_favs_key").equals(GenericViewController.getString(element, "afavkey"))) || fv.get("appc_favs_key") == null)) 
				{
					backgroundToggled = true;
				}				
			}
		}

		if(!doNotInitialize)
		{
			replaceImage();
		}
	}

	/**
	 * Applies width, height, x, y and alpha, animating over duration milliseconds, or at once when
	 * it is 0. It always posts to the UI thread, so it can be called from receivers or background
	 * work.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void relayoutView(final int duration)
	{
		wvc.parentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ImagePrimitive.this.getLayoutParams();

				if(currentOrientationIsLandscape != GlobalSettings.currentOrientationIsLandscape)
				{
					currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
					replaceImage();
				}

				// The zero-length AlphaAnimation is still needed to apply the new alpha;
				// fill-after on API 18 and above keeps it in place after the animation ends.
				if(duration == 0)
				{
					params.width = UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally);
					params.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
					params.leftMargin = UtilitiesClass.iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment);
					params.topMargin = UtilitiesClass.iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment);

					ImagePrimitive.this.setLayoutParams(params);
					
					AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
					if(android.os.Build.VERSION.SDK_INT >= 18) aa.setFillAfter(true);
					aa.setDuration(0);
					
					ImagePrimitive.this.startAnimation(aa);	
				}
				else
				{
					AnimationSet anims = new AnimationSet(true);
					if(android.os.Build.VERSION.SDK_INT >= 18) anims.setFillAfter(true);
					anims.setInterpolator(new LinearInterpolator());
					// Animates from the current size and margins to the converted targets, in
					// parallel with the fade, under one linear interpolator and duration.
					ResizeAnimation ra = new ResizeAnimation(ImagePrimitive.this, params.width, params.height,
						UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally),
						UtilitiesClass.iPhoneYToAndroid(height, scaleVertically),
						params.leftMargin, params.topMargin,
						UtilitiesClass.iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment),
						UtilitiesClass.iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment));

					AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
					anims.addAnimation(ra);
					anims.addAnimation(aa);
					anims.setDuration(duration);
					ImagePrimitive.this.startAnimation(anims);
				}
			
				// Fully transparent views are removed from layout and made unclickable; visible
				// views are clickable only when "td" is "no".
				if(alpha == 0) 
				{
					setVisibility(GONE);
					setClickable(false);

				}
				else
				{
					setVisibility(VISIBLE);
					if(GenericViewController.getVarValueString(element, element, "td", "no").equals("no")) 
					{
						setClickable(true);
					}  
					else 
					{
						setClickable(false);
					}
				}					
			}
		});
	}

	/**
	 * Picks the background color and image for the current toggle state and starts the load. Form
	 * data takes priority over URLs, and the view tag holds the last requested URL so the same URL
	 * is not requested twice.
	 */
	public void replaceImage()
	{
		String bc;
		if(backgroundToggled && element.get("abc") != null)
		{
			bc = GenericViewController.getString(element, "abc");
		}
		else
		{
			bc = GenericViewController.getVarValueString(element, element, "bc", "transparent");
		}

		if(border)
		{
			ImagePrimitive.this.setBorderWidth(borders);
			ImagePrimitive.this.setBorderColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element, element, "borderc", "000000")));
		}

		paintBackground.setColor(UtilitiesClass.getColorFromString(bc));

		boolean shouldContinue = true;

		if(gid != null && gkey != null)
		{
			try
			{
				// Unregisters before registering so repeated calls do not stack duplicate
				// registrations of the same receiver.
				LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(formImageChanged);
			}
			catch(Exception ex) { }
			
			try
			{
				LocalBroadcastManager.getInstance(wvc.parentActivity).registerReceiver(formImageChanged,
				new IntentFilter("formImageChanged"));
			}
			catch(Exception ex) { }

			HashMap<String, Object> data = UtilitiesClass.dataForForm(gid);
			if(data != null)
			{
				// Only a byte[] value counts; any other type falls through to the URL path.
				if(data.get(gkey) instanceof byte[])
				{
					byte[] temp = (byte[])data.get(gkey);
					setImageBitmap(BitmapFactory.decodeByteArray(temp, 0, temp.length));
					shouldContinue = false;
				}
			}
		}

		if(shouldContinue)
		{
			String selectedImage;
			if(backgroundToggled)
			{
				// The alternate image falls back to "i" when "ai" is missing.
				selectedImage = GenericViewController.getVarValueStringLandscape(element, element, "ai", GenericViewController.getVarValueStringLandscape(element, element, "i", null));
			}
			else
			{
				selectedImage = GenericViewController.getVarValueStringLandscape(element, element, "i", null);
			}
		
			if(selectedImage != null)
			{
				if(getTag() == null || (getTag() != null && !((String)getTag()).equals(selectedImage)))
				{
					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
					if(wvc != null) imgreq.aviOfView = wvc.avi;
					// The target size is sent only when both dimensions are known; otherwise the
					// request has no size.
					if(width != 0 && height != 0)
					{
						imgreq.width = UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally);
						imgreq.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
					}
					imgreq.url = selectedImage;
					imgreq.radius = cr;
					imgreq.imageView = ImagePrimitive.this;

					// Cap insets are used only when both are non-zero; otherwise the content mode
					// is sent, with "stf" as the default.
					if(GenericViewController.getVarValueInteger(element, element, "ilc", 0) != 0 && GenericViewController.getVarValueInteger(element, element, "itc", 0) != 0)
					{
						imgreq.leftCap = GenericViewController.getVarValueInteger(element, element, "ilc", 0);
						imgreq.topCap = GenericViewController.getVarValueInteger(element, element, "itc", 0);
					}
					else
					{
						imgreq.contentMode = GenericViewController.getVarValueString(element, element, "icm", "stf");
					}

					// Records the request on the controller under this view, then asks
					// ImageManager to load it, and tags the view with the URL as soon as the
					// request is made.
					if(wvc != null) wvc.imgsToLoad.put(imgreq.imageView, imgreq);
					ImageManager.getInstance().getImage(imgreq);
					setTag(selectedImage);
				}
			}
			else
			{
				// With no image configured, the drawable callback is detached and the bitmap and
				// tag are cleared, so a later URL is always requested again.
				if(getBackground() != null)
				{
					getBackground().setCallback(null);
					setBackgroundDrawable(null);
				}
				setImageBitmap(null);
				setTag(null);
				
			}
		}

		if(alpha == 0)
		{
			setClickable(false);
		}
		else if(GenericViewController.getVarValueString(element, element, "td", "no").equals("no")) setClickable(true); 
		else setClickable(false);
		// Clickability follows the same rule as in relayoutView, and postInvalidate redraws with
		// the new background color from any thread.
		postInvalidate();
	}
	
	public int contentHeight()
	{
		return height;
	}

	public void toggleBackground()
	{
		// The image is reloaded only when both "i" and "ai" exist, so for other views only the
		// state flips, and the next replaceImage or click uses it.
		backgroundToggled = !backgroundToggled;

		if(element.get("i") != null && element.get("ai") != null)
		{
			replaceImage();
		}
	}

	/**
	 * Clearing the tag makes the next replaceImage request the image again instead of treating it
	 * as already loaded.
	 */
	public void recycleImages()
	{
		if(getBackground() != null)
		{
			getBackground().setCallback(null);
			setBackgroundDrawable(null);
		}
		setImageBitmap(null);
		
		setTag(null);
	}

	/**
	 * Each unregister is in its own try so a failure on one still lets the rest run; wvc is
	 * cleared last because the unregister calls read it.
	 */
	public void onDestroy()
	{
		if(getBackground() != null)
		{
			getBackground().setCallback(null);
			setBackgroundDrawable(null);
		}
		
		setImageBitmap(null);
		
		try
		{
			LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(formImageChanged);
		}
		catch(Exception ex) { }

		try
		{
			LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(navControllerNavigated);
		}
		catch(Exception ex) { }
		
		try
		{
			LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(mediaPlaybackStateChanged);
		}
		catch(Exception ex) { }

		wvc = null;
	}
}
