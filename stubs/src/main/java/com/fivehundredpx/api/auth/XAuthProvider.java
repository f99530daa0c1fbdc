// Stand-in for the 500px Java client library (com.fivehundredpx.api), written from the app's calls.
package com.fivehundredpx.api.auth;

/**
 * The username and password of an xAuth login.
 */
public class XAuthProvider {
    final String username;
    final String password;

    public XAuthProvider(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
