// Stand-in for the Facebook Android SDK enum com.facebook.SessionState (not the real SDK): the states the
// stand-in Session passes through and hands to Session.StatusCallback.
package com.facebook;

public enum SessionState {
    /** Created, not opened yet. */
    CREATED,
    /** Opened (sign-in completed). */
    OPENED,
    /** Still open, with a new token or new permissions. */
    OPENED_TOKEN_UPDATED,
    /** Closed; a closed session cannot be opened again. */
    CLOSED
}
