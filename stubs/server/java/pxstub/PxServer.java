// Stand-in for the 500px API server (shut down), written from the app's calls. Not part of the app:
// tests and start commands run it beside the app and point the client at it through px.endpoint.
package pxstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the 500px API v1 on 127.0.0.1 (a free port) from a data file (pxstub/photos.json:
 * categories by name, users with password and friends, photos with user id, size, category,
 * nsfw flag and the features they appear in, friends' activities):
 * <ul>
 * <li>GET /v1/photos: feature (default popular), only (category names, comma separated), rpp
 * (default 20, at most 100), page (default 1); photos in data-file order.</li>
 * <li>GET /v1/photos/{id}: {"photo": ...}, 404 if unknown.</li>
 * <li>POST /v1/oauth/access_token (xAuth: x_auth_username, x_auth_password, oauth_consumer_key):
 * "oauth_token=..." as form text, 401 on a wrong login.</li>
 * <li>GET /v1/users (the token's user), /v1/users/show (id, username or email; 404 if none),
 * /v1/activities/friends (the activities of the token's user's friends as groups).</li>
 * </ul>
 * Every /v1 call needs consumer_key in the query or an Authorization header with a token this
 * server issued (oauth_token="..."), else 401. Photos carry an images array of
 * {size, url, https_url, format} for the requested image_size / image_size[n] codes; the urls
 * (/images/{id}/{size}.jpg on this server) give a solid JPEG in a colour taken from the id, sized
 * by the SIZES rule below.
 */
public class PxServer {
    /**
     * Image size codes: negative is a square crop of that edge, positive the long edge (never
     * beyond the photo's own size). Codes not listed here are ignored.
     */
    private static final Map<Integer, Integer> SIZES = new HashMap<Integer, Integer>();
    static {
        int[] codes = { 1, -70, 2, -140, 3, -280, 4, 900, 5, 1170, 20, 300, 21, 600, 30, 256, 1080, 1080, 1600, 1600, 2048, 2048 };
        for (int i = 0; i < codes.length; i += 2) SIZES.put(codes[i], codes[i + 1]);
    }
    private static final Pattern PHOTO = Pattern.compile("/v1/photos/(\\d+)");
    private static final Pattern IMAGE = Pattern.compile("/images/(\\d+)/(\\d+)\\.jpg");
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private final HttpServer server;
    private final JSONObject categories;
    private final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
    private final Map<Long, JSONObject> photos = new LinkedHashMap<Long, JSONObject>();
    private final JSONArray activities;
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

    public static PxServer start() throws IOException {
        return start(PxServer.class.getResourceAsStream("photos.json"));
    }

    public static PxServer start(InputStream data) throws IOException {
        try {
            return new PxServer(new JSONObject(new Scanner(data, "UTF-8").useDelimiter("\\A").next()));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            data.close();
        }
    }

    private PxServer(JSONObject data) throws IOException, org.json.JSONException {
        categories = data.getJSONObject("categories");
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) users.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
        list = data.getJSONArray("photos");
        for (int i = 0; i < list.length(); i++) photos.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
        activities = data.getJSONArray("activities");

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (Exception e) {
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                }
            }
        });
        server.start();
    }

    /** The API base, e.g. http://127.0.0.1:PORT/v1, for -Dpx.endpoint / System.setProperty. */
    public String endpoint() {
        return base() + "/v1";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        Matcher m = IMAGE.matcher(path);
        if (m.matches()) {
            byte[] jpeg = image(Long.parseLong(m.group(1)), Integer.parseInt(m.group(2)));
            if (jpeg == null) error(ex, 404);
            else send(ex, 200, "image/jpeg", jpeg);
            return;
        }
        if (path.equals("/v1/oauth/access_token")) {
            if (!ex.getRequestMethod().equals("POST")) {
                error(ex, 405);
                return;
            }
            Map<String, String> form = params(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            JSONObject user = find("username", form.get("x_auth_username"));
            // Any non-null oauth_consumer_key is accepted, and the request's signature is not
            // checked, whereas an OAuth 1.0 server verifies the signature made with the consumer
            // secret.
            if (form.get("oauth_consumer_key") == null || user == null || !user.getString("password").equals(form.get("x_auth_password"))) {
                error(ex, 401);
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            // The body holds only oauth_token, while an OAuth 1.0 token response also carries
            // oauth_token_secret.
            send(ex, 200, "text/plain", ("oauth_token=" + token).getBytes("UTF-8"));
            return;
        }

        JSONObject me = null;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            m = TOKEN.matcher(auth);
            // Only the token value is matched; the oauth_signature, timestamp and nonce that an
            // OAuth 1.0 server checks in this header are ignored here.
            if (m.find()) me = tokens.get(m.group(1));
            if (me == null) {
                error(ex, 401);
                return;
            }
        } else if (q.get("consumer_key") == null) {
            error(ex, 401);
            return;
        }

        TreeSet<Integer> sizes = new TreeSet<Integer>();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().equals("image_size") || e.getKey().startsWith("image_size[")) sizes.add(Integer.valueOf(e.getValue()));
        }
        sizes.retainAll(SIZES.keySet());

        JSONObject ret = new JSONObject();
        m = PHOTO.matcher(path);
        if (path.equals("/v1/photos")) {
            String feature = q.containsKey("feature") ? q.get("feature") : "popular";
            TreeSet<Integer> only = null;
            if (q.containsKey("only")) {
                only = new TreeSet<Integer>();
                for (String name : q.get("only").split(",")) only.add(categories.optInt(name, -1));
            }
            int rpp = Math.max(1, Math.min(100, q.containsKey("rpp") ? Integer.parseInt(q.get("rpp")) : 20));
            int page = Math.max(1, q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1);
            JSONArray list = new JSONArray();
            int total = 0;
            for (JSONObject p : photos.values()) {
                if (!has(p.getJSONArray("features"), feature)) continue;
                if (only != null && !only.contains(p.getInt("category"))) continue;
                if (total / rpp == page - 1) list.put(photo(p, sizes));
                total++;
            }
            ret.put("feature", feature);
            ret.put("current_page", page);
            ret.put("total_pages", (total + rpp - 1) / rpp);
            ret.put("total_items", total);
            ret.put("photos", list);
        } else if (m.matches() && photos.containsKey(Long.valueOf(m.group(1)))) {
            ret.put("photo", photo(photos.get(Long.valueOf(m.group(1))), sizes));
        } else if (path.equals("/v1/users") && me != null) {
            ret.put("user", user(me));
        } else if (path.equals("/v1/users/show")) {
            JSONObject user = users.get(q.containsKey("id") ? Long.valueOf(q.get("id")) : null);
            if (user == null) user = find("username", q.get("username"));
            if (user == null) user = find("email", q.get("email"));
            if (user == null) {
                error(ex, 404);
                return;
            }
            ret.put("user", user(user));
        } else if (path.equals("/v1/activities/friends") && me != null) {
            JSONArray friends = me.getJSONArray("friends");
            JSONArray groups = new JSONArray();
            for (int i = 0; i < activities.length(); i++) {
                JSONObject a = activities.getJSONObject(i);
                if (!has(friends, a.getString("actor"))) continue;
                JSONArray ids = a.getJSONArray("items");
                JSONArray items = new JSONArray();
                for (int j = 0; j < ids.length(); j++) items.put(photo(photos.get(ids.getLong(j)), sizes));
                JSONObject g = new JSONObject();
                g.put("actor", user(users.get(a.getLong("actor"))));
                g.put("action", a.getInt("action"));
                g.put("date", a.getString("date"));
                g.put("items_total", items.length());
                g.put("items", items);
                if (groups.length() == 0) ret.put("to", a.getString("date"));
                ret.put("from", a.getString("date"));
                groups.put(g);
            }
            ret.put("count", groups.length());
            ret.put("groups", groups);
        } else {
            error(ex, (path.startsWith("/v1/users") || path.startsWith("/v1/activities")) && me == null ? 401 : 404);
            return;
        }
        send(ex, 200, "application/json", ret.toString().getBytes("UTF-8"));
    }

    private static boolean has(JSONArray list, String value) throws org.json.JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getString(i).equals(value)) return true;
        }
        return false;
    }

    private JSONObject find(String key, String value) throws org.json.JSONException {
        for (JSONObject u : users.values()) {
            if (value != null && value.equals(u.optString(key))) return u;
        }
        return null;
    }

    private JSONObject user(JSONObject u) throws org.json.JSONException {
        JSONObject ret = new JSONObject(u.toString());
        ret.remove("password");
        ret.remove("friends");
        return ret;
    }

    private JSONObject photo(JSONObject p, TreeSet<Integer> sizes) throws org.json.JSONException {
        JSONObject ret = new JSONObject(p.toString());
        ret.remove("features");
        ret.put("user", user(users.get(p.getLong("user"))));
        JSONArray list = new JSONArray();
        for (int size : sizes) {
            String url = base() + "/images/" + p.getLong("id") + "/" + size + ".jpg";
            if (list.length() == 0) ret.put("image_url", url);
            list.put(new JSONObject().put("size", size).put("url", url).put("https_url", url).put("format", "jpeg"));
        }
        ret.put("images", list);
        return ret;
    }

    /** A solid JPEG of the size the code gives for that photo, null for an unknown photo or code. */
    private byte[] image(long id, int size) throws Exception {
        JSONObject p = photos.get(id);
        Integer edge = SIZES.get(size);
        if (p == null || edge == null) return null;
        byte[] ret = images.get(id + "/" + size);
        if (ret != null) return ret;
        int w = p.getInt("width");
        int h = p.getInt("height");
        if (edge < 0) {
            w = h = -edge;
        } else {
            int scaled = Math.min(edge, Math.max(w, h));
            if (w >= h) {
                h = Math.max(1, Math.round((float) h * scaled / w));
                w = scaled;
            } else {
                w = Math.max(1, Math.round((float) w * scaled / h));
                h = scaled;
            }
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), (int) (id * 2654435761L) & 0xFFFFFF);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", os);
        ret = os.toByteArray();
        images.put(id + "/" + size, ret);
        return ret;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> ret = new HashMap<String, String>();
        if (query == null) return ret;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) ret.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return ret;
    }

    private static void error(HttpExchange ex, int status) throws IOException {
        send(ex, status, "application/json", ("{\"status\":" + status + "}").getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
