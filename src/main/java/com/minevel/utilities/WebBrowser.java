package com.minevel.utilities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The media player's in-app browser: shows the page given in the "url" extra (APSMediaPlayer
 * opens http and https links here). A bar on top has Done, back, forward and reload and shows the
 * page title. Links to other schemes (tel:, mailto:, market:, ...) go to the system.
 */
public class WebBrowser extends Activity {

	public static final String kURLExtra = "url";

	private WebView _webView;
	private TextView _titleView;
	private Button _backButton;
	private Button _forwardButton;
	private ProgressBar _progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String url = (getIntent() != null) ? getIntent().getStringExtra(kURLExtra) : null;
		if (url == null || url.trim().length() == 0) {
			finish();
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));

		Button doneButton = barButton("Done");
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		_backButton = barButton("\u2039");
		_backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_webView.canGoBack()) _webView.goBack();
			}
		});
		_forwardButton = barButton("\u203A");
		_forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_webView.canGoForward()) _webView.goForward();
			}
		});
		Button reloadButton = barButton("\u21BB");
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_webView.reload();
			}
		});

		_titleView = new TextView(this);
		_titleView.setTextColor(Color.WHITE);
		_titleView.setSingleLine(true);
		_titleView.setGravity(Gravity.CENTER);
		_titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		bar.addView(doneButton);
		bar.addView(_titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(_backButton);
		bar.addView(_forwardButton);
		bar.addView(reloadButton);

		_progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		_progressBar.setMax(100);

		_webView = new WebView(this);
		WebSettings settings = _webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				if (link.startsWith("http:") || link.startsWith("https:") || link.startsWith("about:")) return false;
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				}
				catch (Exception e) {
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String link, Bitmap favicon) {
				super.onPageStarted(view, link, favicon);
				_progressBar.setVisibility(View.VISIBLE);
				updateNavigationButtons();
			}

			@Override
			public void onPageFinished(WebView view, String link) {
				super.onPageFinished(view, link);
				_progressBar.setVisibility(View.GONE);
				if (view.getTitle() != null) _titleView.setText(view.getTitle());
				updateNavigationButtons();
			}
		});
		_webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				_progressBar.setProgress(progress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				_titleView.setText(title);
			}
		});

		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(_progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(_webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		_titleView.setText(url);
		updateNavigationButtons();
		_webView.loadUrl(url);
	}

	private Button barButton(String title) {
		Button button = new Button(this);
		button.setText(title);
		button.setTextColor(Color.WHITE);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		return button;
	}

	private void updateNavigationButtons() {
		_backButton.setEnabled(_webView.canGoBack());
		_forwardButton.setEnabled(_webView.canGoForward());
	}

	@Override
	public void onBackPressed() {
		if (_webView != null && _webView.canGoBack()) _webView.goBack();
		else super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (_webView != null) _webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_webView != null) _webView.onResume();
	}

	@Override
	protected void onDestroy() {
		if (_webView != null) {
			_webView.stopLoading();
			((ViewGroup) _webView.getParent()).removeView(_webView);
			_webView.destroy();
			_webView = null;
		}
		super.onDestroy();
	}
}
