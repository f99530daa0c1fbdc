/*
 * Finds out once per process whether the code runs in the app's main process, and gives access to
 * SharedPreferences. The default preferences file may only be opened from the main process.
 */
package eu.chainfire.firepaper.fivehundredpx.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.InputStream;

public class ProcessHelper {
    /**
     * Null until the first isMainProcess() call, then caches the answer for the rest of the
     * process.
     */
    private static Boolean isMainProcess = null;
    
    public static boolean isMainProcess() {
        if (isMainProcess == null) {
            String processName = null;
            
            try {
                InputStream stream = new FileInputStream("/proc/self/cmdline");
                try {
                    // Reads at most 256 bytes of the process's command line, which starts with the
                    // process name.
                    byte[] buffer = new byte[256];
                    int len = stream.read(buffer);
                    // trim() also removes the trailing NUL bytes, because String.trim() strips
                    // every character at or below a space.
                    processName = new String(buffer, 0, len, "UTF-8").trim();
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
            }
            
            // Android gives secondary processes names of the form "package:suffix". A name with no
            // colon, or a failed read, counts as the main process.
            isMainProcess = ((processName == null) || (!processName.contains(":")));
        }
        return isMainProcess;
    }
    
    public static SharedPreferences getSharedPreferences(Context context) {
        // Opens the same file name that PreferenceManager uses for default preferences, and throws
        // instead when called outside the main process.
        if (!isMainProcess()) throw new IllegalStateException("Cannot access preferences from secondary process");
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
    
    public static SharedPreferences getSharedPreferences(Context context, String name) {
        // Has no process check. For package "a.b" and name "cache" it opens file "a.b_cache".
        return context.getSharedPreferences(context.getPackageName() + "_" + name, Context.MODE_PRIVATE);
    }
}
