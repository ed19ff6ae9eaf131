// Stand-in for the Facebook SDK 3 FacebookException.
package com.facebook;

/**
 * Only the message constructor exists here, while the SDK class also has constructors that take a
 * cause.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
