// Stand-in for the Facebook Android SDK interface com.facebook.model.GraphUser (not the real SDK): the user
// returned by a "me" request. FacebookUtils reads it only through getInnerJSONObject().
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
