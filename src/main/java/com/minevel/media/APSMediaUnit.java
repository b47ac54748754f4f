package com.minevel.media;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One item of the player's queue: a media file (url) with its tracking URLs, how its controls
 * are shown, and the overlays displayed during its playback.
 * <p>
 * A unit without url is played by its overlays (for example a YouTube overlay); a unit with
 * neither url nor overlays is an empty break whose "launch" and "finish" URLs are pinged.
 * <p>
 * buffet holds the fallback units (the VAST 3 "ad buffet"): when this unit fails to play, the
 * player plays the first of them instead and removes it from the list.
 */
public class APSMediaUnit extends APSMediaTrackableObject {

	public enum APSMediaControlsDisplay {
		APSMediaControlsDisplayNone,
		APSMediaControlsDisplayTop,
		APSMediaControlsDisplayBottom
	}

	public String url;
	public APSMediaControlsDisplay controlsDisplay;
	/** Parameters of the controls overlay (for example "aps_controls_components"); may be null. */
	public HashMap<String, Object> controlsParameters;
	public boolean pinchToFullscreen;
	/** Enables the player's log while this unit is current. */
	public boolean debug;
	public boolean shouldAutoplay;
	/** Where playback starts, in milliseconds. */
	public int initialPlaybackTime;
	public ArrayList<APSMediaUnit> buffet;

	private ArrayList<APSMediaOverlay> _overlays;

	public APSMediaUnit() {
		super();
		this.controlsDisplay = APSMediaControlsDisplay.APSMediaControlsDisplayBottom;
		this.shouldAutoplay = true;
		this.pinchToFullscreen = false;
		this.debug = false;
		this.initialPlaybackTime = 0;
		this.buffet = new ArrayList<APSMediaUnit>();
		this._overlays = new ArrayList<APSMediaOverlay>();
	}

	/** The unit's own list (changes to it change the unit). */
	public ArrayList<APSMediaOverlay> overlays() {
		return _overlays;
	}

	public void addOverlay(APSMediaOverlay overlay) {
		if (overlay == null) return;
		overlay.parentUnit = this;
		_overlays.add(overlay);
	}

	public void clearOverlays() {
		_overlays.clear();
	}

	public void setOverlays(ArrayList<APSMediaOverlay> overlays) {
		_overlays = new ArrayList<APSMediaOverlay>();
		if (overlays == null) return;
		for (APSMediaOverlay overlay : overlays) {
			addOverlay(overlay);
		}
	}

	/**
	 * A copy with the same url, flags, start time and controls settings. Like
	 * APSMediaOverlay.copyWithZone the copy is shallow: the tracking map, controls parameters,
	 * buffet and overlay lists are new containers holding the same entries.
	 */
	public APSMediaUnit copyWithZone() {
		APSMediaUnit copy = new APSMediaUnit();
		copy.url = this.url;
		copy.controlsDisplay = this.controlsDisplay;
		if (this.controlsParameters != null) copy.controlsParameters = new HashMap<String, Object>(this.controlsParameters);
		copy.pinchToFullscreen = this.pinchToFullscreen;
		copy.debug = this.debug;
		copy.shouldAutoplay = this.shouldAutoplay;
		copy.initialPlaybackTime = this.initialPlaybackTime;
		if (this.trackingURLs != null) copy.trackingURLs = new HashMap<String, ArrayList<String>>(this.trackingURLs);
		if (this.buffet != null) copy.buffet = new ArrayList<APSMediaUnit>(this.buffet);
		copy._overlays = new ArrayList<APSMediaOverlay>(this._overlays);
		return copy;
	}
}
