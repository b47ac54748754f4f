package com.minevel.utilities;

/**
 * Lets the host application take over links opened inside the media player
 * (APSMediaPlayer.openURL) that are neither http(s) nor apsplayer:// commands.
 */
public interface APSMediaPlayerActionDelegate {

	/** @return true when the delegate handles this URL, which is then passed to respondTo */
	public boolean canRespondTo(String url);

	public void respondTo(String url);
}
