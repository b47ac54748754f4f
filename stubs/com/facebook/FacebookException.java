// Stand-in for the Facebook Android SDK class com.facebook.FacebookException (not the real SDK): the unchecked
// exception the SDK hands to callbacks. Used by FacebookUserManagerAdapter and FacebookUtils.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
