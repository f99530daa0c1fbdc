/*
 * Builds a list of Photo objects from a JSON array, keeping array order.
 */
package eu.chainfire.firepaper.fivehundredpx.earthporn;

import eu.chainfire.firepaper.fivehundredpx.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Photos {
    protected List<Photo> photos = new ArrayList<>();

    public Photos(JSONArray array) {
        if (array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    photos.add(new Photo(array.getJSONObject(i)));
                } catch (JSONException e) {
                    // An entry that fails to parse is logged and skipped, so the list and
                    // getTotalItems can be shorter than the array.
                    Logger.e("%s", e);
                }
            }
        }
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public int getTotalItems() {
        return photos.size();
    }
}
