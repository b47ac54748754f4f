// Stand-in for the Millennial Media SDK class com.millennialmedia.android.MMAdView (not the real SDK). No ad
// network: like the SDK's banner made with a refresh delay, the view fetches its ad by itself each time it is
// attached to a window (no timed refresh: the placeholder would not change); it shows a plain placeholder of the
// set width x height dp (a solid coloured box with the word "Ad") and calls the listener's MMAdReturned, on the
// main thread. Used by AdManager/MillennialAdAdapter.
package com.millennialmedia.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MMAdView extends FrameLayout {

    /** What an MMAdView tells the app; implemented by MillennialAdAdapter. */
    public interface MMAdListener {
        void MMAdCachingCompleted(MMAdView adView, boolean success);

        void MMAdClickedToNewBrowser(MMAdView adView);

        void MMAdClickedToOverlay(MMAdView adView);

        void MMAdFailed(MMAdView adView);

        void MMAdOverlayLaunched(MMAdView adView);

        void MMAdRequestIsCaching(MMAdView adView);

        void MMAdReturned(MMAdView adView);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String width = "320";
    private String height = "53";
    private MMAdListener listener;

    private final Runnable fetch = new Runnable() {
        @Override
        public void run() {
            showAd();
        }
    };

    public MMAdView(Activity activity, String apid, String adType, int refreshDelay) {
        super(activity);
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setListener(MMAdListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mainHandler.removeCallbacks(fetch);
        mainHandler.post(fetch);
    }

    @Override
    protected void onDetachedFromWindow() {
        mainHandler.removeCallbacks(fetch);
        super.onDetachedFromWindow();
    }

    private void showAd() {
        int widthDp = parseDp(width, 320);
        int heightDp = parseDp(height, 53);
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF2E7D32);
        float density = getResources().getDisplayMetrics().density;
        ad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(20, heightDp / 2));
        ad.setLayoutParams(new FrameLayout.LayoutParams(Math.round(widthDp * density), Math.round(heightDp * density)));
        removeAllViews();
        addView(ad);
        if (listener != null) {
            listener.MMAdReturned(this);
        }
    }

    private static int parseDp(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
