// Stand-in for the Facebook Android SDK class com.facebook.FacebookOperationCanceledException (not the real
// SDK): the user cancelled a login or dialog. The stand-in sign-in never cancels; the type is tested with
// instanceof in FacebookUtils and FacebookUserManagerAdapter.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
