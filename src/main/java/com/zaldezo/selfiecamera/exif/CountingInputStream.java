package com.zaldezo.selfiecamera.exif;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * An input stream wrapper class that supports:
 * <ul>
 * <li> A count of the number of bytes read from the stream.
 * <li> Automatic tied-to-stream buffers for primitive input.
 * <li> Automatic configuration of the endianness of primitive input.
 * </ul>
 */
class CountingInputStream extends FilterInputStream {
    /**
     * Eight bytes covers the widest value decoded here. byteBuffer wraps this same array and holds
     * the byte order, so bytes read into buffer are what getShort and getInt decode.
     */
    private final byte buffer[] = new byte[8];
    private final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
    /**
     * Bytes actually consumed so far. It is an int, so offsets beyond Integer.MAX_VALUE cannot be
     * held.
     */
    private int count = 0;

    protected CountingInputStream(final InputStream stream) {
        super(stream);
    }

    /**
     * Returns the total number of bytes read from this stream.
     */
    public int getCount() {
        return count;
    }

    @Override
    public int read(final byte[] b) throws IOException {
        final int read = in.read(b);
        // End of stream (-1) adds nothing to the count.
        count += read >= 0 ? read : 0;
        return read;
    }

    @Override
    public int read(final byte[] b, final int off, final int len)
            throws IOException {
        final int read = in.read(b, off, len);
        count += read >= 0 ? read : 0;
        return read;
    }

    @Override
    public int read() throws IOException {
        final int ret = in.read();
        count += ret >= 0 ? 1 : 0;
        return ret;
    }

    @Override
    public long skip(final long n) throws IOException {
        // skip may move fewer than n bytes; only the amount actually skipped is counted, keeping
        // count equal to the stream position.
        final long skip = in.skip(n);
        count += skip;
        return skip;
    }

    /**
     * Skips the given number of bytes or throws EOFException if skipping
     * failed.
     */
    public void skipFully(final long n) throws IOException {
        // A short skip, including at end of stream, becomes an EOFException; count still includes
        // what was skipped.
        if (skip(n) != n) {
            throw new EOFException();
        }
    }

    /**
     * Skips to the given absolute position.
     *
     * @param position the desired offset relative to the start of the file.
     * @throws java.io.IOException           if failed to skip the given number of bytes.
     */
    public void skipTo(final long position) throws IOException {
        // count is the absolute offset only if every byte came through this wrapper. Only forward
        // moves work, and the assert checks this only when assertions are enabled.
        final long skipBytes = position - count;
        assert skipBytes >= 0;
        skipFully(skipBytes);
    }

    /**
     * Reads the given number of bytes to a buffer or throws EOFException if
     * failed to read.
     */
    public void readFully(final byte[] buffer, final int offset, final int count)
            throws IOException {
        // A single read must return exactly count bytes; a shorter result, including -1, throws.
        // Here count is the parameter, not the running total.
        if (read(buffer, offset, count) != count) {
            throw new EOFException();
        }
    }

    /**
     * Reads the given number of bytes to a buffer or throws EOFException if
     * failed to read.
     */
    public void readFully(final byte[] buffer) throws IOException {
        readFully(buffer, 0, buffer.length);
    }

    /**
     * Returns the endianness of data from the underlying stream.
     */
    public ByteOrder getByteOrder() {
        return byteBuffer.order();
    }

    /**
     * Sets the endianness of data from the underlying stream.
     */
    public void setByteOrder(final ByteOrder byteOrder) {
        byteBuffer.order(byteOrder);
    }

    /**
     * Reads in and decodes a short from the underlying stream using
     * the configured endianness.
     *
     * @returns the decoded short.
     */
    public short readShort() throws IOException {
        // buffer[0..1] is filled, then the rewind makes getShort decode from index 0, since each
        // get advances the position.
        readFully(buffer, 0, 2);
        ((Buffer) byteBuffer).rewind();
        return byteBuffer.getShort();
    }

    /**
     * Reads in and decodes an unsigned short from the underlying stream using
     * the configured endianness.
     *
     * @returns the decoded short.
     */
    public int readUnsignedShort() throws IOException {
        // The mask removes sign extension: bytes FF FE read big-endian give -2 as a short and
        // 65534 here.
        return ((int) readShort()) & 0xffff;
    }

    /**
     * Reads in and decodes an integer from the underlying stream using
     * the configured endianness.
     *
     * @returns the decoded integer.
     */
    public int readInt() throws IOException {
        readFully(buffer, 0, 4);
        ((Buffer) byteBuffer).rewind();
        return byteBuffer.getInt();
    }

    /**
     * Reads in and decodes an unsigned integer from the underlying stream using
     * the configured endianness.
     *
     * @returns the decoded integer.
     */
    public long readUnsignedInt() throws IOException {
        // Same for ints: a read of -1 becomes 4294967295.
        return ((long) readInt()) & 0xffffffffL;
    }

    /**
     * Reads in and decodes a charset-specific string from the underlying
     * stream using the configured endianness.
     *
     * @param length The length of the string data in bytes. Note that this will
     *               be different in  general from the length of the decoded string.
     * @returns The decoded string
     */
    public String readString(final int length, final Charset charset)
            throws IOException {
        // Only the charset affects decoding, not the byte order. A negative length throws on array
        // creation.
        final byte[] stringBytes = new byte[length];
        readFully(stringBytes);
        return new String(stringBytes, charset);
    }
}
