// Stand-in for the 500px Java client library (com.fivehundredpx.api), written from the app's calls.
package com.fivehundredpx.api.auth;

/**
 * The access token the server handed out for an xAuth login.
 */
public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
