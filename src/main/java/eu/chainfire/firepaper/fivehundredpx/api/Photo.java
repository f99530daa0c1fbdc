/*
 * Maps one photo JSON object into an immutable Photo: the constructor copies each scalar field
 * once through the JSONParsedObject helpers, converts the numeric category through
 * Category.fromInt, collects tags as strings, builds an Image per entry of "images" and a User
 * from "user" when present. Image is a non-static inner class that reuses the enclosing Photo's
 * helpers, so it needs a Photo instance. The static Builder collects query parameters (comment
 * page, image size or sizes) that API.getPhoto and API.getPhotos append to the request URL.
 */
package eu.chainfire.firepaper.fivehundredpx.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for Px JSON API responses
 */
public class Photo extends JSONParsedObject {
    /**
     * Each constant pairs the numeric id used in the JSON "category" field with the label
     * toString() returns; constants are listed by label after Uncategorized, not by id, so
     * ordinal() differs from toInt().
     */
    public enum Category {
        Uncategorized(0, "Uncategorized"),
        Abstract(10, "Abstract"),
        Animals(11, "Animals"),
        BlackAndWhite(5, "Black and White"),
        Celebrities(1, "Celebrities"),
        CityAndArchitecture(9, "City and Architecture"),
        Commercial(15, "Commercial"),
        Concert(16, "Concert"),
        Family(20, "Family"),
        Fashion(14, "Fashion"),
        Film(2, "Film"),
        FineArt(24, "Fine Art"),
        Food(23, "Food"),
        Journalism(3, "Journalism"),
        Landscapes(8, "Landscapes"),
        Macro(12, "Macro"),
        Nature(18, "Nature"),
        Nude(4, "Nude"),
        People(7, "People"),
        PerformingArts(19, "Performing Arts"),
        Sport(17, "Sport"),
        StillLife(6, "Still Life"),
        Street(21, "Street"),
        Transportation(26, "Transportation"),
        Travel(13, "Travel"),
        Underwater(22, "Underwater"),
        UrbanExploration(27, "Urban Exploration"),
        Wedding(25, "Wedding");
        
        private int id = 0;
        private String description = "Uncategorized";
        
        private Category(int id, String description) {
            this.id = id;
            this.description = description;
        }
        
        public int toInt() {
            return id;
        }
        
        @Override
        public String toString() {
            return description;
        }
        
        /**
         * Linear scan over values(); an id with no constant, such as 99, falls back to
         * Uncategorized, as does the 0 that getInt returns for a missing field.
         */
        public static Category fromInt(int category) {
            for (Category cat: Category.values()) {
                if (cat.toInt() == category) return cat;
            }
            return Uncategorized;
        }
    }
    
    /**
     * All fields are final and set exactly once in the constructor; absent scalar keys leave them
     * at the helper defaults of null, 0, 0.0 or false.
     */
    protected final long id;
    protected final String name;
    protected final String description;
    protected final String camera;
    protected final String lens;
    protected final String focalLength;
    protected final String iso;
    protected final String shutterSpeed;
    protected final String aperture;
    protected final int timesViewed;
    protected final double rating;
    protected final String createdAt;
    protected final Category category;
    protected final String location;
    protected final boolean privacy;
    protected final String latitude;
    protected final String longitude;
    protected final String takenAt;
    protected final int hiResUploaded;
    protected final boolean forSale;
    protected final int width;
    protected final int height;
    protected final int votesCount;
    protected final int favoritesCount;
    protected final int commentsCount;
    protected final boolean nsfw;
    protected final int salesCount;
    protected final String forSaleDate;
    protected final double highestRating;
    protected final String highestRatingDate;
    protected final int licenseType;
    protected final boolean converted;
    protected final int positiveVotesCount;
    protected final String imageUrl;
    protected final boolean storeDownload;
    protected final boolean storePrint;
    protected final boolean editorsChoice;
    protected final boolean voted;
    protected final boolean favorited;
    protected final boolean purchased;
    
