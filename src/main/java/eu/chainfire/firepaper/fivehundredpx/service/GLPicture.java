/*
 * Draws one bitmap as a textured quad with an alpha multiplier, using a shader program that all
 * instances share through static fields. initGl must run on the GL thread before any draw, since
 * it fills in the program and the attribute and uniform locations draw uses. Each instance gets a
 * texture name from the GLTextureManager on its first draw and uploads its bitmap then; suspend
 * hands the name back and zeroes it, so the next draw uploads again, and destroy also drops the
 * bitmap reference.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A bitmap drawn as a textured quad spanning -1..1 on x and y, so the caller's matrix picks the
 * part shown. The texture is uploaded from the bitmap on the first draw, and again after
 * suspend().
 */
public class GLPicture {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * aPosition;\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform float uAlpha;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  vec4 color = texture2D(uTexture, vTexCoord);\n" +
            "  gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n" +
            "}\n";

    // x, y, z, u, v as a triangle strip; texture v runs down as bitmap rows do
    private static final float[] QUAD = new float[] {
            -1f,  1f, 0f, 0f, 0f,
            -1f, -1f, 0f, 0f, 1f,
             1f,  1f, 0f, 1f, 0f,
             1f, -1f, 0f, 1f, 1f,
    };
    /**
     * Bytes from one vertex to the next: five floats of four bytes, 20, used by both attribute
     * pointers over the same interleaved buffer.
     */
    private static final int STRIDE = 5 * 4;

    private static final FloatBuffer vertices;
    static {
        // glVertexAttribPointer reads from Java only through direct, native-order storage; 20
        // floats × 4 gives 80 bytes. position(0) rewinds after put so reads start at the first
        // vertex.
        vertices = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(QUAD).position(0);
    }

    /**
     * Overwritten by each initGl call, so every picture draws with the program of the most recent
     * context.
     */
    private static int program;
    private static int aPosition;
    private static int aTexCoord;
    private static int uMVPMatrix;
    private static int uTexture;
    private static int uAlpha;

    /**
     * Builds the shader program; call on the GL thread for each new GL context.
     */
    public static void initGl() {
        // Link status is not checked, and locations are looked up by name right after linking, so
        // these names must match the shader sources above.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uMVPMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        uTexture = GLES20.glGetUniformLocation(program, "uTexture");
        uAlpha = GLES20.glGetUniformLocation(program, "uAlpha");
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private final GLTextureManager textureManager;
    private Bitmap bitmap;
    private final int width;
    private final int height;
    /**
     * 0 means nothing uploaded; volatile so a zero written by suspend on another thread is seen by
     * the next draw.
     */
    private volatile int texture = 0;
    private Object tag = null;

    public GLPicture(GLTextureManager textureManager, Bitmap bitmap) {
        this.textureManager = textureManager;
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    /**
     * mvpMatrix is a 4x4 matrix in 16 floats read column-major; alpha scales the texture's own
     * alpha, so 0.5 on an opaque bitmap gives half opacity. Blending is not enabled here, so alpha
     * only has an effect if the caller has enabled it.
     */
    public void draw(float[] mvpMatrix, float alpha) {
        if (texture == 0) {
            // a previous picture's bitmap may be recycled once uploaded; drawn after a suspend, it
            // has nothing left to show
            if (bitmap.isRecycled()) return;
            texture = textureManager.create();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamp-to-edge on both axes plus non-mipmap filters are what OpenGL ES 2.0 requires
            // for a texture whose sides are not powers of two, as a photo's usually are.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Uploads level 0 only, in the bitmap's own size and format; no mipmaps are built,
            // which is why the min filter is plain GL_LINEAR.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bound again even after an upload, because another picture may have bound its own texture
        // since; the sampler is pointed at unit 0 to match.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(uTexture, 0);
        GLES20.glUniform1f(uAlpha, alpha);
        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mvpMatrix, 0);

        // One buffer feeds both attributes: position 0 gives x, y, z and position 3 skips to u, v,
        // with STRIDE stepping per vertex. Each pointer call takes the buffer's current position,
        // so each position() must come right before its own call.
        vertices.position(0);
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, STRIDE, vertices);
        GLES20.glEnableVertexAttribArray(aPosition);
        vertices.position(3);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, STRIDE, vertices);
        GLES20.glEnableVertexAttribArray(aTexCoord);

        // Four vertices as a strip form two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Turned off again so the arrays are not left enabled for other drawing with other
        // attributes.
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
    }

    /**
     * Gives up the texture while hidden; the next draw uploads the bitmap again.
     */
    public void suspend() {
        // The name goes to the manager's queue instead of glDeleteTextures, so this can run off
        // the GL thread; the deletion happens at the manager's next create().
        if (texture != 0) {
            textureManager.release(texture);
            texture = 0;
        }
    }

    public void destroy() {
        suspend();
        // Only the reference is dropped; the bitmap is not recycled here.
        bitmap = null;
    }
}
