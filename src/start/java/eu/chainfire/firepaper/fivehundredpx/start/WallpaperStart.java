package eu.chainfire.firepaper.fivehundredpx.start;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService.Engine;

import eu.chainfire.firepaper.fivehundredpx.Fixture;
import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;
import eu.chainfire.firepaper.fivehundredpx.service.MainService;
import eu.chainfire.firepaper.fivehundredpx.service.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Live wallpaper: runs the engine on a visible 1080x1920 surface until the first photo reaches it,
 * then prints that photo and the history. There is no OpenGL here, so "Hardware acceleration" is
 * turned off, as its setting allows, and the wallpaper draws on the surface's canvas.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {
    @Test
    public void run() throws Exception {
        Application app = Host.start();
        Engine engine = null;
        try {
            ProcessHelper.getSharedPreferences(app).edit().putBoolean("hwa", false).commit();
            Host.register(app, MainService.class, new Intent(app, MainService.class));
            Host.Surface surface = new Host.Surface();
            engine = Robolectric.buildService(WallpaperService.class).create().get().onCreateEngine();
            engine.onCreate(surface);
            engine.onSurfaceCreated(surface);
            engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 1080, 1920);
            engine.onVisibilityChanged(true);
            System.out.println("Drawn on the 1080x1920 surface: " + Host.describe(surface.photo(app)));
            System.out.println("History:");
            for (Database.History h : Database.History.getList(Database.Helper.getInstance(app), 0)) {
                System.out.println("  photo " + h.getIdPX() + " \"" + h.getTitle() + "\" by " + h.getAuthor());
            }
        } finally {
            if (engine != null) engine.onDestroy();
            Fixture.tearDown();
        }
    }
}
