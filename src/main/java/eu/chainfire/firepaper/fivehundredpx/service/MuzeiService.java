/*
 * Publishes images obtained from MainService as artwork to Muzei. Requests go through
 * MainServiceConnection from onUpdate, from a screen-off when timed refresh is off, and after a
 * rotation that calls for a differently shaped image. Results arrive on a private HandlerThread in
 * onImage, which publishes the file, reschedules the next update and marks the image seen. The
 * refresh interval and the rotate option come from SettingsRetriever at creation and again on each
 * preferences-updated broadcast. While the source is enabled, the service binds to itself to stay
 * in memory, and it saves that state so onCreate can restore it.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.MuzeiArtSource;

import eu.chainfire.firepaper.fivehundredpx.ImageManager;
import eu.chainfire.firepaper.fivehundredpx.Logger;
import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;

import java.io.File;
import java.io.IOException;

public class MuzeiService extends MuzeiArtSource implements ServiceConnection, ImageManager.OnImageListener {
    /**
     * true from onCreate until onDestroy. Being static, it is shared by everything in this
     * process.
     */
    public static boolean running = false;

    private MainServiceConnection mainServiceConnection = null;
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    /**
     * A private "muzei" file that holds the saved enabled state.
     */
    private volatile SharedPreferences localPrefs;
    /**
     * The refresh interval in seconds. 0 turns timed updates off.
     */
    private volatile int refresh = 0;
    /**
     * The orientation at the last check, used to tell a real rotation from other configuration
     * changes.
     */
    private volatile boolean wasLandscape = false;
    private volatile boolean refreshOnRotate = false;
    /**
     * The most recently published image, used to decide whether a rotation needs a new one.
     */
    private volatile Database.Image last = null;
    /**
     * Tracks whether the self-binding is held, so stayInMemory never binds or unbinds twice.
     */
    private volatile boolean bound = false;

    private void log(String message, Object... args) {
        Logger.d("[MUZEI] " + message, args);
    }

    public MuzeiService() {
        this("500 Firepaper Muzei Service");
    }

    public MuzeiService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        log("onCreate");
        super.onCreate();
        running = true;

        // Sets the starting orientation, so a later broadcast counts only if the orientation has
        // actually changed.
        wasLandscape = ImageManager.isLandscape(this);

        localPrefs = getSharedPreferences("muzei", Context.MODE_PRIVATE);
        // A null key loads every setting and schedules the first update.
        updatePrefs(null);
        registerReceiver(settingsUpdateReceiver, settingsUpdateFilter);

        handlerThread = new HandlerThread("500 Firepaper Muzei Service Handler Thread");
        handlerThread.start();
        // MainServiceConnection posts image results to this handler, so onImage runs on this
        // thread and not on the main thread.
        handler = new Handler(handlerThread.getLooper());
        mainServiceConnection = new MainServiceConnection(getApplicationContext(), null);
        // The filter field starts empty, so its actions must be added before registering.
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, screenStateFilter);
        registerReceiver(configurationChangedReceiver, configurationChangedFilter);

        // Restores the self-binding when Muzei had enabled this source before the service was
        // recreated.
        if (localPrefs.getBoolean("muzei_state_enabled", false)) {
            stayInMemory(true, false);
        }
    }

    private void updatePrefs(String key) {
        SettingsRetriever.Client settings = new SettingsRetriever.Client(this);

        if ((key == null) || (key.equals("muzei_refresh"))) {
            // Parsed in base 10. For example, the default "300" becomes 300 seconds, and
            // scheduleRefresh then sets an update for now plus 300000 ms.
            refresh = Integer.parseInt(settings.getString("muzei_refresh", "300"), 10);
            scheduleRefresh(refresh);
        }
        if ((key == null) || (key.equals("rotate_refresh"))) {
            refreshOnRotate = settings.getBoolean("rotate_refresh", true);
        }

        settings.done();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDestroy() {
        log("onDestroy");
        unregisterReceiver(configurationChangedReceiver);
        unregisterReceiver(screenStateReceiver);
        // quitSafely, available from API 18, still delivers messages that are already due. Older
        // releases fall back to quit, which discards pending messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quitSafely();
        } else {
            handlerThread.quit();
        }
        try {
            // Unbinds from MainService. An IOException is ignored.
            mainServiceConnection.close();
        } catch(IOException e) {
        }
        unregisterReceiver(settingsUpdateReceiver);

        running = false;
        // Outside the main process, the process is ended here before super.onDestroy runs.
        if (!ProcessHelper.isMainProcess()) {
            System.exit(0);
        }

        super.onDestroy();
    }

    /**
     * enable binds and disable unbinds. save writes the state to localPrefs for onCreate to read.
     */
    private void stayInMemory(boolean enable, boolean save) {
        if (enable) {
            if (!bound) {
                // Binding to itself keeps the service alive while the binding is held. bound takes
                // bindService's result, so a failed bind is tried again on the next enable.
                bound = bindService(new Intent(this, MuzeiService.class), this, Context.BIND_AUTO_CREATE);
            }
        } else {
            if (bound) {
                try {
                    unbindService(this);
                } catch (Exception e) {
                }
                bound = false;
            }
        }

        if (save) {
            // commit writes synchronously, so the state is on disk before the method returns.
            localPrefs.edit().putBoolean("muzei_state_enabled", enable).commit();
        }
    }

    @Override
    protected void onEnabled() {
        log("onEnabled");
        super.onEnabled();
        stayInMemory(true, true);
    }

    @Override
    protected void onDisabled() {
        log("onDisabled");
        stayInMemory(false, true);
        super.onDisabled();
    }

    @Override
    protected void onSubscriberAdded(ComponentName subscriber) {
        super.onSubscriberAdded(subscriber);
        log("onSubscriberAdded");
    }

    @Override
    protected void onSubscriberRemoved(ComponentName subscriber) {
        log("onSubscriberRemoved");
        super.onSubscriberRemoved(subscriber);
    }

    @Override
    protected void onUpdate(int reason) {
        log("onUpdate");
        // Offers Muzei's built-in next-artwork command to the user.
        setUserCommands(MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK);
        // A scheduled update is used up when it fires, so the next one is set now; a published
        // image counts it again from the publish.
        scheduleRefresh(refresh);
        // The "next artwork" command requests as the user's, and every other update reason uses
        // flags 0.
        if (reason == MuzeiArtSource.UPDATE_REASON_USER_NEXT) {
            nextImage(ImageManager.FLAG_USER_INITIATED);
        } else {
            nextImage(0);
        }
    }

    private void nextImage(int flags) {
        // The result comes back on handler's thread into onImage, and refresh is always sent as -1
        // from here.
        mainServiceConnection.getNextImage(handler, this, flags, -1);
    }

    private void scheduleRefresh(int refresh) {
        log("scheduling update: %d seconds", refresh);
        // An interval of 0 cancels any pending update. Otherwise the seconds are converted to an
        // absolute time in ms, so 60 gives now plus 60000.
        if (refresh == 0) {
            unscheduleUpdate();
        } else {
            scheduleUpdate(System.currentTimeMillis() + (refresh * 1000));
        }
    }

    /** Broadcast receiver to respond to screen off -> refresh */
    private IntentFilter screenStateFilter = new IntentFilter();
    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-on is registered but ignored, because only screen-off triggers anything.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // With timed refresh off (0), every screen-off forces a new image.
                if (refresh == 0) {
                    nextImage(ImageManager.FLAG_FORCE);
                }
            }
        }
    };

    /** Broadcast receiver to respond to configuration changes -> refresh */
    private IntentFilter configurationChangedFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
    private BroadcastReceiver configurationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isLandscape = ImageManager.isLandscape(MuzeiService.this);
            // The broadcast fires for every configuration change, so work continues only when the
            // orientation really flipped.
            if (isLandscape != wasLandscape) {
                wasLandscape = isLandscape;

                // With no image published yet, a rotation always refreshes. Otherwise it refreshes
                // only when rotate refresh is on and the last image does not match the new
                // orientation. For example, a portrait image rotated to landscape with the option
                // on leaves this true.
                boolean needsRefresh = true;
                if (last != null) {
                    if (last.isPortrait() && !isLandscape) needsRefresh = false;
                    if (last.isLandscape() && isLandscape) needsRefresh = false;
                    if (!refreshOnRotate) needsRefresh = false;
                }

                if (needsRefresh) {
                    // Schedules a Muzei update one second out, so the new image comes through
                    // onUpdate.
                    scheduleRefresh(1);
                }
            }
        }
    };

    /** Broadcast receiver for receiving updated prefs */
    private IntentFilter settingsUpdateFilter = new IntentFilter("eu.chainfire.firepaper.fivehundredpx.PREFERENCES_UPDATED");
    private BroadcastReceiver settingsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives a null key, and updatePrefs then reloads every setting.
            updatePrefs(intent.getStringExtra("eu.chainfire.firepaper.fivehundredpx.EXTRA_KEY"));
        }
    };

    @Override
    public void onImage(final Database.Image image, final String file) {
        // A null image or a null or empty file publishes nothing, and the update scheduled in
        // onUpdate still stands.
        if ((image != null) && (file != null) && !file.equals("")) {
            File f = new File(file);
            // Makes the file world-readable so Muzei, a separate app, can open it through the file
            // Uri.
            f.setReadable(true, false);

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The view intent opens the photo's page using its 500px id.
            intent.setData(Uri.parse("http://500px.com/photo/" + String.valueOf(image.getIdPX())));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Set before publishing so the rotation check compares against this image.
            last = image;

            publishArtwork(new Artwork.Builder()
                    .imageUri(Uri.fromFile(f))
                    .title(image.getTitle())
                    .byline(image.getAuthor())
                    .viewIntent(intent)
                    .build());

            // Restarts the timed interval from the moment the image is published.
            scheduleRefresh(refresh);

            // Marks the image seen by its database id. The call is queued if MainService is not
            // connected.
            mainServiceConnection.setImageSeen(last.getId());
        }
    }
}
