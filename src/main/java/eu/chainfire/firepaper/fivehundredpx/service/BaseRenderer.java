/*
 * Shows a wallpaper image. It draws either onto a SurfaceHolder canvas on a background
 * HandlerThread, or through an OpenGL ES 2 renderer when a GL engine or GLSurfaceView is attached.
 * The host forwards lifecycle, surface, visibility, offset and gesture calls here. onCreate opens
 * the main service connection; once connected, it starts the render thread, registers the
 * preference and screen-state receivers and draws. nextImage asks the connection for an image,
 * which comes back through onImage. Each image is decoded, cached through soft references, scaled
 * with optional blur, brightness and saturation, and drawn with fade or blur animations. Timed
 * refresh and watchdog runnables on the constructor's handler decide when to request the next
 * image, and shared image state is guarded by imageMutex.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import eu.chainfire.firepaper.fivehundredpx.HistoryEntryListActivity;
import eu.chainfire.firepaper.fivehundredpx.ImageManager;
import eu.chainfire.firepaper.fivehundredpx.Logger;
import eu.chainfire.firepaper.fivehundredpx.Native;
import eu.chainfire.firepaper.fivehundredpx.R;
import eu.chainfire.firepaper.fivehundredpx.Settings;
import eu.chainfire.firepaper.fivehundredpx.data.Database;

import java.io.InputStream;
import java.lang.ref.SoftReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * Base renderer class for Live Wallpaper Services or OpenGL Live Wallpapers
 */
public class BaseRenderer implements ImageManager.OnImageListener {
    // common
    private volatile Context context;
    /**
     * Bound to the looper of the thread that built the renderer. It carries the refresh, watchdog,
     * blur and delayed-redraw runnables, and is the handler given to the service for image
     * callbacks.
     */
    private volatile Handler handler;
    /**
     * Render thread for the canvas path, started in the connection callback; drawThreaded runs on
     * it through asyncHandler.
     */
    private volatile HandlerThread asyncHandlerThread;
    private volatile Handler asyncHandler;
    /**
     * True when running as a screen saver. Refresh then uses settingDreamRefresh, and pinned
     * images, parallax, blur and the colour settings are skipped.
     */
    private volatile boolean daydream;
    private volatile boolean visible;
    // connection
    private volatile Runnable onConnected;
    private volatile MainServiceConnection mainServiceConnection;
    // rendering
    private volatile boolean hwa;
    private volatile GLWallpaperService.GLEngine glEngine;
    private volatile GLSurfaceView glSurfaceView;
    /**
     * Picture of the outgoing image, kept during a FADE_IN so onDrawFrame can draw it under the
     * incoming one; its tag holds the DrawValues it was last drawn with.
     */
    private volatile GLPicture glPicturePrevious;
    /**
     * Texture built from the unblurred bitmap, drawn under the main picture while the display is
     * BLURRED or a blur animation runs.
     */
    private volatile GLPicture glPictureUnblurred;
    private volatile GLPicture glPicture;
    /**
     * Unblurred copy that getScaled keeps at the same size as the scaled bitmap, only when blur is
     * on in GL mode; otherwise it is recycled and set to null.
     */
    private volatile Bitmap unblurred;
    /**
     * View matrix, set in the GL surface-created callback and multiplied into every picture's MVP
     * matrix.
     */
    private final float[] vMatrix = new float[16];
    private GLTextureManager textureManager;
    private volatile SurfaceHolder holder;
    private volatile TextView title;
    private volatile TextView author;
    private volatile boolean infoVisible;
    // control / statistics
    private volatile PowerManager powerManager;
    private boolean screenOn;
    /**
     * Cleared by nextImage while a request is pending, and set again by onImage or
     * clearAndInputWatchdog; double tap and triple finger do nothing while it is false.
     */
    private volatile boolean allowInput;
    /**
     * Lock for the image, bitmap references, size, animation and holder state, which the main,
     * render and GL threads share.
     */
    private volatile Object imageMutex;
    /**
     * Decoded full-size image. drawThreaded and onDrawFrame treat a non-null reference as "an
     * image is loaded", even if the bitmap inside was collected, because getOriginal can decode it
     * again.
     */
    private volatile SoftReference<Bitmap> originalRef;
    /**
     * Zero until the current image is first drawn while visible, then the time of that draw.
     * scheduleRefresh then increments it, so it also serves as a token that outdates older
     * RefreshRunnables.
     */
    private volatile long imageSeen;
    /**
     * Incremented by each nextImage; a RefreshWatchdog repeats its request only if the counter
     * still holds its own value.
     */
    private volatile long refreshCounter;
    /**
     * Incremented per forced scheduleRefresh, so the newest forced RefreshRunnable can still fire
     * after imageSeen has moved on.
     */
    private volatile long refreshForcedCounter;
    /**
     * Set when a refresh comes due while hidden. The next visibility change then forces a new
     * image with a fade, and onImage ignores images that arrive while still hidden.
     */
    private volatile boolean refreshOnVisible;
    // drawing
    private volatile SoftReference<Bitmap> scaledRef;
    private volatile SoftReference<Bitmap> noImageRef;
    /**
     * Current image opacity, from 0 (hidden) to 255 (fully shown); onImage reads 255 as "already
     * fully displayed".
     */
    private volatile int alpha;
    private volatile Display display;
    private volatile Animation animation;
    private volatile long animationStart;
    private volatile long animationDuration;
    private volatile float xOffset;
    private volatile float xOffsetStep;
    /**
     * Launcher page count derived from xOffsetStep, or 0 when the step is 0; DrawValues widens the
     * parallax bitmap by it.
     */
    private volatile int pages;
    /**
     * Orientation seen by the previous onSurfaceChanged. It is null before the first call, so the
     * first size change never counts as a rotation.
     */
    private volatile Boolean wasLandscape;
    private volatile int width;
    private volatile int height;
    private volatile String filename;
    private volatile Database.Image image;
    /**
     * Left source offset from the last DrawValues. It is reset to -1 after a clear, so the next
     * parallax draw can't be skipped as unchanged.
     */
    private volatile int lastSrcL;
    /**
     * Construction time. For 1250 ms after it, a missing image shows black rather than the
     * no-image screen.
     */
    private volatile long loaded;
    private volatile Object drawsPostedMutex;
    /**
     * Number of drawThreaded runs queued on the render thread; unforced draws are dropped while
     * this is above 0.
     */
    private volatile int drawsPosted;
    /**
     * True from surface creation to surface destruction; onImage drops images while it is false.
     */
    private volatile boolean acceptImages;
    /**
     * Set when the last frame showed the no-image screen; offset changes then skip their parallax
     * redraw.
     */
    private volatile boolean wasNoImage;
    // settings
    private volatile boolean settingNSFW;
    /**
     * Refresh interval in seconds for the live wallpaper. 0 brings a new image on screen-on, 1
     * brings one on becoming visible, and only values above 1 are scheduled on a timer.
     */
    private volatile int settingLWPRefresh;
    /**
     * Paint alpha applied to the scaled bitmap, taken from the brightness preference times 255.
     */
    private volatile int settingLWPAlpha;
    private volatile boolean settingLWPGrayscale;
    /**
     * Blur strength from 0 to 100, where 0 turns blur off.
     */
    private volatile int settingLWPBlur;
    /**
     * Extra saturation in percent, where 0 turns it off; grayscale takes precedence over it.
     */
    private volatile int settingLWPOversaturate;
    private volatile boolean settingLWPParallax;
    private volatile int settingDreamRefresh;
    private volatile boolean settingRotateRefresh;

    /**
     * Only sets defaults; nothing connects or draws until onCreate. new Handler() uses the calling
     * thread's looper, so the renderer has to be built on a thread that has one.
     */
    public BaseRenderer(Context context, boolean daydream, Runnable onConnected) {
        hwa = false;
        handler = new Handler();
        imageMutex = new Object();
        asyncHandlerThread = null;
        asyncHandler = null;
        glEngine = null;
        glSurfaceView = null;
        glPicturePrevious = null;
        glPictureUnblurred = null;
        glPicture = null;
        unblurred = null;
        textureManager = null;

        loaded = System.currentTimeMillis();
        holder = null;
        title = null;
        author = null;
        infoVisible = false;

        this.context = context;
        this.daydream = daydream;
        this.onConnected = onConnected;
        mainServiceConnection = null;
        powerManager = null;
        acceptImages = false;
        allowInput = true;
        visible = false;
        filename = null;
        image = null;
        imageSeen = 0L;
        refreshCounter = 0L;
        refreshForcedCounter = 0L;
        refreshOnVisible = false;

        // drawing

        originalRef = null;
        scaledRef = null;
        noImageRef = null;
        alpha = 255;
        display = Display.NORMAL;
        animation = Animation.NONE;
        animationStart = 0L;
        animationDuration = 0L;
        width = 0;
        height = 0;
        pages = 1;
        xOffset = 0f;
        xOffsetStep = 0f;
        wasLandscape = null;
        lastSrcL = -1;
        drawsPostedMutex = new Object();
        drawsPosted = 0;
        wasNoImage = false;

        // settings

        settingNSFW = false;
        // Defaults used until updatePrefs reads the stored preferences once the service connects.
        settingLWPRefresh = 300;
        settingLWPAlpha = 255;
        settingLWPGrayscale = false;
        settingLWPBlur = 0;
        settingLWPOversaturate = 0;
        settingLWPParallax = true;
        settingDreamRefresh = 30;
        settingRotateRefresh = true;
    }

