// Stand-in for the Facebook Android SDK class com.facebook.AccessToken (not the real SDK): a token string with
// its permissions, used by Main to open a session from a token stored by an older version of the app.
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class AccessToken {

    private final String token;
    private final List<String> permissions;

    AccessToken(String token, List<String> permissions) {
        this.token = token;
        this.permissions = Collections.unmodifiableList(permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions));
    }

    /** A token obtained outside the SDK; null permissions mean none. The times and the source are not kept. */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime,
            AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken, permissions);
    }

    public String getToken() {
        return token;
    }

    public List<String> getPermissions() {
        return permissions;
    }
}
