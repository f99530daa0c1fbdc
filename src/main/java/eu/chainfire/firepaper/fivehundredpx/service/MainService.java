/*
 * Runs a bound service that exposes image fetching, history lookups and preference reads to other
 * processes through the IMainService binder. Each binder method forwards to ImageManager, the
 * database helper, Settings or the shared preferences from ProcessHelper. getNextImage wraps the
 * client's remote callback in a local Callback, so ImageManager can report its result through a
 * plain listener that is then sent back across processes. imageManager is set in onCreate, and
 * onUnbind releases it and stops the service.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import eu.chainfire.firepaper.fivehundredpx.ImageManager;
import eu.chainfire.firepaper.fivehundredpx.Settings;
import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;

public class MainService extends Service {
    private ImageManager imageManager = null;
    /**
     * This Handler is bound to the looper of the thread that constructs the service, and it is
     * passed to ImageManager with every getNextImage request.
     */
    private Handler handler = new Handler();

    private final IMainService.Stub mBinder = new IMainService.Stub() {
        @Override
        public int getNextCallerID() throws RemoteException {
            return ImageManager.getNextCallerID();
        }

        @Override
        public boolean getNextImage(IMainServiceCallback callback, int flags, int refresh, int callerId) throws RemoteException {
            // A new Callback is made for each request. The boolean that ImageManager returns is
            // passed straight back to the client.
            return imageManager.getNextImage(handler, new Callback(callback), flags, refresh, callerId);
        }

        @Override
        public void setImageSeen(long historyId) throws RemoteException {
            imageManager.setImageSeen(historyId);
        }

        @Override
        public long getHistoryIdFromPxId(long idPX) throws RemoteException {
            Database.Helper dbHelper = Database.Helper.getInstance(MainService.this);
            // The method returns -1 when no history row matches idPX.
            long result = -1;

            // The lock is held only for the lookup and is released in finally, even if getByIdPX
            // throws.
            dbHelper.acquireLock();
            try {
                Database.History history = Database.History.getByIdPX(dbHelper, idPX, null);
                if (history != null) result = history.getId();
            } finally {
                dbHelper.releaseLock();
            }

            return result;
        }

        @Override
        public long getPinnedImageId(boolean landscape) throws RemoteException {
            return Settings.getPinnedImageId(MainService.this, landscape);
        }

        @Override
        public String prefsGetString(String key, String defValue) throws RemoteException {
            // Each prefs method reads one typed value and returns defValue when the key is absent.
            return ProcessHelper.getSharedPreferences(MainService.this).getString(key, defValue);
        }

        @Override
        public int prefsGetInt(String key, int defValue) throws RemoteException {
            return ProcessHelper.getSharedPreferences(MainService.this).getInt(key, defValue);
        }

        @Override
        public long prefsGetLong(String key, long defValue) throws RemoteException {
            return ProcessHelper.getSharedPreferences(MainService.this).getLong(key, defValue);
        }

        @Override
        public boolean prefsGetBoolean(String key, boolean defValue) throws RemoteException {
            return ProcessHelper.getSharedPreferences(MainService.this).getBoolean(key, defValue);
        }

        @Override
        public float prefsGetFloat(String key, float defValue) throws RemoteException {
            return ProcessHelper.getSharedPreferences(MainService.this).getFloat(key, defValue);
        }
    };

    /**
     * Adapts ImageManager's listener interface to the client's remote IMainServiceCallback.
     */
    private class Callback implements ImageManager.OnImageListener {
        private final IMainServiceCallback callback;

        public Callback(IMainServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onImage(Database.Image image, String file) {
            // Failures, such as a RemoteException when the client process has gone away, are
            // dropped so they never reach ImageManager.
            try {
                callback.onImage(image, file);
            } catch(Exception e) {}
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // imageManager stays null until this point, and every binder method except getNextCallerID
        // depends on it.
        imageManager = ImageManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system asks to recreate the service if it kills it after a start.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind once every client has unbound. The instance obtained in onCreate
        // is released and the service stops itself.
        imageManager.releaseInstance();
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
}
