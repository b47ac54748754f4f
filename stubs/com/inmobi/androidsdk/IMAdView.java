// Stand-in for the InMobi SDK class com.inmobi.androidsdk.IMAdView (not the real SDK). No ad network: like the
// SDK's self-refreshing banner, the view asks for its ad by itself each time it is attached to a window (no timed
// refresh: the placeholder would not change); it shows a plain placeholder of the slot's size (a solid coloured
// box with the word "Ad") and calls the IMAdListener's onAdRequestCompleted, on the main thread.
// Used by AdManager/InMobiAdAdapter, which calls no load method.
package com.inmobi.androidsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class IMAdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int adSize;
    private int refreshInterval = 0;
    private IMAdListener listener;

    private final Runnable request = new Runnable() {
        @Override
        public void run() {
            showAd();
        }
    };

    /** adSize is the InMobi slot: 15 = 320x50, 10 = 300x250, 11 = 728x90, 12 = 468x60, 13 = 120x600. */
    public IMAdView(Activity activity, int adSize, String appId) {
        super(activity);
        this.adSize = adSize;
    }

    public void setRefreshInterval(int seconds) {
        this.refreshInterval = seconds;
    }

    public void setIMAdListener(IMAdListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mainHandler.removeCallbacks(request);
        mainHandler.post(request);
    }

    @Override
    protected void onDetachedFromWindow() {
        mainHandler.removeCallbacks(request);
        super.onDetachedFromWindow();
    }

    private void showAd() {
        int widthDp;
        int heightDp;
        switch (adSize) {
            case 10:
                widthDp = 300;
                heightDp = 250;
                break;
            case 11:
                widthDp = 728;
                heightDp = 90;
                break;
            case 12:
                widthDp = 468;
                heightDp = 60;
                break;
            case 13:
                widthDp = 120;
                heightDp = 600;
                break;
            default:
                widthDp = 320;
                heightDp = 50;
                break;
        }
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFFF57C00);
        float density = getResources().getDisplayMetrics().density;
        ad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(20, heightDp / 2));
        ad.setLayoutParams(new FrameLayout.LayoutParams(Math.round(widthDp * density), Math.round(heightDp * density)));
        removeAllViews();
        addView(ad);
        if (listener != null) {
            listener.onAdRequestCompleted(this);
        }
    }
}
