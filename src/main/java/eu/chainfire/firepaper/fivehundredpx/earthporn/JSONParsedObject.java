package eu.chainfire.firepaper.fivehundredpx.earthporn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses objects from JSON, expanding upon standard JSONObject
 */
public class JSONParsedObject {
  /**
   * The JSON that the object is parsed from
   */
  protected JSONObject json = null;

  /**
   * Base constructor: parses from passed JSONObject
   * @param json
   */
  public JSONParsedObject(JSONObject json) {
	  // The stored object may be null; every getter below accepts a null source and falls back to
	  // its default.
	  super();
	  
	  this.json = json;
  }

  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @return
   */
  protected String getString(JSONObject from, String name) { return getString(from, name, null); }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @param defValue
   * @return
   */
  protected String getString(JSONObject from, String name, String defValue) {
	  // A null source or name returns the default untouched. A missing key or a value of the wrong
	  // type throws JSONException, which is swallowed, so callers never see an exception and get
	  // the default instead.
	  if ((from != null) && (name != null)) {
		  try {
			  String ret = from.getString(name);
			  // A null result also keeps the default, so the caller's fallback wins over a null
			  // value.
			  if (ret != null) defValue = ret;
		  } catch (JSONException e) {}
	  }
	  return defValue;
  }

  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @return
   */
  protected int getInt(JSONObject from, String name
) { return getInt(from, name, 0); }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @param defValue
   * @return
   */
  protected int getInt(JSONObject from, String name, int defValue) {
	  if ((from != null) && (name != null)) {
		  try {
			  // Reached only if getInt did not throw, so the default is replaced only by a value
			  // the library could read as an int.
			  defValue = from.getInt(name);
		  } catch (JSONException e) {}
	  }
	  return defValue;
  }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @return
   */
  protected long getLong(JSONObject from, String name
) { return getLong(from, name, 0L); }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @param defValue
   * @return
   */
  protected long getLong(JSONObject from, String name, long defValue) {
	  if ((from != null) && (name != null)) {
		  try {
			  defValue = from.getLong(name);
		  } catch (JSONException e) {}
	  }
	  return defValue;
  }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @return
   */
  protected double getDouble(JSONObject from, String name) { return getDouble(from, name, 0.0D); }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @param defValue
   * @return
   */
  protected double getDouble(JSONObject from, String name, double defValue) {
	  if ((from != null) && (name != null)) {
		  try {
			  defValue = from.getDouble(name);
		  } catch (JSONException e) {}
	  }
	  return defValue;
  }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @return
   */
  protected boolean getBoolean(JSONObject from, String name) { return getBoolean(from, name, false); }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @param defValue
   * @return
   */
  protected boolean getBoolean(JSONObject from, String name, boolean defValue) {
	  if ((from != null) && (name != null)) {
		  try {
			  defValue = from.getBoolean(name);
		  } catch (JSONException e) {}
	  }
	  return defValue;
  }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @return
   */
  protected JSONArray getJSONArray(JSONObject from, String name) { return getJSONArray(from, name, null); }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @param defValue
   * @return
   */
  protected JSONArray getJSONArray(JSONObject from, String name, JSONArray defValue) {
	  if ((from != null) && (name != null)) {
		  try {
			  JSONArray ret = from.getJSONArray(name);
			  if (ret != null) defValue = ret;
		  } catch (JSONException e) {}
	  }
	  return defValue;
  }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @return
   */
  protected JSONObject getJSONObject(JSONObject from, String name) { return getJSONObject(from, name, null); }
  
  /**
   * Fetches value from JSON
   * @param from
   * @param name
   * @param defValue
   * @return
   */
  protected JSONObject getJSONObject(JSONObject from, String name, JSONObject defValue) {
	  if ((from != null) && (name != null)) {
		  try {
			  JSONObject ret = from.getJSONObject(name);
			  if (ret != null) defValue = ret;
		  } catch (JSONException e) {}
	  }
	  return defValue;
  }
  
  /**
   * Extracts a JSONArray into a list of String objects
   * @param from
   * @param name
   * @return
   */
  protected List<String> getJSONArrayAsStringArray(JSONObject from, String name) {
	  // Always returns a non-null list, empty when the key is missing or not an array. Entries
	  // that fail getString are skipped, so list positions can drift from array positions: a bad
	  // entry at index 1 moves the entry at index 2 to index 1.
	  List<String> list = new ArrayList<String>();
	  JSONArray array = getJSONArray(from, name, null);
	  if ((array != null) && (array.length() > 0)) {
		  for (int i = 0; i < array.length(); i++) {
			  try {
				  list.add(array.getString(i));
			  } catch (JSONException e) {
				  
			  }
		  }
	  }
	  return list;
  }

  /**
   * Extracts a JSONObject into a Map of name-value String pairs
   * @param from
   * @param name
   * @return
   */
  protected Map<String, String> getJSONObjectAsStringMap(JSONObject from, String name) {
	  // Never returns null. Pairs whose value cannot be read as a string are dropped, and HashMap
	  // keeps no key order.
	  Map<String, String> list = new HashMap<String, String>();
	  JSONObject object = getJSONObject(from, name, null);
	  if (object != null) {
		  JSONArray names = object.names();
		  // names() may give null for an object without keys, hence the null check before the
		  // loop.
		  if ((names != null) && (names.length() > 0)) {
			  for (int i = 0; i < names.length(); i++) {
				  try {
					  list.put(names.getString(i), object.getString(names.getString(i)));
				  } catch (JSONException e) {
					  
				  }
			  }
		  }
	  }
	  return list;
  }
  
  /**
   * Returns the JSONObject loaded into this object
   * @return
   */
  public JSONObject getJSONObject() { return this.json; }
}
