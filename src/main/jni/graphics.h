/* Shared by libgraphics and libjigzle: native bitmaps and byte buffers, reached from Java through
 * int handles (indexes into a table; 0 is no object). */
#ifndef JIGZLE_GRAPHICS_H
#define JIGZLE_GRAPHICS_H

#include <jni.h>
#include <stdint.h>

/* 32-bit ARGB pixels, 0xAARRGGBB, not premultiplied, row by row. */
typedef struct {
    int width, height;
    uint32_t *pixels;
} PBitmap;

typedef struct {
    int size;
    uint8_t *data;
} PBuffer;

PBitmap *pbitmap_get(int handle);
int pbitmap_new(int width, int height);
void pbitmap_free(int handle);
/* The Java PuzzleBitmap for a handle, or null (and the handle freed) where it can't be made. */
jobject pbitmap_to_java(JNIEnv *env, int handle);
/* The handle of a Java PuzzleBitmap or PuzzleByteBuffer. */
int pbitmap_handle(JNIEnv *env, jobject puzzleBitmap);
PBuffer *pbuffer_get(JNIEnv *env, jobject puzzleByteBuffer);

#endif
