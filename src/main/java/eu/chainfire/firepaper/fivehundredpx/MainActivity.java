/*
 * Settings screen for a wallpaper app that also serves as a daydream and a Muzei source. onCreate
 * binds the in-app billing service and starts the Startup task. Startup logs device state, reads
 * owned purchases into preferences off the UI thread, then builds the preference screen. Once the
 * screen exists, each preference change refreshes that entry's summary and is sent out as a
 * NOTIFY_BROADCAST. Purchases started by doPurchase return through onActivityResult, which records
 * the owned items and relaunches the activity so the screen is built again.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import eu.chainfire.firepaper.fivehundredpx.SliderPreference.ValueFormatter;
import eu.chainfire.firepaper.fivehundredpx.SliderPreference.ValueFormatterType;
import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;
import eu.chainfire.firepaper.fivehundredpx.service.MuzeiService;
import eu.chainfire.firepaper.fivehundredpx.service.WallpaperService;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * Besides showing the settings, the activity is its own SharedPreferences listener, registered at
 * the end of createPreferenceHierarchy and removed in onDestroy.
 */
public class MainActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	public static final String APP_TITLE = "500 Firepaper";
	public static final String APP_COPYRIGHT = Html.fromHtml("Copyright &copy; 2013-2015 - ExampleDev").toString();
	public static final String APP_WEBSITE_URL = "http://forum.xda-developers.com/showthread.php?t=2522588";
	/**
	 * EXTRA_KEY holds the preference key that changed. It is null when updatePrefs refreshes
	 * everything, and CACHE_CLEARED after clearCache has finished.
	 */
	public static final String EXTRA_KEY = "eu.chainfire.firepaper.fivehundredpx.EXTRA_KEY";
	public static final String CACHE_CLEARED = "cache_cleared";
	public static final String NOTIFY_BROADCAST = "eu.chainfire.firepaper.fivehundredpx.PREFERENCES_UPDATED";
	/**
	 * Set by launch(context, true). When present, createPreferenceHierarchy shows no startup
	 * popup, and Startup.onPostExecute opens the donation purchase.
	 */
	private static final String EXTRA_SHOW_PURCHASE = "eu.chainfire.firepaper.fivehundredpx.EXTRA_SHOW_PURCHASE";
	/**
	 * Both request codes are matched in onActivityResult to tell a purchase result from a picked
	 * default image.
	 */
	private static final int REQUEST_CODE_PURCHASE = 1001;
	private static final int REQUEST_CODE_DEFAULT_IMAGE = 1002;
	
	/**
	 * prefs is assigned in onCreate before Startup runs. Every later read and write, including
	 * those from the background thread in Startup, goes through this one instance.
	 */
	private SharedPreferences prefs = null;
	private Resources resources = null;
	
	/**
	 * These shortcuts need resources, which onCreate sets before any caller runs.
	 */
	private String S(int resId) { return resources.getString(resId); }
	private String[] SA(int resId) { return resources.getStringArray(resId); }
	
	@SuppressWarnings("deprecation")
	private boolean isTV() { return Settings.isTV(this); }
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean isLWPConfigured() {
		WallpaperManager man = WallpaperManager.getInstance(this);
    	WallpaperInfo info = man.getWallpaperInfo();
    	if (info == null) return false;
    	return info.getPackageName().equals(getPackageName());
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private boolean isDreamConfigured() {
		boolean configured = false;
		// The secure setting lists the active screensaver components, and a substring match on the
		// package name is enough here. Any exception, including a null setting string, leaves
		// configured false.
		try {
			configured = android.provider.Settings.Secure.getString(this.getContentResolver(), "screensaver_components").contains(getPackageName());
		} catch (Exception e) {}
		return configured;
	}
	
	private boolean isMuzeiInstalled() {
		boolean installed = false;
		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, and the
			// catch turns that into false.
			installed = (getPackageManager().getApplicationInfo("net.nurik.roman.muzei", 0) != null);
		} catch (Exception e) {
			installed = false;
		}
		return installed;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean isMuzeiRunning() {
		boolean running = false;
		// Checked first, so the wallpaper query is skipped when the package is not installed at
		// all.
		if (isMuzeiInstalled()) {
			WallpaperManager man = WallpaperManager.getInstance(this);
			WallpaperInfo info = man.getWallpaperInfo();
	    	if (info != null) {
	    		running = info.getPackageName().equals("net.nurik.roman.muzei");
	    	}
		}
		return running;
	}
	
	private boolean isMuzeiConfigured() {
		// Reads a static flag on the service class, so it reflects only what this process has
		// seen.
		return MuzeiService.running;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MODE_MULTI_PROCESS makes the preference framework reload the file, so values written by
		// other processes of the app are picked up.
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
		
		// The binding finishes asynchronously through billingServiceConn. Startup waits up to a
		// second for it before querying purchases.
		Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        i.setPackage("com.android.vending");
        this.bindService(i, billingServiceConn, Context.BIND_AUTO_CREATE);
		
		resources = getResources();
		// prefs must be set before Startup.onPostExecute calls createPreferenceHierarchy, which
		// reads and writes it.
		prefs = ProcessHelper.getSharedPreferences(this);
		
		try {
			// Moves the parent's padding onto the list and turns off clipping. The rows can then
			// scroll through the padded area. The try guards against layouts where the parent is
			// not set up as expected.
			ListView lv = getListView();
			if (lv.getParent() instanceof View) {
				View p = (View)lv.getParent();
				lv.setPadding(p.getPaddingLeft(), p.getPaddingTop(), p.getPaddingRight(), p.getPaddingBottom());
				p.setPadding(0, 0, 0, 0);
				
				lv.setClipToPadding(false);
				lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			}
		} catch (Exception e) {
		}
		
		// The screen stays empty until Startup.onPostExecute installs the hierarchy. Building it
		// needs isPro, which is only set in doInBackground.
		new Startup().execute();
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}
	
	@Override
	protected void onDestroy() {
		// The listener is registered only once the hierarchy has been built, so this also runs
		// when the activity closes before Startup completes.
		prefs.unregisterOnSharedPreferenceChangeListener(MainActivity.this);
		super.onDestroy();
	}
	
	/**
	 * These fields stay null when their section is skipped, on TV, below an API level or without
	 * Muzei. updatePrefs checks each one for null before setting its summary.
	 */
	private CheckBoxPreference prefWifiOnly = null;
	private ListPreference prefFeature = null;
	private MultiSelectListPreference prefCategories = null;
	private CheckBoxPreference prefNSFW = null;
    private CheckBoxPreference prefTripleTap = null;
    
    private ListPreference prefLWPRefresh = null;
    private CheckBoxPreference prefLWPGrayscale = null;
    private SliderPreference prefLWPBrightness = null;
    private SliderPreference prefLWPBlur = null;
    private SliderPreference prefLWPOversaturate = null;
    private CheckBoxPreference prefLWPParallax = null;
    
    private ListPreference prefDreamRefresh = null;
    private CheckBoxPreference prefDreamBrightness = null;
    
    private ListPreference prefMuzeiRefresh = null;
    
    private SliderPreference prefCacheBias = null;
    private SliderPreference prefCacheMin = null;
    private SliderPreference prefCacheMax = null;
    
    /**
     * isPro is written by the Startup worker thread and read on the UI thread. billingService is
     * set by the connection callbacks and polled by the worker. Both are volatile so each thread
     * sees the other's writes.
     */
    private volatile boolean isPro = false;
    private volatile IInAppBillingService billingService = null;
    private Preference prefPurchase = null;
    
	/**
	 * onServiceDisconnected clears the reference, so doPurchase does nothing while the service is
	 * gone.
	 */
	private ServiceConnection billingServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };
	
    /**
     * Only the CURRENT type produces text, and every other type gives an empty string. For
     * example, 0.75 rounds to "75 %".
     */
    private ValueFormatter valueFormatterPercent = new ValueFormatter() {
    	@Override
		public String onFormatValue(float value, ValueFormatterType type) {
			if (type != ValueFormatterType.CURRENT) return "";
    		return String.format(Locale.ENGLISH, "%d %%", Math.round(value * 100));
		}
	};
	
    /**
     * The landscape share is computed as 100 minus the rounded portrait share, so the two always
     * add up to 100. For example, 0.33 becomes portrait 33 % and landscape 67 %.
     */
    private ValueFormatter valueFormatterCacheBias = new ValueFormatter() {
    	@Override
		public String onFormatValue(float value, ValueFormatterType type) {
			if (type != ValueFormatterType.CURRENT) return "";
			return String.format(Locale.ENGLISH, "%s: %d %%, %s: %d %%",
					getString(R.string.generic_portrait),
					Math.round(value*100),
					getString(R.string.generic_landscape),
					(100 - Math.round(value*100)));
		}
	};
	
    private ValueFormatter valueFormatterCacheMin = new ValueFormatter() {
    	@Override
		public String onFormatValue(float value, ValueFormatterType type) {
			if (type != ValueFormatterType.CURRENT) return "";
    		// Settings.cacheMin converts the slider fraction into an image count, and the same
    		// conversion is shown in the summary set by updatePrefs.
    		return String.valueOf(Settings.cacheMin(value)) + " images";
		}
	};

    private ValueFormatter valueFormatterCacheMax = new ValueFormatter() {
    	@Override
		public String onFormatValue(float value, ValueFormatterType type) {
			if (type != ValueFormatterType.CURRENT) return "";
    		return String.valueOf(Settings.cacheMax(value)) + " images";
		}
	};
	
	@SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		{
			// The title becomes the app name, with " Pro" when isPro is set, plus " v" and the
			// versionName when the package info can be read.
			String app = APP_TITLE + (isPro ? (" Pro") : (""));
			PackageManager pm = getPackageManager();
			if (pm != null) {
				try {
					PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
					if (pi != null) {
						app += " v" + pi.versionName;
					}
				} catch (Exception e) {}
			}
			Preference copyright = new Preference(this);
			copyright.setTitle(app);
			copyright.setSummary(
					APP_COPYRIGHT + '\n' +
					"Twitter: @ExampleDev" + '\n' +
					"G+: http://google.com/+ExampleDev" + '\n' +
					S(R.string.settings_tap_xda));
			copyright.setKey("copyright");
			copyright.setEnabled(true);
			copyright.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(APP_WEBSITE_URL));
						startActivity(i);
					} catch (Exception e) {}
					return false;
				}
			});
			root.addPreference(copyright);
			// Calls Settings.isPro directly rather than using the isPro field. The donate entry is
			// left out entirely for pro users.
			if (!Settings.isPro(this)) {
				prefPurchase = Pref.Preference(this, null, getString(R.string.settings_donate_title), getString(R.string.settings_donate_description), true, new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						doPurchase("donate.1");
						return false;
					}
				});
				root.addPreference(prefPurchase);
			}
			if (!isTV()) {
				Preference prefHistory = new Preference(this);
				prefHistory.setTitle(R.string.settings_history_title);
				prefHistory.setSummary(R.string.settings_history_description);
				prefHistory.setPersistent(false);
				prefHistory.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							startActivity(new Intent(MainActivity.this, HistoryEntryListActivity.class));
						} catch (Exception e) {}
						return false;
					}
				});
				root.addPreference(prefHistory);
			}
		}
		
		{
			PreferenceCategory cat500px = Pref.Category(this, root, R.string.settings_category_500px);
			// On TV the Wi-Fi-only and triple-tap checkboxes are not created, so those fields stay
			// null.
			if (!isTV()) prefWifiOnly = Pref.Check(this, cat500px, R.string.settings_wifi_only_title, R.string.settings_wifi_only_description, "wifi_only", true);
			// The default "popular" must match the fallback that updatePrefs passes to
			// listSummary, or the first summary will not match what the list shows.
			prefFeature = Pref.List(this, cat500px, R.string.settings_feature_title, 0, R.string.settings_feature_title, "feature", "popular", SA(R.array.settings_feature_entries), SA(R.array.settings_feature_entryvalues), true);
			prefCategories = Pref.MultiList(this, cat500px, R.string.settings_categories_title, 0, R.string.settings_categories_title, "categories", Settings.PREF_CATEGORIES_DEFAULT, SA(R.array.settings_categories_entries), SA(R.array.settings_categories_entryvalues), true);
			prefNSFW = Pref.Check(this, cat500px, R.string.settings_nsfw_title, R.string.settings_nsfw_description, "nsfw", false);
			if (!isTV()) prefTripleTap = Pref.Check(this, cat500px, R.string.settings_triple_tap_title, R.string.settings_triple_tap_description, "triple_tap", true);
		}
		
		if (!isTV()) {
			PreferenceCategory catLWP = Pref.Category(this, root, R.string.settings_category_lwp);
			// The "300" default is repeated in updatePrefs and must stay in step with it.
			prefLWPRefresh = Pref.List(this, catLWP, R.string.settings_lwp_refresh_title, 0, R.string.settings_lwp_refresh_title, "lwp_refresh", "300", SA(R.array.settings_lwp_refresh_entries), SA(R.array.settings_lwp_refresh_entryvalues), true);
			prefLWPGrayscale = Pref.Check(this, catLWP, R.string.settings_lwp_grayscale_title, R.string.settings_lwp_grayscale_description, "lwp_grayscale", false);
			// The fallback for this slider's summary comes from
			// Settings.PREF_LWP_BRIGHTNESS_DEFAULT in updatePrefs, so keep 0.75f and that constant
			// the same.
			prefLWPBrightness = new SliderPreference(this);
			prefLWPBrightness.setTitle(R.string.settings_lwp_brightness_title);
			prefLWPBrightness.setDialogTitle(R.string.settings_lwp_brightness_title);
	        prefLWPBrightness.setKey("lwp_brightness");
	        prefLWPBrightness.setDefaultValue(0.75f);
	        prefLWPBrightness.setValueFormatter(valueFormatterPercent);
	        catLWP.addPreference(prefLWPBrightness);
			prefLWPBlur = new SliderPreference(this);
			prefLWPBlur.setTitle(R.string.settings_lwp_blur_title);
			prefLWPBlur.setDialogTitle(R.string.settings_lwp_blur_title);
			prefLWPBlur.setKey("lwp_blur");
	        prefLWPBlur.setDefaultValue(0.0f);
	        prefLWPBlur.setValueFormatter(valueFormatterPercent);
	        catLWP.addPreference(prefLWPBlur);
			prefLWPOversaturate = new SliderPreference(this);
			prefLWPOversaturate.setTitle(R.string.settings_lwp_oversaturate_title);
			prefLWPOversaturate.setDialogTitle(R.string.settings_lwp_oversaturate_title);
			prefLWPOversaturate.setKey("lwp_oversaturate");
	        prefLWPOversaturate.setDefaultValue(0.0f);
	        prefLWPOversaturate.setValueFormatter(valueFormatterPercent);
	        catLWP.addPreference(prefLWPOversaturate);
			prefLWPParallax = Pref.Check(this, catLWP, R.string.settings_lwp_parallax_title, R.string.settings_lwp_parallax_description, "lwp_parallax", false);
			// The click listener returns true, marking the click as handled so nothing else acts
			// on it.
			Pref.Preference(this, catLWP, R.string.settings_lwp_config_title, R.string.settings_lwp_config_description, true, new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showLWPConfiguration();
					return true;
				}
			});
			// With a null listener this entry only shows text and does nothing when tapped.
			Pref.Preference(this, catLWP, R.string.settings_lwp_controls_title, R.string.settings_lwp_controls_description, true, null);
		}
        
        // Daydreams exist only from API 17, so below that the whole section and prefDreamRefresh
        // are left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        PreferenceCategory catDream = Pref.Category(this, root, R.string.settings_category_dream);
	        prefDreamRefresh = Pref.List(this, catDream, R.string.settings_dream_refresh_title, 0, R.string.settings_dream_refresh_title, "dream_refresh", "120", SA(R.array.settings_dream_refresh_entries), SA(R.array.settings_dream_refresh_entryvalues), true);
	        if (!isTV()) prefDreamBrightness = Pref.Check(this, catDream, R.string.settings_dream_brightness_title, R.string.settings_dream_brightness_description, "dream_brightness", true);
			Pref.Preference(this, catDream, R.string.settings_dream_config_title, R.string.settings_dream_config_description, true, new OnPreferenceClickListener() {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Tries the standard dream settings first, then the Android TV settings
					// component. It shows an alert only when neither activity could be started.
					boolean shown = false;
					
					if (!shown) {
						try {
							startActivity(new Intent(android.provider.Settings.ACTION_DREAM_SETTINGS));
							shown = true;
						} catch (Exception e) {
						}
					}
					
					// fall back to the Android TV daydream settings screen
					if (!shown) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setComponent(new ComponentName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity"));
							startActivity(i);
							shown = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (!shown) {
						alert(null, S(R.string.settings_no_dream), S(R.string.generic_ok), null, null, null);
					}

					return true;
				}
			});
			// The description picks a TV-specific string, since TV lacks the brightness option
			// above.
			Pref.Preference(this, catDream, R.string.settings_dream_controls_title, !isTV() ? (R.string.settings_dream_controls_description) : (R.string.settings_dream_controls_description_tv), true, null);
        }
        
        // The section is built only when the Muzei package is present, so prefMuzeiRefresh can
        // stay null.
        if (isMuzeiInstalled()) {
	        PreferenceCategory catMuzei = Pref.Category(this, root, R.string.settings_category_muzei);
	        prefMuzeiRefresh = Pref.List(this, catMuzei, R.string.settings_muzei_refresh_title, 0, R.string.settings_muzei_refresh_title, "muzei_refresh", "300", SA(R.array.settings_muzei_refresh_entries), SA(R.array.settings_muzei_refresh_entryvalues), true);
			Pref.Preference(this, catMuzei, R.string.settings_muzei_config_title, R.string.settings_muzei_config_description, true, new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setComponent(new ComponentName("net.nurik.roman.muzei", "com.google.android.apps.muzei.settings.SettingsActivity"));
						startActivity(i);
					} catch (Exception e) {}
					return true;
				}
			});
        }
		
        if (!isTV()) {
            PreferenceCategory catMisc = Pref.Category(this, root, R.string.settings_category_misc);
            Preference prefHardwareAcceleration = Pref.Check(this, catMisc, R.string.settings_hwa_title, R.string.settings_hwa_description, "hwa", true);
            // Returning true lets the new value be saved; the dialog only informs the user and
            // cannot veto the change.
            prefHardwareAcceleration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					alert(getString(R.string.settings_hwa_dialog_title), getString(R.string.settings_hwa_dialog_message), getString(R.string.generic_ok), null, null, null);
					return true;
				}
			});
			Pref.Check(this, catMisc, R.string.settings_rotate_refresh_title, R.string.settings_rotate_refresh_description, "rotate_refresh", true);
			Pref.Preference(this, catMisc, R.string.settings_default_image_title, R.string.settings_default_image_description, true, new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The picked image comes back to onActivityResult under
					// REQUEST_CODE_DEFAULT_IMAGE.
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, REQUEST_CODE_DEFAULT_IMAGE);	
					return false;
				}
			});
        }
		
		PreferenceCategory catCache = Pref.Category(this, root, R.string.settings_category_cache);
		if (!isTV()) {
			prefCacheBias = new SliderPreference(this);
			prefCacheBias.setTitle(R.string.settings_orientation_bias_title);
			prefCacheBias.setDialogTitle(R.string.settings_orientation_bias_title);
	        prefCacheBias.setKey("bias_portrait");
	        // 0.5 gives an even portrait and landscape split in valueFormatterCacheBias.
	        prefCacheBias.setDefaultValue(0.5f);
	        prefCacheBias.setValueFormatter(valueFormatterCacheBias);
	        catCache.addPreference(prefCacheBias);
		}
        prefCacheMin = new SliderPreference(this);
		prefCacheMin.setTitle(R.string.settings_cache_min_title);
		prefCacheMin.setDialogTitle(R.string.settings_cache_min_title);
        prefCacheMin.setKey("cache_min");
        // Both defaults are slider fractions that Settings.cacheMin and Settings.cacheMax turn
        // into image counts. The summaries fall back to Settings constants, which should describe
        // the same values.
        prefCacheMin.setDefaultValue(0.23076923f);
        prefCacheMin.setValueFormatter(valueFormatterCacheMin);
        catCache.addPreference(prefCacheMin);
        prefCacheMax = new SliderPreference(this);
		prefCacheMax.setTitle(R.string.settings_cache_max_title);
		prefCacheMax.setDialogTitle(R.string.settings_cache_max_title);
        prefCacheMax.setKey("cache_max");
        prefCacheMax.setDefaultValue(0.04f);
        prefCacheMax.setValueFormatter(valueFormatterCacheMax);
        catCache.addPreference(prefCacheMax);
		Pref.Preference(this, catCache, R.string.settings_clear_cache_title, R.string.settings_clear_cache_description, true, new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				confirmClearCache();
				return true;
			}
		});
		if (!isTV()) Pref.Preference(this, catCache, R.string.settings_clear_history_title, R.string.settings_clear_history_description, true, new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				confirmClearHistory();
				return true;
			}
		});
		
		PreferenceCategory catMarket = Pref.Category(this, root, R.string.settings_category_market);
		Pref.Preference(this, catMarket, R.string.settings_market, R.string.settings_market_description, true, new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://search?q=pub:ExampleDev"));
					startActivity(i);
				} catch (Exception e) {}
				return false;
			}
		});
		Pref.Preference(this, catMarket, R.string.follow_pref_title, R.string.follow_pref_desc, true, new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showFollow(false);
				return false;
			}
		});
		
		PreferenceCategory catNotices = Pref.Category(this, root, R.string.settings_category_notices);
		Pref.Preference(this, catNotices, 0, R.string.settings_notices_500px, true, null);
		Pref.Preference(this, catNotices, 0, R.string.settings_notices_privacy, true, null);
		
		// At most one popup is shown per build, checked in this order: the purchase extra, which
		// suppresses all of them, then first-run setup, then the follow prompt, then the daily
		// purchase reminder.
		boolean shownPopup = false;
		
		if ((getIntent() != null) && (getIntent().hasExtra(EXTRA_SHOW_PURCHASE))) {
			shownPopup = true;
		}
		
		if (!shownPopup && !isTV() && (prefs.getInt("setup_shown", 0) == 0)) {
			// The flag is saved before the live-wallpaper check, so setup is offered only on the
			// first build, even if a wallpaper was already configured.
			prefs.edit().putInt("setup_shown", 1).commit();
			if (!isLWPConfigured()) {
				shownPopup = true;
				showSetup();
			}
		}
		
		if (!shownPopup && (prefs.getInt("follow_shown", 0) == 0)) {
			shownPopup = true;
			prefs.edit().putInt("follow_shown", 1).commit();
			showFollow(true);
		}
		
		if (!shownPopup && !isPro) {
			long shown_purchase = prefs.getLong("purchase_shown", 0L);
			// 24 × 3600 × 1000 = 86,400,000 ms, so the reminder for non-pro users appears at most
			// once a day. The time is saved as soon as it is shown.
			if ((System.currentTimeMillis() - shown_purchase) > (24L * 3600L * 1000L)) {
				prefs.edit().putLong("purchase_shown", System.currentTimeMillis()).commit();
				showPurchase();
			}
		}
		
		// The null key refreshes every summary without the clear-cache prompt, and broadcasts
		// once. The listener is registered only afterwards, so this first fill does not trigger
		// itself.
		updatePrefs(null);
		prefs.registerOnSharedPreferenceChangeListener(MainActivity.this);
		
		return root;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private int showLWPConfiguration() {
		try {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				try {
					startActivity(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
					.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, WallpaperService.class))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					return 1;
				} catch (ActivityNotFoundException e) {}
	    	}
			try {
				startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return 2;
			} catch (ActivityNotFoundException e) {}
		} catch (Exception e) {}
		return 0;
	}
	
    /**
     * entries and values must be parallel arrays. The stored value is looked up in values and the
     * entry at the same index is wrapped in brackets, for example a match at index 2 gives "[
     * entries[2] ]". No match, or any exception, returns "".
     */
    private String listSummary(String key, String defaultValue, String[] entries, String[] values) {
    	String summary = "";
    	try {
	    	String val = prefs.getString(key, defaultValue);
	    	for(int i = 0; i < values.length; i++) {
	    		if (values[i].equals(val)) {
	    			summary = String.format("[ %s ]", entries[i]);
	    			break;
	    		}
	    	}
    	} catch (Exception e) {}
    	return summary;
    }
    
    /**
     * A null label leaves that button out. Cancelling with back or an outside tap runs onNegative,
     * just like the negative button.
     */
    private void alert(CharSequence title, CharSequence message, CharSequence positive, CharSequence negative, final Runnable onPositive, final Runnable onNegative) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) builder.setTitle(title);
		if (message != null) builder.setMessage(message);
		if (positive != null) {
			builder.setPositiveButton(positive, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onPositive != null) onPositive.run();
				}
			});
		}
		if (negative != null) {
			builder.setNegativeButton(negative, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onNegative != null) onNegative.run();
				}
			});
		}
		builder.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onNegative != null) onNegative.run();
			}
		});
		builder.show();
    }
    
    /**
     * Called from updatePrefs when the feature or categories change. It runs the same clearCache
     * as confirmClearCache and differs only in its message.
     */
    private void askClearCache() {
    	alert(
    		S(R.string.settings_clear_cache_title),
    		S(R.string.settings_cache_ask),
    		S(R.string.generic_ok),
    		S(R.string.generic_cancel),
    		new Runnable() {
				@Override
				public void run() {
					clearCache();
				}
			},
			null
		);
    }
    
    private void confirmClearCache() {
    	alert(
    		S(R.string.settings_clear_cache_title),
    		S(R.string.settings_clear_cache_confirm),
    		S(R.string.generic_ok),
    		S(R.string.generic_cancel),
    		new Runnable() {
				@Override
				public void run() {
					clearCache();
				}
			},
			null
		);
    }
    
    private void confirmClearHistory() {
    	alert(
    		S(R.string.history_clear_title),
    		S(R.string.history_clear_description),
    		S(R.string.generic_ok),
    		S(R.string.generic_cancel),
    		new Runnable() {
				@Override
				public void run() {
					clearHistory();
				}
			},
			null
		);
    }
    
    /**
     * Runs on a new thread so file and database work stays off the UI thread. The CACHE_CLEARED
     * broadcast is sent only after both rows and files are gone.
     */
    private void clearCache() {
    	final Activity activity = this;
    	new Thread(new Runnable() {
			@Override
			public void run() {
				Database.Helper dbHelper = Database.Helper.getInstance(activity);
				// The helper's lock is held around both deletes. The finally block releases it
				// even if a delete throws, so other users of the helper are not blocked.
				dbHelper.acquireLock();
				try {
					Database.Image.deleteOld(activity, dbHelper, 0L);
					Database.ImageUrl.deleteOld(activity, dbHelper, 0L);
				} finally {
					dbHelper.releaseLock();
				}
				// listFiles returns null on an I/O error, hence the check. Only files with the
				// image_ and thumb_ prefixes are removed, so other files such as default.png are
				// kept.
				File[] files = MainActivity.this.getFilesDir().listFiles();
				if (files != null) {
					for(File f : files) {
						if (f.getName().startsWith("image_") || f.getName().startsWith("thumb_")) {
							f.delete();
						}
					}
				}
				Intent i = new Intent(MainActivity.NOTIFY_BROADCAST);
				i.putExtra(MainActivity.EXTRA_KEY, MainActivity.CACHE_CLEARED);
				sendBroadcast(i);
			}
		}).start();
    }
    
    /**
     * Same locking pattern as clearCache, but only history rows are deleted and no broadcast is
     * sent.
     */
    private void clearHistory() {
    	final Activity activity = this;
    	new Thread(new Runnable() {
			@Override
			public void run() {
				Database.Helper dbHelper = Database.Helper.getInstance(activity);
				dbHelper.acquireLock();
				try {
					Database.History.deleteOld(activity, dbHelper, 0L);
				} finally {
					dbHelper.releaseLock();
				}
			}
		}).start();
    }
    
    @SuppressWarnings("deprecation")
	private void updatePrefs(String key) {
    	try {
	        if ((key == null) || (key.equals("feature"))) {
	        	if (prefFeature != null) {
	        		prefFeature.setSummary(listSummary("feature", "popular", SA(R.array.settings_feature_entries), SA(R.array.settings_feature_entryvalues)));
	        	}
	        	// Skipped for the initial null-key fill, so the clear-cache prompt appears only
	        	// after the user changes the feature.
	        	if (key != null) askClearCache();
	        }
	
	        if ((key == null) || (key.equals("categories"))) {
	        	if (prefCategories != null) {
	        		try {
						// The summary lists the labels of the selected categories in the order the
						// set is iterated. A stored value with no match in entryvalues adds no
						// label.
						Set<String> set = prefs.getStringSet("categories", Settings.PREF_CATEGORIES_DEFAULT);
						String[] val = set.toArray(new String[set.size()]);
						String summary;
						String[] entries = SA(R.array.settings_categories_entries);
						String[] values = SA(R.array.settings_categories_entryvalues);
						// An empty selection is shown as the "all categories" label instead of
						// empty brackets.
						if (val.length == 0) {
							summary = String.format("[ %s ]", S(R.string.settings_categories_all));
						} else {
							ArrayList<String> desc = new ArrayList<String>();
							for(int j = 0; j < val.length; j++) {
								for(int i = 0; i < values.length; i++) {
									if (values[i].equals(val[j])) {
										desc.add(entries[i]);
									}
								}
							}
							
							StringBuilder sb = new StringBuilder();
							sb.append("[ ");
							for(int i = 0; i < desc.size(); i++) {
								sb.append(desc.get(i));
								// A separator is added after every label but the last. For
								// example, two labels A and B give "[ A, B ]".
								if (i < desc.size() - 1) sb.append(", ");
							}
							sb.append(" ]");
							summary = sb.toString();
						}
						prefCategories.setSummary(summary);
	        		} catch (Exception e) {
	        		}
	        	}
	        	if (key != null) askClearCache();
	        }
	        
	        if ((key == null) || (key.equals("bias_portrait"))) {
	        	if (prefCacheBias != null) {
	        		// The summary has two lines: the formatted portrait/landscape split in
	        		// brackets, then the description string.
	        		prefCacheBias.setSummary(String.format(Locale.ENGLISH, "[ %s ]\n%s", valueFormatterCacheBias.onFormatValue(prefs.getFloat("bias_portrait", Settings.PREF_BIAS_PORTRAIT_DEFAULT), SliderPreference.ValueFormatterType.CURRENT), getString(R.string.settings_orientation_bias_description)));
	        	}
	        }

	        if ((key == null) || (key.equals("cache_min"))) {
	        	if (prefCacheMin != null) {
	        		prefCacheMin.setSummary(String.format(Locale.ENGLISH, "[ %s ]\n%s", valueFormatterCacheMin.onFormatValue(prefs.getFloat("cache_min", Settings.PREF_CACHE_MIN_DEFAULT), SliderPreference.ValueFormatterType.CURRENT), getString(R.string.settings_cache_min_description)));
	        	}
	        }
	        
	        if ((key == null) || (key.equals("cache_max"))) {
	        	if (prefCacheMax != null) {
	        		prefCacheMax.setSummary(String.format(Locale.ENGLISH, "[ %s ]\n%s", valueFormatterCacheMax.onFormatValue(prefs.getFloat("cache_max", Settings.PREF_CACHE_MAX_DEFAULT), SliderPreference.ValueFormatterType.CURRENT), getString(R.string.settings_cache_max_description)));
	        	}
	        }
	        
	        if ((key == null) || (key.equals("lwp_refresh"))) {
	        	if (prefLWPRefresh != null) {
	        		prefLWPRefresh.setSummary(listSummary("lwp_refresh", "300", SA(R.array.settings_lwp_refresh_entries), SA(R.array.settings_lwp_refresh_entryvalues)));
	        	}
	        }

	        // The brightness and oversaturation summaries show only the bracketed percentage,
	        // while blur adds a warning line below it.
	        if ((key == null) || (key.equals("lwp_brightness"))) {
	        	if (prefLWPBrightness != null) {
	        		prefLWPBrightness.setSummary(String.format(Locale.ENGLISH, "[ %s ]", valueFormatterPercent.onFormatValue(prefs.getFloat("lwp_brightness", Settings.PREF_LWP_BRIGHTNESS_DEFAULT), SliderPreference.ValueFormatterType.CURRENT)));
	        	}
	        }

	        if ((key == null) || (key.equals("lwp_blur"))) {
	        	if (prefLWPBlur != null) {
	        		prefLWPBlur.setSummary(String.format(Locale.ENGLISH, "[ %s ]\n%s", valueFormatterPercent.onFormatValue(prefs.getFloat("lwp_blur", Settings.PREF_LWP_BLUR_DEFAULT), SliderPreference.ValueFormatterType.CURRENT), getString(R.string.settings_lwp_blur_warning)));
	        	}
	        }

	        if ((key == null) || (key.equals("lwp_oversaturate"))) {
	        	if (prefLWPOversaturate != null) {
	        		prefLWPOversaturate.setSummary(String.format(Locale.ENGLISH, "[ %s ]", valueFormatterPercent.onFormatValue(prefs.getFloat("lwp_oversaturate", Settings.PREF_LWP_OVERSATURATE_DEFAULT), SliderPreference.ValueFormatterType.CURRENT)));
	        	}
	        }

	        if ((key == null) || (key.equals("dream_refresh"))) {
	        	if (prefDreamRefresh != null) {
	        		prefDreamRefresh.setSummary(listSummary("dream_refresh", "120", SA(R.array.settings_dream_refresh_entries), SA(R.array.settings_dream_refresh_entryvalues)));
	        	}
	        }

	        if ((key == null) || (key.equals("muzei_refresh"))) {
	        	if (prefMuzeiRefresh != null) {
	        		prefMuzeiRefresh.setSummary(listSummary("muzei_refresh", "300", SA(R.array.settings_muzei_refresh_entries), SA(R.array.settings_muzei_refresh_entryvalues)));
	        	}
	        }
	        
	        // Sent for every key, including keys this screen shows no summary for. Receivers
	        // therefore see every preference change.
	        Intent i = new Intent(MainActivity.NOTIFY_BROADCAST);
			i.putExtra(MainActivity.EXTRA_KEY, key);
			sendBroadcast(i);
    	} catch (Exception e) {
    	}
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updatePrefs(key);
	}

	/**
	 * Runs slow or blocking checks off the UI thread. onPostExecute then builds the screen once
	 * isPro and the purchase flags are known.
	 */
	private class Startup extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Logger.d("LWP configured: %d", isLWPConfigured() ? 1 : 0);
			Logger.d("Dream configured: %d", isDreamConfigured() ? 1 : 0);
	    	Logger.d("Muzei installed: %d", isMuzeiInstalled() ? 1 : 0);
	    	Logger.d("Muzei running: %d", isMuzeiRunning() ? 1 : 0);
	    	Logger.d("Muzei configured: %d", isMuzeiConfigured() ? 1 : 0);
	    	
	    	// Must be set here, before onPostExecute calls createPreferenceHierarchy, which reads
	    	// the field.
	    	isPro = Settings.isPro(getApplicationContext());
	    	
	    	// give the billing service up to a second to connect
	    	long start = System.currentTimeMillis();
	    	// Polls every 32 ms for at most 1000 ms. If the service has not connected by then, the
	    	// purchase query is skipped for this launch.
	    	while ((billingService == null) && (System.currentTimeMillis() < (start + 1000))) {
	    		try {
	    			Thread.sleep(32);
	    		} catch (Exception e) {}
	    	}
	    	
	    	if (billingService != null) {
	    		try {
                    // Passes billing API version 3, the "inapp" item type and a null continuation
                    // token, so only the first page of owned items is read.
                    Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
                    if (ownedItems != null) {
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        // A response code of 0 means success. The item, data and signature lists
                        // are then indexed together, on the assumption that they are parallel.
                        if (response == 0) {
                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                            String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                            
                            for (int i = 0; i < purchaseDataList.size(); i++) {
                                String purchaseData = purchaseDataList.get(i);
                                String signature = null;
                                if (signatureList != null) {
                                	signature = signatureList.get(i);
                                }
                                String sku = ownedSkus.get(i);
                                // These flags are only ever set to true here, never cleared, so a
                                // purchase seen once stays recorded.
                                if (sku.equals("donate.1")) {
                                	prefs.edit().putBoolean("donated", true).commit();
                                }
                                if (sku.equals("500px_7days.1")) {
                                	prefs.edit().putBoolean("500px_7days", true).commit();
                                }
                            }
                        }
                    }
	    		} catch (RemoteException e) {
                }
	    	}
	    	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, as setPreferenceScreen and the dialogs inside
			// createPreferenceHierarchy require.
			MainActivity.this.setPreferenceScreen(createPreferenceHierarchy());
			// Starting the purchase here, after the billing wait, gives doPurchase the best chance
			// of a connected service.
			if ((MainActivity.this.getIntent() != null) && (MainActivity.this.getIntent().hasExtra(EXTRA_SHOW_PURCHASE))) {
				doPurchase("donate.1");
			}
		}
	}
	
    /**
     * Two-step prompt. If the user agrees, a second dialog explains the next step and its OK opens
     * the wallpaper configuration. Any failure of show() is swallowed.
     */
    private void showSetup() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
    	.setTitle(R.string.lwp_setup_title)
    	.setMessage(R.string.lwp_setup_description_1)
    	.setCancelable(true)
    	.setPositiveButton(R.string.generic_yes, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
		    	.setTitle(R.string.lwp_setup_title)
		    	.setMessage((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? R.string.lwp_setup_description_3 : R.string.lwp_setup_description_2)
		    	.setCancelable(true)
		    	.setPositiveButton(R.string.generic_ok, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only result 1, the direct preview, gets the toast written for that
						// screen. Results 2 and 0 share the other toast.
						if (MainActivity.this.showLWPConfiguration() == 1) {
							Toast.makeText(MainActivity.this, getString(R.string.lwp_setup_toast_3), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(MainActivity.this, getString(R.string.lwp_setup_toast_2), Toast.LENGTH_LONG).show();
						}
					}
				})
		    	.setNegativeButton(R.string.generic_cancel, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		    	try {
					builder.show();
				} catch (Exception e) {}
			}
		})
    	.setNegativeButton(R.string.generic_no, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
    	try {
			builder.show();
		} catch (Exception e) {}
    }

    /**
     * At startup (true) the two profile links are buttons beside "no thanks". From the menu entry
     * (false) they are list items with a close button.
     */
    private void showFollow(boolean startup) {
    	if (startup) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    	.setTitle(R.string.follow_popup_title)
	    	.setMessage(R.string.follow_popup_desc)
	    	.setCancelable(true)
	    	.setPositiveButton(R.string.follow_twitter, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://www.twitter.com/ExampleDev"));
					startActivity(i);
				}
			})
	    	.setNeutralButton(R.string.follow_gplus, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			    	Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://google.com/+ExampleDev"));
					startActivity(i);
				}
			})
	    	.setNegativeButton(R.string.follow_nothanks, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	    	try {
				builder.show();
			} catch (Exception e) {}
    	} else {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    	.setTitle(R.string.follow_popup_title)
	    	.setItems(new CharSequence[] { getString(R.string.follow_twitter), getString(R.string.follow_gplus) }, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index into the items array, so 0 and 1 must follow the order of
					// the labels above.
					if (which == 0) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("http://www.twitter.com/ExampleDev"));
						startActivity(i);
					} else if (which == 1) {
				    	Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("http://google.com/+ExampleDev"));
						startActivity(i);
					}
				}
			})
	    	.setCancelable(true)
	    	.setNegativeButton(R.string.generic_close, null);
	    	try {
				builder.show();
			} catch (Exception e) {}
    	}
    }
    
    /**
     * Reminder dialog whose upgrade button starts the same donate.1 purchase as the menu entry.
     */
    private void showPurchase() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
    	.setTitle(R.string.donate_popup_title)
    	.setMessage(R.string.donate_popup_description)
    	.setCancelable(true)
    	.setPositiveButton(R.string.generic_upgrade, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doPurchase("donate.1");
			}
		})
    	.setNegativeButton(R.string.follow_nothanks, null);
    	try {
			builder.show();
		} catch (Exception e) {}
    }
		
    /**
     * Does nothing when the billing service is not connected. Otherwise it asks for a buy intent
     * with an empty developer payload, and starts it only when the response code is 0. The outcome
     * returns to onActivityResult under REQUEST_CODE_PURCHASE.
     */
    private void doPurchase(String key) {
		if (billingService != null) {
			try {
		        Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), key, "inapp", "");
		        if (buyIntentBundle != null) {
			        int response = buyIntentBundle.getInt("RESPONSE_CODE");
			        if (response == 0) {
				        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				        startIntentSenderForResult(pendingIntent.getIntentSender(),
				                REQUEST_CODE_PURCHASE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
				                Integer.valueOf(0));
			        }
		        }
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A missing data intent is ignored, and a missing RESPONSE_CODE extra reads as 0.
		if ((requestCode == REQUEST_CODE_PURCHASE) && (data != null)) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // response code 7: item already owned
            if ((resultCode == RESULT_OK) || (responseCode == 7)) {
            	// The purchase JSON is matched by substring on the quoted product id. An
            	// already-owned result counts as a donation even without purchase data.
            	if ((responseCode == 7) || ((purchaseData != null) && purchaseData.contains("\"donate.1\""))) {
            		prefs.edit().putBoolean("donated", true).commit();
            	}
            	if ((purchaseData != null) && purchaseData.contains("\"500px_7days.1\"")) {
            		prefs.edit().putBoolean("500px_7days", true).commit();
            	}
            	
            	// The activity finishes and a fresh instance is started on the next message-loop
            	// turn. The new Startup then rebuilds the screen with the updated purchase state.
            	finish();
            	
            	new Handler().post(new Runnable() {
					@Override
					public void run() {
						MainActivity.launch(MainActivity.this, false);
					}
				});
            }
		}
		
		// The picked image is decoded at full size and saved to private storage as default.png,
		// replacing any earlier file. PNG is lossless, so the quality argument 100 has no effect.
		// A failure anywhere is swallowed.
		if ((requestCode == REQUEST_CODE_DEFAULT_IMAGE) && (resultCode == RESULT_OK)) {
			Uri imageUri = data.getData();
			try {
				Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				if (bitmap != null) {
					deleteFile("default.png");
					OutputStream out = openFileOutput("default.png", MODE_PRIVATE);
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
				}
			} catch (Exception e) {}
		}
    }
	
    /**
     * NEW_TASK lets this be called from a non-activity context. CLEAR_TASK discards the existing
     * task, so there is always a single fresh instance. The boolean adds EXTRA_SHOW_PURCHASE,
     * which opens the donation purchase after startup.
     */
    public static void launch(Context context, boolean andShowPurchase) {
    	Intent i = new Intent(context, MainActivity.class);
    	i.setAction(Intent.ACTION_MAIN);
    	i.addCategory(Intent.CATEGORY_LAUNCHER);
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	if (andShowPurchase) {
    		i.putExtra(EXTRA_SHOW_PURCHASE, true);
    	}
    	context.startActivity(i);
    }
    
}
