/*
 * Binds to MainService and wraps its IMainService binder for callers in this process. Binding
 * starts in the constructor and the connection arrives later through serviceConnection. Until
 * then, getNextImage and setImageSeen are queued as Runnables and replayed in call order once
 * connected. The query methods cannot wait for a connection, so they throw IllegalStateException
 * when none exists. They return -1 or the caller's default when the remote call fails. If
 * MainService's process dies, the death recipient clears the service and binds again, and close
 * unbinds.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import eu.chainfire.firepaper.fivehundredpx.ImageManager;
import eu.chainfire.firepaper.fivehundredpx.data.Database;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

public class MainServiceConnection implements Closeable {
    private final Context context;
    /**
     * Holds requests made while service is null. It is drained and then cleared in
     * onServiceConnected.
     */
    private final ArrayList<Runnable> queue = new ArrayList<Runnable>();
    /**
     * This stays null until onServiceConnected, and it becomes null again after a disconnect or
     * binder death. Every method branches on it.
     */
    private volatile IMainService service = null;
    /**
     * Runs only after the first connection, because it is set to null afterwards and reconnects do
     * not run it again.
     */
    private volatile Runnable onConnected = null;
    /**
     * 0 means the ID has not been assigned yet.
     */
    private volatile int callerID = 0;

    public MainServiceConnection(Context context, Runnable onConnected) {
        this.context = context;
        this.onConnected = onConnected;

        connect();
    }

    private void connect() {
        Intent intent = new Intent(context, MainService.class);
        // BIND_AUTO_CREATE starts MainService if it is not running. The binder arrives
        // asynchronously in serviceConnection.onServiceConnected.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void close() throws IOException {
        context.unbindService(serviceConnection);
    }

    public boolean connected() {
        return (service != null);
    }

    private int getCallerID() {
        // The ID is fetched once, on first use after connecting. If the remote call fails it stays
        // 0, so the next call tries again.
        if ((callerID == 0) && (service != null)) {
            try {
                callerID = service.getNextCallerID();
            } catch(RemoteException e) {
            }
        }
        return callerID;
    }



    public boolean getNextImage(Handler handler, ImageManager.OnImageListener callback, final int flags, final int refresh) {
        if (service == null) {
            // The Callback is built now so the deferred request keeps the caller's handler and
            // listener. The caller ID is fetched only when the Runnable runs.
            final Callback remoteCallback = new Callback(handler, callback);

            // Not connected yet: run once the service connects
            queue.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        service.getNextImage(remoteCallback, flags, refresh, getCallerID());
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                // Only this path returns the service's own answer. A failure here falls through to
                // return true.
                return service.getNextImage(new Callback(handler, callback), flags, refresh, getCallerID());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // The method returns true when the request was queued or when the remote call threw.
        return true;
    }

    public void setImageSeen(final long id) {
        if (service == null) {
            // Deferred the same way as getNextImage, so a seen mark made before connecting is sent
            // in order after any earlier queued request.
            queue.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        service.setImageSeen(id);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                service.setImageSeen(id);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Value-returning calls need a live connection now, because their results cannot be queued.
     */
    private void checkService() {
        if (!connected()) {
            throw new IllegalStateException("Service not connected!");
        }
    }

    public long getHistoryIdFromPxId(long idPX) {
        checkService();

        // The method returns -1 when the remote call throws.
        long result = -1;
        try {
            result = service.getHistoryIdFromPxId(idPX);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public long getPinnedImageId(boolean landscape) {
        checkService();

        // The method returns -1 when the remote call throws.
        long result = -1;
        try {
            result = service.getPinnedImageId(landscape);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String prefsGetString(String key, String defValue) {
        checkService();

        try {
            // defValue doubles as the result. A RemoteException leaves the caller's default
            // unchanged.
            defValue = service.prefsGetString(key, defValue);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return defValue;
    }

    public int prefsGetInt(String key, int defValue) {
        checkService();

        try {
            defValue = service.prefsGetInt(key, defValue);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return defValue;
    }

    public long prefsGetLong(String key, long defValue) {
        checkService();

        try {
            defValue = service.prefsGetLong(key, defValue);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return defValue;
    }

    public boolean prefsGetBoolean(String key, boolean defValue) {
        checkService();

        try {
            defValue = service.prefsGetBoolean(key, defValue);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return defValue;
    }

    public float prefsGetFloat(String key, float defValue) {
        checkService();

        try {
            defValue = service.prefsGetFloat(key, defValue);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return defValue;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing service makes connected() false and sends new getNextImage and setImageSeen
            // calls to the queue.
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                // If MainService's process dies, the service is cleared and binding starts again.
                // An exception from linkToDeath, such as when the binder is already dead, is
                // ignored.
                binder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        service = null;
                        connect();
                    }
                }, 0);
            } catch(Exception e) {
            }
            // service must be set before the queue is drained, because each queued Runnable calls
            // it directly.
            service = IMainService.Stub.asInterface(binder);

            // Replays queued requests in insertion order. For example, a getNextImage followed by
            // a setImageSeen reaches the service in that order.
            for (Runnable r : queue) {
                r.run();
            }
            queue.clear();

            if (onConnected != null) {
                onConnected.run();
                onConnected = null;
            }
        }
    };

    /**
     * This is the binder object handed to the service. Its onImage is invoked through a Binder
     * transaction, and the result is posted to the caller's handler so the listener runs on that
     * handler's thread.
     */
    private class Callback extends IMainServiceCallback.Stub {
        private final Handler handler;
        private final ImageManager.OnImageListener listener;

        public Callback(Handler handler, ImageManager.OnImageListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        @Override
        public void onImage(final Database.Image image, final String file) throws RemoteException {
            // If the handler or the listener is null, the result is dropped.
            if ((handler != null) && (listener != null)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImage(image, file);
                    }
                });
            }
        }
    }
}
