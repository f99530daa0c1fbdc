/*
 * Gives response classes null-tolerant accessors over org.json trees: each getter reads a named
 * key from whatever JSONObject it is given and returns a caller-chosen default when the object or
 * name is null or the lookup throws JSONException, so subclass constructors can read field after
 * field without try blocks. The short forms use null, 0, 0.0 or false as defaults. The list and
 * map helpers build on these and always return a container, possibly empty, and the tree passed in
 * is kept for getJSONObject().
 */
package eu.chainfire.firepaper.fivehundredpx.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base layer that flattens JSONObjects into native Java objects with allowing for null pointers
 * Allows simple parsing of integers, strings, double, etc into the parent object
 * Also allows creation of arrays of objects
 */
public class JSONParsedObject {
    /**
     * Kept as passed to the constructor; the getters below read from their from argument instead,
     * so subclasses can parse nested objects such as a group's items.
     */
    protected JSONObject json = null;
    
    /**
     * Constructor
     * 
     * @param json JSON tree to flatten as needed
     */
    public JSONParsedObject(JSONObject json) {
        this.json = json;
    }

    protected String getString(JSONObject from, String name) { return getString(from, name, null); }
    /**
     * The ret == null check sends a null return to defValue as well as the exception path.
     */
    protected String getString(JSONObject from, String name, String defValue) {
        if ((from == null) || (name == null)) return defValue;
        try {
            String ret = from.getString(name);
            return (ret == null ? defValue : ret);
        } catch (JSONException e) {}
        return defValue;
    }

    protected int getInt(JSONObject from, String name) { return getInt(from, name, 0); }
    /**
     * Returns defValue for a missing key or a value org.json cannot read as an int; with the short
     * form a missing count therefore reads as 0, indistinguishable from a real 0.
     */
    protected int getInt(JSONObject from, String name, int defValue) {
        if ((from == null) || (name == null)) return defValue;
        try {
            return from.getInt(name);
        } catch (JSONException e) {}
        return defValue;
    }

    protected long getLong(JSONObject from, String name) { return getLong(from, name, 0l); }
    protected long getLong(JSONObject from, String name, long defValue) {
        if ((from == null) || (name == null)) return defValue;
        try {
            return from.getLong(name);
        } catch (JSONException e) {}
        return defValue;
    }
    
    protected double getDouble(JSONObject from, String name) { return getDouble(from, name, 0.0); }
    protected double getDouble(JSONObject from, String name, double defValue) {
        if ((from == null) || (name == null)) return defValue;
        try {
            return from.getDouble(name);
        } catch (JSONException e) {}
        return defValue;
    }

    protected boolean getBoolean(JSONObject from, String name) { return getBoolean(from, name, false); }
    protected boolean getBoolean(JSONObject from, String name, boolean defValue) {
        if ((from == null) || (name == null)) return defValue;
        try {
            return from.getBoolean(name);
        } catch (JSONException e) {}
        return defValue;
    }
    
    protected JSONArray getJSONArray(JSONObject from, String name) { return getJSONArray(from, name, null); }
    protected JSONArray getJSONArray(JSONObject from, String name, JSONArray defValue) {
        if ((from == null) || (name == null)) return defValue;
        try {
            JSONArray ret = from.getJSONArray(name);
            return (ret == null ? defValue : ret);
        } catch (JSONException e) {}
        return defValue;
    }
    
    protected JSONObject getJSONObject(JSONObject from, String name) { return getJSONObject(from, name, null); }
    protected JSONObject getJSONObject(JSONObject from, String name, JSONObject defValue) {
        if ((from == null) || (name == null)) return defValue;
        try {
            JSONObject ret = from.getJSONObject(name);
            return (ret == null ? defValue : ret);
        } catch (JSONException e) {}
        return defValue;
    }
    
    /**
     * An element that cannot be read as a string is skipped rather than stored, so the list can be
     * shorter than the array; a missing array gives an empty list, never null.
     */
    protected List<String> getJSONArrayAsStringArray(JSONObject from, String name) {
        List<String> ret = new ArrayList<String>();
        JSONArray array = getJSONArray(from, name, null);
        if ((array != null) && (array.length() > 0)) {
            for (int i = 0; i < array.length(); ++i) {
                try { 
                    ret.add(array.getString(i));
                } catch (JSONException e) {}
            }
        }
        return ret;
    }

    protected Map<String, String> getJSONObjectAsStringMap(JSONObject from, String name) {
        Map<String, String> ret = new HashMap<String, String>();
        JSONObject object = getJSONObject(from, name, null);
        if (object != null) {
            // names() is checked for null before use; each key's value is read as a string and
            // entries that throw are left out. The HashMap keeps no key order.
            JSONArray names = object.names();
            if ((names != null) && (names.length() > 0)) {
                for (int i = 0; i < names.length(); ++i) {
                    try {
                        ret.put(names.getString(i), object.getString(names.getString(i)));
                    } catch (JSONException e) {}
                }
            }
        }
        return ret;
    }
    
    public JSONObject getJSONObject() {
        return json;
    }
}
