/*
 * Shows a single-line text input whose look, keyboard, stored value, background image and touch
 * behaviour all come from one key/value element map. The constructor reads the form storage keys
 * and drag limits. initialize reads border and touch settings. replaceImage applies style and
 * keyboard options, loads the stored text, and starts the background image request. relayoutView
 * moves, resizes and fades the view from the x, y, width, height and alpha fields. Text typed is
 * written to form storage under gid/gkey on each change, and replaceImage reads it back. A drag
 * moves the RelativeLayout margins and writes the position back into element, optionally snapping
 * to listed points.
 */
package com.minevel.WidgetPrimitives;

import static com.minevel.GenericViews.GenericViewController.getIntegerRatio;
import static com.minevel.GenericViews.GenericViewController.getString;
import static com.minevel.GenericViews.GenericViewController.getVarArrayInteger;
import static com.minevel.GenericViews.GenericViewController.getVarValueFloat;
import static com.minevel.GenericViews.GenericViewController.getVarValueInteger;
import static com.minevel.GenericViews.GenericViewController.getVarValueLocalizedString;
import static com.minevel.GenericViews.GenericViewController.getVarValueString;
import static com.minevel.GenericViews.GenericViewController.getVarValueStringLandscape;
import static com.minevel.Utilities.ActionManager.actionFromDictionary;
import static com.minevel.Utilities.ActionManager.alternativeActionFromDictionaryWithPrefix;
import static com.minevel.Utilities.UtilitiesClass.androidXToiPhone;
import static com.minevel.Utilities.UtilitiesClass.androidYToiPhone;
import static com.minevel.Utilities.UtilitiesClass.iPhoneXToAndroid;
import static com.minevel.Utilities.UtilitiesClass.iPhoneYToAndroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageManager.ImageRequest;
import com.minevel.Utilities.ImageReceivedInterface;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.OnSwipeTouchListener;
import com.minevel.Views.ResizeAnimation;
import com.minevel.ViewsCustomFont.EditTextCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TextFieldPrimitive extends EditTextCustomFont {
	/**
	 * Position and size in the element's coordinate units, not pixels; relayoutView converts them
	 * with the X/Y helpers. Within this file, x and y are only assigned when a drag ends and
	 * snaps.
	 */
	public int x, y, width, height;
	private boolean border = false;
	/**
	 * Border stroke width. It is read only when border is "yes" and otherwise stays 0, so
	 * relayoutView then adds nothing to the laid-out size.
	 */
	private int borders = 0;
	/**
	 * Corner radius shared by the background fill and the border stroke in onDraw.
	 */
	private float cr = 0;
	/**
	 * Target opacity. onDraw also uses it for the layer alpha, e.g. 0.5 gives round(127.5) = 128
	 * of 255.
	 */
	public float alpha = 1.0f;
	/**
	 * Start opacity of the fade that relayoutView runs toward alpha.
	 */
	public float oldalpha = 1.0f;
	/**
	 * Padding in element units, scaled through getIntegerRatio before it is applied.
	 */
	private int leftPadding, topPadding, rightPadding, bottomPadding;
	/**
	 * Scale flags and alignment codes handed to the coordinate conversion helpers for every margin
	 * and size conversion.
	 */
	public boolean scaleVertically = true;
	public boolean scaleHorizontally = true;
	public String scaleHorizontallyAlignment = "c";
	public String scaleVerticallyAlignment = "c";
	private HashMap<String, Object> element;
	public String avi;
	private WidgetViewController wvc;
	private Paint paintCorner;
	/**
	 * Created on the first draw and then resized in place on each draw, so one RectF is reused.
	 */
	private RectF rectCorner = null;
	private Paint paintBackground;
	/**
	 * Orientation seen at the last layout; relayoutView compares it with the global flag to detect
	 * a rotation.
	 */
	private boolean currentOrientationIsLandscape;
	
	// Form storage and dragging
	private String gid, gkey;
	public boolean drag;
	public boolean dragx;
	public boolean dragy;
	private float mLastTouchX;
	private float mLastTouchY;
	/**
	 * Snap animation duration in milliseconds.
	 */
	public int snapd;
	public int minx;
	public int miny;
	/**
	 * Upper drag bounds in element units; -1 means use the screen width or height instead.
	 */
	public int maxx;
	public int maxy;

	
	public TextFieldPrimitive(Context context) {
		super(context);
	}

	/**
	 * Reads only identity, storage and drag settings here; styling waits for initialize and
	 * replaceImage so it can be reapplied later.
	 */
	public TextFieldPrimitive(HashMap<String, Object> element, final WidgetViewController wvc) {
		super(wvc.parentActivity);
		
		this.element = element;
		this.avi = getVarValueString(element, element, "avi", "");
		this.wvc = wvc;
		this.currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
		
		this.gid = getVarValueString(element, element, "gid", null);
		this.gkey = getVarValueString(element, element, "gkey", null);
		

		drag = getVarValueString(element, element, "drag", "no").equals("yes");
		dragx = getVarValueString(element, element, "dragx", "yes").equals("yes");
		dragy = getVarValueString(element, element, "dragy", "yes").equals("yes");
		// snapd is given in seconds and kept in milliseconds, e.g. 0.25 becomes 250.
		snapd = (int)(getVarValueFloat(element, element, "snapd", 0.0f)*1000.0f);
		minx = getVarValueInteger(element, element, "minx", 0);
		miny = getVarValueInteger(element, element, "miny", 0);
		maxx = getVarValueInteger(element, element, "maxx", -1);
		maxy = getVarValueInteger(element, element, "maxy", -1);

		this.paintCorner = new Paint();
		paintCorner.setStyle(Style.STROKE);
		paintCorner.setAntiAlias(true);
		
		this.paintBackground = new Paint();
		paintBackground.setStyle(Style.FILL);
		paintBackground.setAntiAlias(true);
	}
	/**
	 * Draws the background, then the text, then the border, all inside one alpha layer so the
	 * whole field fades together.
	 */
	@Override 
	protected void onDraw(Canvas canvas) {
		
		if (rectCorner==null) {
			rectCorner = new RectF(0,0,getMeasuredWidth(), getMeasuredHeight());
		} else {
			rectCorner.right = getMeasuredWidth();
			rectCorner.bottom = getMeasuredHeight();
		}
		// Picks a different layer save flag for API levels below 11.
		if (Build.VERSION.SDK_INT<11) {
			canvas.saveLayerAlpha(rectCorner, Math.round(alpha*255), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
		} else {
			canvas.saveLayerAlpha(rectCorner, Math.round(alpha*255), Canvas.CLIP_SAVE_FLAG);
		}	
			
		// A colour of 0 is fully transparent, so the fill is skipped.
		if (paintBackground.getColor() != 0) {
			canvas.drawRoundRect(rectCorner, cr, cr, paintBackground);
		}

		// The text is drawn between fill and stroke, so the border stays on top of the text.
		super.onDraw(canvas);

		if (border && paintCorner.getColor() != 0) {
			canvas.drawRoundRect(rectCorner, cr, cr, paintCorner);
		}
		// Pops the layer pushed by saveLayerAlpha, which composites it at the chosen alpha.
		canvas.restore();
	}
	
	/**
	 * Reads border and radius, then installs either the drag handler or the swipe handler, never
	 * both. Unless doNotInitialize is true, it then applies the full styling through replaceImage.
	 * It needs the element constructor, since element and wvc are used.
	 */
	public void initialize(boolean doNotInitialize){
		
		border = getVarValueString(element, element, "border", "no").equals("yes");
		if (border) {
			borders = getVarValueInteger(element, element, "borders", 1);
		}

		cr = (getVarValueInteger(element, element, "cr", 0));
				
		
						
		// A draggable field takes all touches for dragging; swipe actions apply only to fields
		// that cannot be dragged.
		if (drag) {
			setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Assumes the parent is a RelativeLayout; the margins are the view's position.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
						
							// Disable scroll or changing slides via swipe
							LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
							
							// Raw screen coordinates are used because the view itself moves, which
							// would shift view-relative coordinates under the finger.
							mLastTouchX = event.getRawX();
		                    mLastTouchY = event.getRawY();
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL: {
						
							// Enable scroll or changing slides via swipe
							LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));
														
							// Landscape uses its own snap lists, snaplx and snaply.
							ArrayList<Integer> snapx = getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ?"snaplx":"snapx", null);
							if (snapx!=null) {
								// Sorting makes ties go to the lower point, because the loop below
								// replaces the candidate only when the new one is strictly closer.
								// E.g. x 15 with points 10 and 20 stays at 10.
								Collections.sort(snapx);
							}
							ArrayList<Integer> snapy = getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ?"snaply":"snapy", null);
							if (snapy!=null) {
								Collections.sort(snapy);
							}
							
							if (snapx!=null) {
								// With one snap point the field always jumps there, wherever it
								// was released.
								if (snapx.size()==1) {
									x = snapx.get(0);
									// Tablets store under the pad-prefixed keys; the portrait and
									// landscape keys both get the same value.
									element.put(GlobalSettings.deviceIsTablet ? "padx":"x", x);
									element.put(GlobalSettings.deviceIsTablet ? "padlx":"lx", x);
								} else {
									int snap = snapx.get(0);
									x = androidXToiPhone(params.leftMargin, scaleHorizontally);
									
									// Go through all allowed x-positions and pick the closest one
									for (int xA: snapx) {
										// Example: x 37 with points 0, 50, 100 starts at 0. 50 is
										// closer (13 < 37) and is taken; 100 is not (63 > 13). So
										// x becomes 50.
										if (Math.abs(x - snap)>Math.abs(xA - x)) {
											snap = xA;
										}
									}
									x = snap;
																
									element.put(GlobalSettings.deviceIsTablet ? "padx":"x", x);
									element.put(GlobalSettings.deviceIsTablet ? "padlx":"lx", x);									
								}
							}
							if (snapy!=null) {
								if (snapy.size()==1) {
									y = snapy.get(0);
									element.put(GlobalSettings.deviceIsTablet ? "pady":"y", y);
									element.put(GlobalSettings.deviceIsTablet ? "padly":"ly", y);
								} else {
									int snap = snapy.get(0);
									y = androidYToiPhone(params.topMargin, scaleVertically);
									
									// Go through all allowed Y-positions and pick the closest one
									for (int yA: snapy) {
										if (Math.abs(y - snap)>Math.abs(yA - y)) {
											snap = yA;
										}
									}
									y = snap;
									
									element.put(GlobalSettings.deviceIsTablet ? "pady":"y", y);
									element.put(GlobalSettings.deviceIsTablet ? "padly":"ly", y);
								}
							}
							
							if (snapx!=null || snapy!=null) {
								// This animates from the current margins to the snapped target
								// over snapd milliseconds; an axis without snap points stays where it was dragged.
								if (snapx == null) x = androidXToiPhone(params.leftMargin, scaleHorizontally);
								if (snapy == null) y = androidYToiPhone(params.topMargin, scaleVertically);
								// Animates only the margins from their current pixel values to the
								// converted snap targets; an axis without snap points keeps its
								// current margin as both start and end.
								ResizeAnimation ra = new ResizeAnimation(TextFieldPrimitive.this, params.leftMargin, params.topMargin, snapx != null ? iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment) : params.leftMargin, snapy != null ? iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment) : params.topMargin);
								ra.setDuration(snapd);
								startAnimation(ra);
							}
							// Stores the release position so the last-touch values stay current
							// for the next gesture.
							mLastTouchX = event.getRawX();
		                    mLastTouchY = event.getRawY();
		                    
							break;
						}
	                    case MotionEvent.ACTION_MOVE: {
	                    	
	                        // These local x and y are raw pixel floats and hide the x and y fields
	                        // within this block.
	                        final float x = event.getRawX();
	                        final float y = event.getRawY();
	
	                        // Calculate the distance moved 
	                        final int dx = (int) (x - mLastTouchX);
	                        final int dy = (int) (y - mLastTouchY);
	
	                        
							if (dragx) {
		                        params.leftMargin += dx;
		                        // A step that would leave the allowed range is undone in full, so
		                        // the field stops at its last valid margin instead of being
		                        // clamped. The upper bound falls back to the screen width when
		                        // maxx is -1.
		                        if (params.leftMargin < iPhoneXToAndroid(minx, scaleHorizontally, scaleHorizontallyAlignment) || params.leftMargin > iPhoneXToAndroid(maxx != -1 ? maxx : UtilitiesClass.getWidth(), scaleHorizontally, scaleHorizontallyAlignment)) {
		                        	params.leftMargin -= dx;
		                        }
		                        // The element position is updated on every move, so a later
		                        // relayout or rebuild keeps the dragged place.
		                        element.put(GlobalSettings.deviceIsTablet ? "padx":"x", androidXToiPhone(params.leftMargin, scaleHorizontally));
		                        element.put(GlobalSettings.deviceIsTablet ? "padlx":"lx", androidXToiPhone(params.leftMargin, scaleHorizontally));
							} 

							if (dragy) {
		                        params.topMargin += dy;
		                        if (params.topMargin < iPhoneYToAndroid(miny, scaleVertically, scaleVerticallyAlignment) || params.topMargin > iPhoneYToAndroid(maxy != -1 ? maxy : UtilitiesClass.getHeight(), scaleVertically, scaleVerticallyAlignment)) {
		                        	params.topMargin -= dy;
		                        }
		                        element.put(GlobalSettings.deviceIsTablet ? "pady":"y", androidYToiPhone(params.topMargin, scaleVertically));
		                        element.put(GlobalSettings.deviceIsTablet ? "padly":"ly", androidYToiPhone(params.topMargin, scaleVertically));
							}
		                    
	                        // Reapplying the modified params makes the parent lay the view out at
	                        // the new margins.
	                        setLayoutParams(params);
	
	                        // Remember this touch position for the next move event
	                        mLastTouchX = x;
	                        mLastTouchY = y;
	                        
	                        break;
	                    }
					}
					// Returning true consumes every event, so the EditText's own touch handling
					// does not run while drag is enabled.
					return true;
				}		
			});
		} else {
			// Check for text swipe to trigger action
			if (GenericViewController.getVarValueString(element, element, "swipe", "no").equals("yes")) {
				// Each swipe direction runs the action found under its own prefix: swl, swr, swt,
				// swb.
				setOnTouchListener(new OnSwipeTouchListener(wvc.parentActivity) {
			        @Override
			        public boolean onSwipeLeft() {
			            ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swl"), wvc);
			            return true;
			        }
			        @Override
			        public boolean onSwipeRight() {
			        	ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swr"), wvc);
			            return true;
			        }
			        
			        @Override
			        public boolean onSwipeTop() {
			            ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swt"), wvc);
			            return true;
			        }
			        @Override
			        public boolean onSwipeBottom() {
			        	ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swb"), wvc);
			            return true;
				    }
			    });
			}
		}
		
		// With doNotInitialize the caller skips the styling pass, e.g. when it will call
		// replaceImage itself.
		if (!doNotInitialize) {
			replaceImage();
		}
	}
	
	
	/**
	 * Posts the layout to the UI thread. With duration 0 it sets the params at once and applies
	 * the alpha through a zero-length animation. Otherwise it runs a resize-and-move animation
	 * together with the fade for duration milliseconds. Visibility and clickability follow the
	 * target alpha either way.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public void relayoutView(final int duration){
		wvc.parentActivity.runOnUiThread(new Runnable(){
			
			@Override public void run(){			
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
				// The laid out size has the border on each side. For example, width 100 with
				// borders 2 becomes 104; the stored size stays 100.
				int w = width + borders*2;
				int h = height + borders*2;
				// After a rotation, replaceImage rereads the landscape-specific values before the
				// new layout is applied.
				if (currentOrientationIsLandscape!=GlobalSettings.currentOrientationIsLandscape) {
					currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
					replaceImage();
				}

				if (duration == 0) {
					params.width = iPhoneXToAndroid(w, scaleHorizontally);
					params.height = iPhoneYToAndroid(h, scaleVertically);
					params.leftMargin = iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment);
					params.topMargin = iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment);
					setLayoutParams(params);

					AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
					// Fill-after keeps the final alpha once the animation ends; it is set only
					// from API 18.
					if (Build.VERSION.SDK_INT>=18) {
						aa.setFillAfter(true);
					}
					aa.setDuration(0);
					startAnimation(aa);					
				} else {
					// true makes the resize and the fade share the linear interpolator set on the
					// set.
					AnimationSet anims = new AnimationSet(true);
					if (Build.VERSION.SDK_INT>=18) {
						anims.setFillAfter(true);
					}
					anims.setInterpolator(new LinearInterpolator());
					
					// Animates width, height and both margins from the current params to the
					// converted targets, which include the border.
					ResizeAnimation ra = new ResizeAnimation(TextFieldPrimitive.this, 
															params.width, params.height, 
															iPhoneXToAndroid(w, scaleHorizontally), iPhoneYToAndroid(h, scaleVertically), 
															params.leftMargin, params.topMargin, 
															iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment), iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment));

					AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
		
					anims.addAnimation(ra);
					anims.addAnimation(aa);					
					
					anims.setDuration(duration);
					startAnimation(anims);
				}	
						
				// A fully transparent field is removed from layout and cannot be clicked. A
				// visible one is clickable only while "td" is "no".
				if (alpha==0) {
					setVisibility(View.GONE);
					setClickable(false);
				} else {
					setVisibility(View.VISIBLE);
					if (getVarValueString(element, element, "td", "no").equals("no")) {
						setClickable(true);
					} else {
						setClickable(false);
					}
				}
				
				TextFieldPrimitive.this.invalidate();						
			}
		});
	}	
	
	
	/**
	 * Applies colours, padding, stored text, hint, font, keyboard type and options, and listeners,
	 * then requests the background image. It is called again after rotation, so each setting is
	 * recomputed from element.
	 */
	public void replaceImage(){
	
		String bc = getVarValueString(element, element, "bc", "transparent");			
		
		// Without a border the stroke paint gets the background colour, but onDraw only strokes
		// when border is true.
		if (border) {
			paintCorner.setStrokeWidth(borders);
			paintCorner.setColor(UtilitiesClass.getColorFromString(getVarValueString(element, element, "borderc", "000000")));
		}else {					
			paintCorner.setColor(UtilitiesClass.getColorFromString(bc));
		}
		paintBackground.setColor(UtilitiesClass.getColorFromString(bc));	
		
		
		// "np" is split on "::". "8" sets all sides to 8. "4::10" sets top and bottom 4, left and
		// right 10. "1::2::3::4" is top, right, bottom, left. Other counts leave the previous
		// padding. Each part must parse as an integer, or Integer.parseInt throws.
		if (element.get("np")!=null) {	
			String[] np =  getString(element, "np").split("::",-1);
			if(np.length == 1) {
				topPadding = Integer.parseInt(np[0]);
				bottomPadding = topPadding;
				leftPadding = topPadding;
				rightPadding = topPadding;
			} else if(np.length == 2) {
				topPadding = Integer.parseInt(np[0]);
				bottomPadding = topPadding;
				leftPadding = Integer.parseInt(np[1]);
				rightPadding = leftPadding;
			} else if(np.length == 4) {
				topPadding = Integer.parseInt(np[0]);
				bottomPadding = Integer.parseInt(np[2]);
				leftPadding = Integer.parseInt(np[3]);
				rightPadding = Integer.parseInt(np[1]);
			}
		} else {
			leftPadding = getVarValueInteger(element, element, "lnp", 0);
			rightPadding = getVarValueInteger(element, element, "rnp", 0);
			topPadding = getVarValueInteger(element, element, "tnp", 0);
			bottomPadding = getVarValueInteger(element, element, "bnp", 0);
		}						
		// Padding values are scaled through getIntegerRatio before they are applied.
		setPadding(getIntegerRatio(leftPadding), getIntegerRatio(topPadding), getIntegerRatio(rightPadding), getIntegerRatio(bottomPadding));
		
		// Check for reset flag
		if (getVarValueString(element, element, "res", "no").equals("yes")) {
			UtilitiesClass.putDataToGID(gid, gkey, "");
		}
		HashMap<String, Object> dictionaryToSend = UtilitiesClass.dataForForm(gid);
		// Use the stored value unless it is missing or empty and a default value exists
		if ((dictionaryToSend.get(gkey) != null && getString(dictionaryToSend, gkey).length() != 0) || element.get("dv") == null) {
			if (dictionaryToSend.get(gkey)!=null) {
				setCustomText(getString(dictionaryToSend, gkey));
			}
		} else {
			String dv = getString(element, "dv");
			setCustomText(dv);
			UtilitiesClass.putDataToGID(gid, gkey, dv);
		}
		
		// Set the placeholder
		String placeholderText = getVarValueLocalizedString(element, element, "plh", "");
		// The hint comes from the localized "plh" lookup.
		setHint(placeholderText);

		// The tag holds the URL of the loaded background image; the transparent background is set
		// only when no image is tagged.
		if (getTag() == null) {
			setBackgroundColor(Color.TRANSPARENT);
		}
		
		this.setHintTextColor(0xffcccccc);
		
		setEllipsize(TextUtils.TruncateAt.END);
		setSingleLine(true);
		setMaxLines(1);
		
		setTypeface(getVarValueString(element, element, "nf", "default"));
			
		// The size is applied in pixels as returned by getFontSize for "ns", default 15.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(wvc, getVarValueInteger(element, element, "ns", 15)));	
		
		this.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(element, element, "nc", "000000")));

		// Horizontal alignment comes from "na"; the text is always centered vertically.
		setGravity(UtilitiesClass.getTextAlignment(getVarValueString(element, element, "na", "l"))|Gravity.CENTER_VERTICAL);
		
		// Keyboardtype
		String kt = getVarValueString(element, element, "kt", "alph");
		// Any code not listed here falls to the final branch, a plain number keyboard.
		if (kt.equals("alph") || kt.equals("nap")) {
			setInputType(InputType.TYPE_CLASS_TEXT); 
		} else if (kt.equals("ea")) { // Email adress
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (kt.equals("u")) { // URI
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		} else if (kt.equals("nbp")) { // Number pad
			setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (kt.equals("decp")) { // Decimal pad
			setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);				
		} else { // Default to number pad
			setInputType(InputType.TYPE_CLASS_NUMBER);
		}		

		// Secure mode
		if (getVarValueString(element, element, "sec", "no").equals("yes")) {
			setTransformationMethod(new PasswordTransformationMethod());
		}

		// Autocapitalization
		String at = getVarValueString(element, element, "at", "no");
		// These flags are ORed onto the type chosen above, so this must follow the kt step, which
		// replaces the whole input type.
		if (!at.equals("no")) {
			if (at.equals("s")) {
				setInputType(getInputType()|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			} else if (at.equals("w")) {
				setInputType(getInputType()|InputType.TYPE_TEXT_FLAG_CAP_WORDS);							
			} else if (at.equals("ac")) {
				setInputType(getInputType()|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			}
		}	
		
		// Autocorrection
		String act = getVarValueString(element, element, "act", "default");
		// "no" turns suggestions off and "yes" asks for auto-correct; "default" and other values
		// leave the input type as it is.
		if (!act.equals("default")) {
			if (act.equals("no")) {
				setInputType(getInputType()|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_FILTER);
			} else if (act.equals("yes")) {
				setInputType(getInputType()|InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
			}
		}
		
		// Keyboardreturnbutton
		String kdbt = getVarValueString(element, element, "kdbt", "3");

		// Return key codes: 0 and 6 give Done, 1 Go, 3 Next, 4 Search, 5 Send. Other codes leave
		// the IME options unchanged.
		if (kdbt.equals("0") || kdbt.equals("6")) {
			this.setImeOptions(EditorInfo.IME_ACTION_DONE);
		} else if (kdbt.equals("1")) {
			this.setImeOptions(EditorInfo.IME_ACTION_GO);
		} else if (kdbt.equals("3")) {
			this.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		} else if (kdbt.equals("4")) {
			this.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		} else if (kdbt.equals("5")) {
			this.setImeOptions(EditorInfo.IME_ACTION_SEND);
		}		
		
		// Check if the element is set to start editing
		if (getVarValueString(element, element, "sel", "no").equals("yes")) {
			// After 500 ms a synthetic press and release at (0, 0) is sent to the field to start
			// editing. Both events are recycled once dispatched.
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
			        final MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
			                MotionEvent.ACTION_DOWN, 0, 0, 0);

			        final MotionEvent untap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
			                MotionEvent.ACTION_UP, 0, 0, 0);

			        dispatchTouchEvent(tap);
			        dispatchTouchEvent(untap);

			        tap.recycle();
			        untap.recycle();					
				}
			}, 500);
		}
		
		// TextChangedListener - Storage of latest text in GID
		this.addTextChangedListener(new TextWatcher(){

			// Stores every change, so form storage always holds the current text under gid/gkey.
			public void onTextChanged(CharSequence s, int start, int before, int count){
				UtilitiesClass.putDataToGID(gid, gkey, String.valueOf(s)); 
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				
			}
			
			@Override
			public void afterTextChanged(Editable s){
			}});
		
		// A click runs the select action found under the "s" prefix.
		setOnClickListener(new View.OnClickListener(){ 
			@Override 
			public void onClick(View view){
				// Run select action
				ActionManager.getInstance().performAction(alternativeActionFromDictionaryWithPrefix(element, "s"), wvc);
			}
		});
		
		// Add a listener to hide the keyboard upon completion
		this.setOnEditorActionListener(new OnEditorActionListener(){

			// Next returns false, leaving the default handling to move focus. Any other action
			// hides the keyboard, runs the "a" action if one is set, and consumes the event.
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				boolean retval = false;
				
				// Any action other than Next hides the keyboard and runs the action
				if (actionId != EditorInfo.IME_ACTION_NEXT) {
					InputMethodManager mgr = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					if (element.get("a") != null) {
						ActionManager.getInstance().performAction(actionFromDictionary(element), wvc);
					}
					retval = true;
				} 
				return retval; 
			}
		});		
		
		
		// The image key can have a landscape variant, chosen through getVarValueStringLandscape.
		String selectedImage = getVarValueStringLandscape(element, element, "i", null);
		
		if (selectedImage != null) {
			// A new request is made only when the URL differs from the tagged one, so repeated
			// calls do not reload the same image.
			if (getTag()==null ||  (getTag()!=null && !((String)getTag()).equals(selectedImage))) {
				ImageRequest imgreq = new ImageRequest();
				imgreq.aviOfView = wvc.avi;
				// The target size is sent only when both dimensions are known; otherwise the
				// request has no size.
				if (width != 0 && height != 0) {
					imgreq.width = iPhoneXToAndroid(width, scaleHorizontally);
					imgreq.height = iPhoneYToAndroid(height, scaleVertically);
				}
				
				imgreq.url = selectedImage;
				imgreq.imageView = new RoundedImageView(wvc.parentActivity);
				imgreq.labelPrimitive = true;
				imgreq.radius = getVarValueInteger(element, element, "cr", 0);
				// Cap stretching is used only when both caps are non-zero; otherwise the "icm"
				// content mode applies, default "stf".
				if (getVarValueInteger(element, element, "ilc", 0) != 0 && getVarValueInteger(element, element, "itc", 0) != 0) {
					imgreq.leftCap = getVarValueInteger(element, element, "ilc", 0);
					imgreq.topCap = getVarValueInteger(element, element, "itc", 0);
				} else {
					imgreq.contentMode = getVarValueString(element, element, "icm", "stf");
				}
				imgreq.imageReceivedInterface = new ImageReceivedInterface(){

					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi") @Override public void result(ImageRequest imgreq, Bitmap resultingImage, Bitmap resultingImageHighres){
										 
						// The loaded bitmap becomes the field's background and is drawn beneath
						// onDraw's own fill and border.
						TextFieldPrimitive.this.setBackgroundDrawable(new BitmapDrawable( getResources(), resultingImage));
					}
				};
			
				// The request is registered with the controller under its image view before
				// loading starts.
				wvc.imgsToLoad.put(imgreq.imageView, imgreq);
				ImageManager.getInstance().getImage(imgreq);
				// The tag is set right away, before the image arrives, so a second call meanwhile
				// does not issue a duplicate request.
				setTag(selectedImage);		
			}		
		} else {
			// With no image, the old background is detached and dropped and the tag cleared, so a
			// later image will load.
			if (getBackground()!=null) {
				getBackground().setCallback(null);
				setBackgroundDrawable(null);
			}
			setTag(null);
		}
		
		
		// Same clickability rule as relayoutView: not clickable when invisible or when "td" is not
		// "no".
		if (alpha == 0 || !getVarValueString(element, element, "td", "no").equals("no")) {
			setClickable(false);
		} else {
			setClickable(true);
		}
		
		postInvalidate();
	
	}
	
	/**
	 * Returns the stored height in element units, without the border added by relayoutView.
	 */
	public int contentHeight(){
		return height;
	}
	
	/**
	 * Clears the background and the tag, so the next replaceImage requests the image again.
	 */
	public void recycleImages(){
		if (getBackground()!=null) {
			getBackground().setCallback(null);
			setBackgroundDrawable(null);
		}
		setTag(null);
	}
	
	/**
	 * Releases the background and drops the controller reference; relayoutView and replaceImage
	 * use wvc and must not run after this.
	 */
	public void onDestroy(){
		if (getBackground()!=null) {
			getBackground().setCallback(null);
			setBackgroundDrawable(null);
		}
		wvc = null;
	}
}
