// Stand-in for the Facebook Android SDK interface com.facebook.model.GraphObject (not the real SDK): a Graph API
// object backed by a JSONObject. FacebookUserManagerAdapter builds one with Factory.create() and setProperty for
// an Open Graph post.
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface GraphObject {

    JSONObject getInnerJSONObject();

    Object getProperty(String propertyName);

    void setProperty(String propertyName, Object propertyValue);

    /** Creates graph objects backed by a JSONObject. */
    final class Factory {

        private Factory() {
        }

        public static GraphObject create() {
            return new JsonBacked(new JSONObject());
        }

        /** Wraps json as the given graph object type (GraphObject or GraphUser). */
        public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
            return graphObjectClass.cast(new JsonBacked(json == null ? new JSONObject() : json));
        }

        private static final class JsonBacked implements GraphUser {

            private final JSONObject json;

            JsonBacked(JSONObject json) {
                this.json = json;
            }

            @Override
            public JSONObject getInnerJSONObject() {
                return json;
            }

            @Override
            public Object getProperty(String propertyName) {
                return json.opt(propertyName);
            }

            @Override
            public void setProperty(String propertyName, Object propertyValue) {
                try {
                    json.putOpt(propertyName, propertyValue);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("GraphObject: cannot set " + propertyName, e);
                }
            }

            @Override
            public String toString() {
                return "GraphObject" + json.toString();
            }
        }
    }
}
