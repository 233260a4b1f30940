// Stand-in for Java Advanced Imaging (JAI) codec, com.sun.media.jai.codec.ByteArraySeekableStream:
// a seekable stream over a byte array.
package com.sun.media.jai.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a byte array at any position, in big-endian order by default and in little-endian order
 * with the ...LE methods.
 */
public class ByteArraySeekableStream extends InputStream {

	/**
	 * Extends InputStream directly, unlike JAI's class, which is a SeekableStream implementing
	 * DataInput. readShort, readFully and the like are absent.
	 */
	private final byte[] src;
	private final int length;
	private int pointer;
	private int markPos;

	public ByteArraySeekableStream(byte[] src) {
		this.src = src;
		this.length = src.length;
	}

	public boolean canSeekBackwards() {
		return true;
	}

	public long getFilePointer() {
		return pointer;
	}

	/** Moves to pos; a position past the end makes the next reads return end of stream. */
	public void seek(long pos) {
		pointer = (int) Math.min(Math.max(0, pos), length);
	}

	public long length() {
		return length;
	}

	@Override
	public int available() {
		return length - pointer;
	}

	@Override
	public int read() {
		return pointer < length ? src[pointer++] & 0xFF : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (pointer >= length) {
			return -1;
		}
		int n = Math.min(len, length - pointer);
		System.arraycopy(src, pointer, b, off, n);
		pointer += n;
		return n;
	}

	@Override
	public long skip(long n) {
		long skipped = Math.max(0, Math.min(n, length - pointer));
		pointer += (int) skipped;
		return skipped;
	}

	public int skipBytes(int n) {
		return (int) skip(n);
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readLimit) {
		markPos = pointer;
	}

	@Override
	public synchronized void reset() {
		pointer = markPos;
	}

	/** Nothing to release: the array stays with its owner. */
	@Override
	public void close() {
	}

	private int next() throws IOException {
		int v = read();
		if (v < 0) {
			throw new EOFException();
		}
		return v;
	}

	public final int readInt() throws IOException {
		return (next() << 24) | (next() << 16) | (next() << 8) | next();
	}

	public final long readLong() throws IOException {
		return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
	}

	public final long readUnsignedInt() throws IOException {
		return readInt() & 0xFFFFFFFFL;
	}

	public final short readShortLE() throws IOException {
		int lo = next();
		return (short) ((next() << 8) | lo);
	}

	public final int readUnsignedShortLE() throws IOException {
		return readShortLE() & 0xFFFF;
	}

	public final char readCharLE() throws IOException {
		return (char) readUnsignedShortLE();
	}

	public final int readIntLE() throws IOException {
		int b0 = next();
		int b1 = next();
		int b2 = next();
		return (next() << 24) | (b2 << 16) | (b1 << 8) | b0;
	}

	public final long readUnsignedIntLE() throws IOException {
		return readIntLE() & 0xFFFFFFFFL;
	}

	public final long readLongLE() throws IOException {
		long lo = readIntLE() & 0xFFFFFFFFL;
		return ((long) readIntLE() << 32) | lo;
	}

	public final float readFloatLE() throws IOException {
		return Float.intBitsToFloat(readIntLE());
	}

	public final double readDoubleLE() throws IOException {
		return Double.longBitsToDouble(readLongLE());
	}
}
