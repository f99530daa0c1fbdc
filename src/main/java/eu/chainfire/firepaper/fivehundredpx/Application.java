/*
 * Application subclass that sets the shared Logger tag on creation, loads AsyncTask from the main
 * thread, and passes memory-trim signals to the shared image downloader.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.os.Handler;

public class Application extends android.app.Application {
    public static final String LOG_TAG = "Firepaper";
    
    public static Handler InternalHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.LOG_TAG = LOG_TAG;
        try {
        	// load AsyncTask from the main thread
        	Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {}
    }    
    
    @Override
    public void onTrimMemory(int level) {
    	UIImageDownloader.getInstance().onTrimMemory(level);
    	super.onTrimMemory(level);
    }
}
