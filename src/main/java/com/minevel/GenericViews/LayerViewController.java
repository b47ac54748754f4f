package com.minevel.GenericViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageUtilities;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class LayerViewController extends GenericViewController {
	private WebView webView;
	/**
	 * setState clears this flag and getState reads it.
	 */
	private boolean canceled = false;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View initializeChild() {

		webView = new WebView(parentActivity);
		

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		webView.getSettings().setDomStorageEnabled(true);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);



		// Page alerts are shown through alert_ and confirmed right away, so the page script does
		// not stay blocked waiting for the dialog.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

				ArrayList<String> arguments = new ArrayList<String>();
				arguments.add(message);
				alert_(arguments);
				result.confirm();
				return true;
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {


				boolean overriding = false;
				// Braces are percent-encoded first because java.net.URI.create, used below,
				// rejects them as illegal characters.
				url = url.replace("{", "%7B");
				url = url.replace("}", "%7D");

				if (url.startsWith("minevel-act")) {

					//minevel-act://
					//a=rootView_
					//&pr=button1
					//&pr2=value2

					HashMap<String, Object> arg = new HashMap<String, Object>();

					Uri myUri = Uri.parse(url);

					if( null != myUri.getHost() ) {
						arg.put("a", myUri.getHost().replace(".", "_"));
					}

					if (myUri.getQuery() != null) {

						String actionDescription = getVarValueString(arg, arg, "a", null);

						if (actionDescription != null) {
							if (!actionDescription.endsWith("_")) {
								actionDescription += "_";
							}
							arg.put("a", actionDescription);
						}

						List<NameValuePair> params = URLEncodedUtils.parse(URI.create(url), "UTF-8");
						// A lone query word with no "=" becomes "pr". For example, ?button1 gives
						// pr="button1".
						if (params.size() == 1 && params.get(0).getValue() == null) {
							arg.put("pr", params.get(0).getName());
						} else {
							for (int i = 0; i < params.size(); i++) {
								NameValuePair nvp = params.get(i);
								arg.put(nvp.getName(), nvp.getValue());
							}
						}
					}
					
					Action act = ActionManager.actionFromDictionary(arg);
					act.target = LayerViewController.this;

					// The URL fragment, if present, names the avi that the action is aimed at.
					if (myUri.getFragment() != null)
						act.targetAvi = myUri.getFragment();

					ActionManager.getInstance().performAction(act);
					overriding = true;

				} else if (url.startsWith("tel:") ) {
					// The rest of a tel: URL after its four-letter scheme is passed to call_ as
					// the number.
					call_(new ArrayList<String>(Arrays.asList(url.substring(4))));
					overriding = true;
				} else if (url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);
					e_t_b_(new ArrayList<String>(Arrays.asList(mt.getTo(),
							mt.getSubject(),
							mt.getBody())));
					overriding = true;
				} else {
					// Any other URL is loaded in this same WebView.
					view.loadUrl(url);
					overriding = false; 
				}
				return overriding;
			}

			@Override
			public void onReceivedError(WebView view,int errorCode,String description,String failingUrl) {
				Toast.makeText(parentActivity, "Oh no! " + description ,Toast.LENGTH_SHORT).show();
			}
		});

		return webView;
	}

	@Override
	public void configureChild() {
		String html;
		// Configured HTML is used only when "cv" is "yes" and "content" exists; otherwise the
		// built-in scanner page is shown.
		boolean cv = getVarValueString(configs, configs, "cv", "no").equals("yes") && configs.get("content") != null;

		if (cv) {
			html = "<html><head><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = 320\"/></head><body><div id='appc-header'></div><div id='appc-content'>";
			html += getString(configs, "content");
			html += "</div><div id='appc-footer'></div></body></html>";	
			// The asset base URL lets relative references, such as the built-in page's picture,
			// resolve from the app's assets.
			webView.loadDataWithBaseURL("file:///android_asset/",html, "text/html", "UTF-8",null);

		} else {
			String js = "<html><head><title>QR Code Scanner</title><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = 320\"/><style type=\"text/css\">body {font-size: 14;}";
			js +="#fireupbutton{moz-border-radius: 10px; -webkit-border-radius: 10px;border: 2px solid #CCCCCC;padding: 5px;margin-top: 50; display: inline-block;text-align: center;margin-left: auto; margin-right: auto;}";
			js +="A:link {color: black; text-decoration:none}";
			js +="A:visited {color: black; text-decoration:none}";
			js +="</style></head><body bgcolor='white'><div id='appc-header'></div><div align='center' id='appc-content'>";
			js +="<div id='appc-image'><img width=310 src='";

			// Devices for which hasRetina is true get the "@2x" name of the picture.
			js += (ImageUtilities.hasRetina())? "pictureframe.png@2x' /></div>" : "pictureframe.png' /></div>";

			js +="<div style='vertical-align: bottom;display:table-cell;'><span id='fireupbutton'><a href='minevel-act://startListening'>Fire up QR scanner</a></span></div>";
			js+="</div><div id='appc-footer'></div></body></html>";

			html = js;
			webView.loadDataWithBaseURL("file:///android_asset/",html, "text/html", "UTF-8", null);

		}

		String as = getVarValueString(configs, configs, "as", "no");
		// With "as" = "yes", the external app is launched right after the page loads, without
		// waiting for a tap.
		if (as.equals("yes"))
			startListening(null);
	}

	public void startListening(ArrayList<String> args) {
		PackageManager pm = parentActivity.getPackageManager();
		boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		boolean hasGPS = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);

		// Both a camera and location must be present; otherwise the call does nothing. It also
		// does nothing when no "layer" is configured.
		if (hasCamera && hasGPS ) {
			if (configs.get("layer") == null)
				return;

			Intent layerIntent = new Intent(Intent.ACTION_VIEW , Uri.parse("layar://"+configs.get("layer")));
			try {
				layerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				parentActivity.startActivity(layerIntent);
			} catch (ActivityNotFoundException exception) {
				AlertDialog alertDialog = new AlertDialog.Builder(parentActivity).create();
				alertDialog.setMessage(localizedString("Install the Layar application"));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, localizedString("Yes"), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent  = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=com.layar"));
							parentActivity.startActivity(intent);
						} catch (ActivityNotFoundException e2) {
							Toast.makeText(parentActivity, "You have to install the Layar application", Toast.LENGTH_SHORT).show();
						}

					} });
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, localizedString("No"), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					} });

				// The typeface is set after show() because the dialog's message and button views
				// exist only once it has been shown.
				alertDialog.show();

				((TextView)alertDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
				((TextView)alertDialog.findViewById(android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));
				((TextView)alertDialog.findViewById(android.R.id.button2)).setTypeface(ACoreServices.fontNamed("default"));
			}
		}
	}

	public LayerViewController(Context context) {
		super(context);
	}

	public LayerViewController(MainActivity context, Intent intent) {
		super(context, intent);
	}

	public void setState() {
		canceled = false;
	}

	public boolean getState() {
		return canceled;
	}

	public void popBack() {
		// "ap" defaults to "yes", so the pop runs unless the config turns it off. The pop is
		// performed on GlobalSettings.currentView, and uri is cleared afterwards.
		if (getVarValueString(configs, configs, "ap", "yes").equals("yes")) {
			Action newAction = new Action();
			newAction.action = "pop";
			new ActionManager().performAction(newAction, GlobalSettings.currentView);
			uri = null;
		}
	}
}
