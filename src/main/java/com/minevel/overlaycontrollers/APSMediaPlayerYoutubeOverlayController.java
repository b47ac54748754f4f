package com.minevel.overlaycontrollers;

import android.net.Uri;

import java.util.Locale;

/**
 * Plays a YouTube video (overlay parameter aps_youtube_url: a watch, youtu.be, embed or shorts
 * link) for a unit without a url.
 * <p>
 * YouTube is an outside service and is not rebuilt here: the overlay shows YouTube's own
 * embedded player (the IFrame Player API page, loaded from youtube.com) in a WebView and only
 * relays its state and the player's commands (see APSMediaPlayerWebMediaOverlayController).
 */
public class APSMediaPlayerYoutubeOverlayController extends APSMediaPlayerWebMediaOverlayController {

	public APSMediaPlayerYoutubeOverlayController() {
	}

	@Override
	protected String mediaURLParameter() {
		return "aps_youtube_url";
	}

	@Override
	protected String baseURL() {
		return "https://www.youtube.com";
	}

	/** The video id of a YouTube link, or null. */
	static String videoIdentifier(String url) {
		if (url == null) return null;
		Uri uri = Uri.parse(url.trim());
		String host = (uri.getHost() != null) ? uri.getHost().toLowerCase(Locale.US) : "";
		String id = null;
		if (host.endsWith("youtu.be")) {
			id = uri.getLastPathSegment();
		}
		else if (host.contains("youtube")) {
			try {
				id = uri.getQueryParameter("v");
			}
			catch (UnsupportedOperationException e) {
				id = null;
			}
			if (id == null) {
				java.util.List<String> segments = uri.getPathSegments();
				for (int i = 0; i + 1 < segments.size(); i++) {
					String segment = segments.get(i);
					if (segment.equals("embed") || segment.equals("v") || segment.equals("shorts") || segment.equals("live")) {
						id = segments.get(i + 1);
						break;
					}
				}
			}
		}
		if (id == null || !id.matches("[A-Za-z0-9_-]+")) return null;
		return id;
	}

	@Override
	protected String embedPage(String mediaURL) {
		String id = videoIdentifier(mediaURL);
		if (id == null) return null;
		return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
				+ "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden;}#player{width:100%;height:100%;}</style>"
				+ "</head><body><div id=\"player\"></div>"
				+ "<script src=\"https://www.youtube.com/iframe_api\"></script>"
				+ "<script>"
				+ "var player;"
				+ "function onYouTubeIframeAPIReady(){"
				+ " player=new YT.Player('player',{width:'100%',height:'100%',videoId:'" + id + "',"
				+ "  playerVars:{playsinline:1,controls:0,autoplay:0,rel:0,modestbranding:1},"
				+ "  events:{"
				+ "   onReady:function(){APSBridge.onReady(player.getDuration());},"
				+ "   onStateChange:function(e){"
				+ "    if(e.data==YT.PlayerState.PLAYING){APSBridge.onReady(player.getDuration());APSBridge.onState('playing');}"
				+ "    else if(e.data==YT.PlayerState.PAUSED){APSBridge.onState('paused');}"
				+ "    else if(e.data==YT.PlayerState.BUFFERING){APSBridge.onState('buffering');}"
				+ "    else if(e.data==YT.PlayerState.ENDED){APSBridge.onState('ended');}"
				+ "   },"
				+ "   onError:function(e){APSBridge.onError('YouTube error '+e.data);}"
				+ "  }});"
				+ " setInterval(function(){"
				+ "  if(player&&player.getCurrentTime){"
				+ "   APSBridge.onTime(player.getCurrentTime(),player.getDuration());"
				+ "   APSBridge.onLoaded(player.getVideoLoadedFraction());"
				+ "  }},500);"
				+ "}"
				+ "</script></body></html>";
	}

	@Override
	protected String playScript() {
		return "player.playVideo();";
	}

	@Override
	protected String pauseScript() {
		return "player.pauseVideo();";
	}

	@Override
	protected String seekScript(double seconds) {
		return "player.seekTo(" + String.format(Locale.US, "%.3f", seconds) + ",true);";
	}

	@Override
	protected String stopScript() {
		return "player.stopVideo();";
	}
}
