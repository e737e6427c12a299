/*
 * Wraps a source stream for bzip2 decompression done in native code. The constructor sets up
 * native state, readToBuffer hands a PuzzleByteBuffer to the native reader, and close shuts the
 * source before releasing native state.
 */
package com.fenraro.jigzle.common;

import java.io.IOException;
import java.io.InputStream;

public class BZIP2InputStream extends InputStream {

    private InputStream source;
    private byte[] mInputBuffer = new byte[INPUT_BUFFER_SIZE];
    /**
     * This is a compile-time constant, so the instance buffer above can use it even though it is
     * declared later.
     */
    private static final int INPUT_BUFFER_SIZE = 16384;
    private native boolean nativeDecompressInit();
    private native int nativeRead(PuzzleByteBuffer buf);
    private native void nativeClose();

    public BZIP2InputStream(InputStream source) throws Exception {
        this.source = source;
        // A constructed object always has its native state initialised, because a failed setup
        // throws here instead.
        if (!nativeDecompressInit()) {
            throw new Exception("Decompress init failure");
        }
    }

    @Override
    public int read() {
        return 0;
    }

    public int readToBuffer(PuzzleByteBuffer buf) {
        // Returns the native reader's result unchanged.
        return nativeRead(buf);
    }

    @Override
    public void close() throws IOException {
        source.close();
        nativeClose();
    }

    private int fillInputBuffer() throws IOException{
        return source.read(mInputBuffer);
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the stream even when the caller never did. An IOException from the source is only
        // printed, so super.finalize still runs.
        try {
            close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        super.finalize();
    }
}
