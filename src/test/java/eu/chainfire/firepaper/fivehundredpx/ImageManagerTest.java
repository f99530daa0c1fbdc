package eu.chainfire.firepaper.fivehundredpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import eu.chainfire.firepaper.fivehundredpx.api.API;
import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
    private Context app;
    private Database.Helper db;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = Fixture.setUp();
        db = Database.Helper.getInstance(app);
        prefs = ProcessHelper.getSharedPreferences(app);
    }

    @After
    public void tearDown() throws Exception {
        Fixture.tearDown();
    }

    private Database.Image next(ImageManager im, int flags, int refresh) throws Exception {
        final Database.Image[] got = new Database.Image[1];
        // The last argument, 1, and the main-looper handler are the same on every call; only flags
        // and refresh vary between tests.
        im.getNextImage(new Handler(Looper.getMainLooper()), (image, filename) -> got[0] = image, flags, refresh, 1);
        // Times out after 10 s if no image is delivered.
        Fixture.waitFor(() -> got[0] != null, 10000);
        return got[0];
    }

    /**
     * Saves a row of fixed 1365x2048 size. A positive downloadedMS also writes a 16-byte file, so
     * the cache finds it on disk; -1 means not downloaded, and no file is written.
     */
    private Database.Image seed(long idPX, boolean portrait, long downloadedMS, long fileSize, int seen) throws Exception {
        Database.Image image = new Database.Image();
        image.setIdPX(idPX);
        image.setWidth(1365);
        image.setHeight(2048);
        image.setPortrait(portrait);
        image.setAddedMS(System.currentTimeMillis() - 1000);
        image.setDownloadedMS(downloadedMS);
        image.setFileSize(fileSize);
        image.setSeenCount(seen);
        image.saveToDatabase(db);
        if (downloadedMS > 0) {
            FileOutputStream os = new FileOutputStream(Database.Image.getFilename(app, image));
            os.write(new byte[16]);
            os.close();
        }
        return image;
    }

    /** Stores the image's 2048 px URL on the stand-in server, as a listing does. */
    private void seedUrl(long idPX) {
        Database.ImageUrl url = new Database.ImageUrl();
        url.setIdPX(idPX);
        // The image URL is the API endpoint with its /v1 part replaced by /images/<id>/2048.jpg.
        url.setUrl2048(Fixture.server.endpoint().replace("/v1", "/images/" + idPX + "/2048.jpg"));
        url.setAddedMS(System.currentTimeMillis());
        url.saveToDatabase(db);
    }

    @Test
    public void fetchesListingAndDownloadsIntoCache() throws Exception {
        // downloads stop once 6 of each orientation are cached
        Fixture.download(12);
        // popular, Landscapes and Nature: 15 photos, 2 of them too small; other categories not asked for
        Fixture.waitFor(() -> Database.Image.getListCount(db, null, null, null, null, null, null, null, null) == 13, 5000);
        // Two of the listed ids get no row at all.
        assertNull(Database.Image.getByIdPX(db, 4008, null));
        assertNull(Database.Image.getByIdPX(db, 4003, null));
        Database.Image image = Database.Image.getByIdPX(db, 4001, null);
        assertTrue(image.isLandscape());
        assertFalse(image.isPortrait());
        assertEquals("Alice Moss", image.getAuthor());
        File file = new File(Database.Image.getFilename(app, image));
        // The recorded size matches the file that was written.
        assertEquals(file.length(), image.getFileSize());
        // The full image is kept 2048 px wide and the thumbnail 140 px wide.
        assertEquals(2048, ImageIO.read(file).getWidth());
        assertEquals(140, ImageIO.read(new File(Database.Image.getFilenameThumb(app, image))).getWidth());
    }

    @Test
    public void updateStopsAtFirstKnownPhoto() throws Exception {
        // Seeding 4013 as already known makes the update stop there. With the seed, the table
        // holds 5 rows: the 4 fetched before it plus 4013 itself; 4015, later in the listing, is
        // never stored.
        seed(4013, false, -1, 0, 0);
        Fixture.download(4);
        assertNotNull(Database.Image.getByIdPX(db, 4010, null));
        assertNull(Database.Image.getByIdPX(db, 4015, null));
        assertEquals(5, Database.Image.getListCount(db, null, null, null, null, null, null, null, null));
    }

    @Test
    public void nsfwPhotosOnlyWhenEnabled() throws Exception {
        // Only the Nude and Landscapes categories are asked for.
        prefs.edit().putStringSet("categories", new HashSet<String>(Arrays.asList("Nude", "Landscapes"))).commit();
        Fixture.download(7);
        Database.Image nude = Database.Image.getByIdPX(db, 4007, null);
        // The NSFW photo gets a row but is not downloaded while nsfw is off.
        assertTrue(nude.getNSFW());
        assertTrue(nude.getDownloadedMS() <= 0);

        prefs.edit().putBoolean("nsfw", true).commit();
        // The broadcast names the changed key to the running manager.
        app.sendBroadcast(new Intent("eu.chainfire.firepaper.fivehundredpx.PREFERENCES_UPDATED")
                .putExtra("eu.chainfire.firepaper.fivehundredpx.EXTRA_KEY", "nsfw"));
        Fixture.download(9);
        assertTrue(Database.Image.getByIdPX(db, 4007, null).getDownloadedMS() > 0);
    }

    @Test
    public void picksCurrentUntilSeenAndExpiredThenLeastSeenOfOrientation() throws Exception {
        ImageManager im = Fixture.download(12);
        // The first pick is a portrait, is counted as seen once and is recorded in the history.
        Database.Image a = next(im, 0, 300);
        assertTrue(a.isPortrait());
        assertEquals(1, a.getSeenCount());
        assertNotNull(Database.History.getByIdPX(db, a.getIdPX(), null));
        // A second request with a short refresh returns the same image, because it has not been
        // marked seen.
        assertEquals(a.getId(), next(im, 0, 3).getId());

        // Marking it seen records last_portrait_time, after which the next request chooses a
        // different portrait.
        im.setImageSeen(a.getId());
        assertTrue(prefs.getLong("last_portrait_time", -1) > 0);
        Database.Image b = next(im, 0, 3);
        assertNotEquals(a.getId(), b.getId());
        assertTrue(b.isPortrait());

        // Turned to landscape, a rotation-initiated request yields a landscape image, which is the
        // third history row.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(next(im, ImageManager.FLAG_ROTATE_INITIATED, 300).isLandscape());
        assertEquals(3, Database.History.getList(db, 0).size());
    }

    @Test
    public void pinHonouredUnlessUserAsks() throws Exception {
        ImageManager im = Fixture.download(12);
        List<Database.Image> portraits = Database.Image.getList(db, null, true, null, 1L, null, null, null, null, 0);
        long pinned = portraits.get(portraits.size() - 1).getId(); // not the one picked without a pin
        Settings.setPinnedImage(app, false, pinned, System.currentTimeMillis() + 3600000);
        // Without the user flag the pin wins; with FLAG_USER_INITIATED another image is picked,
        // and the portrait pin is cleared to 0.
        assertEquals(pinned, next(im, ImageManager.FLAG_ALLOW_PINNED, 300).getId());
        assertNotEquals(pinned, next(im, ImageManager.FLAG_ALLOW_PINNED | ImageManager.FLAG_USER_INITIATED, 300).getId());
        assertEquals(0, Settings.getPinnedImageId(app, false));
    }

    @Test
    public void imageThatCannotBeWrittenIsNoDownload() throws Exception {
        Database.Image image = seed(4002, true, -1, 0, 0);
        seedUrl(4002);
        // a folder where the file goes: writing the file fails, as on a full storage
        assertTrue(new File(Database.Image.getFilename(app, image)).mkdir());
        // downloadImage reports false and leaves the row marked not downloaded.
        assertFalse(ImageManager.downloadImage(app, new API(), image));
        assertTrue(Database.Image.getByIdPX(db, 4002, null).getDownloadedMS() <= 0);
    }

    @Test
    public void loweredCacheMinimumStillStartsDownloads() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network.getActiveNetworkInfo();
        // With no network while the manager starts, no download can run before the preference
        // changes.
        shadowOf(network).setActiveNetworkInfo(null);
        ImageManager.getInstance(app);
        // the settings screen's lowest minimum, 12 images
        prefs.edit().putFloat("cache_min", 0f).commit();
        // 0 stored in cache_min stands for the lowest minimum, and the broadcast tells the manager
        // which key changed.
        app.sendBroadcast(new Intent("eu.chainfire.firepaper.fivehundredpx.PREFERENCES_UPDATED")
                .putExtra("eu.chainfire.firepaper.fivehundredpx.EXTRA_KEY", "cache_min"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(network).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Wi-Fi is back, and download(6) keeps polling the download run until six files exist,
        // which has to happen under the lowered minimum.
        Fixture.download(6);
    }

    @Test
    public void cacheTrimmedByAgeAndSizeAndUndownloadableDropped() throws Exception {
        // old is downloaded two days ago with 16 bytes; big is fresh, 100 MiB and seen 5 times;
        // bad was never downloaded and has a URL stored for id 9003.
        Database.Image old = seed(9001, false, System.currentTimeMillis() - 2 * 24 * 3600000L, 16, 0);
        Database.Image big = seed(9002, false, System.currentTimeMillis(), 100L * 1024 * 1024, 5);
        Database.Image bad = seed(9003, true, -1, 0, 0);
        seedUrl(9003);

        Fixture.download(3); // the seeded big one counts until it is freed
        // Waits until the undownloadable 9003 row is gone and the space used is under 1 MiB, which
        // the 100 MiB entry alone would exceed.
        Fixture.waitFor(() -> Database.Image.getByIdPX(db, 9003, null) == null && Database.Image.spaceUsed(db) < 1024 * 1024, 10000);
        assertFalse(new File(Database.Image.getFilename(app, old)).exists());
        // The aged file is deleted but its row stays, with downloadedMS set back to -1.
        assertEquals(-1, Database.Image.getByIdPX(db, 9001, null).getDownloadedMS());
        assertFalse(new File(Database.Image.getFilename(app, big)).exists());
        // The oversized entry loses its file too, and its recorded size becomes 0.
        assertEquals(0, Database.Image.getByIdPX(db, 9002, null).getFileSize());
    }
}
