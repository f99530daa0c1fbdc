/*
 * Holds one user's profile, read field by field from a JSON object when the object is built, and
 * exposes it through read-only getters. Scalars are read straight from top-level keys. The numeric
 * "sex" code becomes a Sex constant. Equipment lists and avatar maps are read from nested objects,
 * and empty collections are used when those objects are missing. The nested Builder fills
 * parameters that identify the user being requested.
 */
package eu.chainfire.firepaper.fivehundredpx.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class User extends JSONParsedObject {
    protected final long id;
    protected final String username;
    protected final String firstname;
    protected final String lastname;
    protected final String birthday;
    /**
     * Never set from a raw number, only through Sex.fromInt, so any code the enum does not list
     * becomes Unknown.
     */
    protected final User.Sex sex;
    protected final String city;
    protected final String state;
    protected final String country;
    protected final String registrationDate;
    protected final String about;
    protected final String domain;
    protected final boolean fotomotoOn;
    protected final String locale;
    protected final boolean showNude;
    protected final String fullname;
    protected final String userpicUrl;
    protected final int upgradeStatus;
    protected final boolean storeOn;
    protected final int photosCount;
    protected final int affection;
    protected final int inFavoritesCount;
    protected final int friendsCount;
    protected final int followersCount;
    protected final boolean following;
    /**
     * Fields are final and filled once in the constructor, so a User does not change after it is
     * built, apart from the collections its getters hand out.
     */
    protected final Map<String, String> contacts;
    protected final List<String> equipmentCamera;
    protected final List<String> equipmentLens;
    protected final List<String> equipmentMisc;
    protected final Map<String, String> avatarsDefault;
    protected final Map<String, String> avatarsLarge;
    protected final Map<String, String> avatarsSmall;
    protected final Map<String, String> avatarsTiny;
    
    /**
     * Every final field is assigned exactly once here, and that includes both branches of the
     * equipment and avatars checks, as Java requires.
     */
    public User(JSONObject data) {
        super(data);
    
        this.id = this.getLong(data, "id");
        this.username = this.getString(data, "username");
        this.firstname = this.getString(data, "firstname");
        this.lastname = this.getString(data, "lastname");
        this.birthday = this.getString(data, "birthday");
        // fromInt maps 1 to Male and 2 to Female, and any other value, for example 7, to Unknown.
        this.sex = User.Sex.fromInt(this.getInt(data, "sex"));
        this.city = this.getString(data, "city");
        this.state = this.getString(data, "state");
        this.country = this.getString(data, "country");
        this.registrationDate = this.getString(data, "registration_date");
        this.about = this.getString(data, "about");
        this.domain = this.getString(data, "domain");
        this.fotomotoOn = this.getBoolean(data, "fotomoto_on");
        this.locale = this.getString(data, "locale");
        this.showNude = this.getBoolean(data, "show_nude");
        this.fullname = this.getString(data, "fullname");
        this.userpicUrl = this.getString(data, "userpic_url");    
        this.upgradeStatus = this.getInt(data, "upgrade_status");
        this.storeOn = this.getBoolean(data, "store_on");
        this.photosCount = this.getInt(data, "photos_count");
        this.affection = this.getInt(data, "affection");      
        this.inFavoritesCount = this.getInt(data, "in_favorites_count");
        this.friendsCount = this.getInt(data, "friends_count");
        this.followersCount = this.getInt(data, "followers_count");
        this.following = this.getBoolean(data, "following");
        // The contacts map is read from the top-level "contacts" object. Unlike equipment and
        // avatars, there is no fallback to an empty map here.
        this.contacts = this.getJSONObjectAsStringMap(data, "contacts");
        
        // Without an "equipment" object all three lists are empty ArrayLists instead of null.
        // section is reused below for "avatars".
        JSONObject section = this.getJSONObject(data, "equipment");
        if (section != null) {
            this.equipmentCamera = this.getJSONArrayAsStringArray(section, "camera");
            this.equipmentLens = this.getJSONArrayAsStringArray(section, "lens");
            this.equipmentMisc = this.getJSONArrayAsStringArray(section, "misc");
        } else {
            this.equipmentCamera = new ArrayList<String>();
            this.equipmentLens = new ArrayList<String>();
            this.equipmentMisc = new ArrayList<String>();
        }
        
        // The four avatar sizes are read as string maps from the nested "avatars" object, one map
        // per key.
        section = this.getJSONObject(data, "avatars");
        if (section != null) {
            this.avatarsDefault = this.getJSONObjectAsStringMap(section, "default");
            this.avatarsLarge = this.getJSONObjectAsStringMap(section, "large");
            this.avatarsSmall = this.getJSONObjectAsStringMap(section, "small");
            this.avatarsTiny = this.getJSONObjectAsStringMap(section, "tiny");
        } else {
            // When "avatars" is absent, all four maps are empty HashMaps, so callers reading them
            // need no null check on this path.
            this.avatarsDefault = new HashMap<String, String>();
            this.avatarsLarge = new HashMap<String, String>();
            this.avatarsSmall = new HashMap<String, String>();
            this.avatarsTiny = new HashMap<String, String>();
        }
        
    }
    
    /*
        Builder PUBLIC
    */
    public static class Builder extends BuilderBase {
        /**
         * Each setter calls clear() before its put(), so it starts from a cleared builder rather
         * than adding to keys set earlier.
         */
        public Builder id(int id) { this.clear(); this.put("id", id); return this; };
        public Builder username(String username) { this.clear(); this.put("username", username); return this; };
        public Builder email(String email) { this.clear(); this.put("email", email); return this; };
    }
    
    /*
        Getters PUBLIC
    */
    public long getId() { return this.id; };
    public String getUsername() { return this.username; };
    public String getFirstname() { return this.firstname; };
    public String getLastname() { return this.lastname; };
    public String getBirthday() { return this.birthday; };
    public Sex getSex() { return this.sex; };
    public String getCity() { return this.city; };
    public String getState() { return this.state; };
    public String getCountry() { return this.country; };
    public String getRegistrationDate() { return this.registrationDate; };
    public String getAbout() { return this.about; };
    public String getDomain() { return this.domain; };
    public boolean isFotomotoOn() { return this.fotomotoOn; };
    public String getLocale() { return this.locale; };
    public boolean isShowNude() { return this.showNude; };
    public String getFullname() { return this.fullname; };
    public String getUserpicUrl() { return this.userpicUrl; };
    public int getUpgradeStatus() { return this.upgradeStatus; };
    public boolean isStoreOn() { return this.storeOn; };
    public int getPhotosCount() { return this.photosCount; };
    public int getAffection() { return this.affection; };
    public int getInFavoritesCount() { return this.inFavoritesCount; };
    public int getFriendsCount() { return this.friendsCount; };
    public int getFollowersCount() { return this.followersCount; };
    public boolean isFollowing() { return this.following; };
    public Map<String, String> getContacts() { return this.contacts; };
    /**
     * Returns the list held by this object, not a copy, so changes made by the caller show up in
     * later calls.
     */
    public List<String> getEquipmentCamera() { return this.equipmentCamera; };
    public List<String> getEquipmentLens() { return this.equipmentLens; };
    public List<String> getEquipmentMisc() { return this.equipmentMisc; };
    
    /**
     * Like the equipment getters, these return the map stored in the field itself.
     */
    public Map<String, String> getAvatarsDefault() { return this.avatarsDefault; }
    public Map<String, String> getAvatarsLarge() { return this.avatarsLarge; }
    public Map<String, String> getAvatarsSmall() { return this.avatarsSmall; }
    public Map<String, String> getAvatarsTiny() { return this.avatarsTiny; }
    
    /*
        Enums PUBLIC
    */
    public static enum Sex {
        /**
         * The numbers match the "sex" codes that the constructor passes to fromInt.
         */
        Unknown(0, "Unknown"),
        Male(1, "Male"),
        Female(2, "Female")
        ;
    
        /**
         * Both initializers are always overwritten by the constructor, so no constant reports id 0
         * with "Uncategorized".
         */
        private int id = 0;
        private String description = "Uncategorized";
        Sex(int id, String description) { this.id = id; this.description = description; };
        
        public int toInt() { return this.id; };
        public String toString() { return this.description; };
        /**
         * Checks each constant in declaration order and returns the first whose toInt() equals id.
         */
        public static User.Sex fromInt(int id) {
            for (User.Sex value : User.Sex.values()) {
                if (value.toInt() == id) return value;
            }
            // Reached for any id that no constant has, which makes Unknown the fallback rather
            // than null.
            return User.Sex.Unknown;
        };
    };
}
