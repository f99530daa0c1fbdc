package eu.chainfire.firepaper.fivehundredpx.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import eu.chainfire.firepaper.fivehundredpx.Fixture;
import eu.chainfire.firepaper.fivehundredpx.data.Database;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

import pxstub.PxServer;

/** The device's part shared by the start programs. */
class Host {
    /**
     * Fixture's device (Wi-Fi, full battery) with the 500px stand-in server on 127.0.0.1 and
     * px.endpoint pointing at it; -Dpx.data=FILE serves that data file instead of the bundled one.
     */
    static Application start() throws Exception {
        Application app = (Application) Fixture.setUp();
        String data = System.getProperty("px.data");
        if (data != null) {
            Fixture.server.stop();
            Fixture.server = PxServer.start(new FileInputStream(data));
            System.setProperty("px.endpoint", Fixture.server.endpoint());
        }
        System.out.println("500px stand-in server: " + Fixture.server.endpoint() + (data != null ? " (" + data + ")" : ""));
        return app;
    }

    /** Creates the service as Android does and answers binds to intent with it. */
    static <T extends Service> T register(Application app, Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type, intent).create().get();
        ComponentName name = intent.getComponent() != null ? intent.getComponent() : new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        return service;
    }

    /** Lets the main looper's clock run until done holds (at most 30 s). */
    static void waitFor(final Callable<Boolean> done) throws Exception {
        Fixture.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.call();
        }, 30000);
    }

    /** A 1080x1920 surface; Robolectric describes what is drawn on its canvas as text. */
    static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        volatile String shown = "";

        @Override
        public Canvas lockCanvas() {
            return new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            shown = shadowOf(canvas).getDescription();
        }

        /** Waits until the photo the app last put in its history is drawn here, and returns it. */
        Database.Image photo(final Application app) throws Exception {
            final Database.Helper db = Database.Helper.getInstance(app);
            final Database.Image[] photo = new Database.Image[1];
            waitFor(() -> {
                List<Database.History> newest = Database.History.getList(db, 1);
                photo[0] = newest.isEmpty() ? null : Database.Image.getByIdPX(db, newest.get(0).getIdPX(), null);
                return photo[0] != null && shown.contains(Database.Image.getFilename(app, photo[0]));
            });
            return photo[0];
        }
    }

    static String describe(Database.Image p) {
        return "photo " + p.getIdPX() + " \"" + p.getTitle() + "\" by " + p.getAuthor() + " (" + p.getWidth() + "x" + p.getHeight() + ")";
    }
}
