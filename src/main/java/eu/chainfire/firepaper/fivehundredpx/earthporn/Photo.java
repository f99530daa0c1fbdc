/*
 * Maps one JSON entry into a Photo: the top-level url, id, votes, title and author, then the
 * nested "preview" object, whose "source" becomes the main Image and whose "resolutions" array
 * becomes the ordered preview list. Every read goes through the inherited lookups, so an absent
 * field yields null for strings and 0 for numbers instead of failing.
 */
package eu.chainfire.firepaper.fivehundredpx.earthporn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends JSONParsedObject {

    /**
     * Inner (non-static) class so it can use the enclosing Photo's inherited lookups; a null
     * object leaves width and height at 0 and url null.
     */
    public class Image {
        /**
         * Position in the resolutions array, or -1 for the full-size source image.
         */
        protected final int index;
        protected final int width;
        protected final int height;
        protected final String url;
        public Image(int index, JSONObject object) {
            this.index = index;
            width = getInt(object, "width");
            height = getInt(object, "height");
            url = getString(object, "url");
        }

        public int getIndex() {
            return index;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }
    }

    protected final List<Image> previews = new ArrayList<>();
    protected final Image image;
    protected final String imageId;
    protected final String url;
    protected final String id;
    protected final int votes;
    protected final String title;
    protected final String author;

    /**
     * Constructor: basic
     * @param object
     */
    public Photo(JSONObject object) throws JSONException {
        super(object);
        url = getString(object, "url");
        id = getString(object, "id");
        votes = getInt(object, "votes");
        title = getString(object, "title");
        author = getString(object, "author");
        // If "preview" is absent this is null, and the lookups below fall back to defaults, so
        // imageId is null and image is 0x0 with no url.
        JSONObject preview = getJSONObject(object, "preview");
        imageId = getString(preview, "id");
        image = new Image(-1, getJSONObject(preview, "source"));
        JSONArray array = getJSONArray(preview, "resolutions");
        if ((array != null) && (array.length() > 0)) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject(i) throws if an entry is not an object, which aborts the whole
                // constructor.
                previews.add(new Image(i, array.getJSONObject(i)));
            }
        }
    }

    public List<Image> getPreviews() {
        return previews;
    }

    public Image getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getImageId() {
        return imageId;
    }

    public int getVotes() {
        return votes;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }
}
