package com.minevel.CoreServices;

import android.content.ComponentName;

/**
 * Where the app stands when a notification, alarm or receiver needs to open it
 * (ACoreServices.checkAppState).
 */
public class AppState {

    /** One of the app's activities is on screen. */
    public static final int FOREGROUND = 0;
    /** The app has activities, none on screen; getTopActivity is the one to bring back. */
    public static final int BACKGROUND = 1;
    /** No activity of the app exists; it has to be started from its launch intent. */
    public static final int NOT_RUNNING = 2;

    private final int state;
    private final ComponentName topActivity;

    public AppState(int state, ComponentName topActivity) {
        this.state = state;
        this.topActivity = topActivity;
    }

    /**
     * 0 in the foreground, 1 in the background, 2 not running.
     */
    public int getState() {
        return state;
    }

    /**
     * The activity last on top of the app, null when the app is not running.
     */
    public ComponentName getTopActivity() {
        return topActivity;
    }
}
