// Stand-in for the Facebook Android SDK class com.facebook.Response (not the real SDK): the outcome of a stand-in
// Request, an error or a graph object.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** null when the request succeeded. */
    public final FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject:" + graphObject + ", error:" + error + "}";
    }
}
