/*
 * Wraps a single native call: a null Options is replaced by a fresh one with sample size 1, and
 * the native side fills outWidth and outHeight and returns the bitmap.
 */
package com.fenraro.jigzle.common;

import android.graphics.Rect;

import java.io.InputStream;

/**
 * Decodes JPEG and PNG data into a PuzzleBitmap natively, reading the stream through a buffer.
 */
public class PuzzleBitmapFactory {

	public static class Options {
		public boolean inJustDecodeBounds;
		public int inSampleSize = 1;
		public int outWidth;
		public int outHeight;
	}

	public static PuzzleBitmap decodeStream(InputStream is) {
		return decodeStream(is, null, null);
	}

	/**
	 * Returns null when only the bounds were asked for (outWidth and outHeight then hold them), or
	 * when the data is no image that can be read (they are -1 then).
	 */
	public static PuzzleBitmap decodeStream(InputStream is, Rect outPadding, Options opts) {
		if (opts == null) {
			opts = new Options();
		}
		// A new 16384-byte scratch array goes with each call, so separate decodes never share one.
		return nativeDecodeStream(is, new byte[16384], opts);
	}

	private static native PuzzleBitmap nativeDecodeStream(InputStream is, byte[] storage, Options opts);
}
