/*
 * Drives MuzeiService through the Muzei source protocol under Robolectric. After registering the
 * main service it subscribes with a subscriber component and token and waits for the first
 * published artwork. It then sends the built-in next-artwork command and waits for a publish whose
 * view URI differs. published() reads the publish-state intents from the app's queue of started
 * services.
 */
package eu.chainfire.firepaper.fivehundredpx.start;

import static com.google.android.apps.muzei.api.internal.ProtocolConstants.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.google.android.apps.muzei.api.internal.SourceState;

import eu.chainfire.firepaper.fivehundredpx.Fixture;
import eu.chainfire.firepaper.fivehundredpx.service.MainService;
import eu.chainfire.firepaper.fivehundredpx.service.MuzeiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Muzei: subscribes to MuzeiService as Muzei does, asks for the next artwork and prints what it publishes. */
@RunWith(RobolectricTestRunner.class)
public class MuzeiStart {
    /**
     * A field so published() can read the app's started-service queue.
     */
    private Application app;

    @Test
    public void run() throws Exception {
        app = Host.start();
        try {
            Host.register(app, MainService.class, new Intent(app, MainService.class));
            ServiceController<MuzeiService> muzei = Robolectric.buildService(MuzeiService.class).create();
            ComponentName subscriber = new ComponentName("net.nurik.roman.muzei", "com.google.android.apps.muzei.SourceSubscriberService");
            // startId 1 and then 2 number the two commands as the system does for successive
            // starts.
            muzei.withIntent(new Intent(ACTION_SUBSCRIBE).putExtra(EXTRA_SUBSCRIBER_COMPONENT, subscriber).putExtra(EXTRA_TOKEN, "muzei")).startCommand(0, 1);
            Artwork initial = published(null);
            print("Initial artwork", initial);
            muzei.withIntent(new Intent(ACTION_HANDLE_COMMAND).putExtra(EXTRA_COMMAND_ID, MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK)).startCommand(0, 2);
            print("Next artwork", published(initial));
            muzei.destroy();
        } finally {
            Fixture.tearDown();
        }
    }

    /** The first artwork other than previous (a photo of its own) that the source publishes to its subscriber. */
    private Artwork published(final Artwork previous) throws Exception {
        final Artwork[] artwork = new Artwork[1];
        Fixture.waitFor(() -> {
            // getNextStartedService takes each intent off the queue, so one poll never sees an
            // intent twice; the loop stops at the first match, leaving later intents for the next
            // call.
            for (Intent i; artwork[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                Artwork a = ACTION_PUBLISH_STATE.equals(i.getAction()) ? SourceState.fromBundle(i.getBundleExtra(EXTRA_STATE)).getCurrentArtwork() : null;
                // Artworks differ by their view intent's data URI; e.g. a republish of the initial
                // photo has the same URI and is skipped.
                if (a != null && (previous == null || !a.getViewIntent().getData().equals(previous.getViewIntent().getData()))) artwork[0] = a;
            }
            // Polled until true, for at most 30000 ms.
            return artwork[0] != null;
        }, 30000);
        return artwork[0];
    }

    private static void print(String what, Artwork a) {
        // The view intent is read without a null check, as published() already did.
        System.out.println(what + ": \"" + a.getTitle() + "\" by " + a.getByline() + ", image " + a.getImageUri() + ", opens " + a.getViewIntent().getData());
    }
}
