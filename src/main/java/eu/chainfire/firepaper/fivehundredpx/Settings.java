/*
 * Settings holds the preference key names and their defaults, plus static helpers that read and
 * write them through ProcessHelper.getSharedPreferences. Purchase flags decide isPro and
 * allow7Days. A pin is stored per orientation as an image id and an expiry time in milliseconds.
 * getPinnedImageId reads both values and clears the pin once it has expired, and getPinnedImage
 * resolves a live pin to a Database.Image. getSpecialImageIds collects the last-shown and pinned
 * ids for both orientations so isSpecialImageId can test one id against all four.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * SharedPreferences, pins, etc.
 */
public class Settings {
    public static final String PREF_PURCHASED_DONATION = "donated";
    public static final String PREF_PURCHASED_500PX_7DAYS = "500px_7days";
    
    public static final String PREF_FEATURE_NAME = "feature";
    public static final String PREF_FEATURE_DEFAULT = "popular";
    public static final String PREF_NSFW_NAME = "nsfw";
    public static final boolean PREF_NSFW_DEFAULT = false;
    public static final String PREF_CATEGORIES_NAME = "categories";
    /**
     * Default categories used when the user has chosen none.
     */
    public static final Set<String> PREF_CATEGORIES_DEFAULT = new HashSet<String>(
            Arrays.asList(new String[] { "Landscapes", "Nature" }));

    public static final String PREF_ROTATE_REFRESH_NAME = "rotate_refresh";
    public static final boolean PREF_ROTATE_REFRESH_DEFAULT = true;
    public static final String PREF_WIFI_ONLY_NAME = "wifi_only";
    public static final boolean PREF_WIFI_ONLY_DEFAULT = true;
    
    public static final String PREF_LWP_REFRESH_NAME = "lwp_refresh";
    public static final String PREF_LWP_REFRESH_DEFAULT = "300";    
    public static final String PREF_LWP_BLUR_NAME = "lwp_blur";
    public static final float PREF_LWP_BLUR_DEFAULT = 0.0f;
    public static final String PREF_LWP_BRIGHTNESS_NAME = "lwp_brightness";
    public static final float PREF_LWP_BRIGHTNESS_DEFAULT = 0.75f;
    public static final String PREF_LWP_GRAYSCALE_NAME = "lwp_grayscale";
    public static final boolean PREF_LWP_GRAYSCALE_DEFAULT = false;
    public static final String PREF_LWP_OVERSATURATE_NAME = "lwp_oversaturate";
    public static final float PREF_LWP_OVERSATURATE_DEFAULT = 0.0f;
    public static final String PREF_LWP_PARALLAX_NAME = "lwp_parallax";
    public static final boolean PREF_LWP_PARALLAX_DEFAULT = false;
    
    public static final String PREF_MUZEI_REFRESH_NAME = "muzei_refresh";
    public static final String PREF_MUZEI_REFRESH_DEFAULT = "300";
    public static final String PREF_MUZEI_STATE_ENABLED = "muzei_state_enabled";
    public static final boolean PREF_MUZEI_STATE_ENABLED_DEFAULT = false;
    
    public static final String PREF_DREAM_REFRESH_NAME = "dream_refresh";
    public static final String PREF_DREAM_REFRESH_DEFAULT = "120";
    public static final String PREF_DREAM_BRIGHTNESS_NAME = "dream_brightness";
    public static final boolean PREF_DREAM_BRIGHTNESS_DEFAULT = true;
    public static final String PREF_DREAM_SHOWING_INFO_NAME = "dream_showing_info";
    public static final boolean PREF_DREAM_SHOWING_INFO_DEFAULT = false;
    
    public static final float PREF_BIAS_PORTRAIT_DEFAULT = 0.5f;
    public static final String PREF_BIAS_PORTRAIT_NAME = "bias_portrait";
    
    /**
     * Cache settings are stored as slider fractions from 0 to 1 and mapped to sizes by cacheMin
     * and cacheMax. This default gives 12 + round(0.23076923 * 52) = 12 + 12 = 24.
     */
    public static final float PREF_CACHE_MIN_DEFAULT = 0.23076923f;
    public static final String PREF_CACHE_MIN_NAME = "cache_min";
    /**
     * Output range of cacheMin, from fraction 0 up to fraction 1.
     */
    public static final long PREF_CACHE_MIN_VALUE_MIN = 12;
    public static final long PREF_CACHE_MIN_VALUE_MAX = 64;
    /**
     * This default gives 12 + round(0.04 * 500) = 12 + 20 = 32 through cacheMax.
     */
    public static final float PREF_CACHE_MAX_DEFAULT = 0.04f;
    public static final String PREF_CACHE_MAX_NAME = "cache_max";
    public static final long PREF_CACHE_MAX_VALUE_MIN = 12;
    public static final long PREF_CACHE_MAX_VALUE_MAX = 512;
    
