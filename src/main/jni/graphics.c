/* libgraphics: the natives of PuzzleBitmap, PuzzleByteBuffer and BZIP2InputStream. Decoding and
 * encoding of pictures (PuzzleBitmapFactory, PuzzleBitmap.compress) are in codec.c. */
#include "graphics.h"

#include <bzlib.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define CLASS(name) "com/fenraro/jigzle/common/" name

/* ---- handle tables ---- */

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static PBitmap **bitmaps;
static int bitmap_slots;
static PBuffer **buffers;
static int buffer_slots;

/* Stores item in the first free slot (from 1) of a table and returns its index, or 0. */
static int table_put(void ***table, int *slots, void *item) {
    pthread_mutex_lock(&table_lock);
    int index = 1;
    while (index < *slots && (*table)[index] != NULL) index++;
    if (index >= *slots) {
        int grown = *slots ? *slots * 2 : 64;
        void **bigger = realloc(*table, grown * sizeof(void *));
        if (bigger == NULL) {
            pthread_mutex_unlock(&table_lock);
            return 0;
        }
        memset(bigger + *slots, 0, (grown - *slots) * sizeof(void *));
        *table = bigger;
        *slots = grown;
    }
    (*table)[index] = item;
    pthread_mutex_unlock(&table_lock);
    return index;
}

static void *table_get(void ***table, int *slots, int index) {
    pthread_mutex_lock(&table_lock);
    void *item = index > 0 && index < *slots ? (*table)[index] : NULL;
    pthread_mutex_unlock(&table_lock);
    return item;
}

static void *table_take(void ***table, int *slots, int index) {
    pthread_mutex_lock(&table_lock);
    void *item = NULL;
    if (index > 0 && index < *slots) {
        item = (*table)[index];
        (*table)[index] = NULL;
    }
    pthread_mutex_unlock(&table_lock);
    return item;
}

PBitmap *pbitmap_get(int handle) {
    return table_get((void ***) &bitmaps, &bitmap_slots, handle);
}

int pbitmap_new(int width, int height) {
    if (width <= 0 || height <= 0) return 0;
    PBitmap *bitmap = malloc(sizeof(PBitmap));
    uint32_t *pixels = calloc((size_t) width * height, sizeof(uint32_t));
    if (bitmap == NULL || pixels == NULL) {
        free(bitmap);
        free(pixels);
        return 0;
    }
    bitmap->width = width;
    bitmap->height = height;
    bitmap->pixels = pixels;
    int handle = table_put((void ***) &bitmaps, &bitmap_slots, bitmap);
    if (handle == 0) {
        free(pixels);
        free(bitmap);
    }
    return handle;
}

void pbitmap_free(int handle) {
    PBitmap *bitmap = table_take((void ***) &bitmaps, &bitmap_slots, handle);
    if (bitmap != NULL) {
        free(bitmap->pixels);
        free(bitmap);
    }
}

jobject pbitmap_to_java(JNIEnv *env, int handle) {
    PBitmap *bitmap = pbitmap_get(handle);
    if (bitmap == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, CLASS("PuzzleBitmap"));
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(III)V");
    jobject object = (*env)->NewObject(env, cls, init, handle, bitmap->width, bitmap->height);
    if (object == NULL) pbitmap_free(handle);
    return object;
}

int pbitmap_handle(JNIEnv *env, jobject puzzleBitmap) {
    jclass cls = (*env)->GetObjectClass(env, puzzleBitmap);
    return (*env)->GetIntField(env, puzzleBitmap, (*env)->GetFieldID(env, cls, "mNativePuzzleBitmap", "I"));
}

PBuffer *pbuffer_get(JNIEnv *env, jobject puzzleByteBuffer) {
    jclass cls = (*env)->GetObjectClass(env, puzzleByteBuffer);
    int handle = (*env)->GetIntField(env, puzzleByteBuffer,
                                     (*env)->GetFieldID(env, cls, "mNativePuzzleByteBuffer", "I"));
    return table_get((void ***) &buffers, &buffer_slots, handle);
}

/* ---- PuzzleBitmap ---- */

