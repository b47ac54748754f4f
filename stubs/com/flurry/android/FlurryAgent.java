// Stand-in for the Flurry Analytics class com.flurry.android.FlurryAgent (not the real SDK). Nothing is sent:
// sessions, user data, page views and events are accepted and kept here so a test can read what was tracked
// (LOGGED_EVENTS, getPageViewCount, getAge, getGender, getApiKey, getActiveSessionCount). setLogEvents(false)
// turns event logging off. Used by Main, GenericViewController and UtilitiesClass.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FlurryAgent {

    /** The events logged with logEvent, oldest first. */
    public static final List<String> LOGGED_EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private static boolean logEvents = true;
    private static int age = -1;
    private static byte gender = -1;
    private static String apiKey = null;
    private static int activeSessions = 0;
    private static int pageViews = 0;

    private FlurryAgent() {
    }

    public static synchronized void setLogEvents(boolean logEvents) {
        FlurryAgent.logEvents = logEvents;
    }

    public static synchronized void setAge(int age) {
        FlurryAgent.age = age;
    }

    /** 1 male, 0 female. */
    public static synchronized void setGender(byte gender) {
        FlurryAgent.gender = gender;
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        FlurryAgent.apiKey = apiKey;
        activeSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (activeSessions > 0) {
            activeSessions--;
        }
    }

    public static synchronized void onPageView() {
        pageViews++;
    }

    public static synchronized void logEvent(String eventId) {
        if (logEvents) {
            LOGGED_EVENTS.add(eventId);
        }
    }

    public static synchronized int getPageViewCount() {
        return pageViews;
    }

    /** The age set, or -1. */
    public static synchronized int getAge() {
        return age;
    }

    /** The gender set (1 male, 0 female), or -1. */
    public static synchronized byte getGender() {
        return gender;
    }

    /** The API key of the last session started, or null. */
    public static synchronized String getApiKey() {
        return apiKey;
    }

    public static synchronized int getActiveSessionCount() {
        return activeSessions;
    }
}