    public static final boolean PREF_TRIPLE_TAP_DEFAULT = true;
    public static final String PREF_TRIPLE_TAP_NAME = "triple_tap";
    
    public static final boolean PREF_HARDWARE_ACCELERATION_DEFAULT = true;
    public static final String PREF_HARDWARE_ACCELERATION_NAME = "hwa";

    public static final String PREF_PIN_PORTRAIT_ID = "pin_portrait_id";
    public static final String PREF_PIN_PORTRAIT_UNTIL = "pin_portrait_until";
    public static final String PREF_PIN_LANDSCAPE_ID = "pin_landscape_id";
    public static final String PREF_PIN_LANDSCAPE_UNTIL = "pin_landscape_until";
    public static final String PREF_PIN_UPDATE = "pin_update";
    public static final String PREF_LAST_PORTRAIT_ID_NAME = "last_portrait_id";
    public static final String PREF_LAST_PORTRAIT_TIME_NAME = "last_portrait_time";
    public static final String PREF_LAST_LANDSCAPE_ID_NAME = "last_landscape_id";
    public static final String PREF_LAST_LANDSCAPE_TIME_NAME = "last_landscape_time";
    
    public static final String PREF_SETUP_SHOWN = "setup_shown";
    public static final String PREF_PURCHASE_SHOWN = "purchase_shown";
    public static final String PREF_FOLLOW_SHOWN = "follow_shown";
    
    public static final String PURCHASE_KEY_DONATION = "donate.1";
    public static final String PURCHASE_KEY_500PX_7DAYS = "500px_7days.1";
    
    /**
     * Both methods map a fraction linearly onto [MIN, MAX] and round to the nearest whole number.
     * For example, cacheMin(1) = 64 and cacheMax(0.5) = 12 + 250 = 262. Inputs outside 0 to 1 are
     * not clamped here.
     */
    public static long cacheMin(float value) { return PREF_CACHE_MIN_VALUE_MIN + Math.round((value * (PREF_CACHE_MIN_VALUE_MAX - PREF_CACHE_MIN_VALUE_MIN))); }
    public static long cacheMax(float value) { return PREF_CACHE_MAX_VALUE_MIN + Math.round((value * (PREF_CACHE_MAX_VALUE_MAX - PREF_CACHE_MAX_VALUE_MIN))); }

    /**
     * True when either purchase flag is set.
     */
    public static boolean isPro(Context context) {
        SharedPreferences prefs = ProcessHelper.getSharedPreferences(context);
        return havePurchased_Donation(prefs) || 
               havePurchased_500px_7Days(prefs);
    }

    /**
     * Only the 7-day purchase counts here; a donation alone returns false.
     */
    public static boolean allow7Days(Context context) {
        SharedPreferences prefs = ProcessHelper.getSharedPreferences(context);
        return  havePurchased_500px_7Days(prefs);
    }

    /**
     * A null value means the TV feature has not been queried yet. A call with a null context
     * returns false without caching, so a later call with a context still performs the check.
     */
    private static Boolean onAndroidTV = null;
    public static boolean isTV(Context context) {
        if (onAndroidTV == null) {
            if (context == null) return false;
            onAndroidTV = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        }
        return onAndroidTV.booleanValue();
    }
    
    public static boolean havePurchased_Donation(SharedPreferences prefs) {
        return prefs.getBoolean(PREF_PURCHASED_DONATION, false);
    }

    public static boolean havePurchased_500px_7Days(SharedPreferences prefs) {
        return prefs.getBoolean(PREF_PURCHASED_500PX_7DAYS, false);
    }
    
