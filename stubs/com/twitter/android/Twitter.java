// Stand-in for the Twitter client class com.twitter.android.Twitter (not the real library; twitter4j itself is
// the served twitter4j-core 3.0.5). No Twitter server and no OAuth page: authorize() completes the sign-in at
// once with a generated access token and secret and hands them to the TwDialogListener on the main thread;
// getInfo() answers a plain stand-in user built with twitter4j's own DataObjectFactory; updateStatus() accepts
// the status and keeps it in STATUSES (a record a test can read). getConfiguration() is a real twitter4j
// Configuration with the consumer key/secret and the tokens.
// Used by Main (setup), UserManager (field) and UserManager/TwitterUserManagerAdapter.
package com.twitter.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.json.DataObjectFactory;

public class Twitter {

    /** Told how the sign-in ended: values hold "access_token" and "secret_token". */
    public interface TwDialogListener {
        void onComplete(Bundle values);

        void onError(String e);
    }

    /** The Twitter id of the stand-in user. */
    public static final long STANDIN_USER_ID = 100000001L;

    /** Stand-in record of the accepted status updates, oldest first. Read by tests. */
    public static final List<String> STATUSES = Collections.synchronizedList(new ArrayList<String>());

    private final String consumerKey;
    private final String consumerSecret;
    private String accessToken;
    private String secretToken;
    private Configuration configuration;

    public Twitter(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public synchronized void setAccessToken(String accessToken, String secretToken) {
        this.accessToken = accessToken;
        this.secretToken = secretToken;
        this.configuration = null;
    }

    public synchronized boolean hasAccessToken() {
        return accessToken != null && accessToken.length() > 0 && secretToken != null && secretToken.length() > 0;
    }

    /** Builds the twitter4j configuration from the consumer key/secret and the current tokens. */
    public synchronized void setConfiguration() {
        configuration = new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret)
                .setOAuthAccessToken(accessToken)
                .setOAuthAccessTokenSecret(secretToken)
                .build();
    }

    public synchronized Configuration getConfiguration() {
        if (configuration == null) {
            setConfiguration();
        }
        return configuration;
    }

    /** Signs in at once: new tokens are set and handed to the listener on the main thread. */
    public void authorize(Activity activity, final TwDialogListener listener) {
        final String newToken = STANDIN_USER_ID + "-" + UUID.randomUUID().toString().replace("-", "");
        final String newSecret = UUID.randomUUID().toString().replace("-", "");
        setAccessToken(newToken, newSecret);
        setConfiguration();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("access_token", newToken);
                values.putString("secret_token", newSecret);
                listener.onComplete(values);
            }
        });
    }

    /** The signed-in user (a plain stand-in user), or null without tokens. */
    public User getInfo() {
        if (!hasAccessToken()) {
            return null;
        }
        try {
            return DataObjectFactory.createUser("{\"id\":" + STANDIN_USER_ID
                    + ",\"name\":\"Stand-in User\",\"screen_name\":\"standinuser\""
                    + ",\"profile_image_url\":\"http://example.com/standinuser.png\""
                    + ",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2024\"}");
        } catch (TwitterException e) {
            return null;
        }
    }

    /** Posts a status: accepted and recorded when signed in, refused otherwise. */
    public void updateStatus(String status) throws TwitterException {
        if (!hasAccessToken()) {
            throw new TwitterException("Twitter: not signed in, the status was not posted.");
        }
        STATUSES.add(status);
    }
}
