package eu.chainfire.firepaper.fivehundredpx.service;

import android.opengl.GLES20;

import java.util.ArrayList;

/**
 * Hands out texture names on the GL thread. Pictures are released from any thread, so their
 * textures are only queued here and deleted by the next create(), which runs on the GL thread.
 */
public class GLTextureManager {
    private final ArrayList<Integer> released = new ArrayList<Integer>();

    public synchronized int create() {
        if (released.size() > 0) {
            int[] names = new int[released.size()];
            for (int i = 0; i < names.length; i++) names[i] = released.get(i);
            GLES20.glDeleteTextures(names.length, names, 0);
            released.clear();
        }
        int[] name = new int[1];
        GLES20.glGenTextures(1, name, 0);
        return name[0];
    }

    public synchronized void release(int texture) {
        released.add(texture);
    }

    /**
     * The GL context goes with the renderer, and its textures with it.
     */
    public synchronized void destroy() {
        released.clear();
    }
}
