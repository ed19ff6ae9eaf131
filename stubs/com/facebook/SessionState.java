// Stand-in for the Facebook SDK 3 SessionState: the only state the sign-in stand-in reaches.
package com.facebook;

/**
 * The SDK enum also has CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED and CLOSED.
 */
public enum SessionState {
    CLOSED_LOGIN_FAILED
}
