/* libgraphics: PuzzleBitmapFactory's decoding (JPEG and PNG from a Java InputStream) and
 * PuzzleBitmap.compress (JPEG through a Java OutputStream). */
#include "graphics.h"

#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <jpeglib.h>
#include <png.h>

typedef struct {
    struct jpeg_error_mgr base;
    jmp_buf jump;
} JpegError;

static void jpeg_fail(j_common_ptr info) {
    longjmp(((JpegError *) info->err)->jump, 1);
}

/* Reads the whole stream through the Java buffer; returns the bytes (malloc'd) or NULL. */
static unsigned char *read_all(JNIEnv *env, jobject stream, jbyteArray storage, size_t *length) {
    jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "read", "([B)I");
    jsize chunk = (*env)->GetArrayLength(env, storage);
    size_t capacity = 65536, size = 0;
    unsigned char *data = malloc(capacity);
    while (data != NULL) {
        jint count = (*env)->CallIntMethod(env, stream, read, storage);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            break;
        }
        if (count < 0) {
            *length = size;
            return data;
        }
        if (size + count > capacity) {
            while (size + count > capacity) capacity *= 2;
            unsigned char *bigger = realloc(data, capacity);
            if (bigger == NULL) break;
            data = bigger;
        }
        (*env)->GetByteArrayRegion(env, storage, 0, count < chunk ? count : chunk, (jbyte *) data + size);
        size += count;
    }
    free(data);
    return NULL;
}

/* Decodes into a new bitmap handle, or only sets *width and *height when boundsOnly. */
static int decode_jpeg(const unsigned char *data, size_t length, int boundsOnly, int *width, int *height) {
    struct jpeg_decompress_struct info;
    JpegError error;
    volatile int handle = 0;
    unsigned char *volatile row = NULL;
    info.err = jpeg_std_error(&error.base);
    error.base.error_exit = jpeg_fail;
    if (setjmp(error.jump)) {
        jpeg_destroy_decompress(&info);
        free(row);
        pbitmap_free(handle);
        return -1;
    }
    jpeg_create_decompress(&info);
    jpeg_mem_src(&info, (unsigned char *) data, length);
    jpeg_read_header(&info, TRUE);
    *width = info.image_width;
    *height = info.image_height;
    if (boundsOnly) {
        jpeg_destroy_decompress(&info);
        return 0;
    }
    info.out_color_space = JCS_RGB;
    jpeg_start_decompress(&info);
    handle = pbitmap_new(info.output_width, info.output_height);
    PBitmap *bitmap = pbitmap_get(handle);
    row = malloc((size_t) info.output_width * 3);
    if (bitmap == NULL || row == NULL) longjmp(error.jump, 1);
    while (info.output_scanline < info.output_height) {
        uint32_t *out = bitmap->pixels + (size_t) info.output_scanline * bitmap->width;
        JSAMPROW rows[1] = {row};
        jpeg_read_scanlines(&info, rows, 1);
        for (unsigned x = 0; x < info.output_width; x++) {
            out[x] = 0xff000000u | (row[x * 3] << 16) | (row[x * 3 + 1] << 8) | row[x * 3 + 2];
        }
    }
    jpeg_finish_decompress(&info);
    jpeg_destroy_decompress(&info);
    free(row);
    return handle;
}

static int decode_png(const unsigned char *data, size_t length, int boundsOnly, int *width, int *height) {
    png_image image;
    memset(&image, 0, sizeof(image));
    image.version = PNG_IMAGE_VERSION;
    if (!png_image_begin_read_from_memory(&image, data, length)) return -1;
    *width = image.width;
    *height = image.height;
    if (boundsOnly) {
        png_image_free(&image);
        return 0;
    }
    image.format = PNG_FORMAT_ARGB;
    int handle = pbitmap_new(image.width, image.height);
    PBitmap *bitmap = pbitmap_get(handle);
    unsigned char *argb = malloc(PNG_IMAGE_SIZE(image));
    if (bitmap == NULL || argb == NULL || !png_image_finish_read(&image, NULL, argb, 0, NULL)) {
        png_image_free(&image);
        free(argb);
        return -1;
    }
    for (size_t i = 0; i < (size_t) image.width * image.height; i++) {
        const unsigned char *p = argb + i * 4;
        bitmap->pixels[i] = ((uint32_t) p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
    }
    free(argb);
    return handle;
}

/* Every sample-th pixel block of the decoded bitmap, averaged, as a new handle. */
static int subsample(int handle, int sample) {
    PBitmap *src = pbitmap_get(handle);
    int width = src->width / sample, height = src->height / sample;
    if (width < 1) width = 1;
    if (height < 1) height = 1;
    int smaller = pbitmap_new(width, height);
    PBitmap *dst = pbitmap_get(smaller);
    if (dst == NULL) return 0;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            uint32_t sum[4] = {0, 0, 0, 0}, count = 0;
            for (int sy = y * sample; sy < (y + 1) * sample && sy < src->height; sy++) {
                for (int sx = x * sample; sx < (x + 1) * sample && sx < src->width; sx++) {
                    uint32_t p = src->pixels[(size_t) sy * src->width + sx];
                    for (int c = 0; c < 4; c++) sum[c] += (p >> (24 - 8 * c)) & 255;
                    count++;
                }
            }
            uint32_t out = 0;
            for (int c = 0; c < 4; c++) out = (out << 8) | (sum[c] / count);
            dst->pixels[(size_t) y * width + x] = out;
        }
    }
    return smaller;
}

