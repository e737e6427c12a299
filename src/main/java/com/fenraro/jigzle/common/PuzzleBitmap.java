/*
 * Wraps a native image, addressed by an int handle, together with its pixel bounds, and serves it
 * to Java drawing code as 100-pixel tiles copied into a reusable Android Bitmap. Scaling,
 * cropping, compressing and making opaque are done by native methods that receive the stored
 * handle. Scaling and cropping return new wrappers built by native code. A NativeHandle holding
 * the same handle passes it to nativeDestructor when the wrapper is finalized. toTileRect and
 * copyTile return static scratch objects shared by every instance, so a caller must use or copy
 * each result before the next call to either method.
 */
package com.fenraro.jigzle.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.OutputStream;

public class PuzzleBitmap {
	/**
	 * Target of copyTile: a fixed 100x100 ARGB bitmap that receives one tile's pixels, with rect
	 * and rectF describing the part that was filled; matrix is only allocated here.
	 */
	public static class TileBuffer {
		public Bitmap bitmap;
		public Matrix matrix;
		public Rect rect;
		public RectF rectF;
		
		public TileBuffer() {
			bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			matrix = new Matrix();
			rect = new Rect();
			rectF = new RectF();
		}
	}
	
	/**
	 * value is the integer handed to nativeCreateScaledPuzzleBitmap by scaled.
	 */
	public enum ResampleFilter {
		Nearest_Neighbor(1),
		Linear(2),
		Lanczos(3);
		
		private int value;
		
		ResampleFilter(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Links the native object's lifetime to garbage collection: nativeDestructor sits in finally,
	 * so it runs even if super.finalize throws.
	 */
	private static class NativeHandle {
		private final int ptr;
		
		NativeHandle(int ptr) {
			this.ptr = ptr;
		}
		
		@Override
		public void finalize() {
			try {
				super.finalize();
			} catch(Throwable t) {
			} finally {
				nativeDestructor(ptr);
			}
		}
	}
	
	/**
	 * Shared by all instances and returned directly by copyTile and toTileRect.
	 */
	private static TileBuffer scratchTile = new TileBuffer();
	private static Rect scratchRect = new Rect();
	
	private Rect bounds;
	private RectF boundsF;
	private int mNativePuzzleBitmap;
	private final NativeHandle nativeHandle;
	/**
	 * False until makeOpaque has run.
	 */
	private boolean opaque;
	
	public PuzzleBitmap(int nativePtr, int width, int height) {
		opaque = false;
		this.mNativePuzzleBitmap = nativePtr;
		bounds = new Rect(0, 0, width, height);
		boundsF = new RectF(0, 0, width, height);
		nativeHandle = new NativeHandle(nativePtr);
	}
	
	public boolean isOpaque() {
		return opaque;
	}
	
	public int width() {
		return bounds.width();
	}
	
	public int height() {
		return bounds.height();
	}
	
	// Converts a pixel rectangle (or the whole bitmap when null) into the range of 100px tiles it covers
	public final Rect toTileRect(RectF rect) {
		// right and bottom are exclusive, hence the minus one: a 250-pixel-wide bitmap gives
		// (249/100)+1 = 3 tile columns, and a rect from 150 to 200 gives columns 1 up to
		// (199/100)+1 = 2, not 3.
		if (rect == null)
			scratchRect.set(0, 0, (bounds.width()-1)/100+1, (bounds.height()-1)/100+1);
		else
			scratchRect.set((int)(rect.left/100), (int)(rect.top/100), (int)((rect.right-1)/100)+1, (int)((rect.bottom-1)/100)+1);
		return scratchRect;
	}
	
	public void makeOpaque() {
		nativeMakeOpaque(mNativePuzzleBitmap);
		opaque = true;
	}
	
	public TileBuffer copyTile(int tileRow, int tileColumn, int alpha) {
		// Builds the tile's pixel rect and clips it to the bitmap: in a 250-pixel-wide bitmap,
		// column 2 spans 200..300 and is cut to 200..250.
		scratchTile.rectF.left = tileColumn*100;
		scratchTile.rectF.top = tileRow*100;
		scratchTile.rectF.right = scratchTile.rectF.left+100;
		scratchTile.rectF.bottom = scratchTile.rectF.top+100;
		scratchTile.rectF.intersect(boundsF);
		nativeCopyPuzzleBitmapPixelsToBitmap(mNativePuzzleBitmap, scratchTile.bitmap, (int)scratchTile.rectF.left, (int)scratchTile.rectF.top, (int)scratchTile.rectF.right, (int)scratchTile.rectF.bottom, alpha);
		// Origin at 0,0 with the clipped size, so for that edge tile rect is 0,0,50,h and a caller
		// takes only the filled part of the 100x100 bitmap.
		scratchTile.rect.set(0, 0, (int)scratchTile.rectF.width(), (int)scratchTile.rectF.height());
		return scratchTile;
	}
	
	/**
	 * Returns a new wrapper made by native code from the source handle, the target size and
	 * filter.value.
	 */
	public static PuzzleBitmap scaled(PuzzleBitmap bitmap, int width, int height, ResampleFilter filter) {
		return nativeCreateScaledPuzzleBitmap(bitmap.mNativePuzzleBitmap, width, height, filter.value);
	}
	
	/**
	 * Like scaled, but the native side builds the new bitmap from the x, y, width and height
	 * region of the source.
	 */
	public static PuzzleBitmap cropped(PuzzleBitmap bitmap, int x, int y, int width, int height) {
		return nativeCreatePuzzleBitmap(bitmap.mNativePuzzleBitmap, x, y, width, height);
	}
	
	/**
	 * Arguments are checked in Java before the native call; the 4096-byte array is passed as the
	 * temp buffer for the native side's writes to the stream.
	 */
	public boolean compress(int quality, OutputStream stream) {
		if (stream == null)
			throw new NullPointerException();
		if (quality < 0 || quality > 100)
			throw new IllegalArgumentException("quality must be 0..100");
		return nativeCompress(mNativePuzzleBitmap, quality, stream, new byte[4096]);
	}
	
	private static native PuzzleBitmap nativeCreate(int width, int height);
	private static native PuzzleBitmap nativeCreatePuzzleBitmap(int ptr, int x, int y, int width, int height);
	private static native PuzzleBitmap nativeCreateScaledPuzzleBitmap(int ptr, int width, int height, int filter);
	private static native int nativeGetAlpha(int ptr, int x, int y);
	private static native void nativeSetPuzzleBitmapSize(int ptr, int width, int height);
	private static native void nativeCopyPuzzleBitmapPixelsToBitmap(int ptr, Bitmap bitmap, int left, int top, int right, int bottom, int alpha);
	private static native boolean nativeCompress(int ptr, int quality, OutputStream stream, byte[] temp);
	private static native void nativeRecycle(int ptr);
	private static native void nativeDestructor(int ptr);
	private static native void nativeMakeOpaque(int ptr);
}
