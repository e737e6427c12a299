/* libjigzle: PuzzleFactory.nativeCreatePuzzle and Chunk.nativeMakePieceImage. The maps' format is
 * documented at the top of tools/make_puzzles.py. */
#include "graphics.h"

#include <stdlib.h>

/* The picture as pieces of one rotation show it, in the maps' layout (width x height, portrait):
 * the occlusion map darkens the cuts and that rotation's edge map lights or darkens each piece's
 * bevel, in alpha sixteenths of the map's strength. drawOcclusion is PuzzleFactory's "unscaled":
 * false when the picture is not in the layout, which then takes it turned a quarter to the left
 * (the game shows such pieces turned a quarter to the right). */
JNIEXPORT jobject JNICALL Java_com_fenraro_jigzle_common_PuzzleFactory_nativeCreatePuzzle(
        JNIEnv *env, jobject self, jobject bitmap, jobject idMap, jobject occlusion,
        jboolean drawOcclusion, jint alpha) {
    PBitmap *picture = pbitmap_get(pbitmap_handle(env, bitmap));
    PBuffer *edges = pbuffer_get(env, idMap), *shades = pbuffer_get(env, occlusion);
    if (picture == NULL || edges == NULL || shades == NULL) return NULL;
    int width = drawOcclusion ? picture->width : picture->height;
    int height = drawOcclusion ? picture->height : picture->width;
    if (shades->size != width * height || edges->size != width * height * 2) return NULL;
    int handle = pbitmap_new(width, height);
    PBitmap *out = pbitmap_get(handle);
    if (out == NULL) return NULL;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            size_t i = (size_t) y * width + x;
            uint32_t p = drawOcclusion ? picture->pixels[i]
                                       : picture->pixels[(size_t) x * picture->width + picture->width - 1 - y];
            int dark = shades->data[i];
            int light = edges->data[i * 2] * alpha / 16, shade = edges->data[i * 2 + 1] * alpha / 16;
            if (light > 255) light = 255;
            if (shade > 255) shade = 255;
            uint32_t result = 0xff000000u;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int c = (p >> shift) & 255;
                c = c * (255 - dark) / 255;
                c = c + (255 - c) * light / 255;
                c = c * (255 - shade) / 255;
                result |= (uint32_t) c << shift;
            }
            out->pixels[i] = result;
        }
    }
    return pbitmap_to_java(env, handle);
}

/* The alpha of an ALPHA_8 bitmap's pixels in a board rectangle, row by row (malloc'd). */
static jint *alpha_of(JNIEnv *env, jobject bitmap, int left, int top, int width, int height) {
    jintArray array = (*env)->NewIntArray(env, width * height);
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, width, left, top, width, height);
    jint *values = malloc(sizeof(jint) * width * height);
    if (values != NULL) (*env)->GetIntArrayRegion(env, array, 0, width * height, values);
    (*env)->DeleteLocalRef(env, array);
    return values;
}

/* Fills a piece's view bitmap (the size of its board rectangle) with the piece bitmap inside the
 * mask, over the black shadow where the mask is clear; both are ALPHA_8 in board coordinates and
 * the shadow is already offset. Chunk.dispatchDraw turns the canvas a quarter for odd rotations
 * only, so for rotations 2 and 3 the image is written turned by a half. */
JNIEXPORT void JNICALL Java_com_fenraro_jigzle_common_Chunk_nativeMakePieceImage(
        JNIEnv *env, jobject self, jobject viewBitmap, jobject maskBitmap, jobject shadowBitmap,
        jobject pieceBitmap, jint shadowDx, jint shadowDy, jint left, jint top, jint right, jint bottom,
        jint rot) {
    PBitmap *piece = pbitmap_get(pbitmap_handle(env, pieceBitmap));
    int width = right - left, height = bottom - top;
    if (viewBitmap == NULL || piece == NULL || width <= 0 || height <= 0
            || right > piece->width || bottom > piece->height) return;
    jint *mask = alpha_of(env, maskBitmap, left, top, width, height);
    jint *shadow = alpha_of(env, shadowBitmap, left, top, width, height);
    jintArray array = (*env)->NewIntArray(env, width * height);
    jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);
    int turned = rot % 4 >= 2;
    for (int y = 0; y < height && mask != NULL && shadow != NULL; y++) {
        for (int x = 0; x < width; x++) {
            size_t i = (size_t) y * width + x;
            uint32_t m = (uint32_t) mask[i] >> 24, s = (uint32_t) shadow[i] >> 24;
            uint32_t p = piece->pixels[(size_t) (top + y) * piece->width + left + x];
            /* piece colour with alpha m over black with alpha s */
            uint32_t a = m + s * (255 - m) / 255, color = 0;
            if (a > 0) {
                for (int shift = 16; shift >= 0; shift -= 8) {
                    color |= ((((p >> shift) & 255) * m / a) & 255) << shift;
                }
            }
            size_t at = turned ? (size_t) (height - 1 - y) * width + (width - 1 - x) : i;
            pixels[at] = (jint) ((a << 24) | color);
        }
    }
    (*env)->ReleaseIntArrayElements(env, array, pixels, 0);
    jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, viewBitmap), "setPixels",
                                              "([IIIIIII)V");
    (*env)->CallVoidMethod(env, viewBitmap, setPixels, array, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, array);
    free(mask);
    free(shadow);
}
