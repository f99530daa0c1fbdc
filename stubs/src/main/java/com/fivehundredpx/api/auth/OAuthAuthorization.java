// Stand-in for the 500px Java client library (com.fivehundredpx.api), written from the app's calls.
package com.fivehundredpx.api.auth;

import com.fivehundredpx.api.FiveHundredException;
import com.fivehundredpx.api.PxApi;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Trades a username and password for an access token (xAuth): POSTs them with the consumer key to
 * the endpoint's /oauth/access_token and reads oauth_token from the form-encoded answer. No OAuth
 * signing is done.
 */
public class OAuthAuthorization {
    private final String consumerKey;

    private OAuthAuthorization(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public AccessToken getAccessToken(XAuthProvider provider) throws FiveHundredException {
        int status = -1;
        try {
            String body = "x_auth_mode=client_auth"
                    + "&x_auth_username=" + URLEncoder.encode(provider.username, "UTF-8")
                    + "&x_auth_password=" + URLEncoder.encode(provider.password, "UTF-8")
                    + "&oauth_consumer_key=" + URLEncoder.encode(consumerKey, "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(PxApi.getEndpoint() + "/oauth/access_token").openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
                status = conn.getResponseCode();
                if (status / 100 == 2) {
                    for (String pair : new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next().split("&")) {
                        if (pair.startsWith("oauth_token=")) {
                            return new AccessToken(URLDecoder.decode(pair.substring(12), "UTF-8"));
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
        }
        throw new FiveHundredException(status);
    }

    public static class Builder {
        private String consumerKey;

        public Builder consumerKey(String consumerKey) {
            this.consumerKey = consumerKey;
            return this;
        }

        public Builder consumerSecret(String consumerSecret) {
            // nothing is signed, so the secret is not needed
            return this;
        }

        public OAuthAuthorization build() {
            return new OAuthAuthorization(consumerKey);
        }
    }
}
