package eu.chainfire.firepaper.fivehundredpx.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Allows builder classes to build name/value pair strings in a generic way.
 * Is extended from other 500px.com classes to facilitate building request
 * strings.
 */
class BuilderBase {
    /**
     * A HashMap holds one value per name, so a second put replaces the first. Iteration order is
     * unspecified, so query parameters do not follow insertion order.
     */
    private Map<String, String> params = new HashMap<String, String>();
    
    /**
     * Constructor
     */
    public BuilderBase() {
        
    }

    /**
     * Clears all data from the builder
     */
    protected void clear() {
        params.clear();
    }

    /**
     * Removes an item from the builder
     *
     * @param name Name of the item to remove
     * @return Previous value of the item that was removed, null if none
     */
    protected String remove(String name) {
        // Removing a name that is absent returns null and changes nothing.
        return params.remove(name);
    }
    
    /**
     * Checks whether an item is present in the builder
     *
     * @param name Name of the item to check for
     * @return boolean denoting whether the item is present
     */
    protected boolean have(String name) {
        return params.containsKey(name);
    }
    
    /**
     * Gets an item with the specified name
     *
     * @param name Name of the item to retrieve
     * @return Value of the item that was retrieved, null if none
     */
    protected String get(String name) {
        return params.get(name);
    }
    
    /**
     * Numbers are stored as decimal strings, since the query string only carries text.
     */
    protected String put(String name, int value) {
        return put(name, String.valueOf(value));
    }

    protected String put(String name, long value) {
        return put(name, String.valueOf(value));
    }
    
    protected String put(String name, String value) {
        // This returns the value it replaced, or null if the name was new.
        return params.put(name, value);
    }

    /**
     * Returns the parameters in a form understandable by the PxApi class
     * 
     * @return List of BasicNameValuePair objects
     */
    public List<BasicNameValuePair> getParams() {
        // A fresh list is built on each call, so changing it does not affect the builder.
        List<BasicNameValuePair> ret = new ArrayList<BasicNameValuePair>();
        for (Map.Entry<String, String> entry: params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            ret.add(new BasicNameValuePair(name, value));
        }
        return ret;
    }
}
