// Stand-in for the Facebook Android SDK enum com.facebook.AccessTokenSource (not the real SDK): where an access
// token came from. Needed for the signature of AccessToken.createFromExistingAccessToken.
package com.facebook;

public enum AccessTokenSource {
    /** A token obtained elsewhere and handed to the SDK (the default when none is given). */
    FACEBOOK_APPLICATION_WEB,
    /** A token from the stand-in sign-in. */
    WEB_VIEW
}