JNIEXPORT jobject JNICALL Java_com_fenraro_jigzle_common_PuzzleBitmap_nativeCreatePuzzleBitmap(
        JNIEnv *env, jclass cls, jint ptr, jint x, jint y, jint width, jint height) {
    PBitmap *src = pbitmap_get(ptr);
    if (src == NULL || x < 0 || y < 0 || width <= 0 || height <= 0
            || x + width > src->width || y + height > src->height) return NULL;
    int handle = pbitmap_new(width, height);
    PBitmap *dst = pbitmap_get(handle);
    if (dst == NULL) return NULL;
    for (int row = 0; row < height; row++) {
        memcpy(dst->pixels + (size_t) row * width, src->pixels + (size_t) (y + row) * src->width + x,
               width * sizeof(uint32_t));
    }
    return pbitmap_to_java(env, handle);
}

static float clampf(float v, float lo, float hi) {
    return v < lo ? lo : v > hi ? hi : v;
}

static uint32_t pack(const float c[4]) {
    uint32_t out = 0;
    for (int i = 0; i < 4; i++) out = (out << 8) | (uint32_t) lrintf(clampf(c[i], 0, 255));
    return out;
}

static void unpack(uint32_t p, float c[4]) {
    c[0] = (float) (p >> 24);
    c[1] = (float) ((p >> 16) & 255);
    c[2] = (float) ((p >> 8) & 255);
    c[3] = (float) (p & 255);
}

static double lanczos3(double x) {
    if (x == 0) return 1;
    if (x <= -3 || x >= 3) return 0;
    double px = M_PI * x;
    return 3 * sin(px) * sin(px / 3) / (px * px);
}

/* One Lanczos-3 pass along one axis: n source samples to m, each line of count lines at stride. */
static void lanczos_pass(const float *src, float *dst, int n, int m, int lines,
                         int srcStep, int srcLine, int dstStep, int dstLine) {
    double scale = (double) n / m;
    double support = 3 * (scale > 1 ? scale : 1);
    double stretch = scale > 1 ? scale : 1;
    for (int j = 0; j < m; j++) {
        double center = (j + 0.5) * scale - 0.5;
        int first = (int) floor(center - support) + 1, last = (int) floor(center + support);
        double weights = 0;
        for (int k = first; k <= last; k++) weights += lanczos3((k - center) / stretch);
        for (int line = 0; line < lines; line++) {
            double acc[4] = {0, 0, 0, 0};
            for (int k = first; k <= last; k++) {
                int s = k < 0 ? 0 : k >= n ? n - 1 : k;
                double w = lanczos3((k - center) / stretch) / weights;
                const float *p = src + (size_t) line * srcLine + (size_t) s * srcStep * 4;
                for (int c = 0; c < 4; c++) acc[c] += w * p[c];
            }
            float *q = dst + (size_t) line * dstLine + (size_t) j * dstStep * 4;
            for (int c = 0; c < 4; c++) q[c] = (float) acc[c];
        }
    }
}

