/*
 * Checks MainService through its two client classes. The first test binds the service, asks a
 * MainServiceConnection for the next image on the main looper and waits for the callback. It then
 * reads the history id, the pinned image id and preferences through the same connection. The
 * second test reads preferences with SettingsRetriever.Client from a separate thread.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import eu.chainfire.firepaper.fivehundredpx.Fixture;
import eu.chainfire.firepaper.fivehundredpx.Settings;
import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;

import java.io.File;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = (Application) Fixture.setUp();
        // Tests write their settings into the preferences ProcessHelper returns, which the clients
        // then read back.
        prefs = ProcessHelper.getSharedPreferences(app);
    }

    @After
    public void tearDown() throws Exception {
        Fixture.tearDown();
    }

    @Test
    public void boundClientGetsQueuedImageHistoryPinAndPrefs() throws Exception {
        prefs.edit().putString("feature", "editors").putFloat("lwp_blur", 0.5f).commit();
        MainService service = Robolectric.setupService(MainService.class);
        Intent intent = new Intent(app, MainService.class);
        // Makes bindService with this intent reach the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));

        final boolean[] connected = new boolean[1];
        final Database.Image[] got = new Database.Image[1];
        final String[] file = new String[1];
        // The runnable sets connected once the binding is made.
        MainServiceConnection conn = new MainServiceConnection(app, () -> connected[0] = true);
        conn.getNextImage(new Handler(Looper.getMainLooper()), (image, filename) -> { got[0] = image; file[0] = filename; }, 0, 300);
        // Right after the request the connection is not yet made, because binding completes later;
        // the image is still delivered once it does.
        assertFalse(conn.connected());
        // Waits up to 30 s for the callback, which also shows that the connection was established.
        Fixture.waitFor(() -> got[0] != null, 30000);
        assertTrue(connected[0]);
        assertTrue(new File(file[0]).exists());

        Database.Helper db = Database.Helper.getInstance(app);
        assertEquals(Database.History.getByIdPX(db, got[0].getIdPX(), null).getId(), conn.getHistoryIdFromPxId(got[0].getIdPX()));
        // Pins the received image for one hour from now, which is 3,600,000 ms.
        Settings.setPinnedImage(app, true, got[0].getId(), System.currentTimeMillis() + 3600000);
        assertEquals(got[0].getId(), conn.getPinnedImageId(true));
        // Preference reads pass through the connection and return the values written at the start.
        assertEquals("editors", conn.prefsGetString("feature", null));
        assertEquals(0.5f, conn.prefsGetFloat("lwp_blur", 0f), 0f);
        conn.close();
    }

    @Test
    public void settingsRetrieverClientReadsThroughOrderedBroadcast() throws Exception {
        prefs.edit().putString("lwp_refresh", "60").putBoolean("lwp_grayscale", true).commit();
        final SettingsRetriever.Client client = new SettingsRetriever.Client(app);
        // The three reads are concatenated: "60", then true, then the default 7 for the missing
        // key, giving "60true7".
        FutureTask<String> read = new FutureTask<String>(() ->
                client.getString("lwp_refresh", "300") + client.getBoolean("lwp_grayscale", false) + client.getLong("missing", 7L));
        // Runs the reads on their own thread, so they happen off the main thread while this one
        // waits.
        new Thread(read).start();
        Fixture.waitFor(read::isDone, 10000);
        assertEquals("60true7", read.get());
        client.done();
    }
}
