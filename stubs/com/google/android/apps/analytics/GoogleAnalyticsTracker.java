// Stand-in for the Google Analytics for Android (v1) class com.google.android.apps.analytics.GoogleAnalyticsTracker
// (not the real library). Nothing is sent: the session and the page views are accepted and kept here so a test
// can read what was tracked (TRACKED_PAGE_VIEWS, getAccountId, isSessionActive).
// Used by Main, GenericViewController and UtilitiesClass.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalyticsTracker {

    /** The page views tracked, oldest first. */
    public static final List<String> TRACKED_PAGE_VIEWS = Collections.synchronizedList(new ArrayList<String>());

    private static GoogleAnalyticsTracker instance = null;

    private String accountId = null;
    private int dispatchPeriod = -1;
    private boolean sessionActive = false;

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    /** dispatchPeriod is in seconds. */
    public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        this.dispatchPeriod = dispatchPeriod;
        this.sessionActive = true;
    }

    public synchronized void trackPageView(String pageUrl) {
        TRACKED_PAGE_VIEWS.add(pageUrl);
    }

    public synchronized void stopSession() {
        sessionActive = false;
    }

    public synchronized String getAccountId() {
        return accountId;
    }

    public synchronized int getDispatchPeriod() {
        return dispatchPeriod;
    }

    public synchronized boolean isSessionActive() {
        return sessionActive;
    }
}
