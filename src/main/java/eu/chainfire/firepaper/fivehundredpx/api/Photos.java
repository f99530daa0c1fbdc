/*
 * Wraps one page of a photo listing parsed from JSON, and builds the query parameters used to
 * request such a page. The constructor reads the paging counters and turns each element of the
 * "photos" array into a Photo, and the getters expose the results. Builder setters write
 * parameters through put() and return the builder, so calls can be chained. The Feature and Sort
 * enums, and Photo.Category, are turned into parameter values through their toString().
 */
package eu.chainfire.firepaper.fivehundredpx.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photos extends JSONParsedObject {
    protected final int currentPage;
    protected final int totalPages;
    protected final int totalItems;
    /**
     * Built in the constructor before any parsing, so getPhotos() returns an empty list rather
     * than null when no photos could be read.
     */
    protected List<Photo> photos;
    
    public Photos(JSONObject data) {
        super(data);
    
        // The three paging counters come from top-level keys of the same object that holds the
        // "photos" array.
        this.currentPage = this.getInt(data, "current_page");
        this.totalPages = this.getInt(data, "total_pages");
        this.totalItems = this.getInt(data, "total_items");
        
        this.photos = new ArrayList<Photo>();
        JSONArray array = this.getJSONArray(data, "photos");
        // A missing or empty "photos" array skips the loop and leaves the list empty.
        if ((array != null) && (array.length() > 0)) {
            for (int index = 0; index < array.length(); index++) {
                try {
                    // If reading an element throws JSONException, the catch block drops only that
                    // element, so the list can hold fewer photos than the array has elements.
                    this.photos.add(new Photo(array.getJSONObject(index)));
                } catch (JSONException e) {
                }
            }
        }
        
    }
    
    /*
        Builder PUBLIC
    */
    public static class Builder extends BuilderBase {
        /**
         * Sends the enum's toString() value, for example FreshToday becomes "fresh_today".
         */
        public Builder feature(Feature feature) {
            this.put("feature", feature.toString()); 
            return this; 
        };
        public Builder userid(long userid) { this.put("user_id", userid); return this; };
        public Builder username(String username) { this.put("username", username); return this; };
        public Builder only(Photo.Category only) { this.put("only", only.toString()); return this; };
        /**
         * Joins the categories' toString() values with commas and no trailing comma, so two
         * categories give "x,y" and one gives just "x".
         */
        public Builder only(Photo.Category only[]) { 
            if ((only != null) && (only.length != 0)) {
                StringBuilder sb = new StringBuilder();
                for (int index = 0; index < only.length; index++) {
                    sb.append(only[index].toString());
                    if (index < (only.length - 1)) sb.append(",");
                }
                // A null or empty array never reaches put(), so an "only" value set by an earlier
                // call stays as it was.
                this.put("only", sb.toString());
            }
            return this; 
        };
        public Builder exclude(Photo.Category exclude) { this.put("exclude", exclude.toString()); return this; };
        /**
         * Same joining and null or empty handling as only(Category[]), but under the "exclude"
         * key.
         */
        public Builder exclude(Photo.Category exclude[]) { 
            if ((exclude != null) && (exclude.length != 0)) {
                StringBuilder sb = new StringBuilder();
                for (int index = 0; index < exclude.length; index++) {
                    sb.append(exclude[index].toString());
                    if (index < (exclude.length - 1)) sb.append(",");
                }
                this.put("exclude", sb.toString());
            }
            return this; 
        };
        public Builder sort(Sort sort) { this.put("sort", sort.toString()); return this; };
        public Builder page(int page) { this.put("page", page); return this; };
        public Builder resultsPerPage(int rpp) { this.put("rpp", rpp); return this; };
        
        public Builder imageSize(int imageSize) { this.put("image_size", imageSize); return this; };
        /**
         * A null or empty array adds nothing, one size goes to the plain "image_size" key, and two
         * or more go to indexed keys.
         */
        public Builder imageSizes(int[] imageSizes) { 
            if ((imageSizes == null) || (imageSizes.length == 0)) return this;
            if (imageSizes.length == 1) return this.imageSize(imageSizes[0]);
            // Starts at -1 because of the pre-increment below, so the first key is
            // "image_size[0]"; {2, 4} gives image_size[0]=2 and image_size[1]=4.
            int index = -1;
            for (int imageSize : imageSizes) {
                // Locale.ENGLISH keeps the %d index in ASCII digits whatever the device's default
                // locale is.
                this.put(String.format(Locale.ENGLISH, "image_size[%d]", ++index), imageSize);
            }
            return this;
        };
        
        public Builder includeStore(boolean download, boolean print) {
            String value = "";
            if (download) value += "store_download,";
            if (print) value += "store_print,";
            // Strips the trailing comma, so both flags true give "store_download,store_print".
            if (value.length() > 0) value = value.substring(0, value.length() - 1);
            // With both flags false the string stays empty and no "include_store" key is added.
            if (value.length() > 0) this.put("include_store", value);
            return this; 
        };
        
        /**
         * Builds the same kind of comma list as includeStore, for example voted and purchased give
         * "voted,purchased", and all false adds no key.
         */
        public Builder includeStates(boolean voted, boolean favorited, boolean purchased) {
            String value = "";
            if (voted) value += "voted,";
            if (favorited) value += "favorited,";
            if (purchased) value += "purchased,";
            if (value.length() > 0) value = value.substring(0, value.length() - 1);
            if (value.length() > 0) this.put("include_states", value);
            return this; 
        };
        
        /**
         * The boolean is sent as the number 1 or 0.
         */
        public Builder tags(boolean tags) { this.put("tags", tags ? 1 : 0); return this; };
        
        // only, exclude, sort, rpp, image_size, image_size[], include_store, include_states, tags
    }
    
    /*
        Getters PUBLIC
    */
    public List<Photo> getPhotos() { return this.photos; };
    public int getCurrentPage() { return this.currentPage; };
    public int getTotalPages() { return this.totalPages; };
    public int getTotalItems() { return this.totalItems; };

    /*
        Enums PUBLIC
    */
    public static enum Feature {
        /**
         * Each constant carries the string value that feature() sends.
         */
        Popular("popular"),
        Upcoming("upcoming"),
        Editors("editors"),
        FreshToday("fresh_today"),
        FreshYesterday("fresh_yesterday"),
        FreshWeek("fresh_week"),
        User("user"),
        UserFriends("user_friends"),
        UserFavorites("user_favorites")
        ;
        
        /**
         * The initializer value is always replaced by the constructor argument, so toString()
         * returns the string given to each constant.
         */
        private String description = "popular";
        Feature(String description) { this.description = description; };
        public String toString() { return this.description; };
    };
    
    /**
     * Each constant carries the string value that sort() sends, and uses the same constructor and
     * toString() pattern as Feature.
     */
    public static enum Sort {
        CreatedAt("created_at"),
        Rating("rating"),
        TimesViewed("times_viewed"),
        VotesCount("votes_count"),
        FavoritesCount("favorites_count"),
        CommentsCount("comments_count"),
        TakenAt("taken_at")
        ;
        
        private String description = "created_at";
        Sort(String description) { this.description = description; };
        public String toString() { return this.description; };
    };
}
