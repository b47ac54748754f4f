// Stand-in for the Facebook Android SDK class com.facebook.Request (not the real SDK). No Graph API server:
// executeAsync answers on the main thread, as the SDK's callbacks do.
//  - newMeRequest: with an open session the callback gets a plain stand-in user (id STANDIN_USER_ID, "Stand-in
//    User", gender, profile link, and an e-mail address only when the session holds the "email" permission);
//    without an open session it gets no user and an error.
//  - newPostRequest: with an open session holding "publish_actions" the post is accepted (kept in POSTED, a
//    record a test can read) and answered with a new post id; otherwise an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    /** Told of the outcome of a request. */
    public interface Callback {
        void onCompleted(Response response);
    }

    /** Told of the outcome of a "me" request. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /** The Graph id of the stand-in user. */
    public static final String STANDIN_USER_ID = "100000000000001";

    /**
     * Stand-in record of the accepted posts, oldest first: each Bundle holds "graphPath" and "object" (the
     * posted properties as JSON text). Read by tests.
     */
    public static final List<Bundle> POSTED = Collections.synchronizedList(new ArrayList<Bundle>());

    private static final AtomicInteger postCounter = new AtomicInteger(0);

    private final Session session;
    private final String graphPath;
    private final GraphObject graphObject;
    private final Callback callback;
    private final GraphUserCallback userCallback;

    private Request(Session session, String graphPath, GraphObject graphObject, Callback callback, GraphUserCallback userCallback) {
        this.session = session;
        this.graphPath = graphPath;
        this.graphObject = graphObject;
        this.callback = callback;
        this.userCallback = userCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, "me", null, null, callback);
    }

    public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
        return new Request(session, graphPath, graphObject, callback, null);
    }

    /** Answers on the main thread. */
    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (userCallback != null) {
                    completeMe();
                } else {
                    completePost();
                }
            }
        });
    }

    private void completeMe() {
        if (session == null || !session.isOpened()) {
            userCallback.onCompleted(null, new Response(null, new FacebookRequestError("An open Session is required to fetch the user.")));
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", STANDIN_USER_ID);
            json.put("name", "Stand-in User");
            json.put("first_name", "Stand-in");
            json.put("last_name", "User");
            json.put("gender", "male");
            json.put("link", "https://www.facebook.com/" + STANDIN_USER_ID);
            if (session.getPermissions().contains("email")) {
                json.put("email", "standin.user@example.com");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        GraphUser user = GraphObject.Factory.create(json, GraphUser.class);
        userCallback.onCompleted(user, new Response(user, null));
    }

    private void completePost() {
        Response response;
        if (session == null || !session.isOpened()) {
            response = new Response(null, new FacebookRequestError("An open Session is required to post."));
        } else if (!session.getPermissions().contains("publish_actions")) {
            response = new Response(null, new FacebookRequestError("(#200) Requires extended permission: publish_actions"));
        } else {
            Bundle posted = new Bundle();
            posted.putString("graphPath", graphPath);
            posted.putString("object", graphObject == null ? "{}" : graphObject.getInnerJSONObject().toString());
            POSTED.add(posted);
            GraphObject result = GraphObject.Factory.create();
            result.setProperty("id", STANDIN_USER_ID + "_" + postCounter.incrementAndGet());
            response = new Response(result, null);
        }
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
