/*
 * Turns an activity-feed JSON response, as fetched by API.getFlow, into a Flow holding Group
 * objects, each bundling one actor, a date, an item count, an Action and the Photos built from its
 * items. Flow's constructor reads its own scalar fields, then builds one Group per element of
 * "groups", and each Group builds a User and Photos from its own part of the tree. Every read goes
 * through the JSONParsedObject helpers, so missing keys give defaults instead of exceptions.
 */
package eu.chainfire.firepaper.fivehundredpx.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for Px JSON API responses
 */
public class Flow extends JSONParsedObject {
    /**
     * The index values 0 to 3 equal the "action" codes decoded in Group's constructor, but that
     * switch names the constants directly, so editing an index here does not change parsing.
     */
    public enum Action {
        None("none", 0),
        Commented("commented", 1),
        Favorited("favorited", 2),
        Liked("liked", 3);
        
        private String description = "none";
        private int index = 0;
        
        private Action(String description, int index) {
            this.description = description;
            this.index = index;
        }
        
        @Override
        public String toString() {
            return description;
        }
        
        public int toInt() {
            return index;
        }
    }
    
    /**
     * Non-static inner class, so it needs an enclosing Flow instance, which Flow's constructor
     * supplies.
     */
    public class Group extends JSONParsedObject {
        protected User actor = null;
        protected String date = null;
        protected int count = 0;
        protected Action action = Action.None;
        protected List<Photo> photos = null;
        
        public Group(org.json.JSONObject json) {
            super(json);
            
            // actor is never null: when "actor" is missing, getJSONObject yields null and that
            // null is handed to the User constructor.
            actor = new User(getJSONObject(json, "actor"));
            date = getString(json, "date");
            count = getInt(json, "items_total");

            int action = getInt(json, "action");
            // Codes other than 1, 2 and 3, including the 0 that getInt returns for a missing key,
            // leave the Action.None default in place.
            switch (action) {
                case 1:
                    this.action = Action.Commented;
                    break;
                case 2:
                    this.action = Action.Favorited;
                    break;
                case 3:
                    this.action = Action.Liked;
                    break;
            }
            
            photos = new ArrayList<Photo>();
            // This local array shadows the photos field, which is why the list is reached through
            // this.photos; an element that is not an object is skipped, so three items with one
            // bad entry give two Photos.
            JSONArray photos = getJSONArray(json, "items");
            if ((photos != null) && (photos.length() > 0)) {
                for (int i = 0; i < photos.length(); ++i) {
                    try {
                        this.photos.add(new Photo(photos.getJSONObject(i)));
                    } catch (JSONException e) {}
                }
            }
        }

        public User getActor() {
            return actor;
        }

        public String getDate() {
            return date;
        }

        public int getCount() {
            return count;
        }

        public Action getAction() {
            return action;
        }

        public List<Photo> getPhotos() {
            return photos;
        }
    }
    
    
    
    
    
    protected String to = null;
    protected String from = null;
    protected int count = 0;
    protected List<Group> groups = null;
    
    public Flow(JSONObject json) {
        super(json);
        
        to = getString(json, "to");
        from = getString(json, "from");
        // count is the server's "count" value and need not match groups.size().
        count = getInt(json, "count");
        groups = new ArrayList<Group>();

        JSONArray groups = getJSONArray(json, "groups");
        if ((groups != null) && (groups.length() > 0)) {
            for (int i = 0; i < groups.length(); ++i) {
                try {
                    this.groups.add(new Group(groups.getJSONObject(i)));
                } catch (JSONException e) {}
            }
        }
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public int getCount() {
        return count;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
