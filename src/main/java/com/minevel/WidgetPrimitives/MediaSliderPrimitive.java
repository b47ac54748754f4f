/*
 * A seek bar that both shows and controls playback of the shared media player singleton, styled
 * from the string-keyed element map it is built with. The element constructor reads the view id
 * and the fade duration, and initialize then builds the track layers and thumb and registers three
 * local broadcast receivers. The update receiver copies duration, buffered and current positions
 * into the bar, and releasing the thumb seeks the player. The show and hide receivers change alpha
 * and call relayoutView, which resizes, fades and toggles visibility on the UI thread. onDraw
 * wraps the stock drawing in an alpha layer with an optional rounded fill and border, and
 * onDestroy unregisters the receivers and drops the controller.
 */
package com.minevel.WidgetPrimitives;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.android.backport.seekbarwidget.SeekBarBackport;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageReceivedInterface;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.ResizeAnimation;
import com.minevel.media.APSMediaPlayer;
import com.minevel.utilities.GetImageAsync;
import com.makeramen.RoundedImageView;

import java.util.HashMap;

public class MediaSliderPrimitive extends SeekBarBackport {
	/**
	 * Set in initialize only when the "border" value is exactly "yes"; it decides whether onDraw
	 * strokes the outline and whether replaceImage uses the "borderc" color.
	 */
	private boolean border = false;
	/**
	 * Stroke width in pixels; it stays 0 unless border is on, and relayoutView adds it to both
	 * sides of the width.
	 */
	private int borders = 0;
	/**
	 * Corner radius shared by the background fill and the border, read as an integer from "cr".
	 */
	private float cr = 0;
	/**
	 * Created on the first draw and then resized in place each frame, so left and top stay 0.
	 */
	private RectF rectCorner = null;
	private Paint paintCorner;
	private Paint paintBackground;
	public String avi;

	private WidgetViewController wvc;
	private boolean currentOrientationIsLandscape;
	private HashMap<String, Object> element;

	/**
	 * width, height, x and y are in source layout units and are converted by the UtilitiesClass
	 * helpers before use; ad is the show fade length in milliseconds.
	 */
	public int width, height, x, y, ad;
	/**
	 * alpha is the target opacity and oldalpha the opacity that the next fade starts from.
	 */
	public float alpha = 1.0f;
	public float oldalpha = 1.0f;
	public boolean scaleVertically = true, scaleHorizontally = true;
	public String scaleHorizontallyAlignment = "c", scaleVerticallyAlignment = "c";


	public MediaSliderPrimitive(Context context) {
		super(context);
	}

	public MediaSliderPrimitive(HashMap<String, Object> element, WidgetViewController wvc) {
		super(wvc.parentActivity);

		this.element = element;
		this.avi = GenericViewController.getVarValueString(this.element, this.element,"avi","");
		this.wvc = wvc;
		// Snapshot of the orientation, so relayoutView can detect a rotation and reload the image.
		this.currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;

		paintCorner = new Paint();
		paintCorner.setStyle(Paint.Style.STROKE);
		paintCorner.setAntiAlias(true);

		paintBackground = new Paint();
		paintBackground.setStyle(Paint.Style.FILL);
		paintBackground.setAntiAlias(true);

		// animation duration is given in seconds, stored in milliseconds
		this.ad = (int) (GenericViewController.getVarValueFloat(this.element, this.element,"ad", 0.50f) * 1000);
	}

