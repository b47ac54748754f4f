package com.minevel.overlaycontrollers;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * HTML over the video (a VAST HTMLResource or IFrameResource, for example), in a transparent
 * WebView.
 * <p>
 * Parameters: aps_html (markup) or aps_html_url (page), aps_closable (a close button) and
 * aps_click_tracking. The page handles its own taps: the links it opens go to the player's
 * openURL, so web links open in the browser, apsplayer:// links control the player and app
 * action links run app actions; each pings aps_click_tracking.
 */
public class APSMediaPlayerHTMLOverlayController extends APSMediaPlayerOverlayController {

	private WebView _webView;

	public APSMediaPlayerHTMLOverlayController() {
	}

	@Override
	protected View createView(Context context) {
		FrameLayout frame = new FrameLayout(context);
		_webView = new WebView(context);
		_webView.setBackgroundColor(Color.TRANSPARENT);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				click(url);
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// The page's own redirect is no tap.
				if (request.isRedirect() && request.isForMainFrame()) return false;
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}
		});
		frame.addView(_webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (booleanParameter("aps_closable", false)) {
			frame.addView(closeButton(context), new FrameLayout.LayoutParams(points(20), points(20), Gravity.TOP | Gravity.RIGHT));
		}

		String html = stringParameter("aps_html", null);
		String url = stringParameter("aps_html_url", null);
		if (html != null) {
			String page = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
					+ "<style>html,body{margin:0;padding:0;background:transparent;}</style></head><body>" + html + "</body></html>";
			_webView.loadDataWithBaseURL(url, page, "text/html", "utf-8", null);
		}
		else if (url != null) {
			_webView.loadUrl(url);
		}

		return frame;
	}

	@Override
	public void stop() {
		if (_webView != null) _webView.stopLoading();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_webView != null) {
			if (_webView.getParent() instanceof ViewGroup) ((ViewGroup) _webView.getParent()).removeView(_webView);
			_webView.destroy();
			_webView = null;
		}
	}
}
