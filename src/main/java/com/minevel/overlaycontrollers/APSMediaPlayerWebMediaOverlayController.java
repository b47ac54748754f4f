package com.minevel.overlaycontrollers;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minevel.media.APSMediaPlayer;

/**
 * Common part of the overlays that host an outside web video player (YouTube, Vimeo) in a
 * WebView. The services themselves are not rebuilt here: the page is the service's own embedded
 * player, loaded from the service, and this class only drives it and reports its state.
 * <p>
 * These overlays play units without a url, so the media player forwards play, pause, stop and
 * seeking to them and reads playbackState, currentPlaybackTime, duration and playableDuration
 * from them. The page reports through the "APSBridge" JavaScript object: onReady(duration) makes
 * the unit playable (APSMediaPlayer.loadStatePlayable, which starts playback and the player's
 * timer), onState("playing" | "paused" | "buffering" | "ended"), onTime(seconds, duration),
 * onLoaded(fraction) and onError(message). An ended video moves the queue on; an error ends the
 * unit as a playback error.
 * <p>
 * When the overlay is gone (onDestroy, also when the unit ends and the view loses its parent) the
 * web player is stopped and the WebView released.
 */
public abstract class APSMediaPlayerWebMediaOverlayController extends APSMediaPlayerOverlayController {

	private static final String kBridgeName = "APSBridge";

	protected WebView webView;

	private volatile APSMediaPlayer.MPMoviePlaybackState _state = APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackStopped;
	private volatile double _position;
	private volatile double _duration;
	private volatile double _loaded;
	private boolean _ready;
	private boolean _finished;
	private boolean _wasPaused;

	/** The key of the overlay parameter holding the video's page URL. */
	protected abstract String mediaURLParameter();

	/** The embedding page for the video at mediaURL, or null when the URL names no video. */
	protected abstract String embedPage(String mediaURL);

	/** The base URL the embedding page is loaded with (the service's origin). */
	protected abstract String baseURL();

	/** JavaScript statements that start, pause, seek (seconds) and stop the embedded player. */
	protected abstract String playScript();

	protected abstract String pauseScript();

	protected abstract String seekScript(double seconds);

	protected abstract String stopScript();

	@Override
	protected View createView(Context context) {
		webView = new WebView(context);
		webView.setBackgroundColor(Color.BLACK);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) settings.setMediaPlaybackRequiresUserGesture(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// links out of the embedded player (the service's logo, related videos) open outside it
				player().openURL(url);
				return true;
			}
		});
		webView.addJavascriptInterface(new Bridge(), kBridgeName);
		String mediaURL = stringParameter(mediaURLParameter(), null);
		String page = (mediaURL != null) ? embedPage(mediaURL) : null;
		if (page == null) {
			android.util.Log.w("VastPlayer", "no video in " + mediaURL);
			kMainHandler.post(new Runnable() {
				@Override
				public void run() {
					failed();
				}
			});
		}
		else {
			webView.loadDataWithBaseURL(baseURL(), page, "text/html", "utf-8", null);
		}
		return webView;
	}

	@Override
	public void addViewToContainer(ViewGroup container) {
		super.addViewToContainer(container);
		if (webView != null) webView.onResume();
	}

	// ------------------------------------------------------------------------------------------
	// playback, asked by the player for units without a url

	public void play() {
		runScript(playScript());
	}

	public void pause() {
		runScript(pauseScript());
	}

	public APSMediaPlayer.MPMoviePlaybackState playbackState() {
		return _state;
	}

	/** In milliseconds. */
	public int currentPlaybackTime() {
		return (int) Math.round(_position * 1000);
	}

	/** In milliseconds, 0 until the embedded player knows it. */
	public int duration() {
		return (int) Math.round(_duration * 1000);
	}

	/** 1 once the whole video is loaded, else 0 (the player multiplies this by the duration). */
	public int playableDuration() {
		return (_loaded >= 0.999) ? 1 : 0;
	}

	/** Seeks to a position in milliseconds. */
	public void setCurrentPlaybackTime(int milliseconds) {
		if (_duration > 0 && milliseconds < _position * 1000) {
			player().playbackStateChanged(APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackSeekingBackward, true);
		}
		_position = Math.max(0, milliseconds / 1000.0);
		runScript(seekScript(_position));
	}

	@Override
	public void stop() {
		runScript(stopScript());
		_state = APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackStopped;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	private void runScript(final String script) {
		if (webView == null || script == null) return;
		if (Looper.myLooper() != Looper.getMainLooper()) {
			kMainHandler.post(new Runnable() {
				@Override
				public void run() {
					runScript(script);
				}
			});
			return;
		}
		webView.loadUrl("javascript:(function(){try{" + script + "}catch(e){}})()");
	}

	private void release() {
		if (webView == null) return;
		_finished = true;
		stop();
		WebView released = webView;
		webView = null;
		released.stopLoading();
		if (released.getParent() instanceof ViewGroup) ((ViewGroup) released.getParent()).removeView(released);
		released.destroy();
	}

	// ------------------------------------------------------------------------------------------
	// reports from the page, handled on the main thread

	private void ready(double duration) {
		if (_finished) return;
		if (duration > 0) _duration = duration;
		if (_ready) return;
		_ready = true;
		player().loadStatePlayable();
	}

	private void stateChanged(String state) {
		if (_finished) return;
		APSMediaPlayer player = player();
		if ("playing".equals(state)) {
			_state = APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying;
			player.playbackStateChanged(_state, _wasPaused);
			_wasPaused = false;
			player.hideHud();
		}
		else if ("paused".equals(state)) {
			_state = APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPaused;
			_wasPaused = true;
			player.playbackStateChanged(_state, true);
		}
		else if ("buffering".equals(state)) {
			player.showHud();
		}
		else if ("ended".equals(state)) {
			_state = APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackStopped;
			_finished = true;
			player.next();
		}
	}

	private void failed() {
		if (_finished) return;
		_finished = true;
		_state = APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackStopped;
		player().unitFinished(APSMediaPlayer.MPMovieFinishReason.MPMovieFinishReasonPlaybackError);
	}

	/** The object the page calls; its methods run on a WebView thread. */
	public class Bridge {

		@JavascriptInterface
		public void onReady(final double duration) {
			kMainHandler.post(new Runnable() {
				@Override
				public void run() {
					ready(duration);
				}
			});
		}

		@JavascriptInterface
		public void onState(final String state) {
			kMainHandler.post(new Runnable() {
				@Override
				public void run() {
					stateChanged(state);
				}
			});
		}

		@JavascriptInterface
		public void onTime(double seconds, double duration) {
			if (seconds >= 0) _position = seconds;
			if (duration > 0) _duration = duration;
		}

		@JavascriptInterface
		public void onLoaded(double fraction) {
			if (fraction >= 0) _loaded = fraction;
		}

		@JavascriptInterface
		public void onError(final String message) {
			android.util.Log.w("VastPlayer", "web player error: " + message);
			kMainHandler.post(new Runnable() {
				@Override
				public void run() {
					failed();
				}
			});
		}
	}
}
