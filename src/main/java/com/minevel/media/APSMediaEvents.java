/*
 * Defines string constants that name media playback and tracking events. Each value is a
 * compile-time constant, so code that compares event names must use these exact strings, including
 * their case.
 */
package com.minevel.media;

/**
 * Holds only constants and no instance state, so an instance of it carries nothing.
 */
public class APSMediaEvents {

    public static final String ERROR = "error";
    public static final String CREATIVE_VIEW = "creative-view";
    public static final String START = "start";
    public static final String COMPLETE = "COMPLETE";
    public static final String MUTE = "mute";
    public static final String PAUSE = "pause";
    public static final String REWIND = "rewind";
    public static final String RESUME = "resume";
    public static final String FULLSCREEN = "fullscreen";
    public static final String EXIT_FULLSCREEN = "exit-fullscreen";
    public static final String CLOSE = "close";
    public static final String UNMUTE = "unmute";
    public static final String SKIP = "skip";
    public static final String CLICK = "click";
    public static final String CLOSE_LINEAR = "close-linear";
    public static final String IMPRESSION = "impression";
    public static final String FINISH = "finish";
    public static final String LAUNCH = "launch";
}
