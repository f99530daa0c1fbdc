// Stand-in for the 500px Java client library (com.fivehundredpx.api), written from the app's calls.
package com.fivehundredpx.api;

import com.fivehundredpx.api.auth.AccessToken;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * GETs JSON from the 500px API. The endpoint is the system property px.endpoint (default: the
 * library's historical https://api.500px.com/v1). Calls without an access token add
 * consumer_key to the query string; calls with one send it in an Authorization header
 * (OAuth oauth_consumer_key="...", oauth_token="..."), unsigned.
 */
public class PxApi {
    public static final String DEFAULT_ENDPOINT = "https://api.500px.com/v1";

    private final String consumerKey;
    private final AccessToken accessToken;

    public static String getEndpoint() {
        return System.getProperty("px.endpoint", DEFAULT_ENDPOINT);
    }

    public PxApi(String consumerKey) {
        this.consumerKey = consumerKey;
        this.accessToken = null;
    }

    public PxApi(AccessToken accessToken, String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.accessToken = accessToken;
    }

    /**
     * @param url url relative to the endpoint, with optional query string
     * @return the parsed answer, or null on any failure or non-2xx status
     */
    public JSONObject get(String url) {
        try {
            url = getEndpoint() + url;
            if (accessToken == null) {
                url += (url.contains("?") ? "&" : "?") + "consumer_key=" + URLEncoder.encode(consumerKey, "UTF-8");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (accessToken != null) {
                    conn.setRequestProperty("Authorization", String.format(
                            "OAuth oauth_consumer_key=\"%s\", oauth_token=\"%s\"", consumerKey, accessToken.getToken()));
                }
                if (conn.getResponseCode() / 100 != 2) return null;
                return new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
