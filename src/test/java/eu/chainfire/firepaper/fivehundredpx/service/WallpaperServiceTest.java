/*
 * Starts the live wallpaper engine the way Android does, then checks what its renderer draws and
 * when it asks for images. A Holder stands in for the surface: each frame is drawn on a fresh
 * 1080x1920 bitmap, and Robolectric's text description of it is kept in shown, where tests look
 * for file names, filters and source rectangles. Private renderer state (image, display,
 * refreshCounter, asyncHandler) is read by reflection, and the pipeline's seen state is read from
 * the last_*_id and last_*_time preferences. Time only moves when a test idles the main looper or
 * the renderer's drawing thread, and start must run before any other helper.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.MotionEvent;

import eu.chainfire.firepaper.fivehundredpx.Fixture;
import eu.chainfire.firepaper.fivehundredpx.HistoryEntryListActivity;
import eu.chainfire.firepaper.fivehundredpx.MainActivity;
import eu.chainfire.firepaper.fivehundredpx.Native;
import eu.chainfire.firepaper.fivehundredpx.R;
import eu.chainfire.firepaper.fivehundredpx.Settings;
import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The live wallpaper started as Android starts it. Robolectric's legacy graphics (the native ones
 * have no Linux Arm build) do not rasterize canvas drawing but describe it as text, so what reaches
 * the surface is read from that text.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by start; tearDown destroys it unless a test has already done so and set it to null.
     */
    private android.service.wallpaper.WallpaperService.Engine engine;
    /**
     * The engine's private renderer, read once right after onCreate so tests can inspect its
     * fields.
     */
    private BaseRenderer renderer;
    private final Holder holder = new Holder();

    private static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * volatile because the drawing thread writes it while the test thread polls it; it stays
         * empty until a frame is posted, and tests reset it to "" to see whether anything new
         * arrives.
         */
        volatile String shown = "";
        /**
         * The size matches what start passes to onSurfaceChanged, and a new bitmap per frame means
         * nothing drawn earlier carries over.
         */
        @Override public Canvas lockCanvas() { return new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)); }
        @Override public void unlockCanvasAndPost(Canvas canvas) {
            ShadowCanvas c = shadowOf(canvas);
            String s = c.getDescription();
            // Each drawn text is appended as a line starting "text ", so messages can be searched
            // for in shown like the rest of the description.
            for (int i = 0; i < c.getTextHistoryCount(); i++) s += "\ntext " + c.getDrawnTextEvent(i).text;
            shown = s;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = (Application) Fixture.setUp();
        // All preference reads and writes in these tests go through this one object.
        prefs = ProcessHelper.getSharedPreferences(app);
    }

    @After
    public void tearDown() throws Exception {
        if (engine != null) engine.onDestroy();
        Fixture.tearDown();
    }

    private void start(boolean hwa) throws Exception {
        // true takes the GL path, which posts nothing through the Holder (see
        // glPathShowsImageAndMarksItSeen); false takes the canvas path the Holder records.
        prefs.edit().putBoolean("hwa", hwa).commit();
        MainService main = Robolectric.buildService(MainService.class).create().get();
        // The wallpaper's bind to MainService is answered with this instance's binder, in the same
        // process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), main.onBind(null));
        engine = Robolectric.buildService(WallpaperService.class).create().get().onCreateEngine();
        // The calls follow Android's order: create, surface created, surface size, then visible.
        // renderer is read between onCreate and the surface calls.
        engine.onCreate(holder);
        renderer = ReflectionHelpers.getField(engine, "renderer");
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
    }

    /** The first image seen, once the retry the renderer schedules while nothing is loaded yet has passed. */
    private Database.Image first() throws Exception {
        seen(null);
        // 6000 ms of looper time moves past that retry, so the wait below settles on the image
        // that stays.
        idle(6000);
        waitFor(() -> (boolean) ReflectionHelpers.getField(renderer, "allowInput") && isSeen(image()));
        return image();
    }

    /** The pipeline's seen state: the image is current for an orientation and has a seen time. */
    private boolean isSeen(Database.Image image) {
        for (String o : new String[] { "portrait", "landscape" }) {
            // The -1 default means never written, so an image counts as seen only when, for either
            // orientation, its id matches and a positive time is stored.
            if (prefs.getLong("last_" + o + "_id", -1) == image.getId() && prefs.getLong("last_" + o + "_time", -1) > 0) return true;
        }
        return false;
    }

    /** Waits, moving the main looper's clock on, until condition holds. */
    private void waitFor(final Callable<Boolean> condition) throws Exception {
        // Each poll first moves the main looper 100 ms and then tests the condition; 20000 is the
        // limit given to Fixture.waitFor.
        Fixture.waitFor(() -> {
            idle(100);
            return condition.call();
        }, 20000);
    }

    private void idle(long ms) {
        // idleFor moves the looper's clock forward and runs every task that falls due in that
        // span, so idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Database.Image image() {
        return ReflectionHelpers.getField(renderer, "image");
    }

    /** Waits until an image other than previous (null: any) has been drawn and marked seen. */
    private Database.Image seen(final Database.Image previous) throws Exception {
        // Images are compared by id, so the same row met again as another object still counts as
        // the previous image.
        waitFor(() -> image() != null && (previous == null || image().getId() != previous.getId()) && isSeen(image()));
        return image();
    }

    /** As on a device, the settings screen covers the wallpaper while preferences change. */
    private void prefsChanged(String... keys) {
        // Each key gets its own broadcast, and idle(0) delivers them all before the wallpaper is
        // shown again.
        engine.onVisibilityChanged(false);
        for (String key : keys) app.sendBroadcast(new Intent(MainActivity.NOTIFY_BROADCAST).putExtra(MainActivity.EXTRA_KEY, key));
        idle(0);
        engine.onVisibilityChanged(true);
    }

    @Test
    public void canvasPathDrawsFirstImageAndMarksItSeen() throws Exception {
        Fixture.download(2);
        start(false);
        final Database.Image image = seen(null);
        // The legacy canvas description names the file a bitmap was decoded from, so the image's
        // cache file name shows up in shown.
        waitFor(() -> holder.shown.contains(Database.Image.getFilename(app, image)));
        // Drawing the image marked it seen exactly once: the row's seen count is 1.
        assertEquals(1, Database.Image.getById(Database.Helper.getInstance(app), image.getId(), null).getSeenCount());
    }

    @Test
    public void settingsAndBlurChangeWhatIsDrawn() throws Exception {
        Fixture.download(2);
        start(false);
        first();
        // Before any setting changes, the photo is drawn with no colour filter.
        waitFor(() -> holder.shown.contains("Bitmap for file") && !holder.shown.contains("ColorMatrixColorFilter"));
        prefs.edit().putBoolean("lwp_grayscale", true).commit();
        prefsChanged("lwp_grayscale");
        waitFor(() -> holder.shown.contains("ColorMatrixColorFilter"));
        // 5 % or less of oversaturation counts as off
        prefs.edit().putBoolean("lwp_grayscale", false).putFloat("lwp_oversaturate", 0.04f).commit();
        prefsChanged("lwp_grayscale", "lwp_oversaturate");
        // 0.04 is under the 5 % cut-off, so the filter disappears again.
        waitFor(() -> holder.shown.contains("Bitmap for file") && !holder.shown.contains("ColorMatrixColorFilter"));
        prefs.edit().putFloat("lwp_oversaturate", 0.4f).putFloat("lwp_brightness", 0.5f).commit();
        prefsChanged("lwp_oversaturate", "lwp_brightness");
        waitFor(() -> holder.shown.contains("ColorMatrixColorFilter"));
        // Brightness 0.5 is held as alpha 128, half of the 0-255 range.
        assertEquals(128, (int) ReflectionHelpers.getField(renderer, "settingLWPAlpha"));

        // parallax over 4 home screens: the 1365x2048 photo is scaled to 1350x2025 and scrolled across
        prefs.edit().putBoolean("lwp_parallax", true).commit();
        prefsChanged("lwp_parallax");
        // An xOffsetStep of 0.25 means four screens. Offset 0 takes x 0-1080 of the 1350-wide
        // scaled photo and offset 1 takes 1350 - 1080 = 270 to 1350, while (2025 - 1920) / 2 ≈ 52
        // rows are cut from the top, leaving y 52-1972.
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        waitFor(() -> holder.shown.contains("taken from Rect(0, 52 - 1080, 1972)"));
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        waitFor(() -> holder.shown.contains("taken from Rect(270, 52 - 1350, 1972)"));

        // blur 30 %: Native.blur runs on a half-size copy, which is scaled back up to the photo's size
        prefs.edit().putFloat("lwp_blur", 0.3f).commit();
        prefsChanged("lwp_blur");
        // Half of the scaled 1350x2025 is 675x1012 (2025 / 2 = 1012.5, cut to 1012), drawn over
        // the photo's full 1365x2048.
        waitFor(() -> holder.shown.contains("Bitmap (675 x 1012) at (0,0) with height=2048 and width=1365"));
        // Calls Native.blur directly on a 40x20 picture whose left half keeps the new bitmap's
        // zero pixels and whose right half is white, so there is one sharp edge at x = 20.
        Bitmap in = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Bitmap out = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 20; x < 40; x++) for (int y = 0; y < 20; y++) in.setPixel(x, y, Color.WHITE);
        // 0 means success; ShadowFailingNative below returns -1 to play a failure.
        assertEquals(0, Native.blur(in, out, 3));
        // x = 19 is next to the edge, so a radius of 3 changes it, while x = 5 is more than 3
        // pixels from the edge and keeps its value.
        assertNotEquals(in.getPixel(19, 10), out.getPixel(19, 10));
        assertEquals(in.getPixel(5, 10), out.getPixel(5, 10));
        assertEquals(40, out.getWidth());
    }

    @Test
    public void refreshAfterLwpRefreshSecondsOnScreenOnAndOnEachShow() throws Exception {
        Fixture.download(8);
        start(false);
        Database.Image first = first();
        // The refresh time is seconds stored as a string: with 60, the image is replaced once it
        // is 60 s old.
        prefs.edit().putString("lwp_refresh", "60").commit();
        prefsChanged("lwp_refresh");
        // 58 s of looper time is short of 60 s, so the first image stays.
        idle(58000);
        assertEquals(first.getId(), image().getId());
        // the pipeline measures the image's age on the wall clock, which the looper's clock does not move
        prefs.edit().putLong("last_portrait_time", prefs.getLong("last_portrait_time", 0) - 60000).commit();
        // With the stored time moved 60 s back, the next 3 s of looper time lets the check run and
        // find the image due.
        idle(3000);
        Database.Image second = seen(first);

        prefs.edit().putString("lwp_refresh", "0").commit();
        prefsChanged("lwp_refresh");
        // With refresh 0, the hide and show inside prefsChanged keep the second image, yet the
        // screen-on broadcast below still brings a third.
        assertEquals(second.getId(), image().getId());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Database.Image third = seen(second);

        // prefsChanged hides and shows the wallpaper, which is what refresh 1 acts on
        prefs.edit().putString("lwp_refresh", "1").commit();
        prefsChanged("lwp_refresh");
        seen(third);
    }

    private void rotate(boolean landscape) {
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        // The surface size is swapped for landscape so the renderer sees the turn, and 3 s of
        // looper time lets it react.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, landscape ? 1920 : 1080, landscape ? 1080 : 1920);
        idle(3000);
    }

    @Test
    public void rotationRefreshesWhenImageDoesNotFitAndRotateRefreshIsOn() throws Exception {
        Fixture.download(8);
        // Stored before start, so the first turn to landscape happens with rotate_refresh off.
        prefs.edit().putBoolean("rotate_refresh", false).commit();
        start(false);
        Database.Image portrait = first();
        rotate(true);
        // With rotate_refresh off, the portrait image is kept in landscape.
        assertEquals(portrait.getId(), image().getId());
        rotate(false);
        prefs.edit().putBoolean("rotate_refresh", true).commit();
        prefsChanged("rotate_refresh");
        rotate(true);
        // With it on, a turn to landscape replaces the portrait image with a landscape one;
        // seen(portrait) only returns once the id has changed.
        assertTrue(seen(portrait).isLandscape());
    }

    @Test
    public void nothingCachedDrawsMessageThenDefaultImage() throws Exception {
        // No network and no downloaded images, so the pipeline has nothing to show.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(false);
        // The first entry of the no_images array is drawn as text, which shows up through the
        // lines Holder appends.
        final String line = app.getResources().getStringArray(R.array.no_images)[0];
        waitFor(() -> holder.shown.contains(line));

        // Mode 0 is MODE_PRIVATE; this writes a 100x100 black PNG named default.png into the app's
        // files directory, then asks for a redraw.
        OutputStream os = app.openFileOutput("default.png", 0);
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", os);
        os.close();
        engine.onSurfaceRedrawNeeded(holder);
        // centre crop of the square picture to the screen's shape
        waitFor(() -> holder.shown.contains("taken from Rect(22, 0 - 78, 100)"));
        // The default image takes the place of the message.
        assertTrue(!holder.shown.contains(line));
    }

    /** The looper of the renderer's drawing thread. */
    private ShadowLooper drawingThread() {
        // The renderer draws on asyncHandler's looper, off the main thread; its shadow lets the
        // test run or pause that queue.
        return shadowOf(((Handler) ReflectionHelpers.getField(renderer, "asyncHandler")).getLooper());
    }

    /** Waits until the renderer's drawing thread has run what is queued on it. */
    private void drawn() {
        // Runs the tasks already queued on the drawing looper without moving the main looper.
        drawingThread().idle();
    }

    @Test
    public void hiddenCanvasDrawsNothingAndDestroyedWallpaperAsksForNoImage() throws Exception {
        Fixture.download(2);
        start(false);
        first();
        // Hiding, draining the queue and clearing shown mean that any frame posted after the
        // redraw request would show up.
        engine.onVisibilityChanged(false);
        drawn();
        holder.shown = "";
        engine.onSurfaceRedrawNeeded(holder);
        drawn();
        // A hidden canvas wallpaper posts nothing, even when asked to redraw.
        assertEquals("", holder.shown);

        engine.onDestroy();
        // Set to null so tearDown does not destroy the engine a second time.
        engine = null;
        // each request for an image counts; the refresh watchdog would ask after 305 s
        long asked = ReflectionHelpers.getField(renderer, "refreshCounter");
        // 400 s is past the 305 s watchdog, so a renderer still asking for images would have
        // raised the counter.
        idle(400000);
        assertEquals(asked, (long) ReflectionHelpers.getField(renderer, "refreshCounter"));
    }

    @Test
    public void hidingMidFadeInEndsItSoAnImagePinnedMeanwhileIsDrawnWhenShown() throws Exception {
        Fixture.download(8);
        start(false);
        final Database.Image first = first();
        // the first fade-in ends, and the image the second start-up request brings is the same
        drawn();
        idle(100);
        // from here the drawing thread runs only when told, so the wallpaper is hidden mid-fade-in
        ShadowLooper drawing = drawingThread();
        // Once paused, the drawing looper only runs tasks when drawn, runOneTask or unPause tell
        // it to.
        drawing.pause();
        // Asks the renderer for another image; the wait below checks that a different one arrives.
        renderer.onTripleFinger();
        // the current image fades out, then the next one starts to fade in with one frame drawn
        drawn();
        waitFor(() -> image().getId() != first.getId());
        // One task draws one frame of the fade-in, and hiding right after it leaves the fade
        // unfinished.
        drawing.runOneTask();
        engine.onVisibilityChanged(false);
        drawn();
        // Unpaused again, so later drawing runs as it is queued.
        drawing.unPause();
        // the 300 s refresh comes due while hidden
        idle(300000);
        // Pins the first image until three hours from now (3 × 3,600,000 ms); updatePinnedImage
        // applies the pin before the wallpaper is shown.
        Settings.setPinnedImage(app, false, first.getId(), System.currentTimeMillis() + 3 * DateUtils.HOUR_IN_MILLIS);
        Settings.updatePinnedImage(app);
        engine.onVisibilityChanged(true);
        // Passes only if the cut-short fade-in still lets the pinned image be drawn once the
        // wallpaper is shown.
        waitFor(() -> holder.shown.contains(Database.Image.getFilename(app, first)));
    }

    /** The blur library failing, as when it cannot be loaded. */
    @Implements(Native.class)
    public static class ShadowFailingNative {
        /**
         * An empty static initializer stops Native from loading its library when the class is
         * first used under Robolectric.
         */
        @Implementation
        protected static void __staticInitializer__() { }

        @Implementation
        public static int blur(Bitmap in, Bitmap out, int radius) {
            return -1;
        }
    }

    @Test
    @Config(shadows = ShadowFailingNative.class)
    public void failedBlurKeepsOriginalImage() throws Exception {
        Fixture.download(2);
        prefs.edit().putFloat("lwp_blur", 0.3f).commit();
        start(false);
        first();
        // originalRef is a SoftReference, and after the failed blur the unblurred bitmap it holds
        // must not have been recycled.
        Bitmap original = ((SoftReference<Bitmap>) ReflectionHelpers.getField(renderer, "originalRef")).get();
        assertFalse(original.isRecycled());
    }

    @Test
    public void glPathShowsImageAndMarksItSeen() throws Exception {
        Fixture.download(2);
        start(true);
        // The GL path also loads the image, a portrait one for the 1080x1920 surface, and marks it
        // seen.
        assertTrue(seen(null).isPortrait());
        // The GL path never posts through the Holder's canvas, so shown stays empty.
        assertEquals("", holder.shown);
    }

    private void touch(int action, int pointers) {
        // Pointer index i gets id i at x = 200 + 300 i (200, 500, 800) and y = 800, so the fingers
        // never share a spot.
        int[] ids = new int[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            ids[i] = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + 300 * i;
            coords[i].y = 800;
        }
        // Down and event times are 0, the meta state is 0, precision is 1 on both axes, and
        // device, edge flags, source and flags are all 0.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, pointers, ids, coords, 0, 1f, 1f, 0, 0, 0, 0));
    }

    private void taps(int n) {
        for (int i = 0; i < n; i++) {
            touch(MotionEvent.ACTION_DOWN, 1);
            touch(MotionEvent.ACTION_UP, 1);
        }
        // 600 ms of looper time lets the work the taps scheduled run before the test checks the
        // result.
        idle(600);
    }

    @Test
    public void tapsDeblurOpenHistoryAndAskForNextImage() throws Exception {
        Fixture.download(8);
        prefs.edit().putFloat("lwp_blur", 0.3f).commit();
        start(true);
        Database.Image image = first();
        taps(2);
        // Each double tap switches display, here to BLURRED and then back to NORMAL.
        assertEquals("BLURRED", ReflectionHelpers.getField(renderer, "display").toString());
        taps(2);
        assertEquals("NORMAL", ReflectionHelpers.getField(renderer, "display").toString());

        taps(3);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HistoryEntryListActivity.class.getName(), started.getComponent().getClassName());
        // item_id is the History row id for the image's 500px id, passed as a string.
        assertEquals(String.valueOf(Database.History.getByIdPX(Database.Helper.getInstance(app), image.getIdPX(), null).getId()),
                started.getStringExtra("item_id"));
        prefs.edit().putBoolean("triple_tap", false).commit();
        taps(3);
        // With triple_tap off, three taps start no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        touch(MotionEvent.ACTION_DOWN, 1);
        // ACTION_POINTER_DOWN is 5 and the index shift is 8, so the second finger sends 5 | 1 << 8
        // = 261 and the third 5 | 2 << 8 = 517; ACTION_UP with three pointers then ends the
        // gesture.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
        touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3);
        touch(MotionEvent.ACTION_UP, 3);
        idle(400);
        // The three-finger touch brings an image other than the first.
        seen(image);
    }
}