    /**
     * The id is returned only when both the id and the expiry are positive and the expiry has not
     * passed. An expired pin is cleared as a side effect. A pin with expiry 0 counts as no pin.
     * For example, id 42 with an expiry one second from now returns 42; the same pin a second
     * later is wiped and returns 0.
     */
    public static long getPinnedImageId(Context context, boolean landscape) {
        if (context == null) return 0;
        String idPref = landscape ? Settings.PREF_PIN_LANDSCAPE_ID : Settings.PREF_PIN_PORTRAIT_ID;
        String timPref = landscape ? Settings.PREF_PIN_LANDSCAPE_UNTIL : Settings.PREF_PIN_PORTRAIT_UNTIL;
        SharedPreferences prefs = ProcessHelper.getSharedPreferences(context);
        long id = prefs.getLong(idPref, 0);
        long tim = prefs.getLong(timPref, 0);
        if ((tim > 0) && (System.currentTimeMillis() > tim)) {
            clearPinnedImage(context, landscape);
            id = 0;
        } else if ((id > 0) && (tim > 0)) {
            // NO-OP
        } else {
            id = 0;
        }
        return id;
    }
    
    /**
     * Returns null for a null context or when there is no live pin. Otherwise it returns whatever
     * the database lookup gives for the pinned id.
     */
    public static Database.Image getPinnedImage(Context context, Database.Helper dbHelper, boolean landscape) {
        Database.Image image = null;
        if (context != null) {
            long id = Settings.getPinnedImageId(context, landscape);
            if (id > 0) {
                image = Database.Image.getById(dbHelper, id, null);
            }
        }
        return image;
    }
    
    /**
     * Writes zeros rather than removing the keys; getPinnedImageId treats a zero pair as unpinned.
     * commit writes synchronously, so the clear is stored before the method returns.
     */
    public static void clearPinnedImage(Context context, boolean landscape) {
        if (context == null) return;
        String idPref = landscape ? Settings.PREF_PIN_LANDSCAPE_ID : Settings.PREF_PIN_PORTRAIT_ID;
        String timPref = landscape ? Settings.PREF_PIN_LANDSCAPE_UNTIL : Settings.PREF_PIN_PORTRAIT_UNTIL;
        SharedPreferences prefs = ProcessHelper.getSharedPreferences(context);
        prefs.edit().
                putLong(idPref, 0).
                putLong(timPref, 0).
                commit();
    }

    /**
     * untilMS is wall-clock milliseconds. A value of 0 or a past time makes getPinnedImageId
     * report no pin, and a past time also clears the pin on the next read.
     */
    public static void setPinnedImage(Context context, boolean landscape, long id, long untilMS) {
        if (context == null) return;
        String idPref = landscape ? Settings.PREF_PIN_LANDSCAPE_ID : Settings.PREF_PIN_PORTRAIT_ID;
        String timPref = landscape ? Settings.PREF_PIN_LANDSCAPE_UNTIL : Settings.PREF_PIN_PORTRAIT_UNTIL;
        SharedPreferences prefs = ProcessHelper.getSharedPreferences(context);
        prefs.edit().
                putLong(idPref, id).
                putLong(timPref, untilMS).
                commit();
    }

    /**
     * Increments a counter stored under PREF_PIN_UPDATE. A missing key reads as 1, so the first
     * call stores 2.
     */
    public static void updatePinnedImage(Context context) {
        if (context == null) return;
        SharedPreferences prefs = ProcessHelper.getSharedPreferences(context);
        prefs.edit().
                putLong(PREF_PIN_UPDATE, prefs.getLong(PREF_PIN_UPDATE, 1) + 1).
                commit();
    }

    public static long[] getSpecialImageIds(Context context) {
        // The order is: last landscape, last portrait, pinned landscape, pinned portrait. Each
        // entry stays -1 when its key is absent or the context is null.
        long[] ret = new long[] { -1, -1, -1, -1 };
        if (context == null) return ret;
        SharedPreferences prefs = ProcessHelper.getSharedPreferences(context);
        ret[0] = prefs.getLong(PREF_LAST_LANDSCAPE_ID_NAME, -1);
        ret[1] = prefs.getLong(PREF_LAST_PORTRAIT_ID_NAME, -1);
        // Pinned ids are read raw, without the expiry check, so an expired pin not yet cleared
        // still counts. A cleared pin reads as 0.
        ret[2] = prefs.getLong(PREF_PIN_LANDSCAPE_ID, -1);
        ret[3] = prefs.getLong(PREF_PIN_PORTRAIT_ID, -1);
        return ret;
    }

    /**
     * A linear match against the four ids. Note that id 0 matches after a pin has been cleared,
     * and -1 matches any key that was never written.
     */
    public static boolean isSpecialImageId(Context context, long id) {
        long[] ids = getSpecialImageIds(context);
        for (long i : ids) {
            if (i == id) return true; 
        }
        return false;
    }
}
