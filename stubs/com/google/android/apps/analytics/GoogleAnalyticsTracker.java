// Stand-in for the Google Analytics for Android (v1) class com.google.android.apps.analytics.GoogleAnalyticsTracker
// (not the real library). Nothing is sent: the session and the page views are accepted and dropped.
// Used by Main, GenericViewController and UtilitiesClass.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker instance = null;

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    /** dispatchPeriod (seconds) is not used: the stand-in sends nothing. */
    public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
    }

    public synchronized void trackPageView(String pageUrl) {
    }

    public synchronized void stopSession() {
    }
}
