// Stand-in for the Flurry Ads class com.flurry.android.FlurryAds (not the real SDK). No ad network:
// fetchAd answers the FlurryAdListener on the main thread: spaceDidReceiveAd when ads were initialised
// (initializeAds) and the space has a name, spaceDidFailToReceiveAd otherwise. displayAd puts a plain placeholder
// banner (a solid coloured 320x50 dp box with the word "Ad") in the container, unless the listener's
// shouldDisplayAd says no; removeAd takes it out again. Used by Main and AdManager/FlurryAdAdapter.
package com.flurry.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class FlurryAds {

    private static final String PLACEHOLDER_TAG = "com.flurry.android.FlurryAds.placeholder";

    private static boolean initialized = false;
    private static FlurryAdListener listener = null;

    private FlurryAds() {
    }

    public static synchronized void initializeAds(Context context) {
        initialized = true;
    }

    public static synchronized void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    /** Fetches an ad for the space; the listener is told on the main thread. */
    public static void fetchAd(Context context, final String adSpaceName, ViewGroup container, FlurryAdSize size) {
        final boolean available;
        synchronized (FlurryAds.class) {
            available = initialized && adSpaceName != null && adSpaceName.length() > 0;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FlurryAdListener current;
                synchronized (FlurryAds.class) {
                    current = listener;
                }
                if (current == null) {
                    return;
                }
                if (available) {
                    current.spaceDidReceiveAd(adSpaceName);
                } else {
                    current.spaceDidFailToReceiveAd(adSpaceName);
                }
            }
        });
    }

    /** Puts the placeholder banner in the container (main thread). */
    public static void displayAd(Context context, String adSpaceName, ViewGroup container) {
        FlurryAdListener current;
        synchronized (FlurryAds.class) {
            current = listener;
        }
        if (current != null && !current.shouldDisplayAd(adSpaceName, FlurryAdType.WEB_BANNER)) {
            return;
        }
        removePlaceholder(container);
        TextView ad = new TextView(container.getContext());
        ad.setTag(PLACEHOLDER_TAG);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF7B1FA2);
        ad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        float density = container.getResources().getDisplayMetrics().density;
        container.addView(ad, new ViewGroup.LayoutParams(Math.round(320 * density), Math.round(50 * density)));
    }

    /** Takes the placeholder banner out of the container (main thread). */
    public static void removeAd(Context context, String adSpaceName, ViewGroup container) {
        removePlaceholder(container);
    }

    private static void removePlaceholder(ViewGroup container) {
        View old = container.findViewWithTag(PLACEHOLDER_TAG);
        if (old != null) {
            container.removeView(old);
        }
    }
}
