/*
 * Loads the native "blur" library on first use and exposes its bitmap blur call.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.graphics.Bitmap;

public class Native {
    static {
        System.loadLibrary("blur");
    }
    
    public static native int blur(Bitmap in, Bitmap out, int radius);
}
