/*
 * A process-wide singleton that loads bitmaps for Database.History entries on one low-priority
 * background thread. Results are cached in memory under the key "idPX:size". getHistory serves
 * memory hits at once. Otherwise it queues a job that first looks up a local file through the
 * database, then falls back to downloading the URL given by URLManager. The job caches the result
 * and posts the callback to the caller's Handler. onTrimMemory releases the strong references so
 * the soft cache can be collected.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;

import eu.chainfire.firepaper.fivehundredpx.api.API;
import eu.chainfire.firepaper.fivehundredpx.data.Database;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Asynchronous image loader/downloader for the UI, with an in-memory cache.
 */
public class UIImageDownloader implements ComponentCallbacks2 {
    /**
     * Created lazily. done() resets it, so the next getInstance starts a new thread.
     */
    private static UIImageDownloader instance = null;
    
    /**
     * Soft references can be cleared by the garbage collector. hardCache keeps strong references
     * to the same bitmaps, so cached entries survive until onTrimMemory clears hardCache.
     */
    private Map<String, SoftReference<Bitmap>> cache
            = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    private Map<String, Bitmap> hardCache
            = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    private HandlerThread handlerThread;
    private Handler handler;

    public interface Callback {
        public void callback(Bitmap bitmap, Object data);
    }
    
    public static UIImageDownloader getInstance() {
        if (instance == null) {
            instance = new UIImageDownloader();
        }
        return instance;
    }
    
    private UIImageDownloader() {
        handlerThread = new HandlerThread("500 Firepaper UIImageDownloader", Thread.MIN_PRIORITY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }
    
    /**
     * Drops pending jobs; it does not touch either cache.
     */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
    }
    
    /**
     * After this the object's thread has quit; callers must go through getInstance for a new one.
     */
    public void done() {
        instance = null;
        clear();
        handlerThread.quit();
    }
    
    
    /**
     * On a memory hit, the callback runs synchronously on the calling thread and the bitmap is
     * returned. Otherwise it returns null and the callback arrives later through the given
     * handler, but only if a bitmap was obtained; a failed load gives no callback. With blocking
     * set, the caller waits only until the job has finished its file lookup, not until the decode
     * or download is done.
     */
    public Bitmap getHistory(final Context context, final Database.History history, final int sizePX, final Handler handler, final Callback callback, final Object tag, boolean blocking) {
        // For example, idPX 12345 at size 2 gives the key "12345:2".
        final String cacheRef = String.format(Locale.ENGLISH, "%d:%d", history.getIdPX(), sizePX);
        
        Bitmap bmp = null;
        SoftReference<Bitmap> ref = cache.get(cacheRef);
        if (ref != null) {
            bmp = ref.get();
        }
        
        if (bmp == null) {
            if (tag instanceof String) {
                Logger.d("[UIID] Scheduling [%s]", tag);
            }
            final boolean[] waiter = new boolean[] { false };
            // Posting at the front means the newest request runs ahead of older pending ones.
            this.handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    String filename = null;

                    Database.Helper dbHelper = Database.Helper.getInstance(context);
                    // The database lock is held only for the lookup and is always released in
                    // finally.
                    dbHelper.acquireLock();
                    try {
                        Database.Image i = Database.Image.getByIdPX(dbHelper, history.getIdPX(), null);
                        if (i != null) {
                            // Sizes below 3 use the thumbnail file, and larger sizes use the full
                            // file. A path that does not exist on disk is dropped, which forces
                            // the download path.
                            if (sizePX < 3) {
                                filename = Database.Image.getFilenameThumb(context, i);
                            } else {
                                filename = Database.Image.getFilename(context, i);
                            }
                            if (!(new File(filename)).exists()) filename = null;
                        }
                    } finally {
                        dbHelper.releaseLock();
                    }
                    
                    if (tag instanceof String) {
                        if (filename == null) {
                            Logger.d("[UIID] Retrieving [%s]", tag);
                        } else {
                            Logger.d("[UIID] Loading [%s]", tag);
                        }
                    } else {
                        Logger.d("[UIID] Retrieving unnamed");
                    }
                    // Wakes a blocking caller once the file lookup is done, before any decode or
                    // network work.
                    synchronized(waiter) {
                        waiter[0] = true;
                        waiter.notifyAll();
                    }
                    
                    Bitmap bmp = null;             
                    // Checks the cache again, because an earlier job for the same key may have
                    // loaded it while this one was queued.
                    SoftReference<Bitmap> ref = cache.get(cacheRef);
                    if (ref != null) {
                        bmp = ref.get();
                    }
                    if (bmp == null) {
                        // Removes an entry whose soft referent has been cleared.
                        cache.remove(cacheRef);
                        
                        if (filename != null) {
                            bmp = BitmapFactory.decodeFile(filename);
                        }
                        
                        // Download fallback. Any exception is swallowed, leaving bmp null, so no
                        // callback is sent.
                        if (bmp == null) {
                            try {
                                String url;
                                url = URLManager.getUrl(context, history.getIdPX(), sizePX);                            
                                if (url != null) {
                                    byte[] raw = API.getBinaryUrl(url);
                                    if (raw != null) {
                                        bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        
                        if (bmp != null) {
                            cache.put(cacheRef, new SoftReference<Bitmap>(bmp));
                            hardCache.put(cacheRef, bmp);
                        }
                    }
                    if (bmp != null) {
                        final Bitmap loaded = bmp;
                        // This handler is the method parameter, not the field, so the callback
                        // runs on the caller's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.callback(loaded, tag);
                            }                    
                        });
                    }
                }
            });
            
            // Polls every 4 ms until the job signals. Interruptions are ignored.
            while (blocking) {
                synchronized(waiter) {
                    if (waiter[0]) break;
                    try {
                        waiter.wait(4);
                    } catch (Exception e) {
                    }
                }
            }            
        } else {
            if (tag instanceof String) {
                Logger.d("[UIID] Memory [%s]", tag);
            } else {
                Logger.d("[UIID] Memory unnamed");
            }
            callback.callback(bmp, tag);
            return bmp;
        }
        return null;
    }
        
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.d("onTrimMemory(%d)", level);
        // Trimming at RUNNING_MODERATE or any higher level drops the strong copies, so the soft
        // entries can be reclaimed.
        if (level >= TRIM_MEMORY_RUNNING_MODERATE) {
            hardCache.clear();
            System.gc();
        }
    }
}
