package com.minevel.overlaycontrollers;

import android.net.Uri;

import java.util.List;
import java.util.Locale;

/**
 * Plays a Vimeo video (overlay parameter aps_vimeo_url: a vimeo.com or player.vimeo.com link)
 * for a unit without a url.
 * <p>
 * Vimeo is an outside service and is not rebuilt here: the overlay shows Vimeo's own embedded
 * player (player.vimeo.com with its player.js API, loaded from Vimeo) in a WebView and only relays
 * its state and the player's commands (see APSMediaPlayerWebMediaOverlayController).
 */
public class APSMediaPlayerVimeoOverlayController extends APSMediaPlayerWebMediaOverlayController {

	public APSMediaPlayerVimeoOverlayController() {
	}

	@Override
	protected String mediaURLParameter() {
		return "aps_vimeo_url";
	}

	@Override
	protected String baseURL() {
		return "https://player.vimeo.com";
	}

	/** The numeric video id of a Vimeo link (the last all-digit path segment), or null. */
	static String videoIdentifier(String url) {
		if (url == null) return null;
		Uri uri = Uri.parse(url.trim());
		String host = (uri.getHost() != null) ? uri.getHost().toLowerCase(Locale.US) : "";
		if (!host.contains("vimeo")) return null;
		List<String> segments = uri.getPathSegments();
		for (int i = segments.size() - 1; i >= 0; i--) {
			if (segments.get(i).matches("[0-9]+")) return segments.get(i);
		}
		return null;
	}

	@Override
	protected String embedPage(String mediaURL) {
		String id = videoIdentifier(mediaURL);
		if (id == null) return null;
		return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
				+ "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden;}iframe{width:100%;height:100%;border:0;}</style>"
				+ "</head><body>"
				+ "<iframe id=\"player\" src=\"https://player.vimeo.com/video/" + id + "?autoplay=0&controls=0&playsinline=1\" allow=\"autoplay; fullscreen\"></iframe>"
				+ "<script src=\"https://player.vimeo.com/api/player.js\"></script>"
				+ "<script>"
				+ "var player=new Vimeo.Player(document.getElementById('player'));"
				+ "player.ready().then(function(){player.getDuration().then(function(d){APSBridge.onReady(d);});});"
				+ "player.on('play',function(){APSBridge.onState('playing');});"
				+ "player.on('pause',function(){APSBridge.onState('paused');});"
				+ "player.on('bufferstart',function(){APSBridge.onState('buffering');});"
				+ "player.on('ended',function(){APSBridge.onState('ended');});"
				+ "player.on('timeupdate',function(d){APSBridge.onTime(d.seconds,d.duration);});"
				+ "player.on('progress',function(d){APSBridge.onLoaded(d.percent);});"
				+ "player.on('error',function(e){APSBridge.onError('Vimeo error '+e.name);});"
				+ "</script></body></html>";
	}

	@Override
	protected String playScript() {
		return "player.play();";
	}

	@Override
	protected String pauseScript() {
		return "player.pause();";
	}

	@Override
	protected String seekScript(double seconds) {
		return "player.setCurrentTime(" + String.format(Locale.US, "%.3f", seconds) + ");";
	}

	@Override
	protected String stopScript() {
		return "player.unload();";
	}
}
