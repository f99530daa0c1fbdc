/*
 * Keeps a local cache of wallpaper images from the 500px photo service and hands images to
 * listeners. A reference-counted singleton runs two HandlerThreads. The update thread prunes the
 * cache and pages through photo listings to add new image records. The download thread fetches the
 * files for records it picks, frees space and answers queued listeners. Broadcasts for network,
 * battery, screen, settings and a repeating alarm all end in updateAuto, which re-arms the alarm
 * and may start an update. The mutex guards the pending callbacks and the busy flags, the database
 * helper's lock guards database access, and the lastClear counter stops running work after a cache
 * clear.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;

import eu.chainfire.firepaper.fivehundredpx.api.API;
import eu.chainfire.firepaper.fivehundredpx.api.Photo;
import eu.chainfire.firepaper.fivehundredpx.api.Photo.Category;
import eu.chainfire.firepaper.fivehundredpx.api.Photos;
import eu.chainfire.firepaper.fivehundredpx.api.Photos.Feature;
import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Closeable: close() stops both threads, unregisters the receivers, cancels the alarm and drops
 * any held locks; releaseInstance() calls it once the last reference is released.
 */
public class ImageManager implements Closeable {
	////////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	private static final long MIN_UPDATE_AGE_MS = 60 * 60 * 1000L;			// minimum of 1 hour
	
	private static final long MS_HOUR = 60 * 60 * 1000L;					// 1 hour in milliseconds
	private static final long MS_DAY = MS_HOUR * 24L;						// 24 hours in milliseconds (1 day)
	private static final long MAX_HISTORY_AGE_MS = MS_DAY * 30L;			// 30 days back
	private static final long MAX_IMAGE_AGE_MS = MS_DAY * 30L;				// 30 days back
	/**
	 * URL rows older than one day are pruned in the six-hourly cleanse of the update runnable.
	 */
	public static final long MAX_URL_AGE_MS = MS_DAY;						// 1 day back
	private static final long MAX_CACHE_AGE_MS_DEFAULT = MS_DAY;			// 1 day back
	/**
	 * Replaces the one-day default when Settings.allow7Days allows it, in the constructor or later
	 * in updatePrefs.
	 */
	private static final long MAX_CACHE_AGE_MS_7DAYS = MS_DAY * 7L;		// when allowed to: 7 days back
	/**
	 * Base period for setUpdateAlarm; from KitKat on, the alarm falls in a window around this
	 * value instead of exactly at it.
	 */
	private static final long ALARM_TIME = MS_HOUR * 4L;					// 4 hours

	/**
	 * Sixty days in the past, so elapsedRealtime() minus this is always larger than every
	 * threshold it is checked against. Storing it in lastUpdate, lastCleanse or lastSpread makes
	 * the matching step due at once.
	 */
	private static final long LAST_INIT = -MS_DAY * 60L;
	/**
	 * With the update runnable's page size of 100, paging returns once start * 100 exceeds 1000,
	 * which is after page 10. No run reads more than 1000 listed photos.
	 */
	private static final long MAX_API_PHOTOS = 1000;
	
	////////////////////////////////////////////////////////////////////////////
	// PUBLIC STATIC SHARED-USE
	public static final int FLAG_USER_INITIATED = 1 << 0;
	public static final int FLAG_ROTATE_INITIATED = 1 << 1;
	public static final int FLAG_ALLOW_PINNED = 1 << 2;
	public static final int FLAG_FORCE = 1 << 3;
	/**
	 * Besides its own bit, this value carries the ROTATE and ALLOW_PINNED bits. haveFlag reports
	 * it only when all three bits are present.
	 */
	public static final int FLAG_FORCE_UNLESS_PINNED = (1 << 4) | FLAG_ROTATE_INITIATED | FLAG_ALLOW_PINNED;
	
	////////////////////////////////////////////////////////////////////////////
	// STATIC INSTANCE
	private static int referenceCount = 0;
	/**
	 * Built by the first getInstance call and cleared by releaseInstance when the reference count
	 * drops to zero.
	 */
	private static ImageManager instance = null;
	/**
	 * Incremented by getNextCallerID; the first id handed out is 1.
	 */
	private static int lastCallerID = 0;
	
	////////////////////////////////////////////////////////////////////////////
	// CACHE MODIFIERS - modifiable in settings and by donations
	private long AVERAGE_IMAGE_SIZE = (2 * 1024 * 1024);					// 2mb per image

	private long MIN_UPDATE_IMAGES = 6 * 4L;
	private long MAX_CACHE_IMAGES = 256L;
	
	/**
	 * Defaults: 256 images * 2 MB = 512 MB. updatePrefs recomputes this whenever the cache limits
	 * change.
	 */
	private long MAX_CACHE_SIZE = MAX_CACHE_IMAGES * AVERAGE_IMAGE_SIZE;
	/**
	 * Amount freed when the download runner reaches MAX_CACHE_SIZE. With the defaults it is
	 * max(512 / 16, 4 * 2) = 32 MB.
	 */
	private long FREE_CACHE_SIZE = Math.max(MAX_CACHE_SIZE / 16, 4 * AVERAGE_IMAGE_SIZE);

	private float PORTRAIT_BIAS = 0.5f;
	private float LANDSCAPE_BIAS = 1 - PORTRAIT_BIAS;						// 1 - portrait
	/**
	 * Math.round gives an int, so the halving truncates. Defaults: round(24 * 0.5) = 12, and 12 /
	 * 2 = 6 images below the wanted count before a refill starts.
	 */
	private long PORTRAIT_TRIGGER_UPDATE_IMAGES = Math.round(MIN_UPDATE_IMAGES * PORTRAIT_BIAS) / 2;
	private long LANDSCAPE_TRIGGER_UPDATE_IMAGES = Math.round(MIN_UPDATE_IMAGES * LANDSCAPE_BIAS) / 2;

	/**
	 * Cache expiry age used by deleteCached, and also the base of the spreading schedule in the
	 * update runnable.
	 */
	private long MAX_CACHE_AGE_MS = MAX_CACHE_AGE_MS_DEFAULT;
	
	////////////////////////////////////////////////////////////////////////////
	// OBJECTS AND STATE
	private volatile boolean done = false;
	private Context context = null;
	private ConnectivityManager connectivityManager = null;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager wifiManager = null;
	private WifiManager.WifiLock wifiLock = null;
	private AlarmManager alarmManager = null;
	/**
	 * Used only to format the alarm time for the log.
	 */
	private SimpleDateFormat sdfLog = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	private PendingIntent alarmUpdate = null;
	private SharedPreferences prefs = null;
	private Database.Helper dbHelper = null;
	/**
	 * These three hold SystemClock.elapsedRealtime() values for the last listing update, the last
	 * database cleanse and the last cache spread. They start at LAST_INIT so each step is due on
	 * the first pass.
	 */
	private long lastUpdate = LAST_INIT;
	private long lastCleanse = LAST_INIT;
	private long lastSpread = LAST_INIT;
	/**
	 * Generation counter, bumped when the "cache_cleared" preference arrives. Both runnables copy
	 * it at the start and stop or reschedule when it no longer matches.
	 */
	private volatile int lastClear = 1;
	
	private HandlerThread updateHandlerThread = null;
	private Handler updateHandler = null;
	private HandlerThread downloadHandlerThread = null;
	private Handler downloadHandler = null;
	