JNIEXPORT jobject JNICALL Java_com_fenraro_jigzle_common_PuzzleBitmapFactory_nativeDecodeStream(
        JNIEnv *env, jclass cls, jobject stream, jbyteArray storage, jobject options) {
    jclass optionsClass = (*env)->GetObjectClass(env, options);
    jfieldID outWidth = (*env)->GetFieldID(env, optionsClass, "outWidth", "I");
    jfieldID outHeight = (*env)->GetFieldID(env, optionsClass, "outHeight", "I");
    int boundsOnly = (*env)->GetBooleanField(env, options,
                                             (*env)->GetFieldID(env, optionsClass, "inJustDecodeBounds", "Z"));
    int sample = (*env)->GetIntField(env, options, (*env)->GetFieldID(env, optionsClass, "inSampleSize", "I"));
    (*env)->SetIntField(env, options, outWidth, -1);
    (*env)->SetIntField(env, options, outHeight, -1);

    size_t length = 0;
    unsigned char *data = read_all(env, stream, storage, &length);
    if (data == NULL) return NULL;
    int width = 0, height = 0, handle = -1;
    if (length > 2 && data[0] == 0xff && data[1] == 0xd8) {
        handle = decode_jpeg(data, length, boundsOnly, &width, &height);
    } else if (length > 8 && png_sig_cmp(data, 0, 8) == 0) {
        handle = decode_png(data, length, boundsOnly, &width, &height);
    }
    free(data);
    if (handle < 0) return NULL;
    if (handle > 0 && sample > 1) {
        int smaller = subsample(handle, sample);
        pbitmap_free(handle);
        if (smaller == 0) return NULL;
        handle = smaller;
    }
    if (handle > 0) {
        PBitmap *bitmap = pbitmap_get(handle);
        width = bitmap->width;
        height = bitmap->height;
    }
    (*env)->SetIntField(env, options, outWidth, width);
    (*env)->SetIntField(env, options, outHeight, height);
    return handle > 0 ? pbitmap_to_java(env, handle) : NULL;
}

/* ---- JPEG compression through the Java stream ---- */

typedef struct {
    struct jpeg_destination_mgr base;
    JNIEnv *env;
    jobject stream;
    jbyteArray temp;
    jmethodID write;
    JOCTET *buffer;
    int size;
    int failed;
} StreamDestination;

static void flush_to_stream(StreamDestination *dest, int count) {
    JNIEnv *env = dest->env;
    if (count <= 0 || dest->failed) return;
    (*env)->SetByteArrayRegion(env, dest->temp, 0, count, (const jbyte *) dest->buffer);
    (*env)->CallVoidMethod(env, dest->stream, dest->write, dest->temp, 0, count);
    if ((*env)->ExceptionCheck(env)) dest->failed = 1;
}

static void destination_init(j_compress_ptr info) {
    StreamDestination *dest = (StreamDestination *) info->dest;
    dest->base.next_output_byte = dest->buffer;
    dest->base.free_in_buffer = dest->size;
}

static boolean destination_empty(j_compress_ptr info) {
    StreamDestination *dest = (StreamDestination *) info->dest;
    flush_to_stream(dest, dest->size);
    dest->base.next_output_byte = dest->buffer;
    dest->base.free_in_buffer = dest->size;
    return TRUE;
}

static void destination_term(j_compress_ptr info) {
    StreamDestination *dest = (StreamDestination *) info->dest;
    flush_to_stream(dest, dest->size - (int) dest->base.free_in_buffer);
}

JNIEXPORT jboolean JNICALL Java_com_fenraro_jigzle_common_PuzzleBitmap_nativeCompress(
        JNIEnv *env, jclass cls, jint ptr, jint quality, jobject stream, jbyteArray temp) {
    PBitmap *bitmap = pbitmap_get(ptr);
    if (bitmap == NULL) return JNI_FALSE;
    struct jpeg_compress_struct info;
    JpegError error;
    StreamDestination dest;
    unsigned char *volatile row = malloc((size_t) bitmap->width * 3);
    if (row == NULL) return JNI_FALSE;
    info.err = jpeg_std_error(&error.base);
    error.base.error_exit = jpeg_fail;
    if (setjmp(error.jump)) {
        jpeg_destroy_compress(&info);
        free(row);
        return JNI_FALSE;
    }
    jpeg_create_compress(&info);
    dest.env = env;
    dest.stream = stream;
    dest.temp = temp;
    dest.write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "write", "([BII)V");
    dest.size = (*env)->GetArrayLength(env, temp);
    dest.buffer = (*info.mem->alloc_small)((j_common_ptr) &info, JPOOL_PERMANENT, dest.size);
    dest.failed = 0;
    dest.base.init_destination = destination_init;
    dest.base.empty_output_buffer = destination_empty;
    dest.base.term_destination = destination_term;
    info.dest = &dest.base;
    info.image_width = bitmap->width;
    info.image_height = bitmap->height;
    info.input_components = 3;
    info.in_color_space = JCS_RGB;
    jpeg_set_defaults(&info);
    jpeg_set_quality(&info, quality, TRUE);
    jpeg_start_compress(&info, TRUE);
    while (info.next_scanline < info.image_height) {
        const uint32_t *in = bitmap->pixels + (size_t) info.next_scanline * bitmap->width;
        for (int x = 0; x < bitmap->width; x++) {
            row[x * 3] = (in[x] >> 16) & 255;
            row[x * 3 + 1] = (in[x] >> 8) & 255;
            row[x * 3 + 2] = in[x] & 255;
        }
        JSAMPROW rows[1] = {row};
        jpeg_write_scanlines(&info, rows, 1);
    }
    jpeg_finish_compress(&info);
    jpeg_destroy_compress(&info);
    free(row);
    return dest.failed ? JNI_FALSE : JNI_TRUE;
}
