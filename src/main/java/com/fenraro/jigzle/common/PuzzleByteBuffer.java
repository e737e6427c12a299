/*
 * Owns a native byte buffer of the requested size through an int handle; release frees it and sets
 * the handle to 0, so a second release, or the later finalizer call, does nothing.
 */
package com.fenraro.jigzle.common;

public class PuzzleByteBuffer {
	private int mNativePuzzleByteBuffer = 0;

	private int mSize = 0;

	public PuzzleByteBuffer(int size) {
		this.mSize = size;
		mNativePuzzleByteBuffer = nativeCreatePuzzleByteBuffer(size);
	}

	public void release() {
		if (mNativePuzzleByteBuffer != 0) {
			nativeDestroyPuzzleByteBuffer(mNativePuzzleByteBuffer);
			mNativePuzzleByteBuffer = 0;
		}
	}

	@Override
	protected void finalize() {
		release();
	}

	private native int nativeCreatePuzzleByteBuffer(int size);
	private native void nativeDestroyPuzzleByteBuffer(int nativeHandle);
}