    protected final List<String> tags;
    /**
     * Not a JSONParsedObject itself: its constructor calls the enclosing Photo's inherited
     * helpers, which is why it is a non-static inner class.
     */
    public class Image {
        protected final int size;
        protected final String url;
        protected final String urlHttps;
        protected final String format;
        
        /**
         * Constructor
         * 
         * @param json JSON tree to flatten as needed
         */
        public Image(JSONObject json) {
            // -1 rather than the usual 0 marks a missing size, so a caller can tell it from a size
            // of 0; the string fields stay null when absent.
            size = getInt(json, "size", -1);
            url = getString(json, "url", null);
            urlHttps = getString(json, "https_url", null);
            format = getString(json, "format", null);
        }

        public int getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }

        public String getUrlHttps() {
            return urlHttps;
        }

        public String getFormat() {
            return format;
        }
    }
    /**
     * Never null: the constructor always assigns a list, possibly empty.
     */
    protected final List<Image> images;
    /**
     * Unlike Flow.Group's actor, this is null when the JSON has no "user" object.
     */
    protected final User user;

    /**
     * Constructor
     * 
     * @param json JSON tree to flatten as needed
     */
    public Photo(JSONObject json) {
        super(json);
        
        // A missing id reads as 0.
        id = getLong(json, "id");
        name = getString(json, "name");
        description = getString(json, "description");
        camera = getString(json, "camera");
        lens = getString(json, "lens");
        focalLength = getString(json, "focal_length");
        iso = getString(json, "iso");
        shutterSpeed = getString(json, "shutter_speed");
        aperture = getString(json, "aperture");
        timesViewed = getInt(json, "times_viewed");
        rating = getDouble(json, "rating");
        createdAt = getString(json, "created_at");
        // A missing or unknown category id becomes Category.Uncategorized, so category is never
        // null.
        category = Category.fromInt(getInt(json, "category"));
        location = getString(json, "location");
        privacy = getBoolean(json, "privacy");
        latitude = getString(json, "latitude");
        longitude = getString(json, "longitude");
        takenAt = getString(json, "taken_at");
        hiResUploaded = getInt(json, "hi_res_uploaded");
        forSale = getBoolean(json, "for_sale");
        width = getInt(json, "width");
        height = getInt(json, "height");
        votesCount = getInt(json, "votes_count");
        favoritesCount = getInt(json, "favorites_count");
        commentsCount = getInt(json, "comments_count");
        nsfw = getBoolean(json, "nsfw");
        salesCount = getInt(json, "sales_count");
        forSaleDate = getString(json, "for_sale_date");
        highestRating = getDouble(json, "highest_rating");
        highestRatingDate = getString(json, "highest_rating_date");
        licenseType = getInt(json, "license_type");
        converted = getBoolean(json, "converted");
        positiveVotesCount = getInt(json, "positive_votes_count");
        imageUrl = getString(json, "image_url");
        storeDownload = getBoolean(json, "store_download");
        storePrint = getBoolean(json, "store_print");
        editorsChoice = getBoolean(json, "editors_choice");
        voted = getBoolean(json, "voted");
        favorited = getBoolean(json, "favorited");
        purchased = getBoolean(json, "purchased");
        // tags is never null; getJSONArrayAsStringArray drops elements it cannot read as strings.
        tags = getJSONArrayAsStringArray(json, "tags");
        
        images = new ArrayList<Photo.Image>();
        // One try wraps the whole loop, so the first element that is not an object stops it and
        // only earlier images are kept: with three entries where index 1 is bad, images holds just
        // entry 0. This differs from tags and Flow items, which skip bad entries one by one.
        try {
            JSONArray array = getJSONArray(json, "images");
            if (array != null) {
                for (int i = 0; i < array.length(); ++i) {
                    images.add(new Image(array.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Reading "user" first and testing it lets the final user field get exactly one assignment
        // on each path.
        JSONObject usr = getJSONObject(json, "user");
        if (usr != null) {
            user = new User(usr);
        } else user = null;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCamera() {
        return camera;
    }

    public String getLens() {
        return lens;
    }

    public String getFocalLength() {
        return focalLength;
    }

    public String getIso() {
        return iso;
    }

    public String getShutterSpeed() {
        return shutterSpeed;
    }

    public String getAperture() {
        return aperture;
    }

    public int getTimesViewed() {
        return timesViewed;
    }

    public double getRating() {
        return rating;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Category getCategory() {
        return category;
    }

    public String getLocation() {
        return location;
    }

    public boolean isPrivacy() {
        return privacy;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTakenAt() {
        return takenAt;
    }

    public int getHiResUploaded() {
        return hiResUploaded;
    }

    public boolean isForSale() {
        return forSale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getVotesCount() {
        return votesCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public boolean isNsfw() {
        return nsfw;
    }

    public int getSalesCount() {
        return salesCount;
    }

    public String getForSaleDate() {
        return forSaleDate;
    }

    public double getHighestRating() {
        return highestRating;
    }

    public String getHighestRatingDate() {
        return highestRatingDate;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public boolean isConverted() {
        return converted;
    }

    public int getPositiveVotesCount() {
        return positiveVotesCount;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isStoreDownload() {
        return storeDownload;
    }

    public boolean isStorePrint() {
        return storePrint;
    }

    public boolean isEditorsChoice() {
        return editorsChoice;
    }

    public boolean isVoted() {
        return voted;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public boolean isPurchased() {
        return purchased;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes alter this Photo's tags;
     * the same holds for getImages.
     */
    public List<String> getTags() {
        return tags;
    }

    public List<Image> getImages() {
        return images;
    }

    /**
     * Can return null when the response carried no user object, unlike getCategory, getTags and
     * getImages.
     */
    public User getUser() {
        return user;
    }

    /**
     * Builder class for fetching specific photo information from Px
     * Also used to create a set of photos
     */
    public static class Builder extends BuilderBase {
        /**
         * Constructor
         */
        public Builder() {
            
        }

        /**
         * Sets the page of photo comments to be returned
         * 
         * @param page Page of comments to return
         * @return This builder for chaining
         */
        public Builder commentsPage(int page) {
            // put replaces any earlier comments_page value, since BuilderBase stores parameters in
            // a map keyed by name.
            put("comments_page", page);
            return this;
        }
        
        /**
         * Sets the size of the photo to be returned
         * 
         * @param imageSize Image size indicating which size of the photo should be returned
         * @return This builder for chaining
         */
        public Builder imageSize(int imageSize) {
            // Stored under the plain key image_size; API.getPhoto uses this setter for its default
            // builder when passed null.
            put("image_size", imageSize);
            return this;
        }

        /**
         * Sets the sizes of each photo to be returned
         * 
         * @param imageSizes Array of image sizes indicating which size each photo should be returned
         * @return This builder for chaining
         */
        public Builder imageSizes(int[] imageSizes) {
            // A null or empty array leaves the builder untouched rather than clearing earlier
            // sizes.
            if ((imageSizes == null) || (imageSizes.length == 0)) return this;
            // A single size goes through imageSize, so it is sent as plain image_size, not
            // image_size[0].
            if (imageSizes.length == 1) return imageSize(imageSizes[0]);

            // i starts at -1 because it is pre-incremented, giving indexes from 0: sizes {2, 4}
            // become image_size[0]=2 and image_size[1]=4. Locale.ENGLISH keeps the digits ASCII
            // whatever the default locale. These indexed keys do not remove an earlier plain
            // image_size, so both can be sent.
            int i = -1;
            for (int imageSize: imageSizes) {
                put(String.format(Locale.ENGLISH, "image_size[%d]", ++i), imageSize);
            }
            
            return this;
        }
    }
}
