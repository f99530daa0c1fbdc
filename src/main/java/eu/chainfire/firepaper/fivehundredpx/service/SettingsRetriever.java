/*
 * Answers single default-SharedPreferences lookups across processes. A Client builds an intent
 * holding a key, a type tag and a default, and sends it as an ordered broadcast to this receiver.
 * It then blocks until the reply extras arrive or a timeout passes. The receiver reads the value
 * with answer() and returns it as result extras. The client's result receiver runs on the client's
 * own handler thread, stores the bundle in a shared volatile field and wakes the waiting caller
 * through a lock. From the main looper of the main process, the lookup is answered in place
 * without a broadcast.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import eu.chainfire.firepaper.fivehundredpx.Logger;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;

public class SettingsRetriever extends BroadcastReceiver{

    /**
     * These keys serve both request and reply: EXTRA_VALUE carries the caller's default in the
     * request and the stored value in the reply.
     */
    private static final String EXTRA_NAME = "eu.chainfire.firepaper.fivehundredpx.service.SettingsRetriever.EXTRA_NAME";
    private static final String EXTRA_TYPE = "eu.chainfire.firepaper.fivehundredpx.service.SettingsRetriever.EXTRA_TYPE";
    private static final String EXTRA_VALUE = "eu.chainfire.firepaper.fivehundredpx.service.SettingsRetriever.EXTRA_VALUE";

    /**
     * The tag picks which SharedPreferences getter answer() uses, so the default put under
     * EXTRA_VALUE must have the matching Java type.
     */
    private static final String TYPE_STRING = "string";
    private static final String TYPE_INT = "int";
    private static final String TYPE_LONG = "long";
    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_FLOAT = "float";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("SettingsRetriever.Server :: request");
        // The result extras travel back to the sender of the ordered broadcast, where the Client's
        // resultReceiver picks them up.
        setResultExtras(answer(context, intent));
        Logger.d("SettingsRetriever.Server :: result sent");
    }

    /**
     * The request must carry a type extra. The request's default is used when the key is absent:
     * type "int", name "x" and default 5, with nothing stored under "x", gives a bundle with
     * EXTRA_VALUE 5. A tag matching none of the five gives an empty bundle.
     */
    private static Bundle answer(Context context, Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle results = new Bundle();

        if (intent.getStringExtra(EXTRA_TYPE).equals(TYPE_STRING)) {
            results.putString(EXTRA_VALUE, sp.getString(
                    intent.getStringExtra(EXTRA_NAME),
                    intent.getStringExtra(EXTRA_VALUE)
                    ));
        } else if (intent.getStringExtra(EXTRA_TYPE).equals(TYPE_INT)) {
            results.putInt(EXTRA_VALUE, sp.getInt(
                    intent.getStringExtra(EXTRA_NAME),
                    intent.getIntExtra(EXTRA_VALUE, 0)
                    ));
        } else if (intent.getStringExtra(EXTRA_TYPE).equals(TYPE_LONG)) {
            results.putLong(EXTRA_VALUE, sp.getLong(
                    intent.getStringExtra(EXTRA_NAME),
                    intent.getLongExtra(EXTRA_VALUE, 0)
                    ));
        } else if (intent.getStringExtra(EXTRA_TYPE).equals(TYPE_BOOLEAN)) {
            results.putBoolean(EXTRA_VALUE, sp.getBoolean(
                    intent.getStringExtra(EXTRA_NAME),
                    intent.getBooleanExtra(EXTRA_VALUE, false)
                    ));
        } else if (intent.getStringExtra(EXTRA_TYPE).equals(TYPE_FLOAT)) {
            results.putFloat(EXTRA_VALUE, sp.getFloat(
                    intent.getStringExtra(EXTRA_NAME),
                    intent.getFloatExtra(EXTRA_VALUE, 0f)
                    ));
        }
        return results;
    }

    /**
     * Each call blocks its caller for up to about 2.5 seconds. The handler thread keeps running
     * until done() quits it.
     */
    public static class Client {
    	private final Context context;
    	private final HandlerThread handlerThread;
        private final Handler handler;

        public Client(Context context) {
            this.context = context;
            handlerThread = new HandlerThread("SettingsRetriever Handler Thread");
            handlerThread.start();
            // Results of the ordered broadcast are delivered on this thread's looper, so the
            // blocked caller thread never has to process messages itself.
            handler = new Handler(handlerThread.getLooper());
        }

        public void done() {
        	handlerThread.quit();
        }
        
        /**
         * Both fields are shared between the caller thread and the handler thread. results is
         * volatile, so the polling loop sees the handler's write.
         */
        final Object lock = new Object();
        volatile Bundle results = null;

        private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d("SettingsRetriever.Client :: result received");
                // getResultExtras(true) gives an empty bundle rather than null when no extras were
                // set, so a non-null value always ends the caller's wait.
                results = getResultExtras(true);
                synchronized(lock) {
                    lock.notifyAll();
                }
            }
        };

        private boolean retrieve(Intent i) {
            Logger.d("SettingsRetriever.Client :: request");
            // Cleared first so that a bundle left from an earlier call is not taken as this call's
            // reply.
            results = null;
            // The main looper of the process that serves the request can't both block here and
            // deliver the broadcast, so it answers directly.
            if (ProcessHelper.isMainProcess() && (Looper.myLooper() == Looper.getMainLooper())) {
                results = answer(context, i);
                return true;
            }
            // The explicit component sends the broadcast to this receiver class alone.
            i.setComponent(new ComponentName(context, SettingsRetriever.class));
            context.sendOrderedBroadcast(
                    i,
                    null,
                    resultReceiver,
                    handler,
                    Activity.RESULT_OK,
                    null,
                    null
                    );
            // Waits in 128 ms slices and rechecks results after each one. After 2500 ms of elapsed
            // realtime with no reply, it returns false and results stays null. An interrupt is
            // swallowed and the wait goes on.
            long started = SystemClock.elapsedRealtime();
            while(results == null) {
                synchronized(lock) {
                    try {
                        lock.wait(128);
                    } catch (InterruptedException e) {
                    }
                    if ((SystemClock.elapsedRealtime() - started > 2500) && (results == null)) {
                        Logger.d("SettingsRetriever.Client :: request timeout");
                        return false;
                    }
                }
            }
            return true;
        }

        private Intent getBaseIntent(String name, String type) {
            Intent i = new Intent(context, SettingsRetriever.class);
            i.putExtra(EXTRA_NAME, name);
            i.putExtra(EXTRA_TYPE, type);
            return i;
        }

        /**
         * The typed getters all work the same way. On timeout results is null and the caller's
         * default is returned. Otherwise the reply is returned, which is the stored value or,
         * failing that, the default the server fell back to.
         */
        public String getString(String name, String def) {
            Intent i = getBaseIntent(name, TYPE_STRING);
            i.putExtra(EXTRA_VALUE, def);  // pass the default value
            retrieve(i);
            if (results != null) return results.getString(EXTRA_VALUE);
            return def;
        }

        public int getInt(String name, int def) {
            Intent i = getBaseIntent(name, TYPE_INT);
            i.putExtra(EXTRA_VALUE, def);  // pass the default value
            retrieve(i);
            if (results != null) return results.getInt(EXTRA_VALUE);
            return def;
        }

        public long getLong(String name, long def) {
            Intent i = getBaseIntent(name, TYPE_LONG);
            i.putExtra(EXTRA_VALUE, def);  // pass the default value
            retrieve(i);
            if (results != null) return results.getLong(EXTRA_VALUE);
            return def;
        }

        public boolean getBoolean(String name, boolean def) {
            Intent i = getBaseIntent(name, TYPE_BOOLEAN);
            i.putExtra(EXTRA_VALUE, def);  // pass the default value
            retrieve(i);
            if (results != null) return results.getBoolean(EXTRA_VALUE);
            return def;
        }

        /**
         * Same flow as the other getters, with 0f as the default when the server reads the
         * request's extra.
         */
        public float getFloat(String name, float def) {
            Intent i = getBaseIntent(name, TYPE_FLOAT);
            i.putExtra(EXTRA_VALUE, def);  // pass the default value
            retrieve(i);
            if (results != null) return results.getFloat(EXTRA_VALUE);
            return def;
        }
    }
}
