package com.minevel.media;

import java.util.HashMap;

/**
 * Class representing any arbitrary overlay on top of the video content.
 *<br>
 * The overlay holds its position and size, the parameters of its implementation,
 * as well as the start/end points during main video content playback, during
 * which the overlay would be displayed.
 *<p>
 * <b>Note:</b> the start point can be either in seconds like '10' or in percents
 * of the main video duration like '50%'. The end point can be in percents like '50%',
 * an absolute point in seconds like '10', or a duration in seconds relative to the
 * start point, preceded by the '+' symbol.
 *<br>
 * It is the responsibility of the setter of these values to properly parse/set the
 * appropriate data fields.
 **/

public class APSMediaOverlay extends APSMediaTrackableObject implements Cloneable {

    public enum APSMediaOverlayPosition {
        kAPSMediaOverlayPositionFullscreen,
        kAPSMediaOverlayPositionBottomLeft,
        kAPSMediaOverlayPositionBottomRight,
        kAPSMediaOverlayPositionTopLeft,
        kAPSMediaOverlayPositionTopRight,
        kAPSMediaOverlayPositionTop,
        kAPSMediaOverlayPositionBottom,
        kAPSMediaOverlayPositionLeft,
        kAPSMediaOverlayPositionRight,
        kAPSMediaOverlayPositionUnspecified
    }

    public String type;
    public HashMap<String, Object> parameters; // parameters of overlay implementation
    public APSMediaOverlayPosition position;
    public int zIndex;
    public String width;
    public String height;
    public String absoluteOffsetX;
    public String absoluteOffsetY;
    public float fadeInDuration;
    public float repeatAfter;
    public boolean shouldBeRemoved;
    public APSMediaUnit parentUnit;

    public Object controller; // place to store overlay controllers

    private boolean _relativeStartPoint;
    private boolean _relativeEndPoint;
    private boolean _absoluteDuration;

    private int _startPoint;
    private int _endPoint;
    // Seconds a repeat has moved a percentage point by, added once the point is converted.
    private int _startShift;
    private int _endShift;

    public APSMediaOverlay() {
        // set some default values for the overlay
        this.repeatAfter = -1;
        this._startPoint = 0;
        this._endPoint = 100;
        this._relativeEndPoint = true;

        this.position = APSMediaOverlayPosition.kAPSMediaOverlayPositionBottom;
        this.width = "100%";
        this.height = "20%";

        this.shouldBeRemoved = false;
    }

    public void setStartPoint(String startPoint) {
        // Throws NumberFormatException if the text is not an integer once the percent sign is
        // removed, for example "10.5%".
        if (startPoint.contains("%")) {
            this._startPoint = Integer.parseInt(startPoint.replace("%", ""));
            this._relativeStartPoint = true;
        }
        // assume absolute start point (in seconds)
        else {
            this._startPoint = Integer.parseInt(startPoint);
            this._relativeStartPoint = false;
        }
    }

    public void setEndPoint(String endPoint) {
        // The percent check comes first, so "+50%" is read as 50 percent, not a duration.
        if (endPoint.contains("%")) {
            this._endPoint = Integer.parseInt(endPoint.replace("%", ""));
            this._relativeEndPoint = true;
            this._absoluteDuration = false;
        }
        // absolute duration for the overlay (in seconds)
        else if (endPoint.contains("+")) {
            this._endPoint = Integer.parseInt(endPoint.replace("+", ""));
            this._relativeEndPoint = false;
            this._absoluteDuration = true;
        }
        // absolute endpoint within the main video content (in seconds)
        else {
            this._endPoint = Integer.parseInt(endPoint);
            this._relativeEndPoint = false;
            this._absoluteDuration = false;
        }
    }

    public int startPoint() {
        return _startPoint;
    }

    public int endPoint() {
        return _endPoint;
    }

    public void incrementStartAndEndPointsWithInterval(float duration) {
        // Compound assignment truncates the float sum back to int: 10 plus 2.7 gives 12. A
        // percentage point not yet converted is moved once it is, and a "+N" end follows its start.
        if (_relativeStartPoint) this._startShift += duration;
        else this._startPoint += duration;
        if (_relativeEndPoint) this._endShift += duration;
        else if (!_absoluteDuration) this._endPoint += duration;
    }

    public void adjustRelativeToDuration(int duration) {
        // Converts every pending form, in the order start, end, duration (the player calls this
        // once per unit). Example: start "50%" with duration 90 becomes floor(50*90/100) = 45 seconds.
        if (_relativeStartPoint) {
            this._relativeStartPoint = false;
            this._startPoint = (int) Math.floor(this._startPoint * (double)duration / 100) + _startShift;
        }
        if (_relativeEndPoint) {
            this._relativeEndPoint = false;
            this._endPoint = (int) Math.floor(this._endPoint * (double)duration / 100) + _endShift;
        } else if (_absoluteDuration) {
            this._absoluteDuration = false;
            this._endPoint = _startPoint + this._endPoint;
        }
    }

    public APSMediaOverlay copyWithZone() {
        APSMediaOverlay copy = new APSMediaOverlay();
        // type and parameters must be non-null here, or these copies throw NullPointerException.
        // Both map copies are shallow, so the tracking lists are shared.
        copy.type = new String(this.type);
        copy.parameters = new HashMap<>(this.parameters);
        copy.position = this.position;
        copy.zIndex = this.zIndex;
        copy.width = this.width;
        copy.height = this.height;
        copy.absoluteOffsetX = this.absoluteOffsetX;
        copy.absoluteOffsetY = this.absoluteOffsetY;
        copy.fadeInDuration = this.fadeInDuration;
        if (this.trackingURLs!=null) {
            copy.trackingURLs = new HashMap<>(this.trackingURLs);
        }
        copy.repeatAfter = this.repeatAfter;
        // parentUnit, controller and shouldBeRemoved are not copied; the copy keeps its
        // constructor defaults.
        copy.setStartPoint(Integer.toString(this._startPoint));
        copy.setEndPoint(Integer.toString(this._endPoint));
        copy._relativeStartPoint = this._relativeStartPoint;
        copy._relativeEndPoint = this._relativeEndPoint;
        copy._absoluteDuration = this._absoluteDuration;
        copy._startShift = this._startShift;
        copy._endShift = this._endShift;
        return copy;
    }
}
