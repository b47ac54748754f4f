/*
 * Hosts a WebView inside a generic view controller, set up from the configs map, and shows the
 * first element of elements as a URL, as raw HTML ("htmlc") or as a page built from its title,
 * image and content. initializeChild reads the flags and builds the view through newWebView;
 * configureChild adds a loading indicator, reads the font-size bounds and calls setupView to
 * render. Links clicked in the page pass through shouldOverrideUrlLoading, which turns them into
 * app actions, dialer or mail calls, a modal, an external open or an in-place load. Public methods
 * named by action codes drive the page by loading javascript: URLs, and two JavascriptInterface
 * objects let the page call back into the controller.
 */
package com.minevel.GenericViews;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSource;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.UserManager.SocialShareDialog;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.WebViewCustom;
import com.makeramen.RoundedImageView;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Implements SimpleGestureListener so that left and right swipes reported by detector become ni
 * and pi page changes through onSwipe.
 */
public class WebViewController extends GenericViewController implements SimpleGestureFilter.SimpleGestureListener {
    /**
     * Set by newWebView and replaced on each call; it stays null until initializeChild has run,
     * which is why relayoutView and onConfigurationChanged check it.
     */
    private WebViewCustom webView = null;
    /**
     * Non-null while the page shows a custom (video) view; the callback must be told when that
     * view is hidden so the WebView can restore its own content.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    /**
     * Only created when fullScreenVideo is true; in the inline case the custom view is added to
     * this controller instead.
     */
    private Dialog videoDialog;
    /**
     * Set by getdata_ and cleared in dataLoaded, so only the first data load after a getdata_ call
     * is sent to the page as an event.
     */
    private boolean requestMade = false;
    /**
     * Body font size in px, changed in steps of 2 by fp, fm and fa and kept between minFontSize
     * and maxFontSize, which configureChild reads with defaults 14, 8 and 20.
     */
    private int fontSize;
    private int minFontSize;
    private int maxFontSize;
    /**
     * These defaults are overwritten by initializeChild from the olm, ole, video and fullvideo
     * configs.
     */
    private boolean openLinksInModal = false;
    private boolean openLinksExternally = false;
    private boolean video = false;
    private boolean fullScreenVideo = true;
    private boolean usesLocalResource;
    /**
     * Stays null unless the sw config is "yes".
     */
    public SimpleGestureFilter detector = null;

    public WebViewController(Context context) {
        super(context);
    }

    /*==========================================
     Constructor
    ========================================== */
    public WebViewController(MainActivity activity) {
        super(activity);
    }

    public WebViewController(MainActivity activity, Intent intent) {
        super(activity, intent);
    }

    @Override
    public int contentHeight() {
        // height is updated by WebViewContentHeight whenever the page reports its scroll height.
        return this.height;
    }