    /**
     * Returns the connection to the main Application service
     *
     * Will return null until onCreate has been called
     *
     * @return The connection to use, or null if not yet created
     */
    public MainServiceConnection getMainServiceConnection() {
        return mainServiceConnection;
    }

    /**
     * Returns the renderer that should be set through setRenderer on a GLWallpaperService.GLEngine,
     * if the Live Wallpaper Service is Hardware Accelerated
     *
     * @return The renderer
     */
    public GLSurfaceView.Renderer getHardwareRenderer(GLWallpaperService.GLEngine engine) {
        // Call before drawing starts; otherwise draw() takes the canvas path and posts to a render
        // thread instead of requesting GL frames.
        hwa = true;
        glEngine = engine;
        return glRenderer;
    }

    /**
     * Same as the engine variant, but for a GLSurfaceView host; glRequestRender prefers the engine
     * if both are set.
     */
    public GLSurfaceView.Renderer getHardwareRenderer(GLSurfaceView surface) {
        hwa = true;
        glSurfaceView = surface;
        return glRenderer;
    }

    /**
     * Set view elements to draw image information on.
     *
     * @param title  The view element to use for the title
     * @param author The view element to use for the author name
     */
    public void setTextViews(TextView title, TextView author) {
        this.title = title;
        this.author = author;
    }

    /**
     * Sets whether to fade in/out image information as the image changes
     */
    public void setInfoVisible(boolean infoVisible) {
        this.infoVisible = infoVisible;
    }

    /**
     * Returns the width available for drawing
     *
     * @return The width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height available for drawing
     *
     * @return The height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Adds the renderer tag in front of each message and passes the format arguments through to
     * Logger.d.
     */
    private void log(String message, Object... args) {
        Logger.d("[RENDERER] " + message, args);
    }

    /**
     * The holder argument isn't stored here; the surface callbacks set it. All setup waits in the
     * connection callback, since updatePrefs, nextImage and draw() all go through
     * mainServiceConnection.
     */
    public void onCreate(SurfaceHolder holder) {
        log("onCreate");

        mainServiceConnection = new MainServiceConnection(context, new Runnable() {
            @Override
            public void run() {
                log("connected");

                // Created before the render thread and the receivers, so any GL picture made on a
                // later frame has a manager.
                textureManager = new GLTextureManager();

                // The canvas path does all decoding, scaling and drawing on this thread, at a
                // priority above normal, rather than on the handler's thread.
                asyncHandlerThread = new HandlerThread("Firepaper Render Thread", Process.THREAD_PRIORITY_MORE_FAVORABLE);
                asyncHandlerThread.start();
                asyncHandler = new Handler(asyncHandlerThread.getLooper());
                // Resets the pending-draw count for the fresh thread, which has no draws queued
                // yet.
                drawsPosted = 0;

                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A null key loads every preference without the per-key reactions.
                updatePrefs(null);
                context.registerReceiver(settingsUpdateReceiver, settingsUpdateFilter);
                // Screen on and off broadcasts drive updateScreenState, which can bring a new
                // image on screen-on.
                screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
                screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
                context.registerReceiver(screenStateReceiver, screenStateFilter);
                // Passing null makes updateScreenState ask PowerManager for the current state.
                updateScreenState(null);

                // onConnected runs at most once; it is cleared after the first call.
                if (BaseRenderer.this.onConnected != null) {
                    BaseRenderer.this.onConnected.run();
                    BaseRenderer.this.onConnected = null;
                }

                // First draw. It shows black or the no-image screen until onImage delivers an
                // image.
                draw();
            }
        });
    }

    /**
     * Tears down in this order: receivers, service connection, render thread, pending runnables on
     * the handler, then textures. Each unregister and the close are wrapped, because the receivers
     * exist only once the connection came up.
     */
    @SuppressLint("NewApi")
    public void onDestroy() {
        log("onDestroy");

        try {
            context.unregisterReceiver(screenStateReceiver);
        } catch (Exception e) {
        }

        try {
            context.unregisterReceiver(settingsUpdateReceiver);
        } catch (Exception e) {
        }

        try {
            mainServiceConnection.close();
        } catch (Exception e) {
        }
        if (asyncHandlerThread != null) {
            // quitSafely lets messages already due finish; before API 18 only quit exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                asyncHandlerThread.quitSafely();
            } else {
                asyncHandlerThread.quit();
            }
        }
        // Draws still queued die with the thread, so the counter is reset.
        drawsPosted = 0;
        // Refresh, watchdog and redraw runnables still posted would keep asking for images.
        handler.removeCallbacksAndMessages(null);

