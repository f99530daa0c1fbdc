/*
 * Drives MuzeiService under Robolectric as the Muzei app would, with a subscribe intent,
 * alarm-fired updates, a next-artwork command, and preference and configuration broadcasts. Each
 * test binds the service to a real MainService behind a recording proxy, so the flags of every
 * image request can be checked. What the source publishes is read from the start-service intents
 * it sends to the Muzei subscriber component, and its schedule is read from the shadow
 * AlarmManager. The flags list and the artwork field carry state from the helpers to the
 * assertions, so subscribe must run before nextPublished, update or any command intent.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.google.android.apps.muzei.api.internal.ProtocolConstants;
import com.google.android.apps.muzei.api.internal.SourceState;

import eu.chainfire.firepaper.fivehundredpx.Fixture;
import eu.chainfire.firepaper.fivehundredpx.ImageManager;
import eu.chainfire.firepaper.fivehundredpx.data.Database;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MuzeiServiceTest {
    /**
     * The subscriber component the source publishes to; nextPublished only reads started-service
     * intents aimed at it.
     */
    private static final ComponentName MUZEI = new ComponentName("net.nurik.roman.muzei", "com.google.android.apps.muzei.SourceSubscriberService");
    private Application app;
    private ServiceController<MuzeiService> muzei;
    /**
     * Last artwork found in a publish intent; it starts null and is never set back to null, and
     * nextPublished compares the next one against it by image URI.
     */
    private Artwork artwork;
    /** The flags of each image request that reached MainService. */
    private final List<Integer> flags = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        app = (Application) Fixture.setUp();
        // A real MainService is created first, so the recording proxy has a binder to forward
        // every call to.
        MainService main = Robolectric.buildService(MainService.class).create().get();
        final IMainService real = IMainService.Stub.asInterface(main.onBind(null));
        // A dynamic proxy over the AIDL interface appends the second argument of each getNextImage
        // call to flags, then passes the call on unchanged to the real service, so tests see the
        // requests in order.
        final IMainService recording = (IMainService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMainService.class }, (proxy, method, args) -> {
            if (method.getName().equals("getNextImage")) flags.add((Integer) args[1]);
            return method.invoke(real, args);
        });
        // AIDL's Stub.asInterface returns what queryLocalInterface gives when that implements the
        // interface, so MuzeiService's bind to MainService ends up talking to the recording proxy.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return recording;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        Fixture.tearDown();
    }

    /** Muzei subscribes to the source, as it does when the user picks it, and waits for the first artwork. */
    private void subscribe() throws Exception {
        Fixture.download(3);
        muzei = Robolectric.buildService(MuzeiService.class).create();
        // startId 1 is this controller's first start; later commands in the tests use 2 and 3.
        muzei.withIntent(new Intent(ProtocolConstants.ACTION_SUBSCRIBE)
                .putExtra(ProtocolConstants.EXTRA_SUBSCRIBER_COMPONENT, MUZEI)
                .putExtra(ProtocolConstants.EXTRA_TOKEN, "token")).startCommand(0, 1);
        nextPublished();
    }

    /** Waits until the source publishes to Muzei an artwork of another image than the last one. */
    private void nextPublished() throws Exception {
        final Artwork before = artwork;
        // idleUntil polls the lambda until it returns true, and each poll drains every service
        // intent started since the last one, so intents consumed here are gone for later calls.
        DreamServiceTest.idleUntil(() -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                if (MUZEI.equals(i.getComponent()) && ProtocolConstants.ACTION_PUBLISH_STATE.equals(i.getAction())) {
                    // A publish whose state has no current artwork leaves artwork as it was; when
                    // several publishes are queued, the last one with artwork wins.
                    Artwork a = SourceState.fromBundle(i.getBundleExtra(ProtocolConstants.EXTRA_STATE)).getCurrentArtwork();
                    if (a != null) artwork = a;
                }
            }
            // A republish of the same image does not end the wait: with before = image A, only an
            // artwork whose URI differs from A's returns true, while with before null any artwork
            // does.
            return (artwork != null) && ((before == null) || !artwork.getImageUri().equals(before.getImageUri()));
        });
    }

    /** The alarm of the source's next scheduled update. */
    private ShadowAlarmManager.ScheduledAlarm update() {
        // Update alarms hold a pending intent with ACTION_HANDLE_COMMAND, and the first such alarm
        // is returned; with none set the result is null and the callers that read its fields throw
        // a NullPointerException.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (ProtocolConstants.ACTION_HANDLE_COMMAND.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    /** Asserts the source's next update is scheduled about this many seconds from now. */
    private void assertScheduledIn(long seconds) {
        // Measured against the wall clock with 3 s of slack, so seconds 600 passes when the alarm
        // is between 597000 and 603000 ms ahead.
        assertEquals(seconds * 1000, update().triggerAtTime - System.currentTimeMillis(), 3000);
    }

    /** Changes a setting as the settings screen does, which broadcasts the key. */
    private void setPref(String key, boolean value) {
        // The value is committed synchronously before the key is broadcast, and idling the main
        // looper delivers the broadcast to the service before this returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
        app.sendBroadcast(new Intent("eu.chainfire.firepaper.fivehundredpx.PREFERENCES_UPDATED").putExtra("eu.chainfire.firepaper.fivehundredpx.EXTRA_KEY", key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the device; Android then broadcasts the configuration change. */
    private void rotate(String orientation) {
        // The leading "+" adds the orientation to the current qualifiers rather than replacing
        // them.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subscribedSourcePublishesPipelineImageAsArtwork() throws Exception {
        subscribe();
        String url = artwork.getViewIntent().getDataString();
        assertTrue(url, url.startsWith("http://500px.com/photo/"));
        JSONObject photo = DreamServiceTest.serverPhoto("id", url.substring(url.lastIndexOf('/') + 1));
        assertEquals(photo.getString("name"), artwork.getTitle());
        assertEquals(photo.getString("author"), artwork.getByline());
        Database.Image image = Database.Image.getByIdPX(Database.Helper.getInstance(app), photo.getLong("id"), null);
        assertEquals(Uri.fromFile(new File(Database.Image.getFilename(app, image))), artwork.getImageUri());
        assertEquals(Intent.ACTION_VIEW, artwork.getViewIntent().getAction());
    }

    @Test
    public void schedulesUpdatesAfterRefreshAndNextArtworkAsksWithUserFlag() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("muzei_refresh", "600").commit();
        subscribe();
        assertScheduledIn(600);
        // Drops the request made while subscribing, so only the two requests below are counted.
        flags.clear();
        muzei.withIntent(shadowOf(update().operation).getSavedIntent()).startCommand(0, 2);
        nextPublished();
        muzei.withIntent(new Intent(ProtocolConstants.ACTION_HANDLE_COMMAND)
                .putExtra(ProtocolConstants.EXTRA_COMMAND_ID, MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK)).startCommand(0, 3);
        nextPublished();
        // The alarm-fired update asked with flag 0 and the user's next-artwork command with flag
        // 1, in that order.
        assertEquals("[0, 1]", flags.toString());
        // Asking for the next artwork by hand still leaves the next update the full 600 s away.
        assertScheduledIn(600);
    }

    @Test
    public void scheduledUpdateThatBringsNoImageStillSchedulesNext() throws Exception {
        subscribe();
        // offline, and the cached images gone: the request brings no image
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // ImageManager's singleton is read reflectively, and its isDownloading flag must be false
        // before the database is emptied below.
        final Object pipeline = ReflectionHelpers.getStaticField(ImageManager.class, "instance");
        DreamServiceTest.idleUntil(() -> !(boolean) ReflectionHelpers.getField(pipeline, "isDownloading"));
        Database.Helper db = Database.Helper.getInstance(app);
        // Removes every image, both its cached file and its row, so the update that follows has
        // nothing to publish.
        for (Database.Image i : Database.Image.getList(db, null, null, null, null, null, null, null, null, 0)) {
            Database.Image.deleteCachedImage(app, db, i, false);
            Database.Image.delete(db, i.getId());
        }
        flags.clear();
        muzei.withIntent(shadowOf(update().operation).getSavedIntent()).startCommand(0, 2);
        // Waits only for the request to reach MainService, since no publish follows it.
        DreamServiceTest.idleUntil(() -> !flags.isEmpty());
        // 300 s is the interval left when muzei_refresh is unset, which is also what
        // rotationRefreshesWhenShownImageDoesNotFit sees right after subscribing.
        assertScheduledIn(300);
    }

    @Test
    public void rotationRefreshesWhenShownImageDoesNotFit() throws Exception {
        subscribe();
        assertScheduledIn(300);
        // With rotate_refresh off, turning to landscape leaves the schedule at 300 s.
        setPref("rotate_refresh", false);
        rotate("land");
        assertScheduledIn(300);
        setPref("rotate_refresh", true);
        // Back in portrait, which the shown image fits, the schedule stays the same.
        rotate("port");
        assertScheduledIn(300);
        rotate("land");
        // In landscape with rotate_refresh on, the update is moved to one second out, which is how
        // the refresh is requested.
        assertScheduledIn(1);
    }

    @Test
    public void enabledStateKeepsItBound() throws Exception {
        subscribe();
        // MuzeiService is itself the ServiceConnection it binds with, which is why the service
        // object is looked up among the bound connections.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(muzei.get()));
        MuzeiService restarted = Robolectric.buildService(MuzeiService.class).create().get();
        // A new instance binds as soon as it is created, so the enabled state outlives the service
        // object.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(restarted));
        // The same action with no token extra removes the subscriber, which leaves the source with
        // no subscriber.
        muzei.withIntent(new Intent(ProtocolConstants.ACTION_SUBSCRIBE)
                .putExtra(ProtocolConstants.EXTRA_SUBSCRIBER_COMPONENT, MUZEI)).startCommand(0, 2);
        // Unbinding can follow later looper work, so this waits instead of asserting at once.
        DreamServiceTest.idleUntil(() -> !shadowOf(app).getBoundServiceConnections().contains(muzei.get()));
        restarted = Robolectric.buildService(MuzeiService.class).create().get();
        // Once no subscriber is left, a freshly created instance no longer binds.
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(restarted));
    }
}
