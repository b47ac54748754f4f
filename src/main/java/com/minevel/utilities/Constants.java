package com.minevel.utilities;

import android.view.Display;

/**
 * Device facts the media player records in APSMediaPlayer.init, read by VPUtilities and the player.
 */
public class Constants {

	/** From the isTablet resource. */
	public static boolean deviceIsTablet = false;
	/** Whether the host shows the status bar; restored when the player leaves fullscreen. */
	public static boolean statusBarDefaultState = true;
	public static Display display = null;
	/** In pixels, 0 when unknown. */
	public static int statusBarHeight = 0;
	/** In pixels, 0 when unknown. */
	public static int navigationBarHeight = 0;
}
