/*
 * Runs a daydream screen saver that shows BaseRenderer output on either a plain SurfaceView or a
 * GLSurfaceView, chosen once in onCreate. onCreate picks the drawing mode and builds the renderer.
 * onAttachedToWindow inflates the matching layout and gives the surface holder to the renderer.
 * onDreamingStarted sets the shared running flag and turns on the overlay and input.
 * onDreamingStopped, onDetachedFromWindow and onDestroy all go through cleanup. Taps and keys
 * toggle the title overlay, advance the renderer or end the dream, and several delayed callbacks
 * keep hiding the system bars again.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import eu.chainfire.firepaper.fivehundredpx.Logger;
import eu.chainfire.firepaper.fivehundredpx.R;
import eu.chainfire.firepaper.fivehundredpx.Settings;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DreamService extends android.service.dreams.DreamService implements SurfaceHolder.Callback, View.OnTouchListener, View.OnKeyListener {
	
	private void log(String message, Object... parameters) {
		Logger.d("[DREAM] " + message, parameters);
	}
	
	/**
	 * Posts every delayed re-hide of the system bars; only delayedFullscreen can be cancelled,
	 * since it is the one reused instance.
	 */
	private Handler handler = new Handler();
	/**
	 * True selects the GLSurfaceView layout and renderer path; fixed in onCreate, so the surface
	 * callbacks below route the same way for the service's whole life.
	 */
	private boolean hwa = false;
	private BaseRenderer renderer = null;
	private SurfaceView surface = null;
	private GLSurfaceView surfaceHWA = null;
	private SurfaceHolder holder = null;
	private TextView title = null;
	private TextView author = null;
	/**
	 * Set in onDreamingStarted and cleared by cleanup; input and fullscreen paths check it so they
	 * never touch the views or the renderer before the dream starts or after teardown.
	 */
	private boolean running = false;
	/**
	 * Assigned inside the Runnable given to the BaseRenderer constructor, so it stays null until
	 * the renderer runs that callback; onTouch checks for that.
	 */
	private TouchHandler touch = null;
	
	private void next() {
		// The renderer is nulled by cleanup, which also clears running, so this guard avoids a
		// null dereference after teardown.
		if (running && renderer != null) {
			renderer.onTripleFinger();
		}
	}

    /**
     * A title alpha of exactly 0 means hidden, so the new state is visible. Otherwise it becomes
     * hidden. Both views fade over 200 ms, the renderer is told, and the choice is stored in the
     * "dream" preferences for onDreamingStarted to restore. Needs running, because title and
     * author are only looked up in onDreamingStarted.
     */
    private void switchTitleVisibility() {
        if (running) {
            boolean to = title.getAlpha() == 0.0f;

	        title.animate().setDuration(200).alpha(to ? 1.0f : 0.0f);
	        author.animate().setDuration(200).alpha(to ? 1.0f : 0.0f);

            renderer.setInfoVisible(to);
            ProcessHelper.getSharedPreferences(DreamService.this, "dream").edit().putBoolean("dream_showing_info", to).commit();
        }
    }
	
	@Override
	public void onCreate() {
		super.onCreate();

		log("onCreate");

		SettingsRetriever.Client client = new SettingsRetriever.Client(this);
		// TV devices always use the hardware path; elsewhere the "hwa" setting decides, defaulting
		// to true.
		hwa = Settings.isTV(this) ? true : (client.getBoolean("hwa", true));
		client.done();

		// When the renderer runs this Runnable, it wires the gesture actions and then calls
		// goFullscreen, which does nothing unless running is already set.
		renderer = new BaseRenderer(this, true, new Runnable() {
			@Override
			public void run() {
				touch = new TouchHandler(DreamService.this, handler);
				touch.setOnSingleTap(new TouchHandler.OnTapListener() {
					@Override
					public void onTap() {
						switchTitleVisibility();
					}
				});
				touch.setOnTripleTap(new TouchHandler.OnTapListener() {
					@Override
					public void onTap() {
						if (running) {
							// While running, a triple tap always ends the dream; it opens the
							// browser first only when the main service's "triple_tap" preference
							// is true (default true).
							if (renderer.getMainServiceConnection().prefsGetBoolean("triple_tap", true)) {
								renderer.launchBrowser(DreamService.this);
							}
							DreamService.this.finish();
						}
					}
				});
				touch.setOnTwoFingerTap(new TouchHandler.OnTapListener() {
					@Override
					public void onTap() {
						if (running) {
							DreamService.this.finish();
						}
					}
				});
				touch.setOnThreeFingerTap(new TouchHandler.OnTapListener() {
					@Override
					public void onTap() {
						next();
					}
				});

				DreamService.this.goFullscreen();
			}
		});
	}
	
	/**
	 * After cleanup, a service running outside the main process exits that process immediately, so
	 * super.onDestroy is reached only in the main process.
	 */
	public void onDestroy() {
		log("onDestroy");
		cleanup();
		if (!ProcessHelper.isMainProcess()) {
		    System.exit(0);
        }
		super.onDestroy();
	}
	
	/**
	 * Shared by three lifecycle callbacks; the running check turns the second and later calls into
	 * no-ops. Nulling the renderer at the end is what next(), the surface callbacks and the
	 * guarded paths rely on.
	 */
	private void cleanup() {
		if (running) {
			running = false;

			setInteractive(false);
			renderer.onVisibilityChanged(false);

			Window w = getWindow();
			View v = w.getDecorView();
			v.setOnSystemUiVisibilityChangeListener(null);

			surface.setOnTouchListener(null);
			
			renderer.onDestroy();
			renderer = null;
		}
	}
	
	private Runnable delayedFullscreen = new Runnable() {
		public void run() {
			try {
				goFullscreen();
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Debounces the re-hide: each call cancels the pending run and schedules a new one 5000 ms
	 * out, so a burst of touches gives a single re-hide 5 s after the last one.
	 */
	private void goFullscreenDelayed() {
		handler.removeCallbacks(delayedFullscreen);
		handler.postDelayed(delayedFullscreen, 5000);
	}
	
	@SuppressLint("InlinedApi")
	private void goFullscreen() {
		if (running) {
			setFullscreen(true);
			setInteractive(true);
			// Brightness follows the main service's "dream_brightness" preference (default true)
			// only when the connection is up and the device is not a TV; otherwise the screen
			// stays dim.
			if(renderer.getMainServiceConnection().connected()){
				setScreenBright(Settings.isTV(this) ? false : renderer.getMainServiceConnection()
						.prefsGetBoolean("dream_brightness", true));
			}else{
				setScreenBright(false);
			}

			int uiOptions = 0;

			uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			// Sticky immersive mode exists only from KitKat on; older releases get just the
			// hide-navigation and fullscreen flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

			Window w = getWindow();
			if (w != null) {
				View v = w.getDecorView();
				v.setOnSystemUiVisibilityChangeListener(null);
				v.setSystemUiVisibility(uiOptions);
				// Any later change of system UI visibility, such as the bars being revealed,
				// re-applies fullscreen at once and again 5 s later.
				v.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						goFullscreen();
						goFullscreenDelayed();
					}
				});
			}
		}
	}
	
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		log("onAttachedToWindow");

		// The layout must match hwa, because the hardware path casts the dream_surface view to
		// GLSurfaceView.
		if (hwa) {
			setContentView(R.layout.dream_hwa);
		} else {
			setContentView(R.layout.dream);
		}
		surface = (SurfaceView)findViewById(R.id.dream_surface);
		if (hwa) {
			surfaceHWA = (GLSurfaceView)surface;
			// GLES 2.0 context with 8-bit red, green and blue and no alpha, depth or stencil bits;
			// frames are drawn only when requestRender is called.
			surfaceHWA.setEGLContextClientVersion(2);
			surfaceHWA.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
			surfaceHWA.setRenderer(renderer.getHardwareRenderer(surfaceHWA));
			surfaceHWA.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
		holder = surface.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);

		renderer.onCreate(holder);

		if (hwa) {
			surfaceHWA.requestRender();
		}
	}
	
	public void onDetachedFromWindow() {
		log("onDetachedFromWindow");
		cleanup();
		super.onDetachedFromWindow();
	}
	
	public void onDreamingStarted() {
		super.onDreamingStarted();

		log("onDreamingStarted");

		running = true;
		
		goFullscreen();
        surface.setOnTouchListener(this);
        surface.setOnKeyListener(this);

        title = (TextView)findViewById(R.id.dream_title);
        author = (TextView)findViewById(R.id.dream_author);
        boolean showInfo = ProcessHelper.getSharedPreferences(DreamService.this, "dream").getBoolean("dream_showing_info", false);
        title.setAlpha(showInfo ? 1 : 0);
        author.setAlpha(showInfo ? 1 : 0);
        renderer.setTextViews(title, author);

		renderer.onVisibilityChanged(true);
	}
	
	public void onDreamingStopped() {
		log("onDreamingStopped");
		cleanup();
		super.onDreamingStopped();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// In hardware mode, created and changed events are not forwarded; surfaceDestroyed reaches
		// the renderer in both modes.
		if (!hwa) {
    		if (renderer != null) {
    			renderer.onSurfaceChanged(holder, format, width, height);
    		}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hwa) {
    		if (renderer != null) {
    			renderer.onSurfaceCreated(holder);
    		}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (renderer != null) {
			renderer.onSurfaceDestroyed(holder);
		}
	}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	// Each touch pushes the delayed re-hide back. Each finger down also schedules a fullscreen
    	// re-apply about 550 ms later (300 ms, then 250 ms). running is checked at both steps, so
    	// it is skipped if the dream ends in between. Returning true consumes every touch.
    	goFullscreenDelayed();
        if (touch != null) touch.onTouchEvent(event);
        if ((event.getActionMasked() == MotionEvent.ACTION_DOWN) || (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)) {
	        handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (running) {
				        handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (running) {
									goFullscreen();
								}
							}
						}, 250);
					}
				}
			}, 300);
        }
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	// Consumes every key that reaches the surface; the mapped keys are acted on in
    	// dispatchKeyEvent.
    	return true;
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// For a mapped key, the key-up acts and the key-down is consumed without acting. Y or
		// D-pad up toggles the overlay; D-pad right, center or A advances. Any other key finishes
		// the dream while running, already on its key-down, and is then passed to the base
		// dispatcher.
		boolean up = event.getAction() == KeyEvent.ACTION_UP;
		boolean handled = false;
		
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_DPAD_UP:
			handled = true;
			if (up) switchTitleVisibility();
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			handled = true;
			if (up) next();
			break;
			
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
			handled = true;
			if (up) next();
			break;
		}
		
		if (!handled) {
			if (!handled && (running)) {
				finish();
			}
			handled = super.dispatchKeyEvent(event);
		}
		
		return handled;
	}
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return super.dispatchGenericMotionEvent(event);
	}
}
