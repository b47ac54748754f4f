// Stand-in for the Facebook Android SDK class com.facebook.AccessToken (not the real SDK): a token string with
// its permissions, used by Main to open a session from a token stored by an older version of the app.
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class AccessToken {

    private final String token;
    private final Date expires;
    private final List<String> permissions;
    private final AccessTokenSource source;

    AccessToken(String token, Date expires, List<String> permissions, AccessTokenSource source) {
        this.token = token;
        this.expires = expires;
        this.permissions = Collections.unmodifiableList(permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions));
        this.source = source == null ? AccessTokenSource.FACEBOOK_APPLICATION_WEB : source;
    }

    /** A token obtained outside the SDK; null permissions mean none. lastRefreshTime is not kept. */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime,
            AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken, expirationTime, permissions, accessTokenSource);
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public AccessTokenSource getSource() {
        return source;
    }
}
