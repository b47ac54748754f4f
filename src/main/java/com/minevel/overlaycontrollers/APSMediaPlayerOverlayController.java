package com.minevel.overlaycontrollers;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minevel.hub.KRAdapter;
import com.minevel.media.APSMediaOverlay;
import com.minevel.media.APSMediaPlayer;
import com.minevel.utilities.VPUtilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Common part of the overlay controllers. The player finds a controller through the hub (a new
 * instance per overlay) and drives it by reflection, in this order: setParentOverlay,
 * startWithParameters, init, getView / addViewToContainer, then update every second until the
 * overlay's end point, fullscreenToggled, stop and onDestroy.
 * <p>
 * getAlpha is the controller's own visibility: it drops to 0 when the overlay is dismissed (its
 * close button), and the player then removes the overlay (shouldBeRemoved is set too).
 * <p>
 * This class deliberately has none of the playback methods (play, pause, playbackState,
 * currentPlaybackTime, duration, playableDuration, setCurrentPlaybackTime): the player asks the
 * first displayed overlay that has them, and only overlays that host media may answer.
 */
public abstract class APSMediaPlayerOverlayController implements KRAdapter {

	/** The main thread's handler (the bridge of the web players and the removal check post to it). */
	protected static final Handler kMainHandler = new Handler(Looper.getMainLooper());

	/** The controller of each overlay view on screen, for kRemovalWatcher. */
	private static final HashMap<View, APSMediaPlayerOverlayController> kControllersByView = new HashMap<View, APSMediaPlayerOverlayController>();