	/**
	 * Draws in three layers inside one alpha layer: the rounded fill underneath, then the stock
	 * track and thumb, then the border on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(rectCorner == null){
			rectCorner = new RectF(0,0,
					this.getMeasuredWidth(),this.getMeasuredHeight());
		} else {
			rectCorner.right = this.getMeasuredWidth();
			rectCorner.bottom = this.getMeasuredHeight();
		}

		// Opacity is scaled to 0–255, e.g. alpha 0.5 gives Math.round(127.5) = 128.
		canvas.saveLayerAlpha(rectCorner, Math.round(this.alpha*255), Canvas.ALL_SAVE_FLAG);

		if(paintBackground.getColor() != Color.TRANSPARENT) {
			canvas.drawRoundRect(rectCorner, cr,cr, paintBackground);
		}

		super.onDraw(canvas);

		if(border && paintCorner.getColor() != Color.TRANSPARENT) {
			canvas.drawRoundRect(rectCorner, cr,cr, paintCorner);
		}

		// Pops the layer saved above and composites it at the chosen opacity; without it the
		// canvas save stack would grow every frame.
		canvas.restore();
	}

	/**
	 * Must run before the view is shown, because it sets border, borders and cr, which onDraw and
	 * relayoutView read. Passing true skips the final replaceImage call.
	 */
	public void initialize(boolean doNotInitialize) {
		border = GenericViewController.getVarValueString(this.element, this.element,"border", "no").equals("yes");
		if(border) {
			borders = GenericViewController.getVarValueInteger(this.element, this.element,"borders", 1);
		}

		// The integer radius is stored as a float for drawRoundRect.
		cr = GenericViewController.getVarValueInteger(this.element, this.element,"cr", 0);

		GradientDrawable background_fill = new GradientDrawable();
		background_fill.setShape(GradientDrawable.RECTANGLE);
		// The track layers use a fixed 50-pixel radius that does not depend on cr.
		background_fill.setCornerRadius(50);

		String totalTrackColor = GenericViewController.getVarValueString(this.element, this.element,"ttc", "ffffff");
		background_fill.setColor(UtilitiesClass.getColorFromString(totalTrackColor));

		GradientDrawable prep_secondary_progress_fill = new GradientDrawable();
		prep_secondary_progress_fill.setShape(GradientDrawable.RECTANGLE);
		prep_secondary_progress_fill.setCornerRadius(50);
		prep_secondary_progress_fill.setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(this.element, this.element,"btc", "cccccc")));
		// Horizontal clipping from the left shows only the fraction of the fill that matches the
		// bar's level for that layer.
		ClipDrawable secondary_progress_fill = new ClipDrawable(prep_secondary_progress_fill, Gravity.LEFT, ClipDrawable.HORIZONTAL);

		GradientDrawable prep_progress_fill = new GradientDrawable();
		prep_progress_fill.setShape(GradientDrawable.RECTANGLE);
		prep_progress_fill.setCornerRadius(50);
		prep_progress_fill.setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(this.element, this.element,"ptc", "ff0000")));
		ClipDrawable progress_fill = new ClipDrawable(prep_progress_fill, Gravity.LEFT, ClipDrawable.HORIZONTAL);

		LayerDrawable  progress = new LayerDrawable(new Drawable[] {
				background_fill, secondary_progress_fill, progress_fill });
		// These ids let the seek bar find the background, buffered and played layers; the array
		// order stacks them bottom to top.
		progress.setId(0, android.R.id.background);
		progress.setId(1, android.R.id.secondaryProgress);
		progress.setId(2, android.R.id.progress);

		GradientDrawable thumb = new GradientDrawable();
		thumb.setShape(GradientDrawable.OVAL);
		// The thumb outline is 1 px in the total track color, or red if the lookup returned null.
		thumb.setStroke(1, (totalTrackColor != null) ? UtilitiesClass.getColorFromString(totalTrackColor) : Color.RED);
		thumb.setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(this.element, this.element,"thc", "cccccc")));
		// 230 of 255, so the thumb is slightly see-through.
		thumb.setAlpha(230);
		// 35 dp converted to pixels, e.g. 70 px at density 2.0; the same size is used to scale an
		// image thumb.
		int size2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, wvc.getResources().getDisplayMetrics());
		thumb.setSize(size2, size2);
		this.setThumbOffset(0);
		this.setThumb(thumb);

		// The optional image keys replace the matching layer with an unclipped bitmap.
		// execute().get() blocks the calling thread until the download finishes, and any failure
		// keeps the colored layer.
		if(element.get("tti")!=null) {
			try {
				Bitmap bitm = new GetImageAsync().execute((String)element.get("tti")).get();
				if (bitm != null) {
					progress.setDrawableByLayerId(android.R.id.background, new BitmapDrawable(wvc.getResources(),bitm));
				}
			} catch (Exception e) {
				// fail silently
			}
		}
		if(element.get("bti")!=null) {
			try {
				Bitmap bitm = new GetImageAsync().execute((String)element.get("bti")).get();
				if (bitm != null) {
					progress.setDrawableByLayerId(android.R.id.secondaryProgress, new BitmapDrawable(wvc.getResources(),bitm));
				}
			} catch (Exception e) {
				// fail silently
			}
		}
		if(element.get("pti")!=null) {
			try {
				Bitmap bitm = new GetImageAsync().execute((String)element.get("pti")).get();
				if (bitm != null) {
					progress.setDrawableByLayerId(android.R.id.progress, new BitmapDrawable(wvc.getResources(),bitm));
				}
			} catch (Exception e) {
				// fail silently
			}
		}
		// Applied after the three swaps, so any bitmap layers are included.
		setProgressDrawable(progress);

		if(element.get("thi")!=null) {
			try {
				Bitmap bitm = new GetImageAsync().execute((String)element.get("thi")).get();
				if (bitm != null) {
					this.setThumb(new BitmapDrawable(wvc.getResources(), Bitmap.createScaledBitmap(bitm, size2, size2, true)));
				}
			} catch (Exception e) {
				// fail silently
			}
		}

		// Seeks only when the thumb is released, using the bar's progress in the same units the
		// update receiver takes from the player.
		this.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seek) {
				APSMediaPlayer.getInstance().seekTo((int) seek.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

			}
		});

		// Each receiver is registered in its own try block, so one failure does not stop the other
		// two.
		try {
			LocalBroadcastManager.getInstance(wvc.parentActivity).registerReceiver(update, new IntentFilter("com.minevel.mp.notifications.update"));
		} catch (Exception e) {
			// fail silently
		}
		try {
			LocalBroadcastManager.getInstance(wvc.parentActivity).registerReceiver(show, new IntentFilter("com.minevel.mp.notifications.controlsdisplayed"));
		} catch (Exception e) {
			// fail silently
		}
		try {
			LocalBroadcastManager.getInstance(wvc.parentActivity).registerReceiver(hide, new IntentFilter("com.minevel.mp.notifications.controlshidden"));
		} catch (Exception e) {
			// fail silently
		}

		if (!doNotInitialize) {
			this.replaceImage();
		}
	}

	/**
	 * Runs only while a controller is attached, because onDestroy clears it, and does all the work
	 * on the UI thread.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void relayoutView(final int duration){
		if(this.wvc != null){
			wvc.parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MediaSliderPrimitive.this.getLayoutParams();
					// Borders on both sides widen the box, e.g. width 100 with borders 2 gives 104
					// before conversion.
					int w = MediaSliderPrimitive.this.width + 2*borders;

					// After a rotation the image is reloaded so the landscape or portrait variant
					// of "i" is used.
					if (currentOrientationIsLandscape!=GlobalSettings.currentOrientationIsLandscape) {
						currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
						replaceImage();
					}

					// With zero duration the layout params are set at once and a zero-length alpha
					// animation applies the new opacity.
					if (duration == 0) {
						params.width = UtilitiesClass.iPhoneXToAndroid(w, MediaSliderPrimitive.this.scaleHorizontally);
						params.leftMargin = UtilitiesClass.iPhoneXToAndroid(MediaSliderPrimitive.this.x, MediaSliderPrimitive.this.scaleHorizontally, MediaSliderPrimitive.this.scaleHorizontallyAlignment);
						params.topMargin = UtilitiesClass.iPhoneYToAndroid(MediaSliderPrimitive.this.y, MediaSliderPrimitive.this.scaleVertically, MediaSliderPrimitive.this.scaleVerticallyAlignment);
						MediaSliderPrimitive.this.setLayoutParams(params);

						AlphaAnimation aa = new AlphaAnimation(MediaSliderPrimitive.this.oldalpha, MediaSliderPrimitive.this.alpha);
						aa.setDuration(0);
						MediaSliderPrimitive.this.startAnimation(aa);
					} else {
						AnimationSet anims = new AnimationSet(true);
						anims.setInterpolator(new LinearInterpolator());

						// Only the width and the margins animate; the height is passed unchanged
						// as both start and end.
						ResizeAnimation ra = new ResizeAnimation(MediaSliderPrimitive.this,
								params.width, params.height, UtilitiesClass.iPhoneXToAndroid(w, MediaSliderPrimitive.this.scaleHorizontally),
								params.height, params.leftMargin, params.topMargin, UtilitiesClass.iPhoneXToAndroid(MediaSliderPrimitive.this.x, MediaSliderPrimitive.this.scaleHorizontally, MediaSliderPrimitive.this.scaleHorizontallyAlignment),
								UtilitiesClass.iPhoneYToAndroid(MediaSliderPrimitive.this.y, MediaSliderPrimitive.this.scaleVertically, MediaSliderPrimitive.this.scaleVerticallyAlignment));
						AlphaAnimation aa = new AlphaAnimation(MediaSliderPrimitive.this.oldalpha, MediaSliderPrimitive.this.alpha);

						anims.addAnimation(ra);
						anims.addAnimation(aa);
						anims.setDuration(duration);
						MediaSliderPrimitive.this.startAnimation(anims);
					}

					// Visibility is set right away, not when the animation ends. A fully
					// transparent bar is GONE and cannot be clicked, and a visible one is
					// clickable only when "td" is "no".
					if (MediaSliderPrimitive.this.alpha == 0.0f) {
						MediaSliderPrimitive.this.setVisibility(View.GONE);
						MediaSliderPrimitive.this.setClickable(false);
					} else {
						MediaSliderPrimitive.this.setVisibility(View.VISIBLE);
						if(GenericViewController.getVarValueString(MediaSliderPrimitive.this.element, MediaSliderPrimitive.this.element,"td", "no").equals("no")) {
							MediaSliderPrimitive.this.setClickable(true);
						} else {
							MediaSliderPrimitive.this.setClickable(false);
						}
					}

					MediaSliderPrimitive.this.invalidate();
				}
			});
		}
	}

	/**
	 * Applies colors and requests the image under "i". The view tag holds the last requested URL
	 * so the same image is not fetched again.
	 */
	public void replaceImage() {
		String bc = GenericViewController.getVarValueString(this.element, this.element,"bc", "transparent");
		if(border) {
			paintCorner.setStrokeWidth(borders);
			paintCorner.setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(this.element, this.element,"borderc", "000000")));
		} else {
			// Without a border the outline uses the background color.
			paintCorner.setColor(UtilitiesClass.getColorFromString(bc));
		}
		paintBackground.setColor(UtilitiesClass.getColorFromString(bc));

		String selectedImage = GenericViewController.getVarValueStringLandscape(this.element, this.element, "i",null);
		if (selectedImage!=null) {
			if ((this.getTag() == null) || ((this.getTag() != null) && !((String)this.getTag()).equals(selectedImage))) {
				ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
				imgreq.aviOfView = wvc.avi;
				// The requested size is set only when both dimensions are nonzero.
				if (width != 0 && height != 0) {
					imgreq.width = UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally);
					imgreq.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
				}
				imgreq.url = selectedImage;
				imgreq.imageView = new RoundedImageView(wvc.parentActivity);
				imgreq.labelPrimitive = true;
				imgreq.radius = GenericViewController.getVarValueInteger(this.element, this.element,"cr", 0);
				// Cap insets are used only when both are nonzero; otherwise the content mode is
				// read, defaulting to "stf".
				if ((GenericViewController.getVarValueInteger(this.element, this.element,"ilc", 0) != 0) && (GenericViewController.getVarValueInteger(this.element, this.element,"itc", 0) != 0)) {
					imgreq.leftCap = GenericViewController.getVarValueInteger(this.element, this.element,"ilc", 0);
					imgreq.topCap = GenericViewController.getVarValueInteger(this.element, this.element,"itc", 0);
				} else {
					imgreq.contentMode = GenericViewController.getVarValueString(this.element, this.element,"icm","stf");
				}
				imgreq.imageReceivedInterface = new ImageReceivedInterface() {

					public void result(ImageManager.ImageRequest imgreq, Bitmap bitmapImageAsIs, Bitmap bitmapImageResizedWithRadius) {
						// Only the unmodified bitmap becomes the background; the rounded version
						// is ignored.
						setBackgroundDrawable(new	BitmapDrawable(getResources(), bitmapImageAsIs	));
					}
				};

				wvc.imgsToLoad.put(imgreq.imageView, imgreq);

				ImageManager.getInstance().getImage(imgreq);
				// The tag is set as soon as the request is made, before the image arrives, so a
				// repeat call with the same URL does nothing.
				this.setTag(selectedImage);
			}
		} else {
			// With no image, the old background's callback is detached, the background is cleared
			// and the tag is reset so a later URL will load.
			if (this.getBackground() != null) {
				this.getBackground().setCallback(null);
				setBackgroundDrawable(null);
			}
			this.setTag(null);
		}

		// Same clickability rule as relayoutView, so both paths agree.
		if(this.alpha != 0.0f && GenericViewController.getVarValueString(this.element, this.element,"td", "no").equals("no")) {
			this.setClickable(true);
		} else {
			this.setClickable(false);
		}

		// Can be called from any thread.
		this.postInvalidate();
	}

	/**
	 * Returns the unconverted layout height.
	 */
	public int contentHeight(){
		return this.height;
	}

	/**
	 * Clearing the tag makes the next replaceImage request the image again.
	 */
	public void recycleImages() {
		if (this.getBackground() != null) {
			this.getBackground().setCallback(null);
			setBackgroundDrawable(null);
		}
		this.setTag(null);
	}

	/**
	 * Unregisters each receiver separately, then drops the controller so later relayoutView calls
	 * do nothing.
	 */
	public void onDestroy(){
		if (this.getBackground() != null) {
			this.getBackground().setCallback(null);
			setBackgroundDrawable(null);
		}

		try {
			LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(update);
		} catch (Exception e) {
			// fail silently
		}
		try {
			LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(show);
		} catch (Exception e) {
			// fail silently
		}
		try {
			LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(hide);
		} catch (Exception e) {
			// fail silently
		}

		this.wvc = null;
	}

	/**
	 * The maximum is set first, so the buffered amount is computed against the new length and the
	 * progress is clamped to it.
	 */
	private BroadcastReceiver update = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setMax(APSMediaPlayer.getInstance().duration());
			setSecondaryProgress(APSMediaPlayer.getInstance().playableDuration(getMax()));
			setProgress(APSMediaPlayer.getInstance().currentPlaybackTime());
		}
	};

	/**
	 * Fades in over ad milliseconds, starting from whatever opacity the bar had.
	 */
	private BroadcastReceiver show = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MediaSliderPrimitive.this.oldalpha = MediaSliderPrimitive.this.alpha;
			MediaSliderPrimitive.this.alpha = 1.0f;
			MediaSliderPrimitive.this.updateAlphaToElement(MediaSliderPrimitive.this.alpha);
			MediaSliderPrimitive.this.relayoutView(MediaSliderPrimitive.this.ad);
		}
	};

	/**
	 * Hides at once, with zero duration.
	 */
	private BroadcastReceiver hide = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MediaSliderPrimitive.this.oldalpha = MediaSliderPrimitive.this.alpha;
			MediaSliderPrimitive.this.alpha = 0.0f;
			MediaSliderPrimitive.this.updateAlphaToElement(MediaSliderPrimitive.this.alpha);
			MediaSliderPrimitive.this.relayoutView(0);
		}
	};

	/**
	 * Writes the same string, e.g. "0.0", under all four alpha keys, so later reads of the element
	 * see the current opacity whichever key they use.
	 */
	public void updateAlphaToElement(float alpha) {
		this.element.put("alpha", String.valueOf(alpha));
		this.element.put("lalpha", String.valueOf(alpha));
		this.element.put("padalpha", String.valueOf(alpha));
		this.element.put("padlalpha", String.valueOf(alpha));
	}
}
