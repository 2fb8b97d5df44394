/* Stand-in for the Facebook Android SDK 3 Response (Facebook can't be had here): carries the error, if any. */
package com.facebook;

public class Response {

    private final FacebookRequestError error;

    public Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
