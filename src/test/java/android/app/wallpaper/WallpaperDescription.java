package android.app.wallpaper;

/**
 * Empty placeholder of an Android 16 class: Robolectric 4.18.1's WallpaperManager shadow names it in a
 * method signature, and SDK 35's android-all lacks it, so WallpaperManager fails to load without it.
 */
public final class WallpaperDescription {
}
