package eu.chainfire.firepaper.fivehundredpx.api;

import com.fivehundredpx.api.FiveHundredException;
import com.fivehundredpx.api.PxApi;
import com.fivehundredpx.api.auth.AccessToken;
import com.fivehundredpx.api.auth.OAuthAuthorization;
import com.fivehundredpx.api.auth.XAuthProvider;

import eu.chainfire.firepaper.fivehundredpx.Logger;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper around the Px API service
 */
public class API {
    /**
     * CONSUMER_KEY is the only credential used by the unauthenticated constructor. Both values are
     * also used to build the OAuth authorization.
     */
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    /**
     * This counter is shared by every API instance and exists only for log lines. It is
     * pre-incremented, so the first logged call is number 1.
     */
    private static int apiCallCounter = 0;
    
    /**
     * Converts a username and password into an AccessToken instance
     * 
     * @param username
     * @param password
     * @return AccessToken instance, or null on failure
     */
    public static AccessToken accessToken(String username, String password) {
        // This returns null on failure and never throws. Only FiveHundredException is caught here.
        AccessToken accessToken;
        try {
            final OAuthAuthorization auth = new OAuthAuthorization.Builder()
                    .consumerKey(CONSUMER_KEY)
                    .consumerSecret(CONSUMER_SECRET)
                    .build();
            accessToken = auth.getAccessToken(new XAuthProvider(username, password));
        } catch (FiveHundredException e) {
            // The status code and username are logged, but the password never is.
            Logger.e("error %d for username[%s]", e.getStatusCode(), username);
            accessToken = null;
        }
        return accessToken;
    }

    /**
     * Only the authenticated constructor sets accessToken. get() uses it to decide on the dummy
     * query string.
     */
    private PxApi api = null;
    private AccessToken accessToken = null;

    /**
     * Default constructor, this API implementation will only work for parts
     * of the 500px API that do not require an AccessToken (such as looking
     * up Photo information).
     */
    public API() {
        api = new PxApi(CONSUMER_KEY);
    }

    /**
     * AccessToken constructor, this API implementation will support
     * the entire 500px API
     * 
     * @param accessToken AccessToken instance, obtained from accessToken(), for example
     */
    public API(AccessToken accessToken) {
        // This check matters for the username/password constructor, which passes accessToken()'s
        // result straight in. A failed login therefore throws here instead of producing an object
        // without credentials.
        if (accessToken == null) throw new NullPointerException("AccessToken passed to API constructor is null");
        api = new PxApi(accessToken, CONSUMER_KEY, CONSUMER_SECRET);
        this.accessToken = accessToken;
    }

    /**
     * Username/password constructor, this API implementation will support
     * the entire 500px API
     *
     * Note that you should never leak this password - it is extremely
     * dangerous to save this password or pass it around the application anywhere
     * within a disposable variable.
     * 
     * @param username
     * @param password
     */
    public API(String username, String password) {
        this(accessToken(username, password));
    }
    
    /**
     * Perform a GET request on the 500px API
     * 
     * @param url relative (to endpoint) url of the resource to fetch, with optional query string
     * @param builder Builder instance with parameters to add to the query string, null if none
     * @return JSONObject if the call was made successfully (a successful call does not mean results were found!), null otherwise
     */
    public JSONObject get(String url, BuilderBase builder) {
        // A null builder becomes an empty list, so every path ends in the List overload.
        return (builder != null ? get(url, builder.getParams()) : get(url, new ArrayList<NameValuePair>()));
    }
    
    /**
     * Perform a GET request on the 500px API
     * 
     * @param url relative (to endpoint) url of the resource to fetch, with optional query string
     * @param params Array of parameters to add to the query string, null if none
     * @return JSONObject if the call was made successfully (a successful call does not mean results were found!), null otherwise
     */
    public JSONObject get(String url, NameValuePair... params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        // A null or empty varargs array becomes an empty list.
        if ((params != null) && (params.length > 0)) {
            for (int i = 0; i < params.length; i++) {
                pairs.add(params[i]);
            }
        }

        return get(url, pairs);
    }

    /**
     * Perform a GET request on the 500px API
     * 
     * @param url relative (to endpoint) url of the resource to fetch, with optional query string
     * @param params List of parameters to add to the query string, null if none
     * @return JSONObject if the call was made successfully (a successful call does not mean results were found!), null otherwise
     */
    public JSONObject get(String url, List<? extends NameValuePair> params) {
        // If the url already carries a query string, all added parameters are joined with "&". For
        // example, "/photos/5" plus image_size=3 gives "/photos/5?image_size=3", while getFlow's
        // url plus a=b gives "/activities/friends?image_size=1&a=b".
        boolean first = !url.contains("?");
        
        if ((params != null) && (params.size() > 0)) {
            for (int i = 0; i < params.size(); i++) {
                try {
                    // Only values are URL-encoded; names are appended as given. UTF-8 is always
                    // supported by Java, so the empty catch is not reached in practice.
                    url = String.format(
                            "%s%s%s=%s",
                            url,
                            (first ? "?" : "&"),
                            params.get(i).getName(),
                            URLEncoder.encode(params.get(i).getValue(), "UTF-8")
                    );
                    first = false;
                } catch (UnsupportedEncodingException e) {
                }
            }
        } else {
            // authenticated calls without parameters get a dummy query string
            if (first && accessToken != null) {
                // This is added only when there are no parameters, the url has no "?" and an
                // AccessToken is present.
                url = url + "?apibug=workaround";
            }
        }

        Logger.d("PxApi [%d]: %s", ++apiCallCounter, url);
        
        // The request url is relative; the endpoint is prefixed by PxApi.
        JSONObject ret = api.get(url);
        
        // wait a second after a failed call
        if (ret == null) {
            // A null result blocks the calling thread for one second before returning, so every
            // failed call takes at least that long.
            try { Thread.sleep(1000); } catch(Exception e) { }
        }
        
        return ret;
    }

