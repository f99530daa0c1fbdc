/*
 * Runs the app's dream service end to end under Robolectric and prints what it shows. It turns hwa
 * off, lets binds reach the main service, and swaps the dream's manager for one that records the
 * intent for the dream activity. It then attaches through the binder interface and builds the
 * DreamActivity from that intent. With a 1080x1920 surface in place it waits for the newest
 * history photo to be drawn, prints it and whether the title overlay is visible, stops dreaming
 * and tears the fixture down.
 */
package eu.chainfire.firepaper.fivehundredpx.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.widget.TextView;

import eu.chainfire.firepaper.fivehundredpx.Fixture;
import eu.chainfire.firepaper.fivehundredpx.R;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;
import eu.chainfire.firepaper.fivehundredpx.service.DreamService;
import eu.chainfire.firepaper.fivehundredpx.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Daydream: attaches and starts the dream as the dream manager does (its window comes from a
 * DreamActivity), gives it a 1080x1920 surface and prints the photo it shows. As for the live
 * wallpaper, "Hardware acceleration" is off, as there is no OpenGL here.
 */
@RunWith(RobolectricTestRunner.class)
public class DreamStart {
    /**
     * Set by the replacement dream manager when attaching asks it to start the dream activity.
     */
    private Intent window;

    @Test
    public void run() throws Exception {
        Application app = Host.start();
        try {
            // commit() writes synchronously, so the setting is stored before the dream reads it.
            ProcessHelper.getSharedPreferences(app).edit().putBoolean("hwa", false).commit();
            Host.register(app, MainService.class, new Intent(app, MainService.class));
            DreamService dream = Robolectric.buildService(DreamService.class).create().get();
            // The platform DreamService's private mDreamManager field is replaced by reflection so
            // attach talks to this object; finishSelf does nothing here.
            ReflectionHelpers.setField(android.service.dreams.DreamService.class, dream, "mDreamManager", new IDreamManager.Default() {
                @Override public void startDreamActivity(Intent intent) { window = intent; }
                @Override public void finishSelf(IBinder token, boolean immediate) { }
            });
            // Attaches through the dream's binder with a new token, as the system does; the flags
            // and the result callback have no further use here.
            IDreamService.Stub.asInterface(dream.onBind(new Intent())).attach(new Binder(), false, false, new IRemoteCallback.Stub() {
                @Override public void sendResult(Bundle data) { }
            });
            // Running the queued main-looper work lets attach reach startDreamActivity, so window
            // is set before the next line uses it.
            shadowOf(Looper.getMainLooper()).idle();
            Robolectric.buildActivity(DreamActivity.class, window).setup();
            Host.Surface surface = new Host.Surface();
            // surfaceCreated and then surfaceChanged give the dream its size; photo() then polls
            // until the newest history image's file name shows up in what the canvas drew.
            dream.surfaceCreated(surface);
            dream.surfaceChanged(surface, PixelFormat.RGBA_8888, 1080, 1920);
            System.out.println("Dream shows" + (dream.isFullscreen() ? " full screen: " : ": ") + Host.describe(surface.photo(app)));
            TextView title = (TextView) dream.findViewById(R.id.dream_title), author = (TextView) dream.findViewById(R.id.dream_author);
            // Any alpha above zero counts as shown; otherwise the overlay is reported as waiting
            // for a tap.
            System.out.println("Title and author " + (title.getAlpha() > 0 ? "shown" : "hidden until a tap") + ": \"" + title.getText() + "\" by " + author.getText());
            dream.onDreamingStopped();
        } finally {
            // Runs even when a step above throws, so the fixture is torn down either way.
            Fixture.tearDown();
        }
    }
}
