// Stand-in for the Facebook Android SDK class com.facebook.FacebookRequestError (not the real SDK): the error of
// a Graph request, as returned by Response.getError(). Only the message is kept.
package com.facebook;

public class FacebookRequestError {

    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + errorMessage;
    }
}