    /**
     * Retrieve information about the authenticated user
     * 
     * @return User instance, null on failure
     */
    public User getUser() {
        return getUser(null);
    }
    
    /**
     * Fetch the user information from 500px
     * 
     * @param builder Builder instance with parameters, null if none
     * @return User instance, null on failure
     */
    public User getUser(User.Builder builder) {
        // A null or empty builder fetches the logged-in user from /users. Any parameters switch to
        // /users/show for the specified user.
        if ((builder == null) || ((builder != null) && (builder.getParams().size() == 0))) {
            // fetch information about the logged in user

            JSONObject json = get("/users", builder);
            if (json != null) {
                try {
                    // The user object is nested under "user". If that key is missing, this throws
                    // JSONException and the method returns null.
                    json = json.getJSONObject("user");
                    return new User(json);
                } catch (JSONException e) { }
            }
            
        } else {
            // fetch information about the specified user
            
            JSONObject json = get("/users/show", builder.getParams());
            if (json != null) {
                try {
                    json = json.getJSONObject("user");
                    return new User(json);
                } catch (JSONException e) {
                    
                }
            }
        }
        return null;
    }
    
    /**
     * Fetch photo information from 500px
     * 
     * @param id Photo ID to fetch information for
     * @return Photo instance, null on failure
     */
    public Photo getPhoto(long id) {
        return getPhoto(id, null);
    }
    
    /**
     * Fetch photo information from 500px
     * 
     * @param id Photo ID to fetch information for
     * @param builder Builder instance with parameters, null if none
     * @return Photo instance, null on failure
     */
    public Photo getPhoto(long id, Photo.Builder builder) {
        // The default image size of 3 applies only when no builder is given. A supplied builder
        // without an image size sends none.
        if (builder == null) builder = new Photo.Builder().imageSize(3);
        JSONObject json = get("/photos/" + String.valueOf(id), builder);
        if (json != null) {
            try {
                json = json.getJSONObject("photo");
                return new Photo(json);
            } catch (JSONException e) {
                
            }
        }
        return null;
    }
    
    /**
     * Fetch a list of photos from 500px
     * 
     * @param builder Builder instance with parameters, null if none
     * @return Photos instance, null on failure
     */
    public Photos getPhotos(Photos.Builder builder) {
        JSONObject json = get("/photos", builder);
        // The response is wrapped without checking whether it holds any photos.
        return (json != null ? new Photos(json) : null);
    }

    /**
     * Fetch the "Flow" of the logged-in user. This fetches the latest activity
     * of the logged-in user's friends.
     * @return Flow instance, null on failure
     */
    public Flow getFlow() {
        // The cast selects the builder overload. A bare null would be ambiguous between the three
        // get() overloads.
        JSONObject json = get("/activities/friends?image_size=1", (BuilderBase)null);
        return (json != null ? new Flow(json) : null);
    }
    
    /**
     * Fetch binary content
     * 
     * @param url Fully formed URL to fetch binary data from
     * @return byte[] containing the binary data if successful, null on failure
     */
    public static byte[] getBinaryUrl(String url) {
        byte[] ret = null;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet get = new HttpGet(url);
            HttpResponse response = httpClient.execute(get);
            // An unknown content length is reported as -1 and is rejected below. The upper bound
            // 33554432 is 32 MiB (2^25 bytes).
            int size = (int)response.getEntity().getContentLength();
            Logger.d("getBinaryUrl[%s]-->[%d](%d)", url, size, response.getStatusLine().getStatusCode());
            // A non-200 status or an out-of-range size leaves ret null.
            if ((response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) && (size >= 0) && (size < 33554432)) {
                ret = new byte[size];
                InputStream in = response.getEntity().getContent();
                
                int pos = 0;
                while (pos < size) {
                    // read() may return fewer bytes than asked, so this loops until size bytes
                    // arrive. A read of 0 or -1 before then means truncated data, and the whole
                    // result is discarded.
                    int r = in.read(ret, pos, size - pos);
                    pos += r;
                    if (r <= 0) return null;
                }
            }
        } catch (Exception e) {
            // Any failure, including network errors, yields null rather than an exception.
            ret = null;
        } finally {
            // Releases the connection, and with it the response stream, on every path.
            httpClient.getConnectionManager().shutdown();
        }
        return ret;
    }
}