    @Override
    public void relayoutView(int direction) {
        super.relayoutView(direction);

        if (this.webView!=null) {
            // A fully transparent controller also hides its web view; any other alpha shows it
            // again.
            if (this.alpha == 0.0f) {
                webView.setVisibility(View.INVISIBLE);
            } else {
                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View initializeChild() {
        // Each flag is true only when its config value is exactly "yes"; olm, ole and video
        // default to off, while fullvideo and ulr default to on, so a missing fullvideo gives
        // full-screen video.
        this.openLinksInModal       = getVarValueString(this.configs, this.configs, "olm", "no").equals("yes");
        this.openLinksExternally    = getVarValueString(this.configs, this.configs, "ole", "no").equals("yes");
        this.video                  = getVarValueString(this.configs, this.configs, "video", "no").equals("yes");
        this.fullScreenVideo        = getVarValueString(this.configs, this.configs, "fullvideo", "yes").equals("yes");
        this.usesLocalResource      = getVarValueString(this.configs, this.configs, "ulr", "yes").equals("yes");

        //Setup swipe gesture
        if (getVarValueString(this.configs, this.configs, "sw", "no").equals("yes")) {
            // The detector gets this controller as its listener, so its swipes arrive in onSwipe.
            this.detector = new SimpleGestureFilter(this.parentActivity,this);
        }

        // The returned web view is the child this controller lays out.
        return this.newWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebView newWebView() {

        // Each call builds a fresh view with an empty cache and replaces the webView field.
        this.webView = new WebViewCustom(this.parentActivity, this.widgetParent);
        this.webView.clearCache(true);

        // Enable Javascript
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Initial scale 1 with overview mode and a wide viewport makes a page open zoomed out to
        // fit its full width.
        this.webView.setInitialScale(1);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setDomStorageEnabled(true);

        // Plugins are on only when the flash config is "yes".
        if (getVarValueString(configs, configs, "flash", "no").equals("yes")) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        else {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        }

        // Setup viewport
        this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setHorizontalScrollBarEnabled(true);
        this.webView.setVerticalScrollBarEnabled(true);

        // Add other javascript interfaces
        webView.addJavascriptInterface(new Orientation(), "orientation");
        // Registered under the same ah check that onPageFinished uses to call contentheight, so
        // the two checks must stay in step.
        if(ah) {
            webView.addJavascriptInterface(new WebViewContentHeight(), "contentheight");
        }

        // Setup fading edges
        boolean bnc = getVarValueString(this.configs, this.configs, "bnc", "no").equals("yes");
        // Fading edges follow the bnc config, off by default.
        this.webView.setVerticalFadingEdgeEnabled(bnc);

        // Define our custom webChromeClient
        this.webView.setWebChromeClient(new WebChromeClient() {
            // A second show request while a custom view is active is refused at once by signalling
            // hidden, so at most one custom view exists at a time.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                mCustomViewCallback = callback;

                // Full-screen mode puts the view in a black, title-less dialog that ignores
                // outside touches; otherwise it is added to this controller's own layout over the
                // page.
                if (fullScreenVideo) {
                    videoDialog = new Dialog(parentActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    videoDialog.setCanceledOnTouchOutside(false);
                    videoDialog.addContentView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    videoDialog.show();
                    // Cancelling the dialog, such as with the back button, runs the enclosing
                    // onHideCustomView, which clears mCustomView and notifies the callback, so the
                    // null check that follows normally finds nothing left to hide.
                    videoDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            onHideCustomView();
                            if (mCustomView != null) {
                                mCustomView.setVisibility(View.GONE);
                                mCustomView = null;
                            }
                        }
                    });
                } else {
                    addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                }

            }

            @Override
            public void onHideCustomView() {
                // Both branches clear mCustomView before notifying the callback so that a later
                // onShowCustomView is accepted.
                if (mCustomView != null) {
                    if (fullScreenVideo) {
                        mCustomView.setVisibility(View.GONE);
                        videoDialog.cancel();
                        mCustomView = null;
                        mCustomViewCallback.onCustomViewHidden();
                    } else {
                        mCustomView.setVisibility(View.GONE);
                        removeView(mCustomView);
                        mCustomView = null;
                        mCustomViewCallback.onCustomViewHidden();
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The message is shown through alert_ and the alert is confirmed at once;
                // returning true stops the WebView from showing its own dialog, so the script
                // carries on without waiting for the user.
                ArrayList<String> alert = new ArrayList<String>();
                alert.add(message);
                alert_(alert);

                result.confirm();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String sTitle) {
                super.onReceivedTitle(view , sTitle);
                // Take the title from the web page if specified
                String show = getVarValueString(configs, configs, "show", "url");
                // The page title is used only when show is "url" and rtitle is "yes"; a non-empty
                // title is stored in configs under "title" and shown in the navigation bar.
                if (show.equals("url") && getVarValueString(configs, configs, "rtitle", "no").equals("yes")) {
                    if (sTitle != null && sTitle.length() > 0) {
                        configs.put("title", webView.getTitle());
                        setNavigationBarTitle(webView.getTitle());
                    }
                }
            }

        });

        // Define our custom webViewClient
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //needed because url was failing to be created WITH the curly braces
                String urlSubbed = url.replace("{","%7B");
                // Example: "x?q={1}" becomes "x?q=%7B1%7D", so the Uri and URI parsing below does
                // not choke on the braces.
                urlSubbed = urlSubbed.replace("}","%7D");

                // Any URL not starting with "http" goes through the scheme checks below; "https"
                // URLs also start with "http" and so go to the else branch.
                if (!urlSubbed.startsWith("http") && !urlSubbed.startsWith("https")) {
                    if (urlSubbed.startsWith("minevel-act")) {
                        HashMap<String, Object> actiondict = new HashMap<String, Object>();

                        Uri myUri = Uri.parse(urlSubbed);
                        if (myUri.getHost() != null) {
                            actiondict.put("a", myUri.getHost().replace(".", "_"));
                        }
                        // When a query is present, the action name gets one trailing underscore if
                        // it lacks one, so host "foo" becomes "foo_"; without a query the name
                        // stays as the host gives it.
                        if (myUri.getQuery() != null) {
                            String action = getVarValueString(actiondict, actiondict, "a", null);
                            if (action != null) {
                                if (!action.endsWith("_")) { action += "_"; }
                                actiondict.put("a", action);
                            }

                            List<NameValuePair> paramsList = URLEncodedUtils.parse(URI.create(urlSubbed), "UTF-8");

                            // A lone key with no value, e.g. "?page3", is stored as pr; otherwise
                            // each name/value pair is stored, and a repeated name keeps its last
                            // value.
                            if (paramsList.size() == 1 &&  paramsList.get(0).getValue() == null) {
                                actiondict.put("pr",paramsList.get(0).getName());
                            }
                            else {
                                for (int i = 0; i < paramsList.size(); i++) {
                                    NameValuePair param = paramsList.get(i);
                                    actiondict.put(param.getName(), param.getValue());
                                }
                            }
                        }

                        Action act = ActionManager.actionFromDictionary(actiondict);
                        // The action is aimed at this controller, and the URL fragment, when
                        // present, picks its targetAvi.
                        act.target = WebViewController.this;
                        if (myUri.getFragment() != null) {
                            act.targetAvi = myUri.getFragment();
                        }

                        // Returning true keeps the WebView from trying to load the custom scheme
                        // itself.
                        ActionManager.getInstance().performAction(act);
                        return true;
                    }
                    else if (urlSubbed.startsWith("tel:")) {
                        // Everything after "tel:" is passed to call_ as the number.
                        call_(new ArrayList<String>(Arrays.asList(urlSubbed.substring(4))));
                        return true;
                    }
                    else if (urlSubbed.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(urlSubbed);
                        // MailTo splits the link, and to, subject and body are passed to e_t_b_ in
                        // that order.
                        e_t_b_(new ArrayList<String>(Arrays.asList(mt.getTo(), mt.getSubject(), mt.getBody())));
                        return true;
                    }
                    // Any other scheme is loaded into this same view.
                    view.loadUrl(urlSubbed);
                    return false;
                }
                else {
                    if (openLinksInModal) {
                        Action action = new Action();
                        action.action = "m_";
                        action.params = getVarValueString(configs, configs, "olmpx", "") + "::" + urlSubbed;
                        new ActionManager().performAction(action, WebViewController.this);
                        return true;
                    }
                    else if (openLinksExternally) {
                        url_(new ArrayList<String>(Arrays.asList(urlSubbed)));
                        return true;
                    }
                    else {
                        // With neither option set the link opens in place.
                        view.loadUrl(urlSubbed);
                        return false;
                    }
                }
            }

            // Load errors only show a short toast with the error description; the page itself is
            // left as the WebView shows it.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Handle the error simply as a toast
                Toast.makeText(parentActivity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Removing the child views takes away the loading indicator that configureChild
                // adds to the web view.
                webView.removeAllViews();
                // Update the disable states of the previous/next buttons if necessary
                if (!view.canGoBack()) {
                    // The disable keys "b" and "f" match the back and forward action methods b and
                    // f below.
                    addDisable("b");
                } else {
                    removeDisable("b");
                }
                if (!view.canGoForward()) {
                    addDisable("f");
                } else {
                    removeDisable("f");
                }
                // Support built in zoom controls if the user is loading a URL
                if (getVarValueString(configs, configs, "show", "url").equals("url")) {
                    // In URL mode pinch zoom is turned on.
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setBuiltInZoomControls(true);
                    try {
                        // Hide the zoom controls
                        Class[] cArgTypes = new Class[]{boolean.class};
                        // setDisplayZoomControls is found by reflection so zoom keeps working with
                        // the on-screen buttons hidden; where the method is missing the exception
                        // is swallowed.
                        Method setDisplayZoomControls = WebSettings.class.getMethod("setDisplayZoomControls", cArgTypes);
                        setDisplayZoomControls.invoke(webView.getSettings(), false);
                    } catch (Exception e) {
                        //Ignore if it fails
                    }
                }
                // Force size of fancy content to stay the same
                if (!GlobalSettings.deviceIsTablet && getVarValueString(configs, configs, "show", "url").equals("content")) {
                    // On phones in content mode, every embed and object is forced to width 280 to
                    // fit the 320-wide viewport that setupView declares.
                    webView.loadUrl("javascript:var embeds=document.getElementsByTagName('embed'); for(i=0;i<embeds.length;i++) embeds[i].width=280;");
                    webView.loadUrl("javascript:var embeds=document.getElementsByTagName('object'); for(i=0;i<embeds.length;i++) embeds[i].width=280;");
                }
                if(ah) {
                    // Passes the document's scroll height to the contentheight interface, which
                    // updates height through WebViewContentHeight.
                    webView.loadUrl("javascript:window.contentheight.getContentHeight(document.getElementsByTagName('html')[0].scrollHeight);");
                }
            }
        });

        // Swipe gesture
        this.webView.setOnTouchListener(new View.OnTouchListener() {

            // Any event other than ACTION_UP makes parents stop intercepting touches and
            // broadcasts touchState false on "touchEnablerWidget"; ACTION_UP undoes both.
            // Returning false leaves normal touch handling to the WebView, and any failure is
            // ignored.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        try {
                            WebViewController.this.requestDisallowInterceptTouchEvent(false);
                            LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));
                        }catch (Exception e){

                        }
                        break;

