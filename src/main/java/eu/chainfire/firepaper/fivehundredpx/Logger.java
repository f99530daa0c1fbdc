/*
 * Static logging helpers that write through android.util.Log under LOG_TAG, with each level method
 * forwarding to one private formatter. A message is written only when IS_DEBUG is set or Log
 * reports the tag as loggable at that level.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.util.Log;

/** Debug log helper class */
public class Logger {
    public static String LOG_TAG = "Logger";
    public static boolean IS_DEBUG = false;
    
    /**
     * Null messages are dropped. Example: with LOG_TAG "Logger", d("x=%d", 3) gives "[Logger]
     * x=3", while "[net] up" has no space inserted and gives "[Logger][net] up".
     */
    private static void log(int level, String msg, Object... params) {
        if (msg == null) return;
        if (!IS_DEBUG && !Log.isLoggable(LOG_TAG, level)) {
            return;
        }
    
        String msgFinal = "[" + LOG_TAG + "]";
        // Formatting runs only when params are given, so a message containing a literal % and no
        // params is printed as is.
        if ((params != null) && (params.length > 0)) msg = String.format(msg, params);
        if (msg.startsWith("[")) {
            msgFinal += msg;
        } else {
            msgFinal += " " + msg;
        }

        Log.println(level, LOG_TAG, msgFinal);
    }
    
    public static void v(String msg, Object... params) {
        log(Log.VERBOSE, msg, params);
    }

    public static void d(String msg, Object... params) {
        log(Log.DEBUG, msg, params);
    }

    public static void i(String msg, Object... params) {
        log(Log.INFO, msg, params);
    }

    public static void w(String msg, Object... params) {
        log(Log.WARN, msg, params);
    }

    public static void e(String msg, Object... params) {
        log(Log.ERROR, msg, params);
    }
}
