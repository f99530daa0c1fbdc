package eu.chainfire.firepaper.fivehundredpx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import eu.chainfire.firepaper.fivehundredpx.data.Database;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import pxstub.PxServer;

/**
 * Shared test fixture: the 500px stand-in server on 127.0.0.1, a device on Wi-Fi with a full
 * battery, and the real image pipeline. Call setUp() in @Before and tearDown() in @After.
 */
public class Fixture {
    /** The running stand-in server (null outside setUp()/tearDown()). */
    public static PxServer server;

    /** Starts the server, sets px.endpoint, drops the app's singletons of an earlier test, puts the device on Wi-Fi with 100% battery. */
    public static Context setUp() throws Exception {
        server = PxServer.start();
        System.setProperty("px.endpoint", server.endpoint());
        resetSingletons();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100));
        return app;
    }

    /** Closes a running ImageManager (waiting for its threads to end) and the database, stops the server. */
    public static void tearDown() throws Exception {
        ImageManager im = (ImageManager) field(ImageManager.class, "instance").get(null);
        if (im != null) {
            // a running download loop ends after its current image once the network is gone
            field(ImageManager.class, "networkOK").set(im, false);
            im.close();
            ((Thread) field(ImageManager.class, "downloadHandlerThread").get(im)).join(20000);
            ((Thread) field(ImageManager.class, "updateHandlerThread").get(im)).join(20000);
        }
        Database.Helper helper = (Database.Helper) field(Database.Helper.class, "instance").get(null);
        if (helper != null) helper.close();
        resetSingletons();
        if (server != null) server.stop();
        server = null;
    }

    /**
     * Starts the pipeline (ImageManager.getInstance) and waits until at least n images have their
     * file in the cache. A download run only takes the rows present when it starts and drops the
     * requests made meanwhile; on a device the next getNextImage() asks again, here each poll does.
     */
    public static ImageManager download(final int n) throws Exception {
        final ImageManager im = ImageManager.getInstance(RuntimeEnvironment.getApplication());
        final Method download = ImageManager.class.getDeclaredMethod("download");
        download.setAccessible(true);
        waitFor(() -> {
            download.invoke(im);
            return downloaded() >= n;
        }, 30000);
        return im;
    }

    private static void resetSingletons() throws Exception {
        field(ImageManager.class, "instance").set(null, null);
        field(ImageManager.class, "referenceCount").set(null, 0);
        field(Database.Helper.class, "instance").set(null, null);
    }

    /** Number of images in the database that are downloaded and have their file on disk. */
    public static int downloaded() {
        Context app = RuntimeEnvironment.getApplication();
        Database.Helper helper = Database.Helper.getInstance(app);
        int count = 0;
        helper.acquireLock();
        try {
            for (Database.Image i : Database.Image.getList(helper, null, null, null, 1L, null, null, null, null, 0)) {
                if (new File(Database.Image.getFilename(app, i)).exists()) count++;
            }
        } finally {
            helper.releaseLock();
        }
        return count;
    }

    /** Idles the main looper until condition holds; fails after timeoutMs. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
