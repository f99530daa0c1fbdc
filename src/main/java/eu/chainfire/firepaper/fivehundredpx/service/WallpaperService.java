/*
 * Runs the live wallpaper engine. Each engine reads the hwa preference once when created and
 * builds a BaseRenderer. It then either installs the renderer's GL renderer into the GL engine or,
 * with hwa off, forwards the surface callbacks to it. Visibility, offsets, desired size, touches
 * and destruction go to the renderer in both modes. Gestures are detected by a TouchHandler that
 * the renderer's connect callback creates.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import eu.chainfire.firepaper.fivehundredpx.Logger;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * Live wallpaper showing the renderer's images. With "hwa" on (the default) the renderer draws
 * through GLEngine; otherwise the surface callbacks are handed to it and it draws on the canvas.
 */
public class WallpaperService extends GLWallpaperService {

	private void log(String message, Object... parameters) {
		Logger.d("[LWP] " + message, parameters);
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	private class WallpaperEngine extends GLEngine {
		private Handler handler = new Handler();
		/**
		 * Fixed for the engine's life, as it is read only in onCreate; a changed setting applies
		 * only to a later engine.
		 */
		private boolean hwa = false;
		private BaseRenderer renderer = null;
		private TouchHandler touch = null;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			log("onCreate");

			SettingsRetriever.Client client = new SettingsRetriever.Client(WallpaperService.this);
			// Defaults to true when the preference was never stored; the client is finished right
			// after this single read.
			hwa = client.getBoolean("hwa", true);
			client.done();

			// `touch` stays null until the renderer has connected; onTouchEvent checks for that.
			renderer = new BaseRenderer(WallpaperService.this, false, new Runnable() {
				@Override
				public void run() {
					touch = new TouchHandler(WallpaperService.this, handler);
					touch.setOnDoubleTap(new TouchHandler.OnTapListener() {
						@Override
						public void onTap() {
							renderer.onDoubleTap();
						}
					});
					touch.setOnTripleTap(new TouchHandler.OnTapListener() {
						@Override
						public void onTap() {
							// The triple_tap setting is read at tap time, defaulting to true, so
							// changing it takes effect without a new engine.
							if (renderer.getMainServiceConnection().prefsGetBoolean("triple_tap", true)) {
								renderer.launchBrowser(WallpaperService.this);
							}
						}
					});
					touch.setOnThreeFingerTap(new TouchHandler.OnTapListener() {
						@Override
						public void onTap() {
							renderer.onTripleFinger();
						}
					});
				}
			});

			if (hwa) {
				// The context version and config chooser have to be set before setRenderer, which
				// starts the GL thread; version 2 matches the GLES20 drawing code.
				setEGLContextClientVersion(2);
				// 8 bits each for red, green and blue, with no alpha, depth or stencil bits.
				setEGLConfigChooser(8, 8, 8, 0, 0, 0);
				setRenderer(renderer.getHardwareRenderer(this));
				// Frames are drawn only when a render is requested, not continuously.
				setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			}
			setTouchEventsEnabled(true);

			renderer.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			log("onDestroy");
			// The renderer is shut down before the GL engine's own onDestroy.
			renderer.onDestroy();
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (hwa) {
				// In GL mode the GL thread pauses while hidden and resumes when shown, before the
				// renderer itself hears of the change.
				if (visible) onResume(); else onPause();
			}
			renderer.onVisibilityChanged(visible);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			renderer.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}

		@Override
		public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
			renderer.onDesiredSizeChanged(desiredWidth, desiredHeight);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Events still reach the renderer while touch is null; only gesture detection waits
			// for the connection.
			if (touch != null) touch.onTouchEvent(event);
			renderer.onTouchEvent(event);
		}

		// In hardware mode GLEngine drives the renderer itself, so only software mode forwards
		// these; destruction is forwarded in both modes.
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			if (hwa) {
				super.onSurfaceCreated(holder);
			} else {
				renderer.onSurfaceCreated(holder);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (hwa) {
				super.onSurfaceChanged(holder, format, width, height);
			} else {
				renderer.onSurfaceChanged(holder, format, width, height);
			}
		}

		@Override
		public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
			if (!hwa) {
				renderer.onSurfaceRedrawNeeded(holder);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			if (hwa) {
				super.onSurfaceDestroyed(holder);
			}
			// In GL mode the GL engine handles the destruction first, and the renderer is told
			// afterwards.
			renderer.onSurfaceDestroyed(holder);
		}
	}
}