                    default :
                        try {
                            WebViewController.this.requestDisallowInterceptTouchEvent(true);
                            LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
                        }catch (Exception e){

                        }
                        break;
                }
                return false;
            }
        });

        // The view turns transparent when it is not for video and either clear is "yes" or a bi or
        // bc config exists; otherwise both this controller and the web view get a white
        // background.
        if (!video && (getVarValueString(this.configs, this.configs, "clear", "no").equals("yes") || this.configs.get("bi") != null || this.configs.get("bc") != null)) {
            // Support a transparent web view
            UtilitiesClass.setLayerType(this.webView,1);
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            this.setBackgroundColor(Color.WHITE);
            webView.setBackgroundColor(Color.WHITE);
        }

        return webView;
    }

    @Override
    public void configureChild() {
        // The loading indicator is shown only in URL mode: a square sized by getIntegerRatio(25),
        // top-right with 10-pixel margins on a white rounded background, removed again in
        // onPageFinished.
        if (getVarValueString(this.configs, this.configs, "show", "url").equals("url")) {
            RelativeLayout progressArea = new RelativeLayout(this.parentActivity);
            progressArea.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getIntegerRatio(25), getIntegerRatio(25));
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 10, 10, 0);

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadii(new float[] { 10, 10, 10, 10, 10, 10, 10, 10 });

            final RoundedImageView hudlessLoadImageView = new RoundedImageView(this.parentActivity);
            hudlessLoadImageView.setBackgroundDrawable(bg);
            hudlessLoadImageView.setScaleTypeForResources();

            hudlessLoadImageView.setImageResource(R.drawable.loading);
            hudlessLoadImageView.setLayoutParams(lp);
            progressArea.addView(hudlessLoadImageView);

            this.webView.addView(progressArea);

            // Starting is deferred with post so it runs after the view has been attached; the cast
            // needs R.drawable.loading to be an animation drawable.
            hudlessLoadImageView.post(new Runnable() {
                @Override
                public void run() {
                    AnimationDrawable mAnimation = (AnimationDrawable) hudlessLoadImageView.getDrawable();
                    mAnimation.start();
                }
            });
        }

        // Get font size info just in case we need to do font size calls later
        this.fontSize = getVarValueInteger(configs, configs, "ifs", 14);
        this.minFontSize = getVarValueInteger(configs, configs, "minfs", 8);
        this.maxFontSize = getVarValueInteger(configs, configs, "maxfs", 20);

        // Load the default URL
        if ((this.elements == null || this.elements.size() == 0) && this.parentElement != null) {
            // With no elements, parentElement becomes the single element so setupView has a page
            // to render.
            this.elements = new ArrayList<HashMap<String, Object>>();
            this.elements.add(this.parentElement);
        }

        this.setupView();
    }

    /**
     * Renders elements.get(0) by the show config: "url" (the default) loads an address, "htmlc"
     * loads raw HTML, and any other value builds a page from the element's content; an empty list
     * only raises a "No page to load!" alert.
     */
    public void setupView() {
        if (this.elements == null || this.elements.size() == 0) {
            webView.removeAllViews();
            ArrayList<String> sparams = new ArrayList<String>();
            sparams.add("No page to load!");
            alert_(sparams);
            return;
        }

        HashMap<String, Object> element = this.elements.get(0);

        // List item backwards compatibility
        if (getVarValueString(element, element, "title", "empty").equals("empty") && !getVarValueString(element, element, "n", "empty").equals("empty")) {
            // Older items are supported: "n" fills title only when title is missing, while "li"
            // always overwrites "i"; both edit the element map in place.
            element.put("title", getString(element, "n"));
        }
        if (!getVarValueString(element, element, "li", "empty").equals("empty")) {
            element.put("i", getString(element, "li"));
        }

        // Load the title
        if (getVarValueString(configs, configs, "retitle", "no").equals("yes") && !getVarValueString(element, element, "title", "empty").equals("empty")) {
            // With retitle "yes", the element's title replaces the configured title and the
            // navigation bar title.
            String title = getString(element, "title");
            configs.put("title", title);
            this.setNavigationBarTitle(title);
        }

        // Load the HTML up either with a URL or with actual content
        if (getVarValueString(configs, configs, "show", "url").equals("url")) {
            if (!getVarValueString(element, element, "url", "empty").equals("empty")) {
                // Spaces are encoded as %20 before the scheme checks.
                String url = getVarValueString(element, element, "url", "").replace(" ", "%20");
                if (url.startsWith("rtsp://")) {
                    // rtsp streams go to pv_ instead of the web view, and the loading indicator is
                    // cleared since no page will finish.
                    pv_(new ArrayList<String>(Arrays.asList(url)));
                    webView.removeAllViews();
                } else {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        if (url.endsWith(".pdf")) {
                            webView.loadUrl("https://docs.google.com/viewer?url=" + url);
                        }
                        else {
                            webView.loadUrl(url);
                        }
                    }
                    else {
                        webView.loadUrl("file:///android_asset/localwebview/" + url);
                    }
                }
            } else {
                webView.removeAllViews();
                ArrayList<String> sparams = new ArrayList<String>();
                sparams.add("No page to load!");
                alert_(sparams);
                return;
            }
        }
        else if (getVarValueString(configs, configs, "show", "url").equals("htmlc")) {
            webView.loadDataWithBaseURL((this.usesLocalResource ? "file:///android_asset/localwebview/" : "http://localhost"),getVarValueString(element, element, "htmlc", ""), "text/html", "UTF-8", null);
        }
        else {
            String content = "";
            if (!getVarValueString(element, element, "content", "empty").equals("empty")) {
                content = getString(element, "content");
            }

            // When any button has action fp or fm, every "font-size" in the content is renamed so
            // inline sizes stop applying and the body size set by those actions takes effect.
            boolean removeFontSize = false;
            // Check the buttons for font size actions
            if (this.buttons != null) {
                for (int i = 0; i < this.buttons.size(); i++) {
                    HashMap<String, Object> button = this.buttons.get(i);
                    if (getVarValueString(button, button, "a", "empty").equals("fp") || getVarValueString(button, button, "a", "empty").equals("fm")) {
                        removeFontSize = true;
                    }
                }

                // Make sure we take out the font size parameter if we have font size buttons
                if (removeFontSize) {
                    content = content.replaceAll("font-size", "old-font-size");
                }
            }
            // Load the title if we have to
            String atitle = getVarValueString(element, element, "title", "empty");
            if (atitle.equals("empty")) {
                atitle = getVarValueString(configs, configs, "title", "");
            }
            String ftitle;
            if (getVarValueString(configs, configs, "showt", "yes").equals("yes")) {
                ftitle = "<h1 class='appc-title'>" + atitle + "</h1>";
            } else {
                ftitle = "";
            }
            String image;
            if (!getVarValueString(element, element, "i", "empty").equals("empty")) {
                image = getString(element, "i");
            } else {
                image = null;
            }
            boolean useJquery;
            if (getVarValueString(configs, configs, "jquery", "yes").equals("yes")) {
                useJquery = true;
            } else {
                useJquery = false;
            }
            String jshack = "<script>$('#jshack').css('border-color','#'+new Date().getTime().toString().substr(-6));</script>";
            String jquery;
            if (useJquery) {
                // This relative script path is resolved against the base URL chosen below.
                jquery = "<script src='jquery-1.8.3.min.js'></script>";
            } else {
                jquery = "";
            }
            String scripts = jshack + jquery;
            // Builds the page: a viewport 320 wide with user-scalable from us (default "no"), body
            // font size from fontSize in px, extra CSS from css, then header, content and footer
            // divs, with the h1 title when showt is "yes" and the image only when showi is "yes"
            // and the element has an "i".
            String html = "<html><head><title>" + atitle + "</title>" + scripts + "<meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = " + getVarValueString(configs, configs, "us", "no") + ", width = 320\"/><style type=\"text/css\">body {font-size: " + this.fontSize + "px;} ";
            html = html + getVarValueString(configs, configs, "css", "") + "</style></head><body><div id='jshack' style='display:none;'></div><div id='appc-header'></div><div id='appc-content'>" + ftitle;
            html = html + (((getVarValueString(configs, configs, "showi", "no").equals("yes") && image != null) ? ("<div id='appc-image'><img src='" + image + "' /></div>") : ""));
            html = html + content + "</div><div id='appc-footer'></div></body></html>";
            webView.loadDataWithBaseURL((this.usesLocalResource ? "file:///android_asset/localwebview/" : "http://localhost"), html, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onPause(boolean isSubViewController) {
        super.onPause(isSubViewController);
        try {
            // WebView.onPause is called through reflection, and any failure is ignored so pausing
            // the controller never throws.
            Method m = WebView.class.getMethod("onPause");
            m.invoke(this.webView);
        } catch (Exception e) {
            //Ignore if it fails
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Mirrors onPause, resuming the web view's processing through reflection.
            Method m = WebView.class.getMethod("onResume");
            m.invoke(this.webView);
        } catch (Exception e) {
            //Ignore if it fails
        }
    }

    /**
     * Raises the size by 2 until maxFontSize; e.g. from 14 with max 20 it goes 16, 18, 20, and the
     * next call only disables fp. Content pages get the body size set directly; other pages must
     * define their own increaseFontSize function.
     */
    public void fp(ArrayList<String> sparams) {
        // Do the JS call to increase font size if available
        if (this.fontSize >= this.maxFontSize) {
            this.addDisable("fp");
        } else {
            this.removeDisable("fm");
            this.fontSize += 2;
            if (getVarValueString(this.configs, this.configs, "show", "url").equals("content")) {
                webView.loadUrl("javascript:document.getElementsByTagName('body')[0].style.fontSize = '" + this.fontSize + "px';");
            } else {
                webView.loadUrl("javascript:increaseFontSize();");
            }
        }
    }

    /**
     * Mirror of fp: lowers the size by 2 down to minFontSize, re-enables fp, and calls the page's
     * decreaseFontSize when not in content mode.
     */
    public void fm(ArrayList<String> sparams) {
        // Do the JS call to decrease font size if available
        if (this.fontSize <= this.minFontSize) {
            this.addDisable("fm");
        } else {
            this.removeDisable("fp");
            this.fontSize -= 2;
            if (getVarValueString(this.configs, this.configs, "show", "url").equals("content")) {
                webView.loadUrl("javascript:document.getElementsByTagName('body')[0].style.fontSize = '" + this.fontSize + "px';");
            } else {
                webView.loadUrl("javascript:decreaseFontSize();");
            }
        }
    }

    public void fa(ArrayList<String> sparams) {
        // Do the JS call to either increase or decrease or reset the font size
        this.fontSize += 2;
        // Cycles the size: with min 8 and max 20, 18 goes to 20 and disables fp, the next call
        // passes 20 and wraps to 8 with fm disabled, and the call after that reaches 10 and
        // re-enables fm.
        if (this.fontSize > this.maxFontSize) {
            this.fontSize = this.minFontSize;
            this.addDisable("fm");
            this.removeDisable("fp");
        } else if (this.fontSize + 2 > this.maxFontSize) {
            this.addDisable("fp");
            this.removeDisable("fm");
        } else if (this.fontSize == this.minFontSize + 2) {
            this.removeDisable("fm");
        }
        if (getVarValueString(this.configs, this.configs, "show", "url").equals("content")) {
            webView.loadUrl("javascript:document.getElementsByTagName('body')[0].style.fontSize = '" + this.fontSize + "';");
        } else {
            // Pages not in content mode must supply alternateFontSize themselves.
            webView.loadUrl("javascript:alternateFontSize();");
        }
    }

    public void r(ArrayList<String> sparams) {
        // Reloads whatever page is current, including built content.
        this.webView.reload();
    }

    public void b(ArrayList<String> sparams) {
        // Back and forward move only when history allows, so calls at either end do nothing.
        if (this.webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void f(ArrayList<String> sparams) {
        if (this.webView.canGoForward()) {
            webView.goForward();
        }
    }

    public void getinfo(ArrayList<String> sparams) {
        // Sends an 'appc-info' DOM event with orientation, platform "4" on tablets and "3"
        // otherwise, the view's width and height in pixels, and the locale.
        this.webView.loadUrl("javascript:var evObj = document.createEvent('HTMLEvents'); evObj.initEvent( 'appc-info', true, true ); evObj.orientation='" + (GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait") + "'; evObj.platform='" + (GlobalSettings.deviceIsTablet ? "4" : "3") + "'; evObj.width='" + this.webView.getWidth() + "'; evObj.height='" + this.webView.getHeight() + "'; evObj.locale='" + CoreGlobalSettings.getLocale() + "'; document.dispatchEvent(evObj);");
    }

    public void trigger_(ArrayList<String> sparams) {
        // Calls a global page function named by the first parameter with no arguments, e.g.
        // "refresh" runs "refresh();".
        this.webView.loadUrl("javascript:" + sparams.get(0) + "();");
    }

    public void getform_(ArrayList<String> sparams) {
        HashMap<String, Object> data = UtilitiesClass.dataForForm(sparams.get(0));

        // Carries the same fields as getinfo under the event name 'appc-formdatareceived'.
        String js = "javascript:var evObj = document.createEvent('HTMLEvents'); evObj.initEvent( 'appc-formdatareceived', true, true ); evObj.orientation='" + (GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait") + "'; evObj.platform='" + (GlobalSettings.deviceIsTablet ? "4" : "3") + "'; evObj.width='" + this.webView.getWidth() + "'; evObj.height='" + this.webView.getHeight() + "'; evObj.locale='" + CoreGlobalSettings.getLocale() + "';";
        // Each form entry becomes an event property; values are escaped, but keys go in as they
        // are, so they must be valid JavaScript identifiers.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            js += "evObj." + entry.getKey() + "='" + escapeJs(String.valueOf(entry.getValue())) + "';";
        }
        js += "document.dispatchEvent(evObj);";
        this.webView.loadUrl(js);
    }

    /**
     * Escapes a value for a single-quoted JavaScript string; backslashes are doubled first so the
     * ones added after are not doubled again, e.g. it's becomes it\'s.
     */
    private static String escapeJs(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void getdata_(ArrayList<String> sparams) {
        // The request always refreshes and shows the regular loading HUD; setting requestMade
        // sends the next dataLoaded result to the page.
        DataRequest request = new DataRequest(sparams.get(0), this, GenericViewController.localizedString("Loading"));
        request.forceRefresh = true;
        request.hud = DataRequest.APSHudType.kAPSHudTypeRegular;
        this.requestMade = true;
        DataSource.getInstance().GetData(request);
    }

    @Override
    public void dataLoaded(String data) {
        // Without a pending getdata_ call, loaded data takes the base class path.
        if (!this.requestMade) {
            super.dataLoaded(data);
        } else {
            // The data goes out as an escaped 'appc-datareceived' event with the usual
            // orientation, platform, size and locale fields; a null payload arrives as "null".
            webView.loadUrl("javascript:var evObj = document.createEvent('HTMLEvents'); evObj.initEvent( 'appc-datareceived', true, true ); evObj.data='" + escapeJs(String.valueOf(data)) + "'; evObj.orientation='" + (GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait") + "'; evObj.platform='" + (GlobalSettings.deviceIsTablet ? "4" : "3") + "'; evObj.width='" + webView.getWidth() + "'; evObj.height='" + webView.getHeight() + "';  evObj.locale='" + CoreGlobalSettings.getLocale() + "'; document.dispatchEvent(evObj);");
            this.requestMade = false;
        }
    }

    @Override
    public void onSwipe(int direction) {
        // A left swipe shows the next element and a right swipe the previous one; other directions
        // are ignored.
        switch (direction) {
            case SimpleGestureFilter.SWIPE_LEFT:
                ni();
                break;
            case SimpleGestureFilter.SWIPE_RIGHT:
                pi();
                break;
            default:
                break;
        }
    }

    public void ni() {
        // The parent supplies the element after the current page; null means there is none, so
        // nothing happens.
        HashMap<String,Object> newPage = this.parent.getElement(this.page+1);
        if (newPage != null) {
            // The new element is put at index 0 so setupView renders it; earlier elements stay
            // behind it, so the list grows with each swipe.
            elements.add(0, newPage);
            setBackgroundColor(Color.WHITE);

            Animation slideOut = AnimationUtils.loadAnimation(parentActivity,R.anim.slide_out_left);

            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    // Rendering and the page counter change when the slide-out starts, so the new
                    // content loads while the old view slides away.
                    setupView();
                    page++;
                }
            });

            webView.startAnimation(slideOut);
        }
    }

    public void pi() {
        // Same as ni, but fetches the element before the current page, slides out to the right and
        // decrements page.
        HashMap<String,Object> newPage = this.parent.getElement(this.page-1);
        if (newPage != null) {
            elements.add(0, newPage);
            setBackgroundColor(Color.WHITE);

            Animation slideOut = AnimationUtils.loadAnimation(parentActivity,R.anim.slide_out_right);

            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    setupView();
                    page--;
                }
            });

            webView.startAnimation(slideOut);
        }

    }

    @Override
    public void share(ArrayList<String> sparams) {
        // Without parameters share_ opens the social share dialog.
        this.share_(null);
    }

    @Override
    public void share_(ArrayList<String> sparams) {
        // Shares details of elements.get(0), the element on screen.
        HashMap<String, Object> data = this.elements.get(0);
        String stitle = null;
        String stext;
        // The URL is the element's url when the view shows about:blank or a file: page; the app
        // URL when the element has no url; otherwise the web view's current address.
        String surl = webView.getUrl();

        // Draw the correct URL to share
        if ((surl.equals("about:blank") || surl.contains("file:/")) && data.get("url") != null) {
            //URL when sharing the baseURL
            surl = getString(data, "url");
        } else if (data.get("url") == null) {
            //Fall back to the app URL
            surl = GlobalSettings.appUrl;
        }


        // Draw the correct title to share
        if (getString(configs, "show").equals("url")) {
            // In URL mode the title is the longer of the page title and the element title; in
            // other modes it is the element title, and both fall back to the configured title.
            stitle = webView.getTitle();
            String data_title = getVarValueString(data, data, "title", null);
            if (data_title != null && (stitle == null || data_title.length() > stitle.length())) {
                stitle = data_title;
            }
        } else if (data.get("title") != null) {
            stitle = getString(data, "title");
        }
        if (stitle == null) {
            stitle = getVarValueString(configs, configs, "title", "");
        }

        // Draw the correct text to share
        if (data.get("d") != null && data.get("d").toString().length() != 0) {
            // The text is "d", else the content with HTML stripped, else the title.
            stext = getString(data, "d");
        } else if (data.get("content") != null && data.get("content").toString().length() != 0) {
            stext = Html.fromHtml(getString(data, "content")).toString();
        } else {
            stext = "";
        }
        // Fall back to title for text if necessary
        if (stext.length() == 0) {
            stext = stitle;
        }

        // Share the image URL if we have one
        HashMap<String, Object> shareItem = new HashMap<String, Object>();
        // The share item holds url, title, text, the image from "i" when present, the element's
        // "itm" as item id and type "content".
        shareItem.put("url", surl);
        shareItem.put("title", stitle);
        shareItem.put("text", stext);
        if (data.get("i") != null) {
            shareItem.put("itemimage", data.get("i"));
        }
        shareItem.put("itemid", this.elements.get(0).get("itm"));
        shareItem.put("itemType", "content");

        DebugClass.Log("shareItem: " + shareItem.toString());

        // With a parameter, the first adapter whose shareText equals it shares the item; if none
        // matches, nothing is shared.
        if (sparams != null) {
            for (int i = 0; i < GlobalSettings.userManager.adapters.size(); i++) {
                UserManagerAdapter adp = GlobalSettings.userManager.adapters.get(i);
                if (adp.shareText().equals(sparams.get(0))) {
                    adp.share(shareItem);
                    break;
                }
            }

        } else {
            // Without a parameter the share dialog opens, and any exception while showing it is
            // ignored.
            try {
                SocialShareDialog.getInstance(shareItem).show(CoreGlobalSettings.getFragmentManager(), "socialsharedialog");
            } catch (Exception e) {
                //Ignore exception
            }
        }
    }

    public void lurl_(ArrayList<String> sparams) {
        // Replaces the current element's url and renders again; this only changes what loads when
        // show is "url".
        this.elements.get(0).put("url", sparams.get(0));
        this.setupView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.webView != null) {
            // Calls the page's global appDidRotate with a plain object, not a DOM event, holding
            // orientation, platform, size and locale.
            this.webView.loadUrl(
                    "javascript: var evObj = {}; evObj.orientation='" + (GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait") + "'; evObj.platform='" + (GlobalSettings.deviceIsTablet ? "4" : "3") + "'; evObj.width='" + this.webView.getWidth() + "'; evObj.height='" + this.webView.getHeight() + "'; evObj.locale='" + CoreGlobalSettings.getLocale() + "'; appDidRotate(evObj);");
        }
    }

    /**
     * Reports corruption when opening the webviewCache.db database in private storage throws
     * anything or yields null; opening also creates the file if it is missing.
     */
    public static final boolean webViewIsProbablyCorrupt(Context context)
    {
        // If the webview database file is corrupt, an error occurs when trying to open it.
        try {
            SQLiteDatabase wvCacheDB = context.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);

            if(wvCacheDB != null)
                wvCacheDB.close();
            else
                return true;
        }
        catch (Throwable e) {
            return true;
        }
        return false;
    }

    /**
     * Bound to "contentheight" only when ah is set; the page calls it from onPageFinished with its
     * html scrollHeight.
     */
    public class WebViewContentHeight{
        @JavascriptInterface
        public void getContentHeight(final String value){
            // JavaScript interface calls arrive off the UI thread, so the update is posted to the
            // UI thread.
            if(value != null) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The CSS height is scaled by the current zoom and floored before
                        // conversion, e.g. 1000 at scale 0.5 gives 500 before androidYToiPhone;
                        // the widget parent is then told the size changed.
                        height = UtilitiesClass.androidYToiPhone((int) Math.floor(Integer.parseInt(value) * webView.getScale()), scaleVertically);
                        if (widgetParent != null) {
                            widgetParent.widgetSizeChanged(WebViewController.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Bound as "orientation", so page script can call orientation.getOrientation().
     */
    public class Orientation{
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getOrientation(){
            // Returns the orientation from GlobalSettings, not one measured by the view itself.
            return GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait";
        }
    }
}
