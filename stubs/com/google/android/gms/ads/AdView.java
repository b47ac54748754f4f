// Stand-in for the Google Mobile Ads class com.google.android.gms.ads.AdView (not the real SDK). No ad network:
// loadAd() puts a plain placeholder of the ad size in the view (a solid coloured box with the word "Ad") and
// then calls the AdListener's onAdLoaded, both on the main thread. destroy() removes the ad; a destroyed view
// loads no more. Used by AdManager/AdMobAdAdapter.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Shows the placeholder ad and tells the listener, on the main thread. */
    public void loadAd(AdRequest adRequest) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                AdSize size = adSize == null ? AdSize.BANNER : adSize;
                removeAllViews();
                addView(placeholder(size.getWidth(), size.getHeight()));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    private TextView placeholder(int widthDp, int heightDp) {
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF4285F4);
        float density = getResources().getDisplayMetrics().density;
        ad.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(20, heightDp / 2));
        ad.setLayoutParams(new FrameLayout.LayoutParams(Math.round(widthDp * density), Math.round(heightDp * density)));
        return ad;
    }
}