	/**
	 * Set on the containers the overlay views go in. When a unit ends the player only empties its
	 * overlay container, without calling onDestroy; an overlay view taken out of its container
	 * (and not put back by the time the message is handled) has its controller destroyed here.
	 */
	private static final ViewGroup.OnHierarchyChangeListener kRemovalWatcher = new ViewGroup.OnHierarchyChangeListener() {
		@Override
		public void onChildViewAdded(View parent, View child) {
		}

		@Override
		public void onChildViewRemoved(View parent, final View child) {
			final APSMediaPlayerOverlayController controller;
			synchronized (kControllersByView) {
				controller = kControllersByView.get(child);
			}
			if (controller == null) return;
			kMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (child.getParent() == null && controller.view == child) controller.onDestroy();
				}
			});
		}
	};

	protected APSMediaOverlay overlay;
	protected HashMap<String, Object> parameters = new HashMap<String, Object>();
	protected Context context;
	protected View view;
	protected float alpha = 1.0f;
	/** Size the player gives the overlay, in points. */
	protected int viewWidth;
	protected int viewHeight;
	/** Last values of update, in milliseconds. */
	protected int lastDuration;
	protected int lastPosition;
	protected boolean fullscreen;

	public APSMediaPlayerOverlayController() {
	}

	public void setParentOverlay(APSMediaOverlay overlay) {
		this.overlay = overlay;
	}

	public void startWithParameters(HashMap<String, Object> parameters) {
		this.parameters = (parameters != null) ? new HashMap<String, Object>(parameters) : new HashMap<String, Object>();
		viewWidth = intParameter("viewWidth", 0);
		viewHeight = intParameter("viewHeight", 0);
	}

	public void init(Context context) {
		this.context = context;
		this.fullscreen = player().isFullscreen();
		this.view = createView(context);
	}

	/** Builds the overlay's view; called once from init. */
	protected abstract View createView(Context context);

	public View getView() {
		return view;
	}

	public float getAlpha() {
		return alpha;
	}

	public void addViewToContainer(ViewGroup container) {
		if (view == null || container == null) return;
		if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
		synchronized (kControllersByView) {
			kControllersByView.put(view, this);
		}
		container.setOnHierarchyChangeListener(kRemovalWatcher);
		container.addView(view);
	}

	public void update(int duration, int position) {
		lastDuration = duration;
		lastPosition = position;
	}

	public void fullscreenToggled() {
		fullscreen = player().isFullscreen();
	}

	/** Ends whatever the overlay runs (loading, playback); overlays with nothing running keep this. */
	public void stop() {
	}

	/** The overlay is gone for good; may be called more than once. */
	public void onDestroy() {
		stop();
		if (view != null) {
			synchronized (kControllersByView) {
				kControllersByView.remove(view);
			}
		}
		view = null;
	}

	// ------------------------------------------------------------------------------------------
	// helpers for the controllers

	protected APSMediaPlayer player() {
		return APSMediaPlayer.getInstance();
	}

	/** Hides the overlay for good; the player removes it on its next tick. */
	protected void dismiss() {
		alpha = 0;
		if (overlay != null) {
			overlay.shouldBeRemoved = true;
			player().trackforEvent(overlay.trackingURLs.get("close"), "close for non-linear", "close");
		}
		if (view != null) {
			view.clearAnimation();
			view.setVisibility(View.INVISIBLE);
		}
		stop();
	}

	/** A small "x" button that dismisses the overlay, for the closable overlays. */
	protected TextView closeButton(Context context) {
		TextView close = new TextView(context);
		close.setText("\u00D7");
		close.setTextColor(Color.WHITE);
		close.setGravity(Gravity.CENTER);
		close.setTextSize(TypedValue.COMPLEX_UNIT_PX, points(14));
		close.setBackgroundColor(0xA0000000);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return close;
	}

	/** Pings the click tracking URLs and opens url through the player (web page, apsplayer:// command or app action). */
	protected void click(String url) {
		ArrayList<String> tracking = stringListParameter("aps_click_tracking");
		if (!tracking.isEmpty()) player().trackforEvent(tracking, "click", "click");
		if (url != null && url.length() > 0) player().openURL(url);
	}

	protected String stringParameter(String key, String defaultValue) {
		Object value = parameters.get(key);
		return (value != null) ? value.toString() : defaultValue;
	}

	protected int intParameter(String key, int defaultValue) {
		Object value = parameters.get(key);
		if (value instanceof Number) return ((Number) value).intValue();
		if (value != null) {
			try {
				return (int) Double.parseDouble(value.toString().trim());
			}
			catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	protected float floatParameter(String key, float defaultValue) {
		Object value = parameters.get(key);
		if (value instanceof Number) return ((Number) value).floatValue();
		if (value != null) {
			try {
				return Float.parseFloat(value.toString().trim());
			}
			catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	protected boolean booleanParameter(String key, boolean defaultValue) {
		Object value = parameters.get(key);
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return ((Number) value).intValue() != 0;
		if (value != null) {
			String s = value.toString().trim();
			return s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true") || s.equals("1");
		}
		return defaultValue;
	}

	/** A list of strings from a list parameter or a single string. */
	protected ArrayList<String> stringListParameter(String key) {
		ArrayList<String> result = new ArrayList<String>();
		Object value = parameters.get(key);
		if (value instanceof Iterable) {
			for (Object item : (Iterable<?>) value) {
				if (item != null && item.toString().length() > 0) result.add(item.toString());
			}
		}
		else if (value != null && value.toString().length() > 0) {
			result.add(value.toString());
		}
		return result;
	}

	/** A colour from an int, "#RRGGBB", "#AARRGGBB" or the same without "#". */
	protected int colorParameter(String key, int defaultValue) {
		Object value = parameters.get(key);
		if (value instanceof Number) return ((Number) value).intValue();
		if (value != null) {
			String s = value.toString().trim();
			if (!s.startsWith("#")) s = "#" + s;
			try {
				return Color.parseColor(s);
			}
			catch (IllegalArgumentException e) {
			}
		}
		return defaultValue;
	}

	/** A size in points as pixels (vertical scale, used for text and small controls). */
	protected int points(float value) {
		return Math.max(1, VPUtilities.iPhoneYToAndroid(Math.round(value)));
	}
}
