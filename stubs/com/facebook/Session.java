// Stand-in for the Facebook Android SDK class com.facebook.Session (not the real SDK). No Facebook server and no
// login screen: opening a session (openForRead/openForPublish) completes the sign-in at once with a generated
// token and the requested permissions, and requesting new permissions grants them. Every state change is
// handed to the session's StatusCallbacks on the main thread, as the SDK does. The token and permissions are
// kept in the app's SharedPreferences (file "com.facebook.standin.SessionCache"), so
// openActiveSessionFromCache finds an earlier sign-in after a restart; closeAndClearTokenInformation forgets it.
// Used by Main, MainActivity, Views/ResetDialog and UserManager/FacebookUserManagerAdapter + FacebookUtils.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {

    /** Told of every state change of the session it was added to. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** What openForRead/openForPublish ask for: permissions and a callback. */
    public static final class OpenRequest {

        private final Activity activity;
        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
            return this;
        }

        public final OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public final Activity getActivity() {
            return activity;
        }
    }

    /** What requestNewReadPermissions/requestNewPublishPermissions ask for. */
    public static final class NewPermissionsRequest {

        private final Activity activity;
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
        }

        public final Activity getActivity() {
            return activity;
        }
    }

    private static final String CACHE_FILE = "com.facebook.standin.SessionCache";
    private static final Object STATIC_LOCK = new Object();
    private static Session activeSession = null;

    private final Context context;
    private final String applicationId;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SessionState state = SessionState.CREATED;
    private String token = null;
    private List<String> permissions = new ArrayList<String>();

    public Session(Context context, String applicationId) {
        this.context = context == null ? null : (context.getApplicationContext() != null ? context.getApplicationContext() : context);
        this.applicationId = applicationId;
    }

    public static Session getActiveSession() {
        synchronized (STATIC_LOCK) {
            return activeSession;
        }
    }

    public static void setActiveSession(Session session) {
        synchronized (STATIC_LOCK) {
            activeSession = session;
        }
    }

    /**
     * Opens a session from the token cached for this application id by an earlier sign-in and makes it the
     * active session; null when nothing is cached.
     */
    public static Session openActiveSessionFromCache(Context context, String applicationId) {
        Session session = new Session(context, applicationId);
        SharedPreferences cache = session.cache();
        if (cache == null) {
            return null;
        }
        String cachedToken = cache.getString(session.tokenKey(), null);
        if (cachedToken == null) {
            return null;
        }
        String cachedPermissions = cache.getString(session.permissionsKey(), "");
        synchronized (session) {
            session.token = cachedToken;
            session.permissions = cachedPermissions.length() == 0 ? new ArrayList<String>()
                    : new ArrayList<String>(Arrays.asList(TextUtils.split(cachedPermissions, ",")));
            session.state = SessionState.OPENED;
        }
        setActiveSession(session);
        return session;
    }

    public final String getApplicationId() {
        return applicationId;
    }

    public final synchronized SessionState getState() {
        return state;
    }

    public final synchronized boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public final synchronized List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public final void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    /** Sign-in asking for read permissions: completes at once with the requested permissions. */
    public final void openForRead(OpenRequest openRequest) {
        open(openRequest);
    }

    /** Sign-in asking for publish permissions: completes at once with the requested permissions. */
    public final void openForPublish(OpenRequest openRequest) {
        open(openRequest);
    }

    /** Opens with a token obtained elsewhere; the session gets the token's permissions. */
    public final void open(AccessToken accessToken, StatusCallback callback) {
        addCallback(callback);
        synchronized (this) {
            checkCanOpen();
            token = accessToken.getToken();
            permissions = new ArrayList<String>(accessToken.getPermissions());
            state = SessionState.OPENED;
        }
        saveToCache();
        postStateChange(SessionState.OPENED, null);
    }

    public final void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
        requestNewPermissions(newPermissionsRequest);
    }

    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        requestNewPermissions(newPermissionsRequest);
    }

    /** Closes the session for good and forgets the cached token. */
    public final void closeAndClearTokenInformation() {
        synchronized (this) {
            token = null;
            permissions = new ArrayList<String>();
            state = SessionState.CLOSED;
        }
        SharedPreferences cache = cache();
        if (cache != null) {
            cache.edit().remove(tokenKey()).remove(permissionsKey()).commit();
        }
        postStateChange(SessionState.CLOSED, null);
    }

    /** The stand-in starts no login activity, so no result is ever its own. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public String toString() {
        return "{Session state:" + getState() + ", applicationId:" + applicationId + ", permissions:" + getPermissions() + "}";
    }

    private void open(OpenRequest openRequest) {
        addCallback(openRequest.callback);
        synchronized (this) {
            checkCanOpen();
            token = "standin-" + UUID.randomUUID().toString();
            permissions = new ArrayList<String>(openRequest.permissions);
            state = SessionState.OPENED;
        }
        saveToCache();
        postStateChange(SessionState.OPENED, null);
    }

    private void requestNewPermissions(NewPermissionsRequest newPermissionsRequest) {
        synchronized (this) {
            if (!isOpened()) {
                throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
            }
            for (String permission : newPermissionsRequest.permissions) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
            state = SessionState.OPENED_TOKEN_UPDATED;
        }
        saveToCache();
        postStateChange(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    private void checkCanOpen() {
        if (state == SessionState.CLOSED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a previously-closed session.");
        }
        if (state != SessionState.CREATED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
        }
    }

    private void postStateChange(final SessionState newState, final Exception exception) {
        final List<StatusCallback> toCall;
        synchronized (callbacks) {
            toCall = new ArrayList<StatusCallback>(callbacks);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : toCall) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    private void saveToCache() {
        SharedPreferences cache = cache();
        if (cache == null) {
            return;
        }
        String savedToken;
        String savedPermissions;
        synchronized (this) {
            savedToken = token;
            savedPermissions = TextUtils.join(",", permissions);
        }
        cache.edit().putString(tokenKey(), savedToken).putString(permissionsKey(), savedPermissions).commit();
    }

    private SharedPreferences cache() {
        return context == null ? null : context.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
    }

    private String tokenKey() {
        return "token." + applicationId;
    }

    private String permissionsKey() {
        return "permissions." + applicationId;
    }
}
