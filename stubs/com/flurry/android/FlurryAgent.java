// Stand-in for the Flurry Analytics class com.flurry.android.FlurryAgent (not the real SDK). Nothing is sent:
// sessions, user data and page views are accepted and dropped; events are kept here so a test can read what
// was tracked (LOGGED_EVENTS). setLogEvents(false) turns event logging off.
// Used by Main, GenericViewController and UtilitiesClass.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FlurryAgent {

    /** The events logged with logEvent, oldest first. */
    public static final List<String> LOGGED_EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private static boolean logEvents = true;

    private FlurryAgent() {
    }

    public static synchronized void setLogEvents(boolean logEvents) {
        FlurryAgent.logEvents = logEvents;
    }

    public static synchronized void setAge(int age) {
    }

    /** 1 male, 0 female. */
    public static synchronized void setGender(byte gender) {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
    }

    public static synchronized void onEndSession(Context context) {
    }

    public static synchronized void onPageView() {
    }

    public static synchronized void logEvent(String eventId) {
        if (logEvents) {
            LOGGED_EVENTS.add(eventId);
        }
    }
}
