package eu.chainfire.firepaper.fivehundredpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;
import eu.chainfire.firepaper.fivehundredpx.service.WallpaperService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Resolves the package's launch intent first, so the test fails if the manifest names another
     * launcher activity.
     */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return open(MainActivity.class, launcher);
    }

    /**
     * Polls for up to 10 s because the preference screen is built asynchronously; unlike
     * Fixture.waitFor it does not fail on timeout, so the callers' assertions catch a missing
     * screen.
     */
    static <T extends MainActivity> T open(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (activity.getPreferenceScreen() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final idle runs anything posted after the screen appeared, such as the first-run
        // popups the tests then read.
        idle();
        return activity;
    }

    private Application app;
    private SharedPreferences prefs;

    /** The device's part: the store's billing service (the unpaid stand-in) and an installed Muzei. */
    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        prefs = ProcessHelper.getSharedPreferences(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        IBinder store = Robolectric.buildService(StandInBillingService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", StandInBillingService.class.getName()), store);
        PackageInfo muzei = new PackageInfo();
        muzei.packageName = "net.nurik.roman.muzei";
        muzei.applicationInfo = new ApplicationInfo();
        muzei.applicationInfo.packageName = muzei.packageName;
        // Registering a package under Muzei's name lets the Muzei configure entry find something
        // to start.
        shadowOf(app.getPackageManager()).installPackage(muzei);
    }

    private MainActivity launchQuiet() throws Exception {
        // setup_shown and follow_shown set to 1, with a purchase_shown time of now, suppress the
        // three first-run popups that would otherwise appear one per launch.
        prefs.edit().putInt("setup_shown", 1).putInt("follow_shown", 1).putLong("purchase_shown", System.currentTimeMillis()).commit();
        return launch();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of the entry with this key or title in the settings list, or -1. */
    private static int find(MainActivity a, String keyOrTitle) {
        // Items that are not Preferences, if the adapter holds any, are skipped, and the first
        // match wins.
        ListAdapter adapter = a.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!(adapter.getItem(i) instanceof Preference)) continue;
            Preference p = (Preference) adapter.getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) return i;
        }
        return -1;
    }

    /** Taps the entry with this key or title in the settings list. */
    private static Preference click(MainActivity a, String keyOrTitle) {
        int i = find(a, keyOrTitle);
        assertTrue(keyOrTitle, i >= 0);
        ListView lv = a.getListView();
        // Clicks by position with a null view, as the list does for a row tap; the idle then lets
        // any dialog the entry opens show.
        lv.performItemClick(null, i, lv.getAdapter().getItemId(i));
        idle();
        // Returns the tapped preference, so tests can read its summary after the change.
        return (Preference) lv.getAdapter().getItem(i);
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest dialog is on screen, which catches a dialog that never opened or
        // already closed.
        assertTrue(d.isShowing());
        return d;
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    private static List<String> categories(PreferenceScreen root) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            if (root.getPreference(i) instanceof PreferenceCategory) titles.add(root.getPreference(i).getTitle().toString());
        }
        return titles;
    }

    private List<String> notifiedKeys() {
        List<String> keys = new ArrayList<String>();
        // Every matching broadcast of this test is read in order, so a key notified twice appears
        // twice.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (MainActivity.NOTIFY_BROADCAST.equals(i.getAction())) keys.add(i.getStringExtra(MainActivity.EXTRA_KEY));
        }
        return keys;
    }

    @Test
    public void launcherBuildsPreferenceScreen() throws Exception {
        PreferenceScreen root = launch().getPreferenceScreen();
        assertNotNull(root);
        assertNotNull(root.findPreference("feature"));
        assertNotNull(root.findPreference("hwa"));
    }

    // job 1
    @Test
    public void opensAllCategoriesThenSetupFollowAndDailyDonatePopups() throws Exception {
        MainActivity a = launch();
        PreferenceScreen root = a.getPreferenceScreen();
        // The full set of categories, in this order, appears on a phone.
        assertEquals(Arrays.asList("500px", "Live wallpaper", "Daydream", "Muzei", "Miscellaneous", "Cache", "More", "Notices"), categories(root));
        // With nothing stored, the feature is Popular.
        assertEquals("[ Popular ]", root.findPreference("feature").getSummary());
        // The first three launches show, in turn, the setup, follow and donate popups.
        assertEquals(a.getString(R.string.lwp_setup_title), shadowOf(dialog()).getTitle());
        launch();
        assertEquals(a.getString(R.string.follow_popup_title), shadowOf(dialog()).getTitle());
        launch();
        assertEquals(a.getString(R.string.donate_popup_description), shadowOf(dialog()).getMessage());
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        // A fourth launch shows no new dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    // job 1, TV launcher on a TV device
    @Test
    @Config(qualifiers = "television")
    public void tvLauncherHidesWhatTvHides() throws Exception {
        // Clears the cached TV flag, so it is worked out afresh from the television qualifier; the
        // finally block clears it again so later tests are not left on TV.
        ReflectionHelpers.setStaticField(Settings.class, "onAndroidTV", null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
        try {
            Intent tv = app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
            assertEquals(MainActivityTV.class.getName(), tv.getComponent().getClassName());
            MainActivity a = open(MainActivityTV.class, tv);
            PreferenceScreen root = a.getPreferenceScreen();
            // TV drops the Live wallpaper and Miscellaneous categories.
            assertEquals(Arrays.asList("500px", "Daydream", "Muzei", "Cache", "More", "Notices"), categories(root));
            for (String key : new String[] { "wifi_only", "triple_tap", "dream_brightness", "bias_portrait", "hwa" }) {
                assertNull(key, root.findPreference(key));
            }
            // The cache minimum stays available on TV.
            assertNotNull(root.findPreference("cache_min"));
            // On TV the first launch skips the setup popup and shows the follow popup first.
            assertEquals(a.getString(R.string.follow_popup_title), shadowOf(dialog()).getTitle());
        } finally {
            ReflectionHelpers.setStaticField(Settings.class, "onAndroidTV", null);
        }
    }

    // job 2
    @Test
    public void changingFeatureUpdatesSummaryNotifiesAndAsksToClearCache() throws Exception {
        MainActivity a = launchQuiet();
        Preference feature = click(a, "feature");
        // Item 1 of the feature list is Upcoming.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals("upcoming", prefs.getString("feature", null));
        assertEquals("[ Upcoming ]", feature.getSummary());
        assertTrue(notifiedKeys().contains("feature"));
        // A changed feature ends in a dialog asking whether to clear the cache.
        assertEquals(a.getString(R.string.settings_cache_ask), shadowOf(dialog()).getMessage());
    }

    @Test
    public void destroyedScreenNoLongerFollowsPreferences() throws Exception {
        prefs.edit().putInt("setup_shown", 1).putInt("follow_shown", 1).putLong("purchase_shown", System.currentTimeMillis()).commit();
        final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Fixture.waitFor(() -> screen.get().getPreferenceScreen() != null, 10000);
        // After destroy, changing a preference must not produce a notification, so the destroyed
        // screen has to have stopped listening.
        screen.pause().stop().destroy();
        prefs.edit().putBoolean("nsfw", true).commit();
        idle();
        assertFalse(notifiedKeys().contains("nsfw"));
    }

    // job 3
    @Test
    public void sliderShowsFormatterTextsAndStoresOnOkOnly() throws Exception {
        MainActivity a = launchQuiet();
        Preference cacheMin = click(a, "cache_min");
        AlertDialog d = dialog();
        TextView middle = (TextView) d.findViewById(R.id.slider_preference_text_middle);
        // The slider opens at 24 images for the stored default.
        assertEquals("24 images", middle.getText().toString());
        SeekBar seek = (SeekBar) d.findViewById(R.id.slider_preference_seekbar);
        // One DPAD_RIGHT step raises the shown count by 3, from 24 to 27.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("27 images", middle.getText().toString());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        // Cancel leaves the stored fraction unchanged at 0.23076923, whatever the slider showed.
        assertEquals(0.23076923f, prefs.getFloat("cache_min", -1), 0f);

        click(a, "cache_min");
        d = dialog();
        seek = (SeekBar) d.findViewById(R.id.slider_preference_seekbar);
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        press(d, AlertDialog.BUTTON_POSITIVE);
        // OK stores 0.2807 for 27 images, and the summary starts with the new count.
        assertEquals(0.2807f, prefs.getFloat("cache_min", -1), 0f);
        assertTrue(cacheMin.getSummary().toString().startsWith("[ 27 images ]\n"));
        assertTrue(notifiedKeys().contains("cache_min"));
    }

    // job 4
    @Test
    public void clearCacheRemovesRowsUrlsAndFilesAndNotifies() throws Exception {
        Database.Helper db = Database.Helper.getInstance(app);
        Database.Image image = new Database.Image();
        image.setIdPX(11);
        image.saveToDatabase(db);
        Database.ImageUrl url = new Database.ImageUrl();
        url.setIdPX(11);
        url.setUrl5("http://127.0.0.1/5.jpg");
        url.saveToDatabase(db);
        File file = new File(Database.Image.getFilename(app, image));
        File thumb = new File(Database.Image.getFilenameThumb(app, image));
        // A file outside the image cache, default.png, must survive the clear.
        File other = new File(app.getFilesDir(), "default.png");
        assertTrue(file.createNewFile() && thumb.createNewFile() && other.createNewFile());

        MainActivity a = launchQuiet();
        click(a, a.getString(R.string.settings_clear_cache_title));
        assertEquals(a.getString(R.string.settings_clear_cache_confirm), shadowOf(dialog()).getMessage());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The clear runs asynchronously and ends with a CACHE_CLEARED notification.
        Fixture.waitFor(() -> notifiedKeys().contains(MainActivity.CACHE_CLEARED), 10000);

        assertNull(Database.Image.getById(db, image.getId(), null));
        assertNull(Database.ImageUrl.getByIdPX(db, 11, null));
        assertFalse(file.exists() || thumb.exists());
        // Only the image, thumbnail and URL data go; other files stay.
        assertTrue(other.exists());
    }

    // job 5
    @Test
    public void clearHistoryEmptiesHistory() throws Exception {
        final Database.Helper db = Database.Helper.getInstance(app);
        Database.History entry = new Database.History();
        entry.setIdPX(12);
        entry.setAddedMS(System.currentTimeMillis());
        entry.saveToDatabase(db);

        MainActivity a = launchQuiet();
        click(a, a.getString(R.string.settings_clear_history_title));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Clearing the history is asynchronous too, so the test waits for an empty list.
        Fixture.waitFor(() -> Database.History.getList(db, 0).isEmpty(), 10000);
    }

    // job 6
    @Test
    public void pickedDefaultImageIsStoredAsDefaultPng() throws Exception {
        MainActivity a = launchQuiet();
        click(a, a.getString(R.string.settings_default_image_title));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick goes to the external media images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The resolver serves a 4x3 PNG for the picked URI.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        File stored = new File(app.getFilesDir(), "default.png");
        assertFalse(stored.exists());
        // Delivering the result makes the activity store the picked image as default.png.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(stored.length() > 0);
    }

    // job 7
    @Test
    public void configureEntriesStartWallpaperDaydreamAndMuzeiScreens() throws Exception {
        MainActivity a = launchQuiet();
        click(a, a.getString(R.string.settings_lwp_config_title));
        Intent lwp = shadowOf(a).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, lwp.getAction());
        // The wallpaper intent names this app's WallpaperService as the live wallpaper to preview.
        assertEquals(new ComponentName(a, WallpaperService.class), lwp.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        click(a, a.getString(R.string.settings_dream_config_title));
        assertEquals(android.provider.Settings.ACTION_DREAM_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        click(a, a.getString(R.string.settings_muzei_config_title));
        // The Muzei entry starts Muzei's own settings activity in the registered package.
        assertEquals(new ComponentName("net.nurik.roman.muzei", "com.google.android.apps.muzei.settings.SettingsActivity"), shadowOf(a).getNextStartedActivity().getComponent());
    }

    // job 8: the only test in which anything is paid for
    @Test
    public void donateGoesThroughStoreAndOnlyAPurchaseResultMakesPro() throws Exception {
        MainActivity a = launchQuiet();
        assertFalse(Settings.isPro(a));
        click(a, a.getString(R.string.settings_donate_title));
        ShadowActivity.IntentSenderRequest buy = shadowOf(a).getLastIntentSenderRequest();
        buy.send();
        Intent purchase = shadowOf(a).getNextStartedActivity();
        assertEquals(StandInBillingService.ACTION_PURCHASE, purchase.getAction());
        // donate.1 is the product asked for.
        assertEquals("donate.1", purchase.getStringExtra("ITEM_ID"));

        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"donate.1\"}");
        // A cancelled result makes no Pro, even though it carries response code 0 and the purchase
        // data.
        shadowOf(a).callOnActivityResult(buy.requestCode, Activity.RESULT_CANCELED, result);
        assertFalse(Settings.isPro(a));
        // RESULT_OK with the same data stores donated and finishes the activity so it can be
        // restarted.
        shadowOf(a).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, result);
        assertTrue(prefs.getBoolean("donated", false));
        assertTrue(a.isFinishing());
        idle();
        MainActivity relaunched = open(MainActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals(-1, find(relaunched, a.getString(R.string.settings_donate_title)));
        assertTrue(relaunched.findPreference("copyright").getTitle().toString().startsWith(MainActivity.APP_TITLE + " Pro"));
    }

    // rules the jobs rest on

    @Test
    public void firstLaunchWithOurWallpaperSetSkipsSetup() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        // The app's own WallpaperService is set as the device's live wallpaper.
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, WallpaperService.class));
        MainActivity a = launch();
        assertEquals(a.getString(R.string.follow_popup_title), shadowOf(dialog()).getTitle());
        // With the app already set as wallpaper, the setup popup is skipped but still recorded as
        // shown.
        assertEquals(1, prefs.getInt("setup_shown", 0));
    }

    @Test
    public void acceptedSetupFallsBackToWallpaperChooser() throws Exception {
        // With activity checks on, starting an intent that nothing resolves fails, so only the
        // chooser registered below can start.
        shadowOf(app).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("android", "Chooser"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), chooser);
        MainActivity a = launch();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Accepts the setup popup and then the dialog that follows it.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        // The chooser is started with an explanatory toast.
        assertEquals(a.getString(R.string.lwp_setup_toast_2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void daydreamConfigFallsBackToTvScreenThenAlerts() throws Exception {
        MainActivity a = launchQuiet();
        // Turned on only after launch, so from here on the daydream entry can only start
        // activities that resolve.
        shadowOf(app).checkActivities(true);
        click(a, a.getString(R.string.settings_dream_config_title));
        // With no daydream settings screen to resolve, an alert is shown instead.
        assertEquals(a.getString(R.string.settings_no_dream), shadowOf(dialog()).getMessage());
        ComponentName tv = new ComponentName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tv);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tv, new IntentFilter(Intent.ACTION_VIEW));
        click(a, a.getString(R.string.settings_dream_config_title));
        // Once the TV daydream screen is installed with a VIEW filter, that component is started.
        assertEquals(tv, shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void onlySelectionChangesAskToClearCacheAndNoCategoryMeansAll() throws Exception {
        MainActivity a = launchQuiet();
        int shown = ShadowDialog.getShownDialogs().size();
        click(a, "nsfw");
        assertTrue(notifiedKeys().contains("nsfw"));
        // Toggling nsfw is announced but opens no dialog, because it does not change the
        // selection.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        Preference categories = click(a, "categories");
        AlertDialog d = dialog();
        ListView list = d.getListView();
        // rows are checked as they are laid out, which no window does here
        list.setItemChecked(13, true);
        // Each row is ticked first, so the click toggles it back off, leaving no category
        // selected.
        list.setItemChecked(15, true);
        list.performItemClick(null, 13, 13);
        list.performItemClick(null, 15, 15);
        press(d, AlertDialog.BUTTON_POSITIVE);
        // An empty selection is summarised as all categories, and since the selection changed, the
        // cache question follows.
        assertEquals("[ All categories ]", categories.getSummary());
        assertEquals(a.getString(R.string.settings_cache_ask), shadowOf(dialog()).getMessage());
    }
}
