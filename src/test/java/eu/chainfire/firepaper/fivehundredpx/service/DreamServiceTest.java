/*
 * Runs DreamService under Robolectric much as the system would, with MainService reachable by
 * binding. start() attaches the dream, builds its DreamActivity and hands it a surface whose
 * canvas paints into a 320 by 470 bitmap; idleUntil then advances the main looper until an image
 * decoded from a file has been drawn there. Taps go to the dream_surface view and keys to the
 * dream itself. The tests check the title, author and drawn file against the server data and the
 * database, the info overlay's alpha and its stored flag, and whether the activity finishes or
 * opens the history screen.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import eu.chainfire.firepaper.fivehundredpx.Fixture;
import eu.chainfire.firepaper.fivehundredpx.HistoryEntryListActivity;
import eu.chainfire.firepaper.fivehundredpx.R;
import eu.chainfire.firepaper.fivehundredpx.data.Database;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pxstub.PxServer;

@RunWith(RobolectricTestRunner.class)
public class DreamServiceTest {
    private Context app;
    private Intent activityIntent;
    private DreamService dream;
    private Activity activity;
    private Bitmap screen;
    /**
     * Robolectric's shadow bitmap records in its description what was drawn into it, so this turns
     * true once a bitmap decoded from a file has been drawn onto screen.
     */
    private final Callable<Boolean> drawn = () -> shadowOf(screen).getDescription().contains("Bitmap for file:");

    @Before
    public void setUp() throws Exception {
        app = Fixture.setUp();
        // bindService reaches a running MainService, as on Android for the app's own service.
        MainService main = Robolectric.buildService(MainService.class).create().get();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), main.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        Fixture.tearDown();
    }

    /** The stand-in server's photo whose field has this value, with its user's full name as "author". */
    static JSONObject serverPhoto(String field, Object value) throws Exception {
        // The \\A delimiter makes Scanner return the whole resource as one token.
        JSONObject data = new JSONObject(new Scanner(PxServer.class.getResourceAsStream("photos.json"), "UTF-8").useDelimiter("\\A").next());
        JSONArray photos = data.getJSONArray("photos");
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            // Comparing as strings lets the same lookup match a numeric id or a text name.
            if (photo.getString(field).equals(String.valueOf(value))) {
                for (int j = 0; j < users.length(); j++) {
                    if (users.getJSONObject(j).getLong("id") == photo.getLong("user")) photo.put("author", users.getJSONObject(j).getString("fullname"));
                }
                return photo;
            }
        }
        throw new AssertionError("not on the server: " + value);
    }

    /** Advances the clock in 50 ms steps until done holds (at most 15 s). */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // 300 steps of 50 ms make up the 15 s of looper time; the short real sleep gives
        // background threads time to work between steps.
        for (int i = 0; (i < 300) && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last step.
        assertTrue(done.call());
    }

    /**
     * Starts the dream as the dream manager does: binds it, attaches it with a token, which asks for
     * a DreamActivity whose window the dream takes; then the surface appears, drawing into screen.
     */
    private void start(boolean hwa) throws Exception {
        // Written with commit before the service is created, so the value is in place before the
        // dream starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hwa", hwa).commit();
        dream = Robolectric.buildService(DreamService.class).create().get();
        // Replaces the framework's dream manager field so that the DreamActivity intent the dream
        // would hand to the system is captured in activityIntent.
        ReflectionHelpers.setField(android.service.dreams.DreamService.class, dream, "mDreamManager", new IDreamManager.Default() {
            @Override
            public void startDreamActivity(Intent intent) {
                activityIntent = intent;
            }
        });
        // A fresh Binder serves as the window token; the result callback ignores what it is sent.
        IDreamService.Stub.asInterface(dream.onBind(new Intent())).attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        // Runs the work queued on the main looper so that activityIntent is set before the
        // activity is built from it.
        shadowOf(Looper.getMainLooper()).idle();
        activity = Robolectric.buildActivity(DreamActivity.class, activityIntent).setup().get();
        screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        // A proxy SurfaceHolder answers lockCanvas with a canvas over screen and null for every
        // other call, so the dream's drawing ends up in the bitmap the tests inspect.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SurfaceHolder.class },
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
        dream.surfaceCreated(holder);
        dream.surfaceChanged(holder, 0, 320, 470);
    }

    private String text(int id) {
        return ((TextView) dream.findViewById(id)).getText().toString();
    }

    private float infoAlpha() {
        return dream.findViewById(R.id.dream_title).getAlpha();
    }

    private boolean infoStored() {
        return app.getSharedPreferences(app.getPackageName() + "_dream", 0).getBoolean("dream_showing_info", false);
    }

    private void tap(int fingers, int times) {
        for (int t = 0; t < times; t++) {
            // Fingers go down one by one and come up in reverse order. With three fingers that is
            // DOWN with one pointer, POINTER_DOWN for indexes 1 and 2 with two and three pointers,
            // then POINTER_UP for indexes 2 and 1 and a final UP; the pointer index is shifted
            // into the upper bits of the action.
            for (int i = 0; i < fingers; i++) touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i + 1);
            for (int i = fingers - 1; i >= 0; i--) touch(i == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i + 1);
        }
        // The clock moves only after all repetitions, so the taps of a multi-tap reach the dream
        // with no time between them; the 600 ms then let anything the dream scheduled run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void touch(int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointers sit 50 px apart on one row, at x 100, 150 and 200 for three fingers, all at
            // y 200.
            coords[i].x = 100 + 50 * i;
            coords[i].y = 200;
        }
        // Down and event times are both 0, with unit precision and zero meta state, buttons,
        // device, edge flags, source and flags.
        dream.findViewById(R.id.dream_surface).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void key(int code) {
        dream.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dream.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void showsNextOn(Runnable input) throws Exception {
        final String before = text(R.id.dream_title);
        input.run();
        // Assumes the next image has a different title from the current one.
        idleUntil(() -> !before.equals(text(R.id.dream_title)));
    }

    @Test
    public void showsPipelineImageFullScreenWithTitleAndAuthor() throws Exception {
        Fixture.download(3);
        start(false);
        idleUntil(drawn);
        // The displayed title is looked up in the server data to find the expected author and
        // photo id.
        JSONObject photo = serverPhoto("name", text(R.id.dream_title));
        assertEquals(photo.getString("author"), text(R.id.dream_author));
        Database.Image image = Database.Image.getByIdPX(Database.Helper.getInstance(app), photo.getLong("id"), null);
        // The drawn bitmap's description must name the file the database holds for that photo, not
        // just any file.
        assertTrue(shadowOf(screen).getDescription().contains("Bitmap for file:" + Database.Image.getFilename(app, image)));
        assertFalse(dream.findViewById(R.id.dream_surface) instanceof GLSurfaceView);
        assertTrue(dream.isFullscreen());
    }

    @Test
    public void hwaSettingInflatesGLSurface() throws Exception {
        start(true);
        assertTrue(dream.findViewById(R.id.dream_surface) instanceof GLSurfaceView);
    }

    @Test
    public void tapTogglesStoredInfoAndThreeFingersShowNext() throws Exception {
        Fixture.download(4);
        start(false);
        idleUntil(drawn);
        tap(1, 1);
        // One single-finger tap shows the info fully and stores the flag.
        assertEquals(1f, infoAlpha(), 0f);
        assertTrue(infoStored());
        // A new dream reads the stored flag, so the info is visible before any image is drawn.
        start(false);
        assertEquals(1f, infoAlpha(), 0f);
        idleUntil(drawn);
        tap(1, 1);
        assertEquals(0f, infoAlpha(), 0f);
        assertFalse(infoStored());
        // A three-finger tap advances to the next image without ending the dream.
        showsNextOn(() -> tap(3, 1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void twoFingerAndTripleTapEndDream() throws Exception {
        Fixture.download(3);
        start(false);
        idleUntil(drawn);
        // A two-finger tap ends the dream without starting any other activity.
        tap(2, 1);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf((Application) app).getNextStartedActivity());

        start(false);
        idleUntil(drawn);
        tap(1, 3);
        assertTrue(activity.isFinishing());
        // A triple tap ends the dream and opens the history list for the photo on screen, passing
        // its history row id as a string extra.
        Intent history = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(HistoryEntryListActivity.class.getName(), history.getComponent().getClassName());
        long id = serverPhoto("name", text(R.id.dream_title)).getLong("id");
        assertEquals(String.valueOf(Database.History.getByIdPX(Database.Helper.getInstance(app), id, null).getId()), history.getStringExtra("item_id"));

        // With the triple_tap setting off, the same three taps still end the dream but open
        // nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("triple_tap", false).commit();
        start(false);
        idleUntil(drawn);
        tap(1, 3);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf((Application) app).getNextStartedActivity());
    }

    @Test
    public void keysToggleInfoShowNextOrEndDream() throws Exception {
        Fixture.download(5);
        start(false);
        idleUntil(drawn);
        // DPAD_UP shows the info and BUTTON_Y hides it again, with each change stored.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(infoStored());
        key(KeyEvent.KEYCODE_BUTTON_Y);
        assertFalse(infoStored());
        // Each of these keys advances to the next image while the dream stays open.
        for (final int code : new int[] { KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A }) {
            showsNextOn(() -> key(code));
        }
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(activity.isFinishing());
    }
}
