// Stand-in for the Facebook Android SDK class com.facebook.FacebookAuthorizationException (not the real SDK):
// a login or permission request was refused. The stand-in sign-in never refuses; the type is tested with
// instanceof in FacebookUtils.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    private static final long serialVersionUID = 1L;

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