JNIEXPORT jobject JNICALL Java_com_fenraro_jigzle_common_PuzzleBitmap_nativeCreateScaledPuzzleBitmap(
        JNIEnv *env, jclass cls, jint ptr, jint width, jint height, jint filter) {
    PBitmap *src = pbitmap_get(ptr);
    if (src == NULL) return NULL;
    int handle = pbitmap_new(width, height);
    PBitmap *dst = pbitmap_get(handle);
    if (dst == NULL) return NULL;
    int sw = src->width, sh = src->height;
    if (filter == 3) {
        float *in = malloc((size_t) sw * sh * 4 * sizeof(float));
        float *mid = malloc((size_t) width * sh * 4 * sizeof(float));
        float *out = malloc((size_t) width * height * 4 * sizeof(float));
        if (in == NULL || mid == NULL || out == NULL) {
            free(in); free(mid); free(out);
            pbitmap_free(handle);
            return NULL;
        }
        for (size_t i = 0; i < (size_t) sw * sh; i++) unpack(src->pixels[i], in + i * 4);
        lanczos_pass(in, mid, sw, width, sh, 1, sw * 4, 1, width * 4);
        lanczos_pass(mid, out, sh, height, width, width, 4, width, 4);
        for (size_t i = 0; i < (size_t) width * height; i++) dst->pixels[i] = pack(out + i * 4);
        free(in); free(mid); free(out);
    } else {
        for (int y = 0; y < height; y++) {
            float fy = (y + 0.5f) * sh / height - 0.5f;
            for (int x = 0; x < width; x++) {
                float fx = (x + 0.5f) * sw / width - 0.5f;
                if (filter == 2) {
                    int x0 = (int) floorf(fx), y0 = (int) floorf(fy);
                    float ax = fx - x0, ay = fy - y0, a[4], b[4], c[4], d[4], o[4];
                    int xa = x0 < 0 ? 0 : x0, xb = x0 + 1 >= sw ? sw - 1 : x0 + 1;
                    int ya = y0 < 0 ? 0 : y0, yb = y0 + 1 >= sh ? sh - 1 : y0 + 1;
                    unpack(src->pixels[(size_t) ya * sw + xa], a);
                    unpack(src->pixels[(size_t) ya * sw + xb], b);
                    unpack(src->pixels[(size_t) yb * sw + xa], c);
                    unpack(src->pixels[(size_t) yb * sw + xb], d);
                    for (int k = 0; k < 4; k++) {
                        o[k] = (a[k] * (1 - ax) + b[k] * ax) * (1 - ay) + (c[k] * (1 - ax) + d[k] * ax) * ay;
                    }
                    dst->pixels[(size_t) y * width + x] = pack(o);
                } else {
                    int sx = (int) ((x + 0.5f) * sw / width), sy = (int) ((y + 0.5f) * sh / height);
                    dst->pixels[(size_t) y * width + x] =
                            src->pixels[(size_t) (sy < sh ? sy : sh - 1) * sw + (sx < sw ? sx : sw - 1)];
                }
            }
        }
    }
    return pbitmap_to_java(env, handle);
}

JNIEXPORT void JNICALL Java_com_fenraro_jigzle_common_PuzzleBitmap_nativeCopyPuzzleBitmapPixelsToBitmap(
        JNIEnv *env, jclass cls, jint ptr, jobject bitmap, jint left, jint top, jint right, jint bottom,
        jint alpha) {
    PBitmap *src = pbitmap_get(ptr);
    int width = right - left, height = bottom - top;
    if (src == NULL || width <= 0 || height <= 0) return;
    jintArray array = (*env)->NewIntArray(env, width * height);
    jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            uint32_t p = src->pixels[(size_t) (top + y) * src->width + left + x];
            uint32_t a = (p >> 24) * (uint32_t) alpha / 255;
            pixels[y * width + x] = (jint) ((a << 24) | (p & 0xffffff));
        }
    }
    (*env)->ReleaseIntArrayElements(env, array, pixels, 0);
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, array);
}

JNIEXPORT void JNICALL Java_com_fenraro_jigzle_common_PuzzleBitmap_nativeMakeOpaque(
        JNIEnv *env, jclass cls, jint ptr) {
    PBitmap *bitmap = pbitmap_get(ptr);
    if (bitmap == NULL) return;
    for (size_t i = 0; i < (size_t) bitmap->width * bitmap->height; i++) bitmap->pixels[i] |= 0xff000000u;
}

JNIEXPORT void JNICALL Java_com_fenraro_jigzle_common_PuzzleBitmap_nativeDestructor(
        JNIEnv *env, jclass cls, jint ptr) {
    pbitmap_free(ptr);
}

/* ---- PuzzleByteBuffer ---- */

JNIEXPORT jint JNICALL Java_com_fenraro_jigzle_common_PuzzleByteBuffer_nativeCreatePuzzleByteBuffer(
        JNIEnv *env, jobject self, jint size) {
    PBuffer *buffer = malloc(sizeof(PBuffer));
    uint8_t *data = size > 0 ? calloc(size, 1) : NULL;
    if (buffer == NULL || data == NULL) {
        free(buffer);
        free(data);
        return 0;
    }
    buffer->size = size;
    buffer->data = data;
    int handle = table_put((void ***) &buffers, &buffer_slots, buffer);
    if (handle == 0) {
        free(data);
        free(buffer);
    }
    return handle;
}