        if (textureManager != null) {
            textureManager.destroy();
        }
    }

    /**
     * Requests the next image from the service and arms two timers. clearAndInputWatchdog fires
     * after 1.5 s and clears a stale image if nothing arrived. A RefreshWatchdog fires after
     * refreshTime + 5 s and repeats this request if no newer one was made. Example: refreshTime
     * 300 arms the RefreshWatchdog at 305 s; a refreshTime of 0 or 1 arms none.
     */
    private void nextImage(boolean fade, int flags) {
        // Removes the earlier watchdog, so only the newest request's 1.5 s timer is running.
        handler.removeCallbacks(clearAndInputWatchdog);

        // A refresh that came due while hidden is shown with a fade, whatever the caller asked.
        if (refreshOnVisible) {
            fade = true;
        }
        // Pinned images are allowed only for the live wallpaper, not the screen saver.
        if (!daydream) {
            flags |= ImageManager.FLAG_ALLOW_PINNED;
        }

        // Input stays blocked until onImage or the watchdog re-enables it, so gestures can't stack
        // requests.
        allowInput = false;
        refreshCounter++;
        boolean dofade = fade;

        int refreshTime = (daydream ? settingDreamRefresh : settingLWPRefresh);
        // When getNextImage returns false, the fade-out is skipped, but both watchdogs are still
        // armed.
        if (!mainServiceConnection.getNextImage(handler, BaseRenderer.this, flags, refreshTime)) {
            dofade = false;
        }

        handler.postDelayed(clearAndInputWatchdog, 1500);

        if (refreshTime > 1) {
            handler.postDelayed(new RefreshWatchdog(refreshCounter, fade, flags), (refreshTime + 5) * 1000);
        }

        log("fade-->%d", (dofade ? 1 : 0));
        // In GL mode the fade-out is skipped; onImage keeps the old picture for a cross-fade
        // instead.
        if (dofade && !hwa) {
            fade(true, 200, false);
        }
    }

    /**
     * A null holder is ignored. The GL callbacks pass null, which keeps any canvas holder in
     * place.
     */
    public void setHolder(SurfaceHolder holder) {
        synchronized (imageMutex) {
            if (holder != null) {
                this.holder = holder;
            }
        }
    }

    public void clearHolder() {
        synchronized (imageMutex) {
            this.holder = null;
        }
    }

    /**
     * The GL renderer calls this with a null holder. In GL mode, a recreated surface that still
     * has an image only redraws; any other case requests an image.
     */
    public void onSurfaceCreated(SurfaceHolder holder) {
        log("onSurfaceCreated");

        setHolder(holder);

        acceptImages = true;

        if (hwa && (originalRef != null)) {
            draw(false);
        } else {
            log("nextImage <-- onSurfaceCreated");
            nextImage(false, 0);
        }
    }

    /**
     * Detects rotation and decides whether it needs a new image. Example: a portrait image,
     * rotated from portrait to landscape with rotate_refresh on, asks for a new image; rotating
     * back to portrait with a portrait image keeps it. A pinned image for the new orientation
     * forces a refresh regardless.
     */
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (imageMutex) {
            log("onSurfaceChanged w:%d h:%d", width, height);

            boolean refresh = false;
            // A square surface counts as portrait.
            boolean landscape = (width > height);

            if (wasLandscape != null) {
                if (landscape != wasLandscape) {
                    refresh = true;

                    // still show the same image if appropriate

                    if (image != null) {
                        // portrait image:
                        //     portrait: continue showing
                        if (image.isPortrait() && !landscape) refresh = false;

                        // landscape image:
                        //     landscape: continue showing
                        if (image.isLandscape() && landscape) refresh = false;

                        // With rotate_refresh off, rotation alone never replaces the current
                        // image.
                        if (!settingRotateRefresh) refresh = false;
                    }


                    // a pinned image for this orientation always triggers a refresh

                    if (!daydream && mainServiceConnection.connected()) {
                        // A positive pinned id for the new orientation forces a refresh, even when
                        // the shown image fits the orientation.
                        if (mainServiceConnection.getPinnedImageId(landscape) > 0) refresh = true;
                    }
                }
            }
            wasLandscape = landscape;

            setHolder(holder);
            // Scaled bitmaps depend on the size, so they are dropped only when it really changes.
            if ((this.width != width) || (this.height != height)) {
                this.width = width;
                this.height = height;
                clearScaled("onSurfaceChanged");
            }

            if (refresh) {
                log("nextImage <-- onSurfaceChanged");
                // Rotation-initiated request; alpha 0 hides the current image until the
                // replacement arrives.
                nextImage(false, ImageManager.FLAG_ROTATE_INITIATED);
                alpha = 0;
            }
        }
        // Called after the lock is released; the thread that renders takes the lock again.
        draw();
    }

    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        log("onSurfaceRedrawNeeded");

        setHolder(holder);
        draw();
    }

    public void onSurfaceDestroyed(SurfaceHolder holder) {
        log("onSurfaceDestroyed");

        // With no surface, onImage drops incoming images until onSurfaceCreated sets this again.
        acceptImages = false;

        // drawThreaded skips frames while the holder is null.
        clearHolder();
    }

    public void onVisibilityChanged(boolean visible) {
        log("onVisibilityChanged v:%d", (visible ? 1 : 0));

        if (!visible) {
            // not visible - release resources where possible

            if (glPicture != null) glPicture.suspend();
            if (glPictureUnblurred != null) glPictureUnblurred.suspend();
            if (glPicturePrevious != null) glPicturePrevious.suspend();
        }
        synchronized (imageMutex) {
            this.visible = visible;
        }
        // On becoming visible, a new image is forced and faded in when the refresh setting is 1
        // and the current image has been seen, or when a refresh came due while hidden. Otherwise
        // an unforced request is made and the current image is redrawn at once.
        if (visible && (((imageSeen > 0) && (settingLWPRefresh == 1)) || refreshOnVisible)) {
            // fetch a new image and fade it in
            log("nextImage <-- onVisibilityChanged/force");
            nextImage(true, ImageManager.FLAG_FORCE_UNLESS_PINNED);
        } else {
            if (visible) {
                log("nextImage <-- onVisibilityChanged/normal");
                nextImage(false, 0);
                // Forced, so the redraw isn't dropped behind a queued draw and is drawn even if
                // visibility changes again.
                draw(true);
            }
        }
    }

    /**
     * Applies the launcher's desired size when both dimensions differ from the current ones, then
     * drops the scaled bitmap and redraws.
     */
    public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
        log("onDesiredSizeChanged w:%d h:%d", desiredWidth, desiredHeight);

        if ((this.width != desiredWidth) && (this.height != desiredHeight)) {
            synchronized (imageMutex) {
                this.width = desiredWidth;
                this.height = desiredHeight;
                clearScaled("onDesiredSizeChanged");
            }
            draw();
        }
    }

    /**
     * Turns the launcher's scroll step into a page count and stores the offset that DrawValues
     * uses for parallax. Example: xOffsetStep 0.25 gives round(4) + 1 = 5 pages. A step of 0 gives
     * 0 pages, so the parallax bitmap is capped at the surface width.
     */
    public void onOffsetsChanged(
            float xOffset, float yOffset,
            float xOffsetStep, float yOffsetStep,
            int xPixelOffset, int yPixelOffset
    ) {
        synchronized (imageMutex) {
            // calculate pages
            int newPages;
            if (xOffsetStep == 0f) {
                // instant scrolling, can't play nice without some weird hacks here
                newPages = 0;
            } else {
                newPages = Math.round(1f / Math.abs(xOffsetStep)) + 1;
            }

            // The scaled bitmap's width depends on pages, so a change invalidates it.
            if (newPages != pages) {
                clearScaled("onOffsetsChanged");
                pages = newPages;
            }
            this.xOffset = xOffset;
            this.xOffsetStep = xOffsetStep;
        }
        // Parallax redraws pass parallaxAuto, so the canvas path skips frames whose source offset
        // didn't move.
        if (settingLWPParallax && !daydream && !wasNoImage) draw(false, true);
        log("onOffsetsChanged xO:%f yO:%f xOs:%f yOs:%f xPo:%d yPo:%d pg:%d px:%d", xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset, pages, (settingLWPParallax ? 1 : 0));
    }

    public void onTouchEvent(MotionEvent event) {
    }

    /**
     * In GL mode with blur on, a double tap toggles the display. From NORMAL, blur(true) enters
     * BLURRED, where onDrawFrame shows the unblurred picture, and BlurRunnable switches back after
     * 3.5 s if the image is still the same. A second tap switches back at once.
     */
    public void onDoubleTap() {
        if (allowInput && hwa && (settingLWPBlur > 0) && !daydream) {
            if (display == Display.NORMAL) {
                blur(true);
                handler.postDelayed(new BlurRunnable(), 3500);
            } else {
                blur(false);
            }
        }
    }

    /**
     * Three-finger gesture: asks for a user-initiated new image with a fade, unless a request is
     * already pending.
     */
    public void onTripleFinger() {
        if (allowInput) {
            log("nextImage <-- onTripleFinger");
            nextImage(true, ImageManager.FLAG_USER_INITIATED);
        }
    }

    /**
     * Service callback with the next image and its file. If the same image id is already fully
     * shown, it is only redrawn. Otherwise, while an animation runs and the renderer is visible,
     * the call posts itself again every 16 ms until the animation ends. Then, under the lock, the
     * old bitmaps are released, the new file is decoded and pre-scaled, the text views are updated
     * and a 400 ms fade-in starts.
     */
    @Override
    public void onImage(final Database.Image image, final String filename) {
        // Stops the watchdog from clearing an image that has now arrived.
        handler.removeCallbacks(clearAndInputWatchdog);

        // While a refresh waits for visibility, images that arrive while hidden are discarded, and
        // the flag stays set for the next visibility change.
        if (refreshOnVisible && !visible) return;
        refreshOnVisible = false;

        log("onImage <-- %s", filename);

        if ((this.image != null) && (image.getId() == this.image.getId()) && (alpha == 255)) {
            allowInput = true;
            draw();
            log("onImage: seen before");
        } else {
            // Undoes any double-tap reveal before the image changes.
            blur(false);

            // Posting instead of waiting keeps the handler thread free to run the animation frames
            // that end the wait.
            if ((animation != Animation.NONE) && visible) {
                // while we're animating, run in handler (no recursion, ever!)

                log("onImage: performing animation");
                handler.postDelayed(new Runnable() {
                    public void run() {
                        onImage(image, filename);
                    }
                }, 16);
            } else {
                log("onImage: core code");
                synchronized (imageMutex) {
                    try {
                        if (acceptImages) {
                            if (hwa) {
                                // In GL mode, the current picture becomes glPicturePrevious only
                                // if it was drawn at least once, so its tag is a DrawValues;
                                // onDrawFrame reads the crop from that tag while cross-fading.
                                clearGLPicturePrevious();
                                if (glPicture != null) {
                                    Object tag = glPicture.getTag();
                                    if ((tag != null) && (tag instanceof DrawValues)) {
                                        // store previous for decent transition
                                        glPicturePrevious = glPicture;
                                        glPicture = null;
                                    }
                                }
                            }

                            // Both bitmaps are released before decoding, so the old and new images
                            // are not held at the same time.
                            clearOriginal();
                            clearScaled("onImage");

                            this.image = image;
                            this.filename = filename;
                            getOriginal();
                            // Zero marks the image as unseen. The first visible frame then records
                            // it as seen and schedules the next refresh.
                            imageSeen = 0;
                            if (title != null) title.setText(image.getTitle());
                            if (author != null) author.setText(image.getAuthor());

                            log("pre-DrawValues");
                            // Built only for its side effect: getScaled fills scaledRef, so the
                            // first frame doesn't have to decode and scale.
                            new DrawValues(); // pre-cache
                            log("/pre-DrawValues");

                            // dummyfirst leaves animationStart at 0, so the fade clock starts on
                            // the first frame actually drawn.
                            fade(false, 400, true);
                        }
                    } catch (Throwable t) {
                    }
                }
                // Re-enabled even if the image was dropped or loading threw.
                allowInput = true;
            }
        }
    }

    //
    // Internal helper
    //

    private enum Animation {
        NONE,
        FADE_IN,
        FADE_OUT,
        DEBLUR,
        BLUR
    }

    /**
     * NORMAL draws the scaled, possibly blurred, picture. BLURRED is entered by a double tap, and
     * in it onDrawFrame shows the unblurred picture.
     */
    private enum Display {
        NORMAL,
        BLURRED
    }

    /**
     * Returns the decoded image for filename, decoding it again if the soft reference was
     * collected. Returns null when no file is set, decoding throws, or the file can't be decoded.
     */
    private Bitmap getOriginal() {
        log("getOriginal");

        Bitmap bmp = null;

        if (filename == null) {
            // not loaded, yet
        } else {
            // A collected reference gives null here, which leads to a new decode below.
            if (originalRef != null) bmp = originalRef.get();

            if (bmp == null) {
                try {
                    // load
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inDither = true;
                    opts.inPreferQualityOverSpeed = true;
                    // Full 32-bit colour, favouring quality over decode speed.
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    log("getOriginal::load");
                    log("getOriginal::decodeFile");
                    bmp = BitmapFactory.decodeFile(filename, opts);
                    log("/getOriginal::decodeFile");
                    if (bmp != null) {
                        log("Decoded size: %d*%d", bmp.getWidth(), bmp.getHeight());
                        // Soft, so memory pressure may collect it; callers decode it again through
                        // this method.
                        originalRef = new SoftReference<>(bmp);
                    } else {
                        // An undecodable file makes the renderer ask for another image (FLAG_FORCE, no
                        // refresh time); this call still returns null.
                        mainServiceConnection.getNextImage(handler, BaseRenderer.this, ImageManager.FLAG_FORCE, 0);
                    }
                } catch (Throwable e) {
                }
            }
        }

        return bmp;
    }

    /**
     * Builds the bitmap that is actually drawn. The original is scaled to cover wantedWidth by
     * wantedHeight, optionally blurred, brightness-adjusted and colour-filtered, then
     * centre-cropped to maxWidth when it is wider. Returns the cached scaledRef if it is still
     * alive, and null when either wanted size is 0 or there is no original.
     */
    private Bitmap getScaled(int wantedWidth, int maxWidth, int wantedHeight) {
        log("getScaled(%d:%d,%d)", wantedWidth, maxWidth, wantedHeight);

        Bitmap scaled = null;

        if ((wantedWidth == 0) || (wantedHeight == 0)) {
            // nothing to scale to
        } else {
            if (scaledRef != null) {
                scaled = scaledRef.get();
                if (scaled != null) {
                    // already have it

                    log("getScaled-->scaledRef");
                    return scaled;
                }
            }

            Bitmap original = getOriginal();
            if (original == null) {
                log("getScaled-->noOriginal");
            } else {
                // Cover scaling: the larger factor fills both dimensions. Example: a 3000x2000
                // original into 1440x2560 gives scaleX 0.48 and scaleY 1.28, so 3840x2560.
                float scaleX = (float) wantedWidth / (float) original.getWidth();
                float scaleY = (float) wantedHeight / (float) original.getHeight();
                float scale = (scaleX > scaleY ? scaleX : scaleY);
                int w = (int) (original.getWidth() * scale);
                int h = (int) (original.getHeight() * scale);

                log("getScaled %d*%d > %d*%d (%d:%d*%d)", original.getWidth(), original.getHeight(), w, h, wantedWidth, maxWidth, wantedHeight);

                Bitmap source = original;
                int blur = settingLWPBlur;

                // Strong blurs run at reduced resolution, with the radius cut by the same factor.
                // Blur 80 becomes 20 on a quarter-size copy, blur 40 becomes 20 at half size, and
                // blur up to 25 runs at full size.
                if ((blur > 0) && !daydream) {
                    int blurw = w;
                    int blurh = h;

                    if (blur > 50) {
                        blur /= 4;
                        blurw /= 4;
                        blurh /= 4;
                    } else if (blur > 25) {
                        blur /= 2;
                        blurw /= 2;
                        blurh /= 2;
                    } // else full size

                    log("getScaled::createBitmap::tmp");
                    Bitmap tmp = Bitmap.createBitmap(blurw, blurh, original.getConfig());
                    log("/getScaled::createBitmap::tmp");
                    try {
                        Canvas c = new Canvas(tmp);
                        Paint p = new Paint();
                        p.setAntiAlias(true);
                        p.setDither(true);
                        p.setFilterBitmap(true);
                        c.drawBitmap(
                                original,
                                new Rect(0, 0, original.getWidth(), original.getHeight()),
                                new Rect(0, 0, blurw, blurh),
                                p
                        );

                        log("getScaled::createBitmap::tmp2");
                        Bitmap tmp2 = Bitmap.createBitmap(blurw, blurh, original.getConfig());
                        log("/getScaled::createBitmap::tmp2");
                        try {
                            // Native.blur writes a blurred tmp into tmp2. A zero return is taken
                            // as success and makes tmp2 the source; otherwise the original stays
                            // the source.
                            if (Native.blur(tmp, tmp2, blur) == 0) {
                                source = tmp2;
                            } else {
                                tmp2.recycle();
                            }
                        } catch (Throwable t) {
                            tmp2.recycle();
                        }
                    } finally {
                        tmp.recycle();
                    }

                    // The blurred copy is drawn back up to the original's size, so the scale below
                    // works from the same dimensions as without blur.
                    Bitmap tmp3 = null;
                    log("getScaled::createBitmap::tmp3");
                    tmp3 = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
                    log("/getScaled::createBitmap::tmp3");
                    try {
                        Canvas c = new Canvas(tmp3);
                        Paint p = new Paint();
                        p.setAntiAlias(true);
                        p.setDither(true);
                        p.setFilterBitmap(true);
                        c.drawBitmap(
                                source,
                                new Rect(0, 0, source.getWidth(), source.getHeight()),
                                new Rect(0, 0, tmp3.getWidth(), tmp3.getHeight()),
                                p
                        );
                    } catch (Throwable t) {
                        tmp3.recycle();
                        throw t;
                    }
                    // Swaps the two, so source becomes the full-size blurred copy and tmp3 the
                    // smaller copy to free.
                    Bitmap t = tmp3;
                    tmp3 = source;
                    source = t;

                    // A failed blur left source as the original, which stays cached.
                    if (tmp3 != original) tmp3.recycle();
                }

                try {
                    log("getScaled::load");
                    log("getScaled::createBitmap::scaled");
                    scaled = Bitmap.createBitmap(w, h, original.getConfig());
                    log("/getScaled::createBitmap::scaled");
                    try {
                        Canvas c = new Canvas(scaled);
                        Paint p = new Paint();
                        p.setAntiAlias(true);
                        p.setDither(true);
                        p.setFilterBitmap(true);
                        // Brightness, grayscale and oversaturation apply only to the live
                        // wallpaper; grayscale takes precedence. Example: oversaturate 40 gives
                        // saturation 1.4.
                        if (!daydream) {
                            p.setAlpha(settingLWPAlpha);

                            if (settingLWPGrayscale) {
                                ColorMatrix matrix = new ColorMatrix();
                                matrix.setSaturation(0f);
                                p.setColorFilter(new ColorMatrixColorFilter(matrix));
                            } else if (settingLWPOversaturate > 0) {
                                ColorMatrix matrix = new ColorMatrix();
                                matrix.setSaturation(1f + (settingLWPOversaturate / 100f));
                                p.setColorFilter(new ColorMatrixColorFilter(matrix));
                            }
                        }
                        c.drawBitmap(
                                source,
                                new Rect(0, 0, source.getWidth(), source.getHeight()),
                                new Rect(0, 0, w, h),
                                p
                        );

                        // unblurred is rebuilt together with scaled, using the same paint, and is
                        // kept only in GL mode with blur on.
                        if ((blur > 0) && !daydream && hwa) {
                            // keep an unblurred copy for the double-tap deblur effect

                            try {
                                unblurred = Bitmap.createBitmap(w, h, original.getConfig());
                                Canvas c1 = new Canvas(unblurred);
                                c1.drawBitmap(
                                        original,
                                        new Rect(0, 0, source.getWidth(), source.getHeight()),
                                        new Rect(0, 0, w, h),
                                        p
                                );
                            } catch (Throwable t) {
                                t.printStackTrace();
                                if (unblurred != null) unblurred.recycle();
                                unblurred = null;
                            }
                        } else {
                            if (unblurred != null) unblurred.recycle();
                            unblurred = null;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        scaled.recycle();
                        scaled = null;
                    }

                    // Caps the parallax width by centre-cropping to maxWidth. Example: wantedWidth
                    // 3840 with maxWidth 2160 crops from x = 840; maxWidth -1 (no parallax) never
                    // crops.
                    if ((wantedWidth > maxWidth) && (maxWidth > 0)) {
                        scaled = Bitmap.createBitmap(
                                scaled,
                                (wantedWidth - maxWidth) / 2,
                                0,
                                maxWidth,
                                scaled.getHeight()
                        );
                        if (unblurred != null) {
                            unblurred = Bitmap.createBitmap(
                                    unblurred,
                                    (wantedWidth - maxWidth) / 2,
                                    0,
                                    maxWidth,
                                    scaled.getHeight()
                            );
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // source is a separate bitmap only when blur ran; the original stays cached in
                // originalRef.
                if (source != original) source.recycle();

                if (scaled != null) {
                    // Soft cache of the result; the next call returns it until it is collected or
                    // cleared.
                    scaledRef = new SoftReference<>(scaled);
                }
                if (scaled == null) {
                    log("getScaled-->null");
                }
            }
        }

        return scaled;
    }

    /**
     * Destroys the current and unblurred GL pictures; onDrawFrame rebuilds them from the bitmaps
     * on the next GL frame.
     */
    private void clearGLPicture() {
        log("clearGLPicture()");

        if (glPicture != null) {
            glPicture.destroy();
            glPicture = null;
        }
        if (glPictureUnblurred != null) {
            glPictureUnblurred.destroy();
            glPictureUnblurred = null;
        }
    }

    /**
     * Frees the outgoing picture once its cross-fade is over or replaced.
     */
    private void clearGLPicturePrevious() {
        log("clearGLPicturePrevious()");

        if (glPicturePrevious != null) {
            glPicturePrevious.destroy();
            glPicturePrevious = null;
        }
    }

    /**
     * Recycles the decoded image and forgets the file name, so getOriginal returns null until
     * onImage sets a new file. The GL pictures are destroyed first.
     */
    private void clearOriginal() {
        log("clearOriginal()");

        Bitmap bmp = null;

        clearGLPicture();

        // Collection is requested around the recycle to free large bitmap memory before the next
        // decode.
        System.gc();
        if (originalRef != null) {
            bmp = originalRef.get();
            if (bmp != null) bmp.recycle();
            originalRef = null;

            System.gc();
        }

        filename = null;
        // -1 makes sure the next parallax draw repaints.
        lastSrcL = -1;
    }

    /**
     * Drops the scaled bitmap and the GL pictures, so the next draw rebuilds them for the current
     * size and settings; reason is only logged.
     */
    private void clearScaled(String reason) {
        log("clearScaled(" + reason + ")");

        Bitmap bmp = null;

        clearGLPicture();

        System.gc();
        if (scaledRef != null) {
            bmp = scaledRef.get();
            if (bmp != null) bmp.recycle();
            scaledRef = null;

            System.gc();
        }

        lastSrcL = -1;
    }

    /**
     * Starts a fade of the image and, if infoVisible, of the title and author views. While hidden,
     * the end state is applied at once. The text fades out in half the time and in over twice the
     * time: ms 400 gives 200 ms out and 800 ms in. dummyfirst defers the clock to the first frame
     * and forces that draw.
     */
    private void fade(final boolean out, long ms, boolean dummyfirst) {
        if (!visible) {
            alpha = (out ? 0 : 255);
            if (infoVisible) {
                if (title != null) title.setAlpha(out ? 0 : 1);
                if (author != null) author.setAlpha(out ? 0 : 1);
            }
            draw(dummyfirst);
        } else {
            if (infoVisible) {
                if (title != null) {
                    title.animate().alpha(out ? 0 : 1).setDuration(out ? ms / 2 : ms * 2);
                }
                if (author != null) {
                    author.animate().alpha(out ? 0 : 1).setDuration(out ? ms / 2 : ms * 2);
                }
            }

            synchronized (imageMutex) {
                // Timing fields are set together under the lock, so a frame never sees a new
                // animation with an old start or duration.
                animation = (out ? Animation.FADE_OUT : Animation.FADE_IN);
                animationStart = (dummyfirst ? 0 : System.currentTimeMillis());
                animationDuration = ms;
            }

            draw(dummyfirst);
        }
    }

    /**
     * GL-only switch between the two display states. With out true it goes from NORMAL to BLURRED
     * over 400 ms (DEBLUR); otherwise from BLURRED to NORMAL over 200 ms (BLUR). A call asking for
     * the state already held does nothing.
     */
    private void blur(boolean out) {
        if (hwa && !daydream) {
            synchronized (imageMutex) {
                if (out && (display == Display.NORMAL)) {
                    animation = Animation.DEBLUR;
                    animationStart = System.currentTimeMillis();
                    animationDuration = 400;
                    display = Display.BLURRED;
                    draw(true);
                } else if (!out && (display == Display.BLURRED)) {
                    animation = Animation.BLUR;
                    animationStart = System.currentTimeMillis();
                    animationDuration = 200;
                    display = Display.NORMAL;
                    draw(true);
                }
            }
        }
    }

    private void scheduleRefresh(int seconds) {
        scheduleRefresh(seconds, false);
    }

    /**
     * Posts a RefreshRunnable after the given seconds, if that exceeds 1 and the image has been
     * seen, or if forced. Each call increments imageSeen, which outdates every unforced runnable
     * posted before it; forced calls also take a new refreshForcedCounter value. Example:
     * scheduleRefresh(300) after the first view fires in 300 s only if no later call intervened.
     */
    private void scheduleRefresh(int seconds, boolean force) {
        if ((seconds > 1) && ((imageSeen > 0) || force)) {
            imageSeen++;
            if (force) refreshForcedCounter++;
            log("Refresh in %d s (%s)", seconds, (force ? "force" : "!force"));
            handler.postDelayed(new RefreshRunnable(imageSeen, (force ? refreshForcedCounter : 0)), seconds * 1000);
        }
    }

    private void draw() {
        draw(false);
    }

    private void draw(boolean force) {
        draw(force, false);
    }

    /**
     * Prefers the wallpaper engine and falls back to the GLSurfaceView; with neither set, no frame
     * is requested.
     */
    private void glRequestRender() {
        if (glEngine != null) glEngine.requestRender();
        else if (glSurfaceView != null) glSurfaceView.requestRender();
    }

    /**
     * Entry point for every redraw; nothing happens before the service connects. In GL mode it
     * requests a frame, and when forced builds DrawValues first so scaling happens now. On the
     * canvas path it posts drawThreaded to the render thread, dropping unforced draws while one is
     * still queued, so bursts of offset changes collapse into one draw.
     */
    private void draw(boolean force, final boolean parallaxAuto) {
        if (mainServiceConnection.connected()) {
            if (hwa) {
                if (force) new DrawValues();
                glRequestRender();
            } else {
                synchronized (drawsPostedMutex) {
                    if (!force && (drawsPosted > 0)) return;
                }

                asyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        drawThreaded(force, parallaxAuto);
                    }
                });
                // Counted after posting; drawThreaded decrements it on entry.
                synchronized (drawsPostedMutex) {
                    drawsPosted++;
                }
            }
        }
    }

    /**
     * Fills the canvas with default.png from app storage, scaled to cover and centre-cropped, and
     * caches it per surface size. If that file can't be read, it draws the no_images text lines in
     * white on black.
     */
    private void drawNoImageMessage(Canvas canvas) {
        Bitmap bmp = null;
        if (noImageRef != null) {
            bmp = noImageRef.get();
            if (bmp != null) {
                // A cached bitmap of another size is discarded and built again for the current
                // surface.
                if ((bmp.getWidth() != width) || (bmp.getHeight() != height)) {
                    noImageRef = null;
                    bmp = null;
                }
            }
        }
        if (bmp == null) {
            Logger.d("REDRAW!!!!!!!");
            // load default background

            try {
                InputStream in = context.openFileInput("default.png");
                try {
                    Bitmap tmp = BitmapFactory.decodeStream(in);
                    if (tmp != null) {
                        log("drawNoImageMessaged::createBitmap::bmp");
                        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        log("drawNoImageMessage::createBitmap::/bmp");
                        Canvas c = new Canvas(bmp);
                        Rect src = new Rect();
                        Rect dst = new Rect(0, 0, width, height);
                        // The source rectangle keeps the surface's aspect ratio, using the larger
                        // of sx and sy. Example: a 1000x1000 image on 1080x1920 gives sx 1.08, sy
                        // 1.92 and scale 1.92, so w = 562 and the source spans x 219..781 over the
                        // full height.
                        float sx = ((float) width / (float) tmp.getWidth());
                        float sy = ((float) height / (float) tmp.getHeight());
                        float scale = Math.max(sx, sy);
                        int w = (int) (tmp.getWidth() * sx / scale);
                        src.left = (tmp.getWidth() - w) / 2;
                        src.right = src.left + w;
                        int h = (int) (tmp.getHeight() * sy / scale);
                        src.top = (tmp.getHeight() - h) / 2;
                        src.bottom = src.top + h;
                        c.drawBitmap(tmp, src, dst, new Paint());
                        noImageRef = new SoftReference<Bitmap>(bmp);
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
            }
        }

        if (bmp == null) {
            canvas.drawColor(Color.BLACK);

            // Text size is 1/40 of the height, with 1.3 line spacing; the text block sits a
            // quarter of the free space down from the top.
            int ts = (int) (height / 40f);
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setTextSize(ts);

            String[] text = context.getResources().getStringArray(R.array.no_images);
            int h = (int) ((float) ts * text.length * 1.3f - (ts * 0.3f));
            float t = (height - h) / 4;
            for (String line : text) {
                int w = (int) p.measureText(line);
                canvas.drawText(line, (width - w) / 2, t, p);
                t += 1.3f * ts;
            }
        } else {
            canvas.drawBitmap(bmp, 0, 0, new Paint());
        }
    }

    /**
     * Render-thread body of the canvas path. It draws the current image at the DrawValues crop and
     * alpha. Without an image it shows the no-image screen once 1250 ms have passed since
     * construction, or black before that. The first visible frame of an image records it as seen
     * and schedules the next refresh. While an animation runs, each frame queues the next one
     * until the duration has passed.
     */
    private void drawThreaded(boolean force, boolean parallaxAuto) {
        wasNoImage = false;

        synchronized (drawsPostedMutex) {
            // Decremented first, so draws requested during this frame can be queued again.
            drawsPosted--;
        }

        synchronized (imageMutex) {
            log("draw %d %d %d %d %d %d", (force ? 1 : 0), (holder != null ? 1 : 0), (originalRef != null ? 1 : 0), (visible ? 1 : 0), width, height);

            if ((holder != null) && (visible || force) && (width > 0) && (height > 0)) {
                if (originalRef != null) {
                    boolean allowAuto = !force && parallaxAuto;
                    // Without a cached scaled bitmap, lastSrcL no longer describes what is on
                    // screen, so the frame is not skipped.
                    if (scaledRef == null) allowAuto = false;
                    int tmpLastSrcL = lastSrcL;
                    DrawValues v = new DrawValues();
                    alpha = v.alpha;
                    Bitmap scaled = v.scaled;

                    if (scaled != null) {
                        final boolean go;
                        final int srcL = v.left;
                        final int srcT = v.top;
                        // tmpLastSrcL was read before DrawValues overwrote lastSrcL, so this
                        // compares against the previous draw's offset.
                        if (settingLWPParallax && allowAuto && (srcL == tmpLastSrcL)) {
                            // we can reasonably expect nothing to change so only
                            // execute code below for a scaled parallax draw
                            // if the bitmap has actually changed
                            go = false;
                        } else {
                            go = true;
                        }

                        if (go) {
                            final Canvas canvas = holder.lockCanvas();
                            if (canvas != null) {
                                try {
                                    // Clearing to black makes alpha below 255 fade towards black.
                                    canvas.drawColor(Color.BLACK);
                                    Paint p = new Paint();
                                    if (alpha < 255) p.setAlpha(alpha);
                                    if (alpha > 0) {
                                        // The source rectangle is a surface-sized window at the
                                        // parallax offset inside the larger scaled bitmap.
                                        canvas.drawBitmap(
                                                scaled,
                                                new Rect(
                                                        srcL,
                                                        srcT,
                                                        srcL + width,
                                                        srcT + height
                                                ),
                                                new Rect(0, 0, width, height),
                                                p
                                        );
                                    }
                                    // First visible frame of a new image: records it with the
                                    // service and starts the refresh timer.
                                    if ((imageSeen == 0L) && visible) {
                                        imageSeen = System.currentTimeMillis();
                                        mainServiceConnection.setImageSeen(image.getId());
                                        scheduleRefresh(daydream ? settingDreamRefresh : settingLWPRefresh);
                                    }
                                } finally {
                                    try {
                                        holder.unlockCanvasAndPost(canvas);
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                log("canvas == null");
                            }
                        }
                    }
                } else {
                    // After the 1250 ms grace period the no-image screen is shown, and a forced
                    // refresh retries every 5 s.
                    if (System.currentTimeMillis() > loaded + 1250) {
                        wasNoImage = true;

                        final Canvas canvas = holder.lockCanvas();
                        if (canvas != null) {
                            try {
                                drawNoImageMessage(canvas);
                            } finally {
                                try {
                                    holder.unlockCanvasAndPost(canvas);
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            log("canvas == null");
                        }
                        scheduleRefresh(5, true);
                    } else {
                        // shortly after startup, keep showing a black screen
                        final Canvas canvas = holder.lockCanvas();
                        if (canvas != null) {
                            try {
                                canvas.drawColor(Color.BLACK);
                            } finally {
                                try {
                                    holder.unlockCanvasAndPost(canvas);
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            log("canvas == null");
                        }
                        // Redraws 100 ms after the grace period ends. Example: at 300 ms after
                        // construction the delay is 1050 ms.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (visible) draw();
                            }
                        }, (loaded + 1250) - System.currentTimeMillis() + 100);
                        scheduleRefresh(5, true);
                    }
                }

                if (animation != Animation.NONE) {
                    // animationStart 0 means the fade was deferred; stamping it here makes this
                    // frame the animation's start.
                    if (animationStart == 0) {
                        animationStart = System.currentTimeMillis();
                    }
                    // Once the duration has passed, fades settle on their end alpha; BLUR and
                    // DEBLUR only end, since display was already set.
                    if (System.currentTimeMillis() > animationStart + animationDuration) {
                        if (animation == Animation.FADE_OUT) {
                            alpha = 0;
                        } else if (animation == Animation.FADE_IN) {
                            alpha = 255;
                        }
                        animation = Animation.NONE;
                    }

                    // Keeps frames coming until the animation ends.
                    draw(false);
                }
            } else {
                // Hidden: this frame draws nothing and queues no next one, so a running fade ends
                // at once, as fade() ends one started while hidden. BLUR and DEBLUR are GL-only.
                if (!visible && (animation != Animation.NONE)) {
                    alpha = ((animation == Animation.FADE_OUT) ? 0 : 255);
                    animation = Animation.NONE;
                }
                // Polls every second while visible but not drawable, for example before a holder
                // or size exists.
                if (visible) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (visible) draw();
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Runs 1.5 s after nextImage unless onImage removed it first. If input is still blocked, it
     * re-enables input, releases the current bitmaps and redraws, which then shows the no-image or
     * black screen.
     */
    private Runnable clearAndInputWatchdog = new Runnable() {
        @Override
        public void run() {
            if (!allowInput) {
                allowInput = true;

                synchronized (imageMutex) {
                    clearOriginal();
                    clearScaled("clearAndInputWatchdog");
                }

                draw();
            }
        }
    };

    /**
     * Snapshot, taken under imageMutex, of what one frame needs: surface size, current alpha
     * including animation progress, the scaled bitmap (built if missing) and the crop's left and
     * top. Constructing one also updates lastSrcL. A GL picture stores it as its tag to remember
     * where that image was cropped.
     */
    private class DrawValues {
        public final int width;
        public final int height;
        public final int alpha;
        public final Bitmap scaled;
        public final int left;
        public final int top;

        public DrawValues() {
            synchronized (imageMutex) {
                int minWidth;
                int maxWidth = -1;

                this.width = BaseRenderer.this.width;
                this.height = BaseRenderer.this.height;
                int wantedWidth;
                // Parallax width is the image's width at surface height, but at least 5% per page
                // wider than the surface, and getScaled caps it at 50% per page. Example: width
                // 1080 and 3 pages give min 1242 and max 2700; a 3:2 image at height 1920 is 2880
                // wide, cropped to 2700.
                if (settingLWPParallax && !daydream) {
                    minWidth = (int) (width * (1f + (0.05f * pages)));
                    maxWidth = (int) (width * (1f + (0.5f * pages)));

                    int w = 0;
                    if (image != null)
                        w = (int) (image.getWidth() * (((float) height) / ((float) image.getHeight())));
                    wantedWidth = Math.max(w, minWidth);
                } else {
                    wantedWidth = width;
                }
                int wantedHeight = height;

                int a = BaseRenderer.this.alpha;

                if (BaseRenderer.this.animation != Animation.NONE) {
                    // With animationStart 0 the animation hasn't started yet, so alpha takes the
                    // start value.
                    if (BaseRenderer.this.animationStart == 0L) {
                        switch (BaseRenderer.this.animation) {
                            case FADE_IN:
                                a = 0;
                                break;
                            case FADE_OUT:
                                a = 255;
                                break;
                        }
                    } else {
                        // Alpha changes linearly over the duration: FADE_OUT and DEBLUR go from
                        // 255 to 0, FADE_IN and BLUR from 0 to 255. Example: 100 ms into a 400 ms
                        // fade-in gives 63.
                        if ((BaseRenderer.this.animation == Animation.FADE_OUT) || (BaseRenderer.this.animation == Animation.DEBLUR)) {
                            long since = System.currentTimeMillis() - BaseRenderer.this.animationStart;
                            a = 255 - (int) (((float) since / (float) BaseRenderer.this.animationDuration) * 255f);
                        } else if ((BaseRenderer.this.animation == Animation.FADE_IN) || (BaseRenderer.this.animation == Animation.BLUR)) {
                            long since = System.currentTimeMillis() - BaseRenderer.this.animationStart;
                            a = (int) (((float) since / (float) BaseRenderer.this.animationDuration) * 255f);
                        }
                    }
                    // Clamped, because a frame can land past the end before the animation is
                    // cleared.
                    if (a < 0)
                        a = 0;
                    if (a > 255)
                        a = 255;
                }

                this.alpha = a;

                this.scaled = getScaled(wantedWidth, maxWidth, wantedHeight);
                if (this.scaled != null) {
                    int srcL;
                    if (settingLWPParallax && !daydream) {
                        // xOffset from 0 to 1 moves across the extra width; without parallax the
                        // window is centred. Example: scaled width 2700 on a 1080 surface at
                        // xOffset 0.5 gives 810.
                        srcL = (int) ((scaled.getWidth() - width) * xOffset);
                    } else {
                        srcL = (scaled.getWidth() - width) / 2;
                    }

                    // Keeps the window inside the bitmap even for offsets outside 0..1.
                    if (srcL < 0) srcL = 0;
                    if (srcL > scaled.getWidth() - width) srcL = scaled.getWidth() - width;
                    // Centred vertically; this is 0 when the scaled height equals the surface
                    // height.
                    int srcT = (scaled.getHeight() - height) / 2;

                    // Stored for the next parallax draw to compare against.
                    lastSrcL = srcL;

                    left = srcL;
                    top = srcT;
                } else {
                    left = 0;
                    top = 0;
                }
            }
        }
    }

    /**
     * Fires the next image request if it is still current, or defers it to the next visibility
     * change while hidden.
     */
    private class RefreshRunnable implements Runnable {
        private long checkImageSeen = 0L;
        private long checkForceCounter = 0L;

        public RefreshRunnable(long imageSeen, long forceCounter) {
            this.checkImageSeen = imageSeen;
            this.checkForceCounter = forceCounter;
        }

        @Override
        public void run() {
            // Skip only if imageSeen has moved on since scheduling and this run is not the latest
            // forced one. A forced run (checkForceCounter > 0) still fires while
            // refreshForcedCounter is unchanged, even after imageSeen was bumped by another
            // schedule.
            if ((imageSeen != checkImageSeen) && ((checkForceCounter == 0) || (checkForceCounter != refreshForcedCounter))) {
                log("imageSeen !match (%d vs %d)", imageSeen, checkImageSeen);
            } else {
                log("imageSeen match");
                if (visible) {
                    log("nextImage <-- refreshRunnable/now");
                    nextImage(true, 0);
                } else {
                    log("nextImage <-- refreshRunnable/onVisible");
                    refreshOnVisible = true;
                }
            }
        }
    }

    /**
     * Restores the blur after a double-tap reveal, but only for the image that was shown when it
     * was posted.
     */
    private class BlurRunnable implements Runnable {
        private final long id;

        public BlurRunnable() {
            // -1 when no image is shown.
            id = (image != null) ? image.getId() : -1;
        }

        @Override
        public void run() {
            if ((image != null) && (id == image.getId())) {
                blur(false);
            }
        }
    }

    /**
     * Repeats a request with the same fade and flags if no newer nextImage ran within refreshTime
     * + 5 s; otherwise it does nothing.
     */
    private class RefreshWatchdog implements Runnable {
        private long checkRefreshCounter = 0L;
        private boolean fade = false;
        private int flags = 0; // used if refreshCounter didn't increase past value

        public RefreshWatchdog(long refreshCounter, boolean fade, int flags) {
            this.checkRefreshCounter = refreshCounter;
            this.fade = fade;
            this.flags = flags;
        }

        @Override
        public void run() {
            Logger.d("RefreshWatchdog %d vs %d", refreshCounter, checkRefreshCounter);
            if (refreshCounter == checkRefreshCounter) {
                nextImage(fade, flags);
            }
        }
    }

    //
    // Rendering: HW Accelerated
    //

    private GLSurfaceView.Renderer glRenderer = new GLSurfaceView.Renderer() {
        // Enables blending, where RGB uses source alpha and alpha adds up, and clears to
        // transparent black. It places the camera at z = 1 looking down -z, then hands off to the
        // shared onSurfaceCreated with a null holder.
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glEnable(GL10.GL_BLEND);
            GLES20.glBlendFuncSeparate(
                    GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    GLES20.GL_ONE, GLES20.GL_ONE
            );
            GLES20.glClearColor(0f, 0f, 0f, 0f);

            Matrix.setLookAtM(vMatrix, 0, 0, 0, 1f, 0f, 0f, -1f, 0f, 1f, 0.0f);
            GLPicture.initGl();

            BaseRenderer.this.onSurfaceCreated(null);
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);

            // Passes a format of 0 and a null holder, since the GL path needs only the size.
            BaseRenderer.this.onSurfaceChanged(null, 0, width, height);
        }

        public void onDrawFrame(GL10 gl) {
            if (BaseRenderer.this != null) {
                BaseRenderer.this.onDrawFrame(gl);
            }
        }
    };

    /**
     * GL frame. It builds textures lazily from the scaled and unblurred bitmaps and maps the
     * DrawValues crop to an orthographic projection. It draws the previous picture under the
     * current one during a fade-in, and the unblurred picture under it while blurred or during a
     * blur animation. The no-image and startup cases and animation timing work as in drawThreaded.
     * Exceptions are caught and printed.
     */
    public void onDrawFrame(GL10 gl) {
        wasNoImage = false;

        log("glDraw");

        try {

            synchronized (imageMutex) {
                if (visible && (width > 0) && (height > 0)) {
                    if (originalRef != null) {
                        float[] mMatrix = new float[16];
                        float[] pMatrix = new float[16];
                        float[] mvpMatrix = new float[16];

                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                        Matrix.setIdentityM(mMatrix, 0);
                        DrawValues v = new DrawValues();

                        alpha = v.alpha;
                        Bitmap scaled = v.scaled;

                        // Textures are rebuilt here after clearGLPicture; the tag starts as the
                        // image id and becomes a DrawValues once drawn.
                        if ((glPicture == null) && (scaled != null)) {
                            glPicture = new GLPicture(textureManager, scaled);
                            if (image != null) glPicture.setTag(image.getId());
                        }

                        if (!daydream && (glPictureUnblurred == null) && (unblurred != null)) {
                            glPictureUnblurred = new GLPicture(textureManager, unblurred);
                        }

                        // The previous picture is drawn at full opacity with its last crop, under
                        // the new one fading in.
                        if ((animation == Animation.FADE_IN) && (glPicturePrevious != null)) {
                            DrawValues dv = (DrawValues) glPicturePrevious.getTag();

                            // The picture spans -1..1, so a surface-sized window is width /
                            // pictureWidth * 2 wide and starts at -1 plus left / pictureWidth * 2.
                            // Example: a picture 2160 wide, surface 1080 and left 540 give w 1.0,
                            // l 0.5 and a viewport from -0.5 to 0.5.
                            float w = (((float) width) / ((float) glPicturePrevious.getWidth())) * 2f;
                            float h = (((float) height) / ((float) glPicturePrevious.getHeight())) * 2f;
                            float l = (((float) dv.left) / ((float) glPicturePrevious.getWidth())) * 2f;
                            float t = (((float) dv.top) / ((float) glPicturePrevious.getHeight())) * 2f;

                            RectF currentViewport = new RectF();
                            currentViewport.left = -1f + l;
                            currentViewport.right = currentViewport.left + w;
                            currentViewport.top = 1f - t;
                            currentViewport.bottom = currentViewport.top - h;

                            Matrix.orthoM(
                                    pMatrix, 0,
                                    currentViewport.left,
                                    currentViewport.right,
                                    currentViewport.bottom,
                                    currentViewport.top,
                                    1, 10
                            );

                            Matrix.multiplyMM(mvpMatrix, 0, vMatrix, 0, mMatrix, 0);
                            Matrix.multiplyMM(mvpMatrix, 0, pMatrix, 0, mvpMatrix, 0);
                            glPicturePrevious.draw(mvpMatrix, 1f);
                        }

                        if (glPicture != null) {
                            float w = (((float) width) / ((float) glPicture.getWidth())) * 2f;
                            float h = (((float) height) / ((float) glPicture.getHeight())) * 2f;
                            float l = (((float) v.left) / ((float) glPicture.getWidth())) * 2f;
                            float t = (((float) v.top) / ((float) glPicture.getHeight())) * 2f;

                            RectF currentViewport = new RectF();
                            currentViewport.left = -1f + l;
                            currentViewport.right = currentViewport.left + w;
                            currentViewport.top = 1f - t;
                            currentViewport.bottom = currentViewport.top - h;

                            Matrix.orthoM(
                                    pMatrix, 0,
                                    currentViewport.left,
                                    currentViewport.right,
                                    currentViewport.bottom,
                                    currentViewport.top,
                                    1, 10
                            );

                            Matrix.multiplyMM(mvpMatrix, 0, vMatrix, 0, mMatrix, 0);
                            Matrix.multiplyMM(mvpMatrix, 0, pMatrix, 0, mvpMatrix, 0);


                            // The unblurred picture is drawn first, so a partly transparent main
                            // picture blends over it.
                            if (
                                    !daydream && ((display == Display.BLURRED) ||
                                            (animation == Animation.DEBLUR) ||
                                            (animation == Animation.BLUR)) &&
                                            (glPictureUnblurred != null)
                                    ) {
                                glPictureUnblurred.draw(mvpMatrix, 1f);
                            }
                            // During FADE_OUT the current picture is drawn opaque rather than at
                            // alpha.
                            if (animation == Animation.FADE_OUT) {
                                glPicture.draw(mvpMatrix, 1f);
                            } else if (
                                    (animation == Animation.FADE_IN) ||
                                            (animation == Animation.DEBLUR) ||
                                            (animation == Animation.BLUR)
                                    ) {
                                if (alpha > 0) {
                                    glPicture.draw(mvpMatrix, alpha / 255f);
                                }
                            } else {
                                // In the BLURRED display with no animation, only the unblurred
                                // picture shows.
                                if (display == Display.NORMAL) {
                                    glPicture.draw(mvpMatrix, 1f);
                                }
                            }


                            // Remembers this crop, so the picture can be cross-faded from when the
                            // next image arrives.
                            glPicture.setTag(v);
                        }

                        // First visible GL frame of a new image; same bookkeeping as in
                        // drawThreaded.
                        if ((imageSeen == 0L) && visible) {
                            imageSeen = System.currentTimeMillis();
                            mainServiceConnection.setImageSeen(image.getId());
                            scheduleRefresh(daydream ? settingDreamRefresh : settingLWPRefresh);
                        }
                    } else {
                        if (System.currentTimeMillis() > loaded + 1250) {
                            wasNoImage = true;

                            log("onDrawFrame::createBitmap::bmp");
                            // The no-image screen is rendered to a bitmap and uploaded as a
                            // full-screen picture on each such frame; the bitmap is recycled after
                            // the upload.
                            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            log("/onDrawFrame::createBitmap::bmp");
                            try {

                                Canvas canvas = new Canvas(bmp);
                                drawNoImageMessage(canvas);
                                clearGLPicture();
                                glPicture = new GLPicture(textureManager, bmp);

                                float[] mMatrix = new float[16];
                                float[] pMatrix = new float[16];
                                float[] mvpMatrix = new float[16];

                                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                                Matrix.setIdentityM(mMatrix, 0);

                                // Full -1..1 viewport, since the bitmap matches the surface size.
                                RectF currentViewport = new RectF(-1f, 1f, 1f, -1f);

                                Matrix.orthoM(
                                        pMatrix, 0,
                                        currentViewport.left,
                                        currentViewport.right,
                                        currentViewport.bottom,
                                        currentViewport.top,
                                        1, 10
                                );

                                Matrix.multiplyMM(mvpMatrix, 0, vMatrix, 0, mMatrix, 0);
                                Matrix.multiplyMM(mvpMatrix, 0, pMatrix, 0, mvpMatrix, 0);

                                glPicture.draw(mvpMatrix, 1f);

                            } finally {
                                bmp.recycle();
                            }
                            scheduleRefresh(5, true);
                        } else {
                            // shortly after startup, keep showing a black screen

                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (visible) draw();
                                }
                            }, (loaded + 1250) - System.currentTimeMillis() + 100);
                            scheduleRefresh(5, true);
                        }
                    }

                    if (animation != Animation.NONE) {
                        if (animationStart == 0) {
                            animationStart = System.currentTimeMillis();
                        }
                        if (System.currentTimeMillis() > animationStart + animationDuration) {
                            if (animation == Animation.FADE_OUT) {
                                alpha = 0;
                            } else if (animation == Animation.FADE_IN) {
                                alpha = 255;
                            }
                            // The outgoing picture is no longer needed once the fade-in ends.
                            if (animation == Animation.FADE_IN) clearGLPicturePrevious();
                            animation = Animation.NONE;
                        }

                        draw(false);
                    }
                } else {
                    if (visible) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (visible) draw();
                            }
                        }, 1000);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // History
    //

    public void launchBrowser(Context activity) {
        // Opens the shown image's history entry in a new task. It does nothing without a loaded
        // image or when the history id lookup returns below 0.
        synchronized (imageMutex) {
            if ((originalRef != null) && (image != null)) {
                try {
                    long id = mainServiceConnection.getHistoryIdFromPxId(image.getIdPX());
                    if (id > -1) {
                        Intent i = new Intent(activity, HistoryEntryListActivity.class);
                        i.putExtra("item_id", String.valueOf(id));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //
    // Control
    //

    private IntentFilter settingsUpdateFilter = new IntentFilter("eu.chainfire.firepaper.fivehundredpx.PREFERENCES_UPDATED");
    /**
     * Filled with the screen on and off actions in the connection callback.
     */
    private IntentFilter screenStateFilter = new IntentFilter();

    /**
     * Any preference change except the last-shown and pin bookkeeping keys invalidates the scaled
     * bitmap; updatePrefs then reloads the changed key.
     */
    private BroadcastReceiver settingsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String key = intent.getStringExtra("eu.chainfire.firepaper.fivehundredpx.EXTRA_KEY");
            synchronized (imageMutex) {
                if ((key != null) &&
                        !key.equals("last_portrait_id") &&
                        !key.equals("last_portrait_time") &&
                        !key.equals("last_landscape_id") &&
                        !key.equals("last_landscape_time") &&
                        !key.equals("pin_update") &&
                        !key.equals("pin_portrait_id") &&
                        !key.equals("pin_portrait_until") &&
                        !key.equals("pin_landscape_id") &&
                        !key.equals("pin_landscape_until")
                        ) {
                    clearScaled("settingsUpdate[" + key + "]");
                }
            }
            updatePrefs(intent.getStringExtra("eu.chainfire.firepaper.fivehundredpx.EXTRA_KEY"));
        }
    };

    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // ACTION_SCREEN_ON gives true and ACTION_SCREEN_OFF false.
            updateScreenState(intent.getAction().equals(Intent.ACTION_SCREEN_ON));
        }
    };

    /**
     * Reads one preference, or all of them when key is null, through the service connection and
     * reacts to it. Visual settings clear the scaled bitmap, refresh intervals call
     * scheduleRefresh, a changed nsfw setting can replace the image, and pin_update fetches a new
     * one. The nsfw and pin_update reactions happen only with a non-null key.
     */
    private void updatePrefs(String key) {
        synchronized (imageMutex) {
            if ((key == null) || key.equals("nsfw")) {
                settingNSFW = mainServiceConnection.prefsGetBoolean("nsfw", false);
                if (key != null) {
                    // A shown NSFW image is replaced at once when NSFW is turned off; with nothing
                    // loaded, any nsfw change retries the request.
                    if ((originalRef != null) && (image != null) && !settingNSFW && image.getNSFW()) {
                        log("nextImage <-- updatePrefs");
                        nextImage(false, ImageManager.FLAG_FORCE);
                    } else if (originalRef == null) {
                        log("nextImage <-- updatePrefs");
                        nextImage(false, 0);
                    }
                }
            }
            if ((key == null) || key.equals("lwp_refresh")) {
                // The interval is stored as decimal text and parsed in base 10.
                settingLWPRefresh = Integer.parseInt(mainServiceConnection.prefsGetString("lwp_refresh", "300"), 10);
                // scheduleRefresh does nothing until the current image has been seen.
                if (!daydream) scheduleRefresh(settingLWPRefresh);
            }
            if ((key == null) || key.equals("lwp_brightness")) {
                // Brightness fraction to paint alpha: 0.5 gives 128.
                settingLWPAlpha = Math.round(mainServiceConnection.prefsGetFloat("lwp_brightness", Settings.PREF_LWP_BRIGHTNESS_DEFAULT) * 255f);
                clearScaled("PREF_LWP_BRIGHTNESS");
            }
            if ((key == null) || key.equals("lwp_blur")) {
                settingLWPBlur = Math.round(mainServiceConnection.prefsGetFloat("lwp_blur", Settings.PREF_LWP_BLUR_DEFAULT) * 100f);
                // Fraction to 0..100, with values up to 5 treated as off: 0.04 gives 0 and 0.3
                // gives 30.
                if (settingLWPBlur <= 5) settingLWPBlur = 0;
                if (settingLWPBlur > 100) settingLWPBlur = 100;
                clearScaled("PREF_LWP_BLUR");
            }
            if ((key == null) || key.equals("lwp_oversaturate")) {
                settingLWPOversaturate = Math.round(mainServiceConnection.prefsGetFloat("lwp_oversaturate", Settings.PREF_LWP_OVERSATURATE_DEFAULT) * 100f);
                if (settingLWPOversaturate <= 5) settingLWPOversaturate = 0;
                if (settingLWPOversaturate > 100) settingLWPOversaturate = 100;
                clearScaled("PREF_LWP_OVERSATURATE");
            }
            if ((key == null) || key.equals("lwp_grayscale")) {
                settingLWPGrayscale = mainServiceConnection.prefsGetBoolean("lwp_grayscale", false);
                clearScaled("PREF_LWP_GRAYSCALE");
            }
            if ((key == null) || key.equals("lwp_parallax")) {
                settingLWPParallax = mainServiceConnection.prefsGetBoolean("lwp_parallax", false);
                clearScaled("PREF_LWP_PARALLAX");
            }
            if ((key == null) || key.equals("dream_refresh")) {
                settingDreamRefresh = Integer.parseInt(mainServiceConnection.prefsGetString("dream_refresh", "120"), 10);
                if (daydream) scheduleRefresh(settingDreamRefresh);
            }
            if ((key == null) || key.equals("rotate_refresh")) {
                settingRotateRefresh = mainServiceConnection.prefsGetBoolean("rotate_refresh", true);
            }
            // A pin change shows the newly pinned image with a fade.
            if (!daydream && (key != null) && key.equals("pin_update")) {
                log("nextImage <-- updatePrefs");
                nextImage(true, 0);
            }
        }
    }

    /**
     * Records the screen state, asking PowerManager when isOn is null. With the refresh setting at
     * 0, each screen-on of the live wallpaper forces a fresh image, once the current one has been
     * seen.
     */
    private void updateScreenState(Boolean isOn) {
        if (isOn == null) isOn = powerManager.isScreenOn();
        synchronized (imageMutex) {
            screenOn = isOn;
        }
        if (screenOn && !daydream && (imageSeen > 0)) {
            if (settingLWPRefresh == 0) {
                // show fresh image
                log("nextImage <-- updateScreenState");
                nextImage(true, ImageManager.FLAG_FORCE_UNLESS_PINNED);
            }
        }
    }
}
