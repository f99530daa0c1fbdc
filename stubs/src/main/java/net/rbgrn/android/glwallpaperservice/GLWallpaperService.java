/*
 * Runs the renderer on its own HandlerThread, posting surface and pause changes there and drawing
 * one frame per request, which continuous mode reposts.
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Stand-in for the GLWallpaperService library (net.rbgrn.android.glwallpaperservice), written
 * from its callers. There is no EGL here: the renderer's callbacks run on a GL thread of their
 * own, in the order the library gives them (surface created, surface changed, frames on request
 * while resumed), and its GLES calls go to whatever the host binds them to.
 */
public abstract class GLWallpaperService extends WallpaperService {

    public class GLEngine extends WallpaperService.Engine {
        private GLSurfaceView.Renderer renderer = null;
        private HandlerThread glThread = null;
        private Handler glHandler = null;
        private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        // touched on the GL thread only
        private boolean hasSurface = false;
        private boolean paused = false;
        private boolean framePosted = false;

        /**
         * Empty in this stub, unlike the library, which uses this version to create its EGL
         * context.
         */
        public void setEGLContextClientVersion(int version) {
        }

        /**
         * Empty in this stub, unlike the library, which picks an EGL config of these sizes.
         */
        public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        }

        public void setRenderer(GLSurfaceView.Renderer renderer) {
            this.renderer = renderer;
            glThread = new HandlerThread("GLThread");
            glThread.start();
            glHandler = new Handler(glThread.getLooper());
        }

        public void setRenderMode(int renderMode) {
            this.renderMode = renderMode;
        }

        public void requestRender() {
            synchronized (this) {
                if (framePosted) return;
                framePosted = true;
            }
            glHandler.post(drawFrame);
        }

        public void onPause() {
            glHandler.post(new Runnable() {
                public void run() {
                    paused = true;
                }
            });
        }

        public void onResume() {
            glHandler.post(new Runnable() {
                public void run() {
                    paused = false;
                }
            });
            requestRender();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            glHandler.post(new Runnable() {
                public void run() {
                    hasSurface = true;
                    // Passes null for GL and config here, unlike the library, which passes real
                    // ones.
                    renderer.onSurfaceCreated(null, null);
                }
            });
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
            super.onSurfaceChanged(holder, format, width, height);
            glHandler.post(new Runnable() {
                public void run() {
                    renderer.onSurfaceChanged(null, width, height);
                }
            });
            requestRender();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            glHandler.post(new Runnable() {
                public void run() {
                    hasSurface = false;
                }
            });
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (glThread != null) glThread.quitSafely();
        }

        private final Runnable drawFrame = new Runnable() {
            public void run() {
                synchronized (GLEngine.this) {
                    framePosted = false;
                }
                if (hasSurface && !paused) {
                    renderer.onDrawFrame(null);
                    if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) requestRender();
                }
            }
        };
    }
}
