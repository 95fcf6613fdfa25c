/*
 * Helpers that move bytes between byte arrays and NIO buffers, plus two reusable direct buffers of
 * BUFFER_SIZE bytes for subclasses to read from and write into.
 */
package com.sg.welleza.api.pkcs7;

import java.nio.ByteBuffer;

public class FileCommon {
    public static final int BUFFER_SIZE = 10000;

    public static final byte[] empty = new byte[BUFFER_SIZE];

    protected ByteBuffer readBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

    protected ByteBuffer writeBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

    protected int readValue(ByteBuffer src, byte[] dest) {
        return readValue(src, dest, 0, dest.length);
    }

    protected int readValue(ByteBuffer src, byte[] dest, int offset, int len) {
        // After flip the read starts at 0 and stops at the last written byte, so the returned
        // position equals len; for example, 100 bytes written and 40 read returns 40, and reading
        // past the written bytes throws BufferUnderflowException.
        src.flip();
        src.get(dest, offset, len);
        return src.position();
    }

    protected ByteBuffer copyValue(byte[] src, ByteBuffer dest) {
        return copyValue(src, 0, src.length, dest);
    }

    protected ByteBuffer copyValue(byte[] src, int offset, int len,
                                   ByteBuffer dest) {
        // Clearing first discards earlier content, and the flip afterwards leaves dest at position
        // 0 with limit len, ready to be read.
        dest.clear();
        dest.put(src, offset, len);
        dest.flip();

        return dest;
    }

    protected ByteBuffer appendValue(byte[] src, ByteBuffer dest) {
        return appendValue(src, 0, src.length, dest);
    }

    protected ByteBuffer appendValue(byte[] src, int offset, int len,
                                     ByteBuffer dest) {
        // Unlike copyValue, there is no clear or flip, so bytes land at the current position, and
        // going past the remaining capacity throws BufferOverflowException.
        dest.put(src, offset, len);

        return dest;
    }
}
