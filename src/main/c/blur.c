/*
 * Native.blur(Bitmap in, Bitmap out, int radius): box blur of in into out, horizontal then
 * vertical, edges clamped. Pixels go through Bitmap.getPixels/setPixels, so no bitmap C API is
 * needed. Returns 0 on success, -1 if the pixels could not be read, allocated or written.
 */
#include <jni.h>
#include <stdlib.h>

static void blur_line(const jint *src, jint *dst, int len, int step, int radius) {
    long a = 0, r = 0, g = 0, b = 0;
    long n = 2 * radius + 1;
    int i, k;

    for (i = -radius; i <= radius; i++) {
        k = i < 0 ? 0 : (i >= len ? len - 1 : i);
        unsigned int p = (unsigned int)src[k * step];
        a += p >> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
    }
    for (i = 0; i < len; i++) {
        dst[i * step] = (jint)(((unsigned int)(a / n) << 24) | ((unsigned int)(r / n) << 16) | ((unsigned int)(g / n) << 8) | (unsigned int)(b / n));
        int out = i - radius;
        int in = i + radius + 1;
        unsigned int po = (unsigned int)src[(out < 0 ? 0 : out) * step];
        unsigned int pi = (unsigned int)src[(in >= len ? len - 1 : in) * step];
        a += (long)(pi >> 24) - (long)(po >> 24);
        r += (long)((pi >> 16) & 0xff) - (long)((po >> 16) & 0xff);
        g += (long)((pi >> 8) & 0xff) - (long)((po >> 8) & 0xff);
        b += (long)(pi & 0xff) - (long)(po & 0xff);
    }
}

JNIEXPORT jint JNICALL Java_eu_chainfire_firepaper_fivehundredpx_Native_blur(JNIEnv *env, jclass clazz, jobject in, jobject out, jint radius) {
    jclass bitmap = (*env)->GetObjectClass(env, in);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmap, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmap, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmap, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V");
    if (!getWidth || !getHeight || !getPixels || !setPixels) return -1;

    jint w = (*env)->CallIntMethod(env, in, getWidth);
    jint h = (*env)->CallIntMethod(env, in, getHeight);
    if ((w <= 0) || (h <= 0) || (*env)->ExceptionCheck(env)) return -1;

    jintArray array = (*env)->NewIntArray(env, w * h);
    if (array == NULL) return -1;
    (*env)->CallVoidMethod(env, in, getPixels, array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return -1;

    jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);
    jint *tmp = malloc(sizeof(jint) * w * h);
    if ((pixels == NULL) || (tmp == NULL)) {
        if (pixels != NULL) (*env)->ReleaseIntArrayElements(env, array, pixels, JNI_ABORT);
        free(tmp);
        return -1;
    }
    int x, y;
    for (y = 0; y < h; y++) blur_line(pixels + y * w, tmp + y * w, w, 1, radius);
    for (x = 0; x < w; x++) blur_line(tmp + x, pixels + x, h, w, radius);
    free(tmp);
    (*env)->ReleaseIntArrayElements(env, array, pixels, 0);

    (*env)->CallVoidMethod(env, out, setPixels, array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return -1;
    return 0;
}