JNIEXPORT void JNICALL Java_com_fenraro_jigzle_common_PuzzleByteBuffer_nativeDestroyPuzzleByteBuffer(
        JNIEnv *env, jobject self, jint handle) {
    PBuffer *buffer = table_take((void ***) &buffers, &buffer_slots, handle);
    if (buffer != NULL) {
        free(buffer->data);
        free(buffer);
    }
}

/* ---- BZIP2InputStream: one decompressor per stream object ---- */

typedef struct Decompressor {
    jweak owner;
    bz_stream stream;
    char input[16384];
    int ended;
    struct Decompressor *next;
} Decompressor;

static Decompressor *decompressors;

static Decompressor *find_decompressor(JNIEnv *env, jobject owner, int unlink) {
    pthread_mutex_lock(&table_lock);
    Decompressor **link = &decompressors;
    while (*link != NULL && !(*env)->IsSameObject(env, (*link)->owner, owner)) link = &(*link)->next;
    Decompressor *found = *link;
    if (found != NULL && unlink) *link = found->next;
    pthread_mutex_unlock(&table_lock);
    return found;
}

JNIEXPORT jboolean JNICALL Java_com_fenraro_jigzle_common_BZIP2InputStream_nativeDecompressInit(
        JNIEnv *env, jobject self) {
    Decompressor *d = calloc(1, sizeof(Decompressor));
    if (d == NULL) return JNI_FALSE;
    if (BZ2_bzDecompressInit(&d->stream, 0, 0) != BZ_OK) {
        free(d);
        return JNI_FALSE;
    }
    d->owner = (*env)->NewWeakGlobalRef(env, self);
    pthread_mutex_lock(&table_lock);
    d->next = decompressors;
    decompressors = d;
    pthread_mutex_unlock(&table_lock);
    return JNI_TRUE;
}

/* Fills the whole buffer unless the compressed data ends first; returns the count written. */
JNIEXPORT jint JNICALL Java_com_fenraro_jigzle_common_BZIP2InputStream_nativeRead(
        JNIEnv *env, jobject self, jobject byteBuffer) {
    Decompressor *d = find_decompressor(env, self, 0);
    PBuffer *buffer = pbuffer_get(env, byteBuffer);
    if (d == NULL || buffer == NULL) return -1;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID fill = (*env)->GetMethodID(env, cls, "fillInputBuffer", "()I");
    jfieldID inputField = (*env)->GetFieldID(env, cls, "mInputBuffer", "[B");
    d->stream.next_out = (char *) buffer->data;
    d->stream.avail_out = buffer->size;
    while (d->stream.avail_out > 0 && !d->ended) {
        if (d->stream.avail_in == 0) {
            jint count = (*env)->CallIntMethod(env, self, fill);
            if ((*env)->ExceptionCheck(env) || count <= 0) break;
            jbyteArray input = (*env)->GetObjectField(env, self, inputField);
            if (count > (jint) sizeof(d->input)) count = sizeof(d->input);
            (*env)->GetByteArrayRegion(env, input, 0, count, (jbyte *) d->input);
            (*env)->DeleteLocalRef(env, input);
            d->stream.next_in = d->input;
            d->stream.avail_in = count;
        }
        int result = BZ2_bzDecompress(&d->stream);
        if (result == BZ_STREAM_END) d->ended = 1;
        else if (result != BZ_OK) break;
    }
    return buffer->size - d->stream.avail_out;
}

JNIEXPORT void JNICALL Java_com_fenraro_jigzle_common_BZIP2InputStream_nativeClose(
        JNIEnv *env, jobject self) {
    Decompressor *d = find_decompressor(env, self, 1);
    if (d != NULL) {
        BZ2_bzDecompressEnd(&d->stream);
        (*env)->DeleteWeakGlobalRef(env, d->owner);
        free(d);
    }
}
