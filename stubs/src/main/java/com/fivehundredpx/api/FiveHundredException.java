// Stand-in for the 500px Java client library (com.fivehundredpx.api), written from the app's calls.
package com.fivehundredpx.api;

/**
 * A failed call to the 500px API, with the HTTP status the server answered (-1 when no answer came).
 */
public class FiveHundredException extends Exception {
    private final int statusCode;

    public FiveHundredException(int statusCode) {
        super("500px API error " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
