// Stand-in for the Facebook Android SDK class com.facebook.widget.WebDialog (not the real SDK). No web page is
// shown: show() answers the OnCompleteListener on the main thread. With an open session the feed post is
// accepted (its fields kept in PUBLISHED, a record a test can read) and the result holds a "post_id"; without
// an open session the listener gets a FacebookException, as the SDK does for a session that is not open.
// Used by FacebookUserManagerAdapter.share (feed share).
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class WebDialog {

    /** Told how the dialog ended: values (with "post_id") on success, or an error. */
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    /** Builds a feed dialog for a session. */
    public static class FeedDialogBuilder {

        private final Session session;
        private final Bundle parameters = new Bundle();
        private OnCompleteListener listener;

        /** The context would host the web page; the stand-in shows none. */
        public FeedDialogBuilder(Context context, Session session) {
            this.session = session;
        }

        public FeedDialogBuilder setName(String name) {
            parameters.putString("name", name);
            return this;
        }

        public FeedDialogBuilder setDescription(String description) {
            parameters.putString("description", description);
            return this;
        }

        public FeedDialogBuilder setLink(String link) {
            parameters.putString("link", link);
            return this;
        }

        public FeedDialogBuilder setPicture(String picture) {
            parameters.putString("picture", picture);
            return this;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, new Bundle(parameters), listener);
        }
    }

    /** Stand-in record of the accepted feed posts (name, description, link, picture), oldest first. */
    public static final List<Bundle> PUBLISHED = Collections.synchronizedList(new ArrayList<Bundle>());

    private static final AtomicInteger postCounter = new AtomicInteger(0);

    private final Session session;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        this.session = session;
        this.parameters = parameters;
        this.listener = listener;
    }

    /** Posts the feed story at once and answers the listener on the main thread. */
    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null || !session.isOpened()) {
                    if (listener != null) {
                        listener.onComplete(null, new FacebookException("Attempted to use a Session that was not open."));
                    }
                    return;
                }
                PUBLISHED.add(new Bundle(parameters));
                Bundle values = new Bundle();
                values.putString("post_id", com.facebook.Request.STANDIN_USER_ID + "_feed" + postCounter.incrementAndGet());
                if (listener != null) {
                    listener.onComplete(values, null);
                }
            }
        });
    }
}