	/**
	 * Guards callbacks, isUpdating and isDownloading. The download runner takes the database lock
	 * before this mutex, the same order getNextImage uses.
	 */
	private Object mutex = new Object();
	/**
	 * The runnables set these flags while they run. updateForce() and download() read them under
	 * the mutex and skip posting another runnable while one is active.
	 */
	private volatile boolean isUpdating = false;
	private volatile boolean isDownloading = false;
	/**
	 * Listeners that could not be answered from disk yet. addCallback keeps at most one entry per
	 * callerID, and the download runner answers the oldest entry first.
	 */
	private List<OnImageListenerCallback> callbacks = new ArrayList<OnImageListenerCallback>();
	
	/**
	 * Defaults only; updatePrefs(null) in the constructor overwrites all four from preferences.
	 */
	private volatile boolean settingWifiOnly = true;
	private volatile boolean settingNSFW = false;
	private volatile Feature settingFeature = Feature.Popular;
	private volatile Category[] settingCategories = new Category[] {
			Category.Landscapes,
			Category.Nature
	};
		
	private IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateNetworkState();
		}
	};
	/**
	 * True only while a network is connected. When wifi-only is set, the network must also be
	 * Wi-Fi or Ethernet. Both runnables check it again between pages and between downloads.
	 */
	private volatile boolean networkOK = false;
	
	private IntentFilter powerStateFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	private BroadcastReceiver powerStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both extras default to -1 when missing, so a broadcast without a status counts as
			// not charging.
			final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			updatePowerState(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL, level);
		}
	};
	private volatile boolean powerCharging = false;
	/**
	 * 101 lies outside the battery level range, so the first battery broadcast always differs from
	 * the stored values and sets powerOK. Until then powerOK stays false.
	 */
	private volatile int powerLevel = 101;
	private volatile boolean powerOK = false;
	
	private IntentFilter screenStateFilter = new IntentFilter();
	private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateScreenState(intent.getAction().equals(Intent.ACTION_SCREEN_ON));
		}
	};
	private boolean screenOn = false;
		
	/**
	 * The broadcast names the preference key that changed, and updatePrefs reloads only the
	 * settings tied to that key.
	 */
	private IntentFilter settingsUpdateFilter = new IntentFilter("eu.chainfire.firepaper.fivehundredpx.PREFERENCES_UPDATED");
	private BroadcastReceiver settingsUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePrefs(intent.getStringExtra("eu.chainfire.firepaper.fivehundredpx.EXTRA_KEY"));
		}
	};
	
	public static interface OnImageListener {
		public void onImage(Database.Image image, String filename);
	}
	
	/**
	 * Pairs a listener with the Handler whose thread must run onImage. callerID lets addCallback
	 * spot repeat requests from the same caller.
	 */
	private class OnImageListenerCallback {
		public Handler handler = null;
		public OnImageListener listener = null;
		public int callerID = 0;
		
		public OnImageListenerCallback(Handler handler, OnImageListener listener, int callerID) {
			this.handler = handler;
			this.listener = listener;
			this.callerID = callerID;
		}
		
		public void callback(final Database.Image image, final String filename) {
			// A null handler or listener makes this a no-op, and the image is dropped silently.
			if ((handler != null) && (listener != null)) handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onImage(image, filename);
				}
			});
		}
	};
	
	/**
	 * Order matters here: the alarm manager, the handler threads and both locks must exist before
	 * updateNetworkState runs, because it calls updateAuto. updateAuto re-arms the alarm and may
	 * call updateForce, which acquires the locks and posts to updateHandler. Preferences load
	 * first so networkOK sees the wifi-only setting.
	 */
	private ImageManager(Context context) {
		this.context = context.getApplicationContext();

		// increase cache age if permitted
		if (Settings.allow7Days(context)) {
			MAX_CACHE_AGE_MS = MAX_CACHE_AGE_MS_7DAYS;
		}
		
		// setup alarm
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The same PendingIntent is used for setting and cancelling, so each setUpdateAlarm
		// replaces the previous alarm instead of adding one.
		alarmUpdate = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_ALARM_UPDATE), 0);
		context.registerReceiver(alarmReceiver, new IntentFilter(ACTION_ALARM_UPDATE));
		
		// database helper
		dbHelper = Database.Helper.getInstance(context);

		// setup handlers and threads
		updateHandlerThread = new HandlerThread("Firepaper Update Thread", 1);
		updateHandlerThread.start();
		updateHandler = new Handler(updateHandlerThread.getLooper());
		
		downloadHandlerThread = new HandlerThread("Firepaper Download Thread", 1);
		downloadHandlerThread.start();
		downloadHandler = new Handler(downloadHandlerThread.getLooper());
		
		// connectivity manager for network state
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// power manager for partial wakelock
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Firepaper");
		// Reference counted, so every acquire needs its own release. The runnables release once
		// per run, and close() releases in a loop until nothing is held.
		wakeLock.setReferenceCounted(true);
		
		// wifi manager for full wifi lock
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Firepaper");
		wifiLock.setReferenceCounted(true);
		
		// preferences
		prefs = ProcessHelper.getSharedPreferences(context);
		context.registerReceiver(settingsUpdateReceiver, settingsUpdateFilter);
		// A null key reloads every setting.
		updatePrefs(null);
		
		// network state
		updateNetworkState();
		context.registerReceiver(networkStateReceiver, networkStateFilter);
		
		// power state
		context.registerReceiver(powerStateReceiver, powerStateFilter);
		
		// screen state
		screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(screenStateReceiver, screenStateFilter);
		// Passing null reads the current screen state without calling updateAuto; the alarm was
		// already armed by updateNetworkState.
		updateScreenState(null);
		
		// schedule update alarm
		setUpdateAlarm();
	}
	
	/**
	 * Each call adds one reference, even when the instance already exists, and must be balanced by
	 * one releaseInstance call.
	 */
	public static ImageManager getInstance(Context context) {
		if (instance == null) {
			instance = new ImageManager(context.getApplicationContext());
		}
		referenceCount++;
		return instance;
	}
	
	/**
	 * When the count reaches zero, or would drop below it, the instance is closed and forgotten,
	 * so the next getInstance builds a fresh one.
	 */
	public void releaseInstance() {
		referenceCount--;
		if (referenceCount <= 0) {
			referenceCount = 0;
			close();
			context = null;
			instance = null;
		}
	}
	
	/**
	 * Gives each listener owner a distinct id, so addCallback can merge its repeat requests.
	 */
	public static int getNextCallerID() {
		lastCallerID++;
		return lastCallerID;
	}
	
	/**
	 * Returns false for a null context, which treats it as portrait.
	 */
	public static boolean isLandscape(Context context) {
		return (context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Returns 0 for a null photo; otherwise the bit flags from Database.Image, which the update
	 * runnable tests with ACCEPTABLE_PORTRAIT and ACCEPTABLE_LANDSCAPE.
	 */
	private static int isResolutionAcceptable(Photo photo) {
		return (photo == null ? 0 : Database.Image.isResolutionAcceptable(photo.getWidth(), photo.getHeight()));
	}
	
	@SuppressLint("NewApi")
	@Override
	public void close() {
		// The done flag makes a second close, for example from finalize, return at once. It also
		// stops the later posting of runnables in updateForce and download.
		if (done) return;
		done = true;
		
		cancelUpdateAlarm();
		context.unregisterReceiver(alarmReceiver);

		// Handlers are dropped before their threads quit. On API 18 and later quitSafely lets
		// messages that are already due finish; before that, quit discards every pending message.
		downloadHandler = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			downloadHandlerThread.quitSafely();
		} else {
			downloadHandlerThread.quit();
		}
		
		updateHandler = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			updateHandlerThread.quitSafely();
		} else {
			updateHandlerThread.quit();
		}
		
		// unregisterReceiver throws if a receiver is not registered, so each call is wrapped and
		// close can still go on to release the locks.
		try { context.unregisterReceiver(settingsUpdateReceiver); } catch (Exception e) { }
		
		try { context.unregisterReceiver(screenStateReceiver); } catch (Exception e) { }
		
		try { context.unregisterReceiver(powerStateReceiver); } catch (Exception e) { }
		
		try { context.unregisterReceiver(networkStateReceiver); } catch (Exception e) { }
		
		while (wifiLock.isHeld()) wifiLock.release();
		while (wakeLock.isHeld()) wakeLock.release();
	}

	/**
	 * A fallback for an instance that is garbage collected without being closed.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * The current landscape, current portrait and both pinned ids. Selection and the size
	 * spreading leave these images alone. Unset current slots read as -1.
	 */
	private long[] getCurrentIDs() {
		return new long[] {
				getCurrentID(true),
				getCurrentID(false),
				getCurrentPinnedID(true),
				getCurrentPinnedID(false)
		};
	}
	
	private long getCurrentPinnedID(boolean landscape) {
		return Settings.getPinnedImageId(context, landscape);
	}
	
	private long getCurrentID(boolean landscape) {
		return getCurrentID(landscape, false, 0);
	}
	
	/**
	 * With onlyIfValid, refresh decides whether the stored current image is still usable. Above 1,
	 * it is a period in seconds. Below 0, the image is never reused. A value of 0 or 1 keeps it.
	 */
	private long getCurrentID(boolean landscape, boolean onlyIfValid, int refresh) {
		String prefID;
		String prefTime;
		if (landscape) {
			prefID = "last_landscape_id";
			prefTime = "last_landscape_time";
		} else {
			prefID = "last_portrait_id";
			prefTime = "last_portrait_time";
		}
		
		long id = prefs.getLong(prefID, -1);
		
		// An unset id stays -1 whatever refresh is.
		if (onlyIfValid && (id > -1)) {
			if (refresh > 1) {
				long time = prefs.getLong(prefTime, -1);
				if (time > -1) {
					long age = System.currentTimeMillis() - time;
					// Three seconds are taken off the period. Example: refresh 60 gives 57000 ms.
					// If the image was marked seen 60000 ms ago, then 60000 >= 57000, so both keys
					// reset to -1 and a new image is chosen. A stored time of -1 means not yet
					// seen, and the image is kept.
					long cmp = (refresh - 3) * 1000;
					Logger.d("[NEXT] %d vs %d ms", age, cmp);
					if (age >= cmp) {
						id = -1;
						prefs.edit()
								.putLong(prefID, -1)
								.putLong(prefTime, -1)
								.commit();
					}
				}
			} else if (refresh < 0) {
				// Unlike the timed case, preferences are left as they are; only this call ignores
				// the current id.
				id = -1;
			}
		}
		
		return id;
	}
	
	/**
	 * Starts the refresh countdown used by getCurrentID. An image that fits both orientations can
	 * match both slots and get both times stamped.
	 */
	public void setImageSeen(long id) {
		if (prefs.getLong("last_landscape_id", -1) == id) {
			prefs.edit()
					.putLong("last_landscape_time", System.currentTimeMillis())
					.commit();
		}
		if (prefs.getLong("last_portrait_id", -1) == id) {
			prefs.edit()
					.putLong("last_portrait_time", System.currentTimeMillis())
					.commit();
		}
	}
	
	/**
	 * An image fitting both orientations becomes current for both. The seen time is reset to -1,
	 * so the refresh period only starts once setImageSeen is called.
	 */
	private void setCurrentID(Database.Image image) {
		SharedPreferences.Editor edit = prefs.edit();
		if (image.isLandscape()) {
			edit.putLong("last_landscape_id", image.getId());
			edit.putLong("last_landscape_time", -1);
		}
		if (image.isPortrait()) {
			edit.putLong("last_portrait_id", image.getId());
			edit.putLong("last_portrait_time", -1);
		}
		edit.commit();
		
		dbHelper.acquireLock();
		try {
			image.setSeenCount(image.getSeenCount() + 1);
			image.saveToDatabase(dbHelper);
			
			// The old history row for the same 500px id is deleted first, so the history holds one
			// row per photo, stamped with its latest showing.
			Database.History.deleteByIdPX(dbHelper, image.getIdPX());
			
			Database.History history = new Database.History();
			history.loadFromImage(image);
			history.setAddedMS(System.currentTimeMillis());
			history.saveToDatabase(dbHelper);
		} finally {
			dbHelper.releaseLock();
		}
	}
	
	/**
	 * If the callerID is already queued, the new handler and listener are ignored, and the first
	 * registration is the one answered.
	 */
	private void addCallback(Handler handler, OnImageListener listener, int callerID) {
		synchronized(mutex) {
			boolean found = false;
			for (OnImageListenerCallback c : callbacks) {
				if (c.callerID == callerID) {
					found = true;
					break;
				}
			}
			if (!found) {
				callbacks.add(new OnImageListenerCallback(handler, listener, callerID));
			}
		}
	}
	
	/**
	 * Requires every bit of flag, not just one. Example: flags 0b0110 (ROTATE and PINNED) do not
	 * match FLAG_FORCE_UNLESS_PINNED, because bit 4 is missing.
	 */
	private boolean haveFlag(int flags, int flag) {
		return ((flags & flag) == flag);
	}
	
	/**
	 * Returns false when an existing image was handed back or nothing was done. Returns true when
	 * it picked a new image or queued the request for the download runner. Requests arrive on
	 * several threads at once, and two passive ones must not each pick a new image.
	 */
	public synchronized boolean getNextImage(Handler handler, OnImageListener listener, int flags, int refresh, int callerID) {
		boolean rv = false;

		// Builds a comma-separated list of flag names for the log only. The composite flag also
		// matches ROTATE and PINNED, so it logs as "ROTATE,PINNED,FORCE!PINNED".
		String fDebug = null;
		if (haveFlag(flags, FLAG_USER_INITIATED)) {
			fDebug = (fDebug != null ? fDebug + "," : "") + "USER";
		}
		if (haveFlag(flags, FLAG_ROTATE_INITIATED)) {
			fDebug = (fDebug != null ? fDebug + "," : "") + "ROTATE";
		}
		if (haveFlag(flags, FLAG_ALLOW_PINNED)) {
			fDebug = (fDebug != null ? fDebug + "," : "") + "PINNED";
		}
		if (haveFlag(flags, FLAG_FORCE)) {
			fDebug = (fDebug != null ? fDebug + "," : "") + "FORCE";
		}
		if (haveFlag(flags, FLAG_FORCE_UNLESS_PINNED)) {
			fDebug = (fDebug != null ? fDebug + "," : "") + "FORCE!PINNED";
		}
		Logger.d("[NEXT] [%s]", fDebug);
		
		if (done) {
			Logger.d("[NEXT] After done!");
		} else if (handler != null && listener != null) {
			// Images are chosen for the orientation the device has at the moment of the request.
			boolean orientLandscape = isLandscape(context);

			if (haveFlag(flags, FLAG_ALLOW_PINNED)) {
				// A passive request gets the pinned image if its file exists. A user or forced
				// request removes the pin for this orientation and then goes on to pick a new
				// image.
				if (!haveFlag(flags, FLAG_USER_INITIATED) && !haveFlag(flags, FLAG_FORCE)) {
					dbHelper.acquireLock();
					
					try {
						Database.Image image = Settings.getPinnedImage(context, dbHelper, orientLandscape);
						if (image != null) {
							if (new File(Database.Image.getFilename(context, image)).exists()) {
								Logger.d("[NEXT] ReturnPinned [%d]", image.getIdPX());
								new OnImageListenerCallback(handler, listener, callerID).callback(image, Database.Image.getFilename(context, image));
								updateAuto();
								download();
								// The return inside try still runs the finally block, which
								// releases the database lock. The caller gets false although an
								// image was delivered.
								return false;
							} else {
								Logger.d("[NEXT] ReturnPinned [%d] - file not found", image.getId());
							}
						} else {
							// Only reached when all three bits of the composite flag are set, so
							// subtracting it removes exactly them. Example: 0b10110 (22) becomes
							// 0, and then FORCE makes it 8.
							if (haveFlag(flags, FLAG_FORCE_UNLESS_PINNED)) {
								// determine new, sane set of flags
								flags -= FLAG_FORCE_UNLESS_PINNED;
								flags |= FLAG_FORCE;
							}
						}
					} finally {
						dbHelper.releaseLock();
					}
				} else {
					// Clearing the pin means the next passive request will not return to the
					// pinned image.
					Logger.d("[NEXT] ClearPinned");
					Settings.clearPinnedImage(context, orientLandscape);
				}
			}
			
			// Only passive requests may get the current image again; user, forced and rotate
			// requests always move on.
			if (!haveFlag(flags, FLAG_FORCE) && !haveFlag(flags, FLAG_USER_INITIATED) && !haveFlag(flags, FLAG_ROTATE_INITIATED)) {
				long id = getCurrentID(orientLandscape, true, refresh);
				if (id != -1) {
					dbHelper.acquireLock();
					try {
						Database.Image image = Database.Image.getById(dbHelper, id, null);
						
						// The stored image is reused only when it fits the current orientation and
						// its file is still on disk. Otherwise the code falls through to pick a
						// new one.
						if (
								image != null && (
								((image.isPortrait() && !orientLandscape) || (image.isLandscape() && orientLandscape)) &&
								(new File(Database.Image.getFilename(context, image)).exists())
						)) {
							Logger.d("[NEXT] Returning old image");
							new OnImageListenerCallback(handler, listener, callerID).callback(image, Database.Image.getFilename(context, image));
							updateAuto();
							download();
							return false;
						}
					} finally {
						dbHelper.releaseLock();
					}
				}
			}
			
			dbHelper.acquireLock();
			try {
				Logger.d("[NEXT] Find next image");
				
				// Current and pinned ids are excluded. Only the active orientation is required.
				// NSFW images are filtered out unless the setting allows them. Only the first
				// entry of the result is used.
				List<Database.Image> images = Database.Image.getList(
						dbHelper,
						getCurrentIDs(),
						(!orientLandscape ? (Boolean)true : null),
						(orientLandscape ? (Boolean)true : null),
						1L,
						null, null, null,
						(settingNSFW ? null : (Boolean)false),
						MIN_UPDATE_IMAGES);
				
				if (images.size() > 0) {
					setCurrentID(images.get(0));
					new OnImageListenerCallback(handler, listener, callerID).callback(images.get(0), Database.Image.getFilename(context, images.get(0)));
					updateAuto();
				} else {
					// Nothing suitable is on disk, so the caller is queued for the download runner
					// and a listing update is forced to find more photos.
					addCallback(handler, listener, callerID);
					updateForce();
				}
				
				// Called on both paths, so a successful pick still keeps the cache topped up.
				download();
			} finally {
				dbHelper.releaseLock();
			}
			
			// Reached for a new pick or a queued request; the early returns above give false.
			rv = true;
		}
		
		return rv;
	}
	
	private void updateNetworkState() {
		final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// With wifi-only set, mobile data does not count as a usable network; Wi-Fi and Ethernet
		// both do.
		networkOK = (info != null && info.isConnected() && (!settingWifiOnly || (info.getType() == ConnectivityManager.TYPE_WIFI) || (info.getType() == ConnectivityManager.TYPE_ETHERNET)));
		
		updateAuto();
	}
	
	private void updatePowerState(boolean charging, int level) {
		if (charging != powerCharging || level != powerLevel) {
			powerCharging = charging;
			powerLevel = level;
			// Recomputed only on change. Example: not charging at level 24 gives false; at level
			// 25 it gives true; charging gives true at any level.
			powerOK = powerCharging || powerLevel >= 25;
		}
		
		updateAuto();
	}
	
	private void updateScreenState(Boolean isOn) {
		boolean doUpdate = true;
		if (isOn == null) {
			// The initial call from the constructor lands here and reads the screen state once
			// without triggering an update.
			isOn = powerManager.isScreenOn();
			doUpdate = false;
		}
		
		screenOn = isOn;
		
		if (doUpdate) updateAuto();
	}

	private void updateAuto() {
		// Re-arming on every call pushes the next alarm to about ALARM_TIME after the latest state
		// change, and each alarm re-arms itself the same way.
		cancelUpdateAlarm();
		setUpdateAlarm();
			
		Logger.d("updateAuto powerOK[%d] networkOK[%d] screenOn[%d] timeDiff[%d:%d]", powerOK ? 1 : 0, networkOK ? 1 : 0, screenOn ? 1 : 0, SystemClock.elapsedRealtime() - lastUpdate, MIN_UPDATE_AGE_MS);
		// An update needs power, network and more than an hour since the last one. Both screen
		// branches use the same one-hour limit, so the screen state does not change the result.
		if (
				powerOK && networkOK && (
						(!screenOn && (SystemClock.elapsedRealtime() - lastUpdate) > MIN_UPDATE_AGE_MS) ||
						(screenOn && (SystemClock.elapsedRealtime() - lastUpdate) > MIN_UPDATE_AGE_MS)
				)
		) {
			updateForce();
		}
	}
	
	/**
	 * Callers include getNextImage, updateAuto and updateFuture.
	 */
	private void updateForce() {
		if (done) return;
		
		Logger.d("updateForce");
		synchronized(mutex) {
			if (!isUpdating) {
				try {
					// The wake lock times out after five minutes even if it is never released.
					// Failures to acquire either lock are ignored, and the update is posted
					// anyway.
					wakeLock.acquire(5 * 60 * 1000L);
				} catch (Exception e) { }
				try {
					wifiLock.acquire();
				} catch (Exception e) { }
				// updateRunnable's finally releases one count of each lock, matching this single
				// acquire.
				updateHandler.post(updateRunnable);
			}
		}
	}
	
	private void updateFuture() {
		// Used when a cache clear interrupted work, so a new update starts five seconds later
		// under the new lastClear value.
		updateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateForce();
			}
		}, 5 * 1000L);
	}
	
	private void updatePrefs(String key) {
		// Each block runs when key is null (full reload) or names its own preference, so one
		// broadcast updates only the settings tied to it.
		if (key == null || key.equals("feature")) {
			// feature
			String s = prefs.getString("feature", "popular");
			for (Feature f : new Feature[] {
					Feature.Popular,
					Feature.Upcoming,
					Feature.Editors,
					Feature.FreshToday,
					Feature.FreshYesterday,
					Feature.FreshWeek
			}) {
				// A stored string that matches no listed feature leaves the previous feature in
				// place.
				if (s.equals(f.toString())) {
					settingFeature = f;
					break;
				}
			}
		}
		
		if (key == null || key.equals("categories")) {
			// categories
			Set<String> set = prefs.getStringSet("categories", Settings.PREF_CATEGORIES_DEFAULT);
			// Unknown strings are dropped. An empty result leaves settingCategories empty, and the
			// update then requests pages without a category filter.
			String[] arr = set.toArray(new String[set.size()]);
			ArrayList<Category> categories = new ArrayList<Category>(); 
			for (String s : arr) {
				for (Category c : new Category[] {
						Category.Abstract,
						Category.Animals,
						Category.BlackAndWhite,
						Category.Celebrities,
						Category.CityAndArchitecture,
						Category.Commercial,
						Category.Concert,
						Category.Family,
						Category.Fashion,
						Category.Film,
						Category.FineArt,
						Category.Food,
						Category.Journalism,
						Category.Landscapes,
						Category.Macro,
						Category.Nature,
						Category.Nude,
						Category.People,
						Category.PerformingArts,
						Category.Sport,
						Category.StillLife,
						Category.Street,
						Category.Transportation,
						Category.Travel,
						Category.Underwater,
						Category.UrbanExploration,
						Category.Wedding
				}) {
					if (s.equals(c.toString())) {
						categories.add(c);
					}
				}
			}
			settingCategories = categories.toArray(new Category[categories.size()]);
		}
		
		if (key == null || key.equals("wifi_only")) {
			// wifi only
			settingWifiOnly = prefs.getBoolean("wifi_only", true);
			// Only on a live change; the constructor calls updateNetworkState itself after this.
			if (key != null) updateNetworkState();
		}

		if (key == null || key.equals("nsfw")) {
			// NSFW
			settingNSFW = prefs.getBoolean("nsfw", false);
		}

		// Resetting lastUpdate lets the next updateAuto start at once. The counter bump makes
		// running loops stop and reschedule.
		if ((key != null) && (key.equals("cache_cleared"))) {
			lastUpdate = LAST_INIT;
			lastClear++;
		}
		
		// Can only switch to seven days; nothing here lowers the age back to one day.
		if (key == null || key.equals("donated") || key.equals("500px_7days")) {
			// 7-day cache allowed?
			if (Settings.allow7Days(context)) {
				Logger.d("Setting MAX_CACHE_AGE_MS to 7 days");
				MAX_CACHE_AGE_MS = MAX_CACHE_AGE_MS_7DAYS;
			}
		}
		
		if (key == null || key.equals("cache_min") || key.equals("cache_max")) {
			// cache
			MIN_UPDATE_IMAGES = Settings.cacheMin(prefs.getFloat("cache_min", Settings.PREF_CACHE_MIN_DEFAULT));
			// The cache maximum is never below the refill minimum. Example: min 24 and max 256
			// give 256 images, 512 MB and 32 MB to free.
			MAX_CACHE_IMAGES = Math.max(MIN_UPDATE_IMAGES, Settings.cacheMax(prefs.getFloat("cache_max", Settings.PREF_CACHE_MAX_DEFAULT)));
			MAX_CACHE_SIZE = MAX_CACHE_IMAGES * AVERAGE_IMAGE_SIZE;
			FREE_CACHE_SIZE = Math.max(MAX_CACHE_SIZE / 16, 4 * AVERAGE_IMAGE_SIZE);
		}
		
		if (key == null || key.equals("bias_portrait") || key.equals("cache_min")) {
			// biasing
			PORTRAIT_BIAS = (Settings.isTV(context) ? 0.0f : Math.max(0.1f, Math.min(0.9f, prefs.getFloat("bias_portrait", Settings.PREF_BIAS_PORTRAIT_DEFAULT))));
			// On TV the portrait bias is 0, so all wanted images are landscape. Elsewhere it is
			// clamped to 0.1 to 0.9. Example: bias 0.3 with min 24 gives triggers round(7.2) / 2 =
			// 3 and round(16.8) / 2 = 8.
			LANDSCAPE_BIAS = 1 - PORTRAIT_BIAS;
			// This follows the cache block, so triggers use the new MIN_UPDATE_IMAGES.
			PORTRAIT_TRIGGER_UPDATE_IMAGES = Math.round(MIN_UPDATE_IMAGES * PORTRAIT_BIAS) / 2;
			LANDSCAPE_TRIGGER_UPDATE_IMAGES = Math.round(MIN_UPDATE_IMAGES * LANDSCAPE_BIAS) / 2;
		}
	}
	
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			// Taken before try, so the finally block can tell whether a cache clear happened
			// during this run.
			final int startLastClear = lastClear;
			try {
				if (done) return;
				
				final Context c = context;
				if (c == null) return;
				
				synchronized(mutex) {
					isUpdating = true;
				}
				
				dbHelper.acquireLock();
				try {
					// Expires cached files by MAX_CACHE_AGE_MS on every run.
					Database.Image.deleteCached(c, dbHelper, MAX_CACHE_AGE_MS);
				} finally {
					dbHelper.releaseLock();
				}
				
				// Every six hours of uptime, image rows and history older than 30 days and URL
				// rows older than a day are removed.
				if (SystemClock.elapsedRealtime() > lastCleanse + (MS_HOUR * 6L)) {
					dbHelper.acquireLock();
					try {
						// Each deletion has its own try, so a failure in one still lets the others
						// run.
						try { Database.Image.deleteOld(context, dbHelper, MAX_IMAGE_AGE_MS); } catch (Exception e) { }
						try { Database.History.deleteOld(context, dbHelper, MAX_HISTORY_AGE_MS); } catch (Exception e) { }
						try { Database.ImageUrl.deleteOld(context, dbHelper, MAX_URL_AGE_MS); } catch (Exception e) { }
					} finally {
						dbHelper.releaseLock();
					}
					lastCleanse = SystemClock.elapsedRealtime();
				}
				
				// Spreading runs once per fourteenth of the cache age: about 1.7 hours for a
				// one-day cache, 12 hours for seven days.
				if (SystemClock.elapsedRealtime() > lastSpread + (MAX_CACHE_AGE_MS / 14L)) {
					dbHelper.acquireLock();
					try {
						// The loop walks age thresholds of 6/7 down to 1/7 of MAX_CACHE_AGE_MS;
						// the lower bound segment / 2 stops it before zero, so there are six
						// passes.
						final long segment = MAX_CACHE_AGE_MS / 7L;
						for (long age = MAX_CACHE_AGE_MS - segment; age >= segment / 2L; age -= segment) {
							// Budget per orientation for images matching this age, shrinking as
							// age grows; hours are truncated. One-day cache, 512 MB: at about
							// 20.57 h it is (1 - 20 / 24) * 512 / 2 = about 42.7 MB; at about 3.43
							// h it is (1 - 3 / 24) * 512 / 2 = 224 MB.
							int max = (int)((((1.0f - ((float)(age / MS_HOUR) / (float)(MAX_CACHE_AGE_MS / MS_HOUR))) * MAX_CACHE_SIZE) / 2.0f));
							if (age == 0) age = 2;

							final long[] currentIDs = getCurrentIDs();
							
							long size, usedSize;
							List<Database.Image> images;
							
							size = 0;
							// Portrait images, most recently downloaded first; a non-null age
							// argument is used for this threshold here.
							images = Database.Image.getList(dbHelper, null, true, null, age, null, null, null, null, 0L, "downloaded DESC");
							for (Database.Image i : images) size += i.getFileSize();
							usedSize = size;
							for (Database.Image i : images) {
								boolean match = false;
								for (long id : currentIDs) {
									if (id == i.getId()) {
										match = true;
										break;
									}
								}
								if (match) continue;

								// Deletion runs from the front of the list while the total exceeds
								// the budget, skipping current and pinned ids, and stops at the
								// first remaining image once under budget.
								if (usedSize > max) {
									usedSize -= i.getFileSize();
									Database.Image.deleteCachedImage(context, dbHelper, i, true);
								} else break;
							}
							long finalPortraitSize = usedSize;
							long fullPortraitSize = size;
														
							size = 0;
							// The same pass for landscape images, with the same budget.
							images = Database.Image.getList(dbHelper, null, null, true, age, null, null, null, null, 0L, "downloaded DESC");
							for (Database.Image i : images) size += i.getFileSize();
							usedSize = size;
							for (Database.Image i : images) {
								boolean match = false;
								for (long id : currentIDs) {
									if (id == i.getId()) {
										match = true;
										break;
									}
								}
								if (match) continue;
								
								if (usedSize > max) {
									usedSize -= i.getFileSize();
									Database.Image.deleteCachedImage(context, dbHelper, i, true);
								} else break;
							}
							long finalLandscapeSize = usedSize;
							long fullLandscapeSize = size;
														
							size = 0;
							// Images that fit both orientations get twice the budget, since they
							// can serve either one.
							images = Database.Image.getList(dbHelper, null, true, true, age, null, null, null, null, 0L, "downloaded DESC");
							for (Database.Image i : images) size += i.getFileSize();
							usedSize = size;
							for (Database.Image i : images) {
								boolean match = false;
								for (long id : currentIDs) {
									if (id == i.getId()) {
										match = true;
										break;
									}
								}
								if (match) continue;
								
								if (usedSize > max * 2) {
									usedSize -= i.getFileSize();
									Database.Image.deleteCachedImage(context, dbHelper, i, true);
								} else break;
							}
							long finalBothSize = usedSize;
							long fullBothSize = size;
														
							Logger.d("age[%d] max[%d] portrait[%d]-->[%d] landscape[%d]-->[%d] both[%d]-->[%d]",
									age / MS_HOUR, (max / (1024 * 1024)),
									fullPortraitSize / (1024 * 1024), finalPortraitSize / (1024 * 1024),
									fullLandscapeSize / (1024 * 1024), finalLandscapeSize / (1024 * 1024),
									fullBothSize / (1024 * 1024), finalBothSize / (1024 * 1024));
						}
					} finally {
						dbHelper.releaseLock();
					}
					lastSpread = SystemClock.elapsedRealtime();
				}
				
				// Normally the wanted counts split MIN_UPDATE_IMAGES by bias. While charging with
				// wifi-only set, they split the whole MAX_CACHE_IMAGES instead. Defaults: 12 each,
				// or 128 each.
				final boolean powerMode = powerCharging;
				long wantPortrait = Math.round(MIN_UPDATE_IMAGES * PORTRAIT_BIAS);
				long wantLandscape = Math.round(MIN_UPDATE_IMAGES * LANDSCAPE_BIAS);
				if (powerMode && settingWifiOnly) {
					wantPortrait = Math.round(MAX_CACHE_IMAGES * PORTRAIT_BIAS);
					wantLandscape = Math.round(MAX_CACHE_IMAGES * LANDSCAPE_BIAS);
				}
				// Refill threshold. Defaults: 12 - 6 = 6; charging with wifi-only: 128 - 6 = 122.
				long triggerPortrait = wantPortrait - PORTRAIT_TRIGGER_UPDATE_IMAGES;
				long triggerLandscape = wantLandscape - LANDSCAPE_TRIGGER_UPDATE_IMAGES;
				
				// On TV the portrait count can never be at or below -1, so portrait shortage never
				// triggers an update.
				if (Settings.isTV(context)) {
					triggerPortrait = -1;
					wantPortrait = 0;
				}
				
				long countPortrait = 0;
				long countLandscape = 0;
				dbHelper.acquireLock();
				try {
					long[] currentIDs = getCurrentIDs();
					// Counts leave out current and pinned images, so what is on screen does not
					// count as spare stock.
					countPortrait = Database.Image.getListCount(dbHelper, currentIDs, true, null, null, false, null, null, (settingNSFW ? null : (Boolean)false));
					countLandscape = Database.Image.getListCount(dbHelper, currentIDs, null, true, null, false, null, null, (settingNSFW ? null : (Boolean)false));
				} finally {
					dbHelper.releaseLock();
				}
				
				
				Logger.d("UPDATE portrait:%d[%d:%d] landscape:%d[%d:%d]", countPortrait, triggerPortrait, wantPortrait, countLandscape, triggerLandscape, wantLandscape);
				
				// Listings are fetched when either orientation is at or below its threshold, or
				// whenever charging, regardless of counts.
				if (
						networkOK &&																	// must have network
						((countPortrait <= triggerPortrait) || (countLandscape <= triggerLandscape) || powerMode)		// need new images or must update while charging
				) {
					// Stamped before fetching, so a failed run still waits the hour in updateAuto,
					// unless an abort below resets it.
					lastUpdate = SystemClock.elapsedRealtime();
					
					API api = new API();
					
					int start = 1;
					int pageSize = 100;
					boolean stop = false;
					
					// for every page of 500px results...
					while (!stop && startLastClear == lastClear) {
						Photos.Builder pb = new Photos.Builder();
						// The listed sizes include 2048, 5, 4 and 2, which downloadImage later
						// fetches.
						pb.feature(settingFeature).imageSizes(new int[] { 1, 2, 3, 4, 5, 2048 }).resultsPerPage(pageSize).page(start);
						if (settingCategories != null && settingCategories.length > 0) pb.only(settingCategories);
						Photos photos = api.getPhotos(pb);
						// A null result ends the run through the return below; the finally block
						// still starts downloads and releases the locks.
						Logger.d("UPDATE %d results", (photos == null ? -1 : photos.getPhotos().size()));
						
						// nothing found, abort
						if (photos == null) return; 
						
						// check image selected with current filter criteria
						for (Photo photo : photos.getPhotos()) {
							// Photos whose resolution fits neither orientation are skipped without
							// a database record.
							int acceptable = isResolutionAcceptable(photo);
							
							// resolution mismatch? skip
							if (acceptable == Database.Image.ACCEPTABLE_NO) continue;
							
							// grab image from database
							Database.Image image = null;
							dbHelper.acquireLock();
							try {
								// The lookup is by the 500px photo id, not by the local row id.
								image = Database.Image.getByIdPX(dbHelper, photo.getId(), null);
							} finally {
								dbHelper.releaseLock();
							}
							
							// A photo already in the database ends the whole paging loop, not just
							// this page. Special image ids are exempt: they neither stop the loop
							// nor get a new record.
							if (image != null && !Settings.isSpecialImageId(context, image.getId())) {
								// abort/stop once we've found an image that's in our database
								Logger.d("IMAGE %d FOUND - ABORT LOOP", photo.getId());
								stop = true;
								break;
							}

							// create new image record in database if not found
							if (image == null) {
								// New records take their orientation flags from the acceptability
								// bits, so one photo can be portrait, landscape or both.
								image = new Database.Image();
								image.setIdPX(photo.getId());
								image.setWidth(photo.getWidth());
								image.setHeight(photo.getHeight());
								image.setPortrait((acceptable & Database.Image.ACCEPTABLE_PORTRAIT) > 0);
								image.setLandscape((acceptable & Database.Image.ACCEPTABLE_LANDSCAPE) > 0);
								image.setAddedMS(System.currentTimeMillis());
								image.setTitle(photo.getName());
								image.setAuthor(photo.getUser().getFullname());
								image.setNSFW(photo.isNsfw());
								
								dbHelper.acquireLock();
								try {
									image.saveToDatabase(dbHelper);
								} finally {
									dbHelper.releaseLock();
								}
								
								// The photo's image URLs are stored for getImageUrl to read later.
								URLManager.saveFromPhoto(context, photo);
								
								if (acceptable != Database.Image.ACCEPTABLE_NO) download();
								
								// The list of returned sizes is built for the log line only.
								String imgs = "";
								for (Photo.Image i : photo.getImages()) {
									if (imgs.length() > 0) imgs += ",";
									imgs += String.valueOf(i.getSize());
								}
								Logger.d("%4d*%4d portrait:%d landscape:%d nsfw:%d [%s]", photo.getWidth(), photo.getHeight(), (acceptable & Database.Image.ACCEPTABLE_PORTRAIT), (acceptable & Database.Image.ACCEPTABLE_LANDSCAPE), (photo.isNsfw() ? 1 : 0), imgs);
							}
						}
						
						// move on to next page of 500px results (if any)
						start++;
						// Paging ends after the last page or past MAX_API_PHOTOS. Example: with 3
						// total pages, start becomes 4 after page 3, and the run returns.
						if (start > photos.getTotalPages() || start * pageSize > MAX_API_PHOTOS) return;
						
						// Losing the network resets lastUpdate so the next updateAuto with network
						// back can retry at once.
						if (!networkOK) {
							lastUpdate = LAST_INIT;
							break;
						}
						
						// A run started in charging mode stops once charging ends, again leaving
						// lastUpdate ready for a retry.
						if (powerMode && !powerCharging) {
							lastUpdate = LAST_INIT;
							break;
						}
					}
				}
				
			} finally {
				// Without a cache clear the new records go to the download runner; after a clear a
				// new update is scheduled instead.
				if (startLastClear == lastClear) download();
				else updateFuture();
				
				synchronized(mutex) {
					isUpdating = false;
				}
				
				// Releases the one count taken in updateForce. A timed-out wake lock is no longer
				// held and is skipped.
				if (wifiLock.isHeld()) wifiLock.release();
				if (wakeLock.isHeld()) wakeLock.release();
			}
		}
		
	};
	
	/**
	 * Same pattern as updateForce: both locks are taken, and downloadRunnable is posted unless a
	 * download run is already active.
	 */
	private void download() {
		if (done) return;
		
		synchronized(mutex) {
			if (!isDownloading) {
				try {
					wakeLock.acquire(5 * 60 * 1000L);
				} catch (Exception e) { }
				try {
					wifiLock.acquire();
				} catch (Exception e) { }
				downloadHandler.post(downloadRunnable);
			}
		}
	}
	
	/**
	 * The stored URL is taken as it is for sizes 1 to 4. Larger sizes, such as 5 and 2048, are
	 * kept only when Database.isSize confirms the URL matches; otherwise null is returned.
	 */
	private static String getImageUrl(Context context, API api, Database.Image image, int size) {
		String url = URLManager.getUrl(context, image.getIdPX(), size);
		if (url != null && ((size >= 1 && size <= 4) || Database.isSize(url, size))) {
			Logger.d("getPhoto(%d)-->%s", image.getIdPX(), url);
		} else {
			Logger.d("getPhoto(%d)-->null(%s)", image.getIdPX(), url);
			url = null;
		}
		return url;
	}
	
	/**
	 * Returns null when there is no usable URL or the fetch fails.
	 */
	private static byte[] getImage(Context context, API api, Database.Image image, int size) {
		String url = getImageUrl(context, api, image, size);
		Logger.d("getImageUrl(%d, %d)-->%s", image.getIdPX(), size, url);
		if (url != null) {
			byte[] img = API.getBinaryUrl(url);
			if (img != null) {
				return img;
			}
		}
		return null;
	}
	
	/**
	 * Returns true when full-size bytes were fetched and written. The thumbnail is optional.
	 */
	public static boolean downloadImage(Context context, API api, Database.Image image) {
		boolean ok = false;
		
		Logger.d("download: %d", image.getIdPX());
		
		byte[] tmp = null;
		byte[] tmpFull = null;
		byte[] tmpThumb = null;
		String fn = null;
		String fnThumb = null;
		
		// The full image is tried at size 2048, then 5, then 4; with none of them there is no
		// download.
		tmpFull = getImage(context, api, image, 2048);
		if (tmpFull == null) tmpFull = getImage(context, api, image, 5);
		if (tmpFull == null) tmpFull = getImage(context, api, image, 4);
		if (tmpFull != null) {
			// A missing thumbnail does not fail the download; its file is simply not written.
			tmpThumb = getImage(context, api, image, 2);
			fn = Database.Image.getFilename(context, image);
			fnThumb = Database.Image.getFilenameThumb(context, image);
			try {
				FileOutputStream os;
				
				os = new FileOutputStream(fn, false);
				try {
					os.write(tmpFull);
				} finally {
					os.close();
				}
				// tmp is set only after the full file is written, so the catch below can tell
				// whether the full write succeeded.
				tmp = tmpFull;
				
				if (tmpThumb != null) {
					os = new FileOutputStream(fnThumb, false);
					try {
						os.write(tmpThumb);
					} finally {
						os.close();
					}
				}
			} catch (Exception e) {
				// A full image that was not written is no download; the thumbnail is optional.
				if (tmp == null) return false;
			}
			
			// The recorded file size is the byte length of the full image only; the thumbnail is
			// not counted.
			Database.Helper dbHelper = Database.Helper.getInstance(context);
			dbHelper.acquireLock();
			try {
				image.setDownloadedMS(System.currentTimeMillis());
				image.setFileSize(tmp.length);
				image.saveToDatabase(dbHelper);
			} finally {
				dbHelper.releaseLock();
			}
			ok = true;
		}
		
		return ok;
	}
	
	private Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (done) return;
				
				final Context c = context;
				if (c == null) return;
				
				// Copied before work begins, so the loop stops as soon as a cache clear happens
				// mid-run.
				final int startLastClear = lastClear;
				synchronized(mutex) {
					isDownloading = true;
				}
				
				final boolean powerMode = powerCharging;
				// Same wanted and threshold rules as the update runnable, so both agree on when
				// stock is low.
				long wantPortrait = Math.round(MIN_UPDATE_IMAGES * PORTRAIT_BIAS);
				long wantLandscape = Math.round(MIN_UPDATE_IMAGES * LANDSCAPE_BIAS);
				if (powerMode && settingWifiOnly) {
					wantPortrait = Math.round(MAX_CACHE_IMAGES * PORTRAIT_BIAS);
					wantLandscape = Math.round(MAX_CACHE_IMAGES * LANDSCAPE_BIAS);
				}
				long triggerPortrait = wantPortrait - PORTRAIT_TRIGGER_UPDATE_IMAGES;
				long triggerLandscape = wantLandscape - LANDSCAPE_TRIGGER_UPDATE_IMAGES;
				
				if (Settings.isTV(context)) {
					triggerPortrait = -1;
					wantPortrait = 0;
				}

				List<Database.Image> imagePortrait = null;
				List<Database.Image> imageLandscape = null;
				
				long sizeUsed = 0;
				long countPortrait = 0;
				long countLandscape = 0;
				dbHelper.acquireLock();
				try {
					sizeUsed = Database.Image.spaceUsed(dbHelper);
					long[] currentIDs = getCurrentIDs();
					countPortrait = Database.Image.getListCount(dbHelper, currentIDs, true, null, 1L, false, null, null, (settingNSFW ? null : (Boolean)false));
					countLandscape = Database.Image.getListCount(dbHelper, currentIDs, null, true, 1L, false, null, null, (settingNSFW ? null : (Boolean)false));
					// Fetches up to the shortfall. Example: wanted 12 with 4 counted gives at most
					// 8 records to download.
					if (countPortrait < wantPortrait) imagePortrait = Database.Image.getList(dbHelper, currentIDs, true, null, 0L, false, null, null, (settingNSFW ? null : (Boolean)false), wantPortrait - countPortrait);
					if (countLandscape < wantLandscape) imageLandscape = Database.Image.getList(dbHelper, currentIDs, null, true, 0L, false, null, null, (settingNSFW ? null : (Boolean)false), wantLandscape - countLandscape);
				} finally {
					dbHelper.releaseLock();
				}
				
				Logger.d("DOWNLOAD portrait:%d[%d:%d](%d) landscape:%d[%d:%d](%d)", countPortrait, triggerPortrait, wantPortrait, (imagePortrait != null ? imagePortrait.size() : 0), countLandscape, triggerLandscape, wantLandscape, (imageLandscape != null ? imageLandscape.size() : 0));
				
				// Downloads start only strictly below the threshold, while the update runnable
				// already fires at the threshold itself. Example: threshold 6 with 6 counted
				// updates but does not download.
				if (networkOK && (countPortrait < triggerPortrait || countLandscape < triggerLandscape)) {
					List<Database.Image> images = new ArrayList<Database.Image>();
                    
					// The orientation the device shows now is filled first.
					if (ImageManager.isLandscape(c)) {
						if (imageLandscape != null) for (Database.Image i : imageLandscape) images.add(i);
						if (imagePortrait != null) for (Database.Image i : imagePortrait) images.add(i);
                    } else {
						if (imagePortrait != null) for (Database.Image i : imagePortrait) images.add(i);
						if (imageLandscape != null) for (Database.Image i : imageLandscape) images.add(i);
                    }
					
					API api = new API();
					
					for (Database.Image image : images) {
						// A cache clear stops the loop before the next download.
						if (startLastClear != lastClear) break;
						if (downloadImage(c, api, image)) {
							sizeUsed += image.getFileSize();
							
							// Once the running total reaches MAX_CACHE_SIZE, about FREE_CACHE_SIZE
							// is freed, and the freed byte count returned by freeSpace is
							// subtracted from the total.
							if (sizeUsed >= MAX_CACHE_SIZE) {
								Logger.d("Freeing: used:%d max:%d want:%d", sizeUsed, MAX_CACHE_SIZE, FREE_CACHE_SIZE);
								sizeUsed -= Database.Image.freeSpace(c, dbHelper, FREE_CACHE_SIZE);
							}
							
							// Pending requests are answered oldest first, one per downloaded
							// image; that image becomes current. The database lock is taken
							// before the mutex, in the order getNextImage() takes them.
							dbHelper.acquireLock();
							try {
								synchronized(mutex) {
									if (callbacks.size() > 0) {
										setCurrentID(image);
										String fn = Database.Image.getFilename(c, image);
										callbacks.get(0).callback(image, fn);
										callbacks.remove(0);
									}
								}
							} finally {
								dbHelper.releaseLock();
							}
						} else {
							// A failed download removes the cached file and the record. The 2.5
							// second pause keeps a run of failures from hitting the network back
							// to back.
							Logger.d("Removing undownloadable image from database [%d]", image.getIdPX());
														
							Database.Helper dbHelper = Database.Helper.getInstance(context);
							dbHelper.acquireLock();
							try {
								Database.Image.deleteCachedImage(c, dbHelper, image, false);
								Database.Image.delete(dbHelper, image.getId());
							} finally {
								dbHelper.releaseLock();
							}
							try { Thread.sleep(2500L); } catch (Exception e) { }
						}
						
						if (!networkOK) break;
						
						// A run started while charging stops once charging ends, as in the update
						// runnable.
						if (powerMode && !powerCharging) break;
					}
				
					// A cache clear during this run schedules a fresh update under the new
					// generation.
					if (startLastClear != lastClear) updateFuture();
				}
			} finally {
				// Releases the one count of each lock taken in download().
				synchronized(mutex) {
					isDownloading = false;
				}
				
				if (wifiLock.isHeld()) wifiLock.release();
				if (wakeLock.isHeld()) wakeLock.release();
			}
		}
		
	};
	
	/**
	 * The same action string names the alarm PendingIntent and the receiver's filter.
	 */
	private static final String ACTION_ALARM_UPDATE = "eu.chainfire.firepaper.fivehundredpx.ALARM_UPDATE"; 
	/**
	 * Each alarm calls updateAuto, which re-arms the alarm, so it repeats for as long as the
	 * manager is open.
	 */
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAuto();
		}
	};
	
	/**
	 * The log shows wall-clock time, while the alarm itself uses elapsed realtime and wakes the
	 * device.
	 */
	@SuppressLint("NewApi")
	private void setUpdateAlarm() {
		Logger.d("Setting update alarm for %s", sdfLog.format(new Date(System.currentTimeMillis() + ALARM_TIME)));
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_TIME, alarmUpdate);
		} else {
			// From KitKat on, the alarm may fire anywhere from three to five hours out (start at
			// 3/4 of ALARM_TIME, window of 1/2), which gives the system room to batch alarms.
			alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (ALARM_TIME * 3L / 4L), (ALARM_TIME / 2L), alarmUpdate);
		}
	}
	
	/**
	 * Cancelling uses the same PendingIntent, so it removes whichever update alarm is pending.
	 */
	private void cancelUpdateAlarm() {
		Logger.d("Cancelling update alarm");
		alarmManager.cancel(alarmUpdate);
	}
}
