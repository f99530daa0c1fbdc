/*
 * Static builders that each create one preference, copy in the optional title, summary and dialog
 * title, the key, default and enabled state, and attach it to a category, so a settings screen is
 * built in a few calls. Category attaches itself to the given root and returns the result, which
 * is then passed as the category argument of the other builders to nest rows under it.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;

import java.util.Set;

/**
 * Builders for the settings screen. Resource ids of 0 mean none. Each preference is added to the
 * given category, which must already be in the hierarchy; with a null category the caller adds
 * it. Key and default are set before adding, as adding is what reads or persists the default.
 */
public class Pref {
	/**
	 * Unlike the other builders, root is used without a null check, so it must not be null; the
	 * returned category is already in the tree.
	 */
	public static PreferenceCategory Category(Context context, PreferenceGroup root, int title) {
		PreferenceCategory category = new PreferenceCategory(context);
		if (title != 0) category.setTitle(title);
		root.addPreference(category);
		return category;
	}

	/**
	 * The boolean def is boxed to a Boolean, which is the value type a CheckBoxPreference keeps as
	 * its default.
	 */
	public static CheckBoxPreference Check(Context context, PreferenceCategory category, int title, int summary, String key, boolean def) {
		CheckBoxPreference pref = new CheckBoxPreference(context);
		if (title != 0) pref.setTitle(title);
		if (summary != 0) pref.setSummary(summary);
		pref.setKey(key);
		pref.setDefaultValue(def);
		if (category != null) category.addPreference(pref);
		return pref;
	}

	/**
	 * entries are the labels shown in the dialog and values the strings stored, matched by index,
	 * so both arrays need the same length; def should be one of values for it to show as selected.
	 */
	public static ListPreference List(Context context, PreferenceCategory category, int title, int summary, int dialogTitle, String key, String def, String[] entries, String[] values, boolean enabled) {
		ListPreference pref = new ListPreference(context);
		if (title != 0) pref.setTitle(title);
		if (summary != 0) pref.setSummary(summary);
		if (dialogTitle != 0) pref.setDialogTitle(dialogTitle);
		pref.setKey(key);
		pref.setDefaultValue(def);
		pref.setEntries(entries);
		pref.setEntryValues(values);
		pref.setEnabled(enabled);
		if (category != null) category.addPreference(pref);
		return pref;
	}

	/**
	 * Same steps as List, but the stored value is a set of strings; def holds items of values, and
	 * an empty set preselects nothing.
	 */
	public static MultiSelectListPreference MultiList(Context context, PreferenceCategory category, int title, int summary, int dialogTitle, String key, Set<String> def, String[] entries, String[] values, boolean enabled) {
		MultiSelectListPreference pref = new MultiSelectListPreference(context);
		if (title != 0) pref.setTitle(title);
		if (summary != 0) pref.setSummary(summary);
		if (dialogTitle != 0) pref.setDialogTitle(dialogTitle);
		pref.setKey(key);
		pref.setDefaultValue(def);
		pref.setEntries(entries);
		pref.setEntryValues(values);
		pref.setEnabled(enabled);
		if (category != null) category.addPreference(pref);
		return pref;
	}

	/**
	 * Maps a resource id of 0 to null and resolves the others to strings, so the String overload
	 * skips setTitle or setSummary for 0.
	 */
	public static android.preference.Preference Preference(Context context, PreferenceCategory category, int title, int summary, boolean enabled, OnPreferenceClickListener onClick) {
		return Preference(context, category, (title != 0) ? context.getString(title) : null, (summary != 0) ? context.getString(summary) : null, enabled, onClick);
	}

	/**
	 * A plain row with no key, so nothing is persisted; a null onClick leaves the row without a
	 * handler, and enabled false greys it out.
	 */
	public static android.preference.Preference Preference(Context context, PreferenceCategory category, String title, String summary, boolean enabled, OnPreferenceClickListener onClick) {
		android.preference.Preference pref = new android.preference.Preference(context);
		if (title != null) pref.setTitle(title);
		if (summary != null) pref.setSummary(summary);
		pref.setEnabled(enabled);
		pref.setOnPreferenceClickListener(onClick);
		if (category != null) category.addPreference(pref);
		return pref;
	}
}
