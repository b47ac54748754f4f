/*
 * WebView that loads the given URL at construction, or starts blank with the one-argument
 * constructor.
 */
package com.minevel.Views;

import android.content.Context;
import android.webkit.WebView;

public class GIFView extends WebView
{
	public GIFView(Context context) {
		super(context);
	}

	public GIFView(Context context, String url) {
		super(context);
		this.loadUrl(url);
	}
}
