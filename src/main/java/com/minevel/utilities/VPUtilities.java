package com.minevel.utilities;

import android.graphics.Point;

/**
 * Screen geometry for the media player.
 * <p>
 * Overlay sizes and offsets are given in iPhone points. {@link #getWidth()} and
 * {@link #getHeight()} give the size of the screen in those points (320 x 480 on a phone in
 * portrait, 768 x 1024 on a tablet, swapped in landscape, less the 20-point status bar when it is
 * shown), so that "50%" of the width is 160 points on a phone. {@link #iPhoneXToAndroid(int)} and
 * {@link #iPhoneYToAndroid(int)} turn points into pixels of the real screen, whose size
 * {@link #getScreenWidth()} and {@link #getScreenHeight()} give.
 * <p>
 * Until APSMediaPlayer.init has stored the display in {@link Constants}, the conversions leave
 * values unchanged.
 */
public class VPUtilities {

	private static final int kStatusBarPoints = 20;

	/** Screen width in pixels, 0 while no display is known. */
	public static int getScreenWidth() {
		if (Constants.display == null) return 0;
		Point size = new Point();
		Constants.display.getSize(size);
		return size.x;
	}

	/** Usable screen height in pixels (without the status bar while it is shown), 0 while no display is known. */
	public static int getScreenHeight() {
		if (Constants.display == null) return 0;
		Point size = new Point();
		Constants.display.getSize(size);
		int height = size.y;
		if (Constants.statusBarDefaultState) height -= Constants.statusBarHeight;
		return height;
	}

	public static boolean isLandscape() {
		if (Constants.display == null) return false;
		Point size = new Point();
		Constants.display.getSize(size);
		return size.x > size.y;
	}

	/** Screen width in iPhone points. */
	public static int getWidth() {
		if (isLandscape()) return Constants.deviceIsTablet ? 1024 : 480;
		return Constants.deviceIsTablet ? 768 : 320;
	}

	/** Usable screen height in iPhone points. */
	public static int getHeight() {
		int height;
		if (isLandscape()) height = Constants.deviceIsTablet ? 768 : 320;
		else height = Constants.deviceIsTablet ? 1024 : 480;
		if (Constants.statusBarDefaultState) height -= kStatusBarPoints;
		return height;
	}

	/** Points to pixels along the width; for example 160 on a 720-pixel phone in portrait gives 360. */
	public static int iPhoneXToAndroid(int x) {
		int screenWidth = getScreenWidth();
		if (screenWidth <= 0) return x;
		return Math.round((float) x * screenWidth / getWidth());
	}

	/** Points to pixels along the height. */
	public static int iPhoneYToAndroid(int y) {
		int screenHeight = getScreenHeight();
		if (screenHeight <= 0) return y;
		return Math.round((float) y * screenHeight / getHeight());
	}
}
