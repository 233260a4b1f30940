// Stand-in for Xuggler (com.xuggle.xuggler.IVideoPicture): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import java.lang.ref.Reference;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * An uncompressed picture: its pixels in native memory, planes packed one after the other without padding, and its
 * time stamp in microseconds. The pixel memory is given back when the picture is no longer reachable.
 */
public class IVideoPicture {

	private static final IRational TIME_BASE = IRational.make(1, (int) Global.DEFAULT_PTS_PER_SECOND);

	private IPixelFormat.Type pixelType;
	private int width;
	private int height;
	private BytePointer buffer;
	private boolean complete;
	private boolean key;
	private long timeStamp = Global.NO_PTS;

	private IVideoPicture(IPixelFormat.Type pixelType, int width, int height) {
		this.pixelType = pixelType;
		this.width = width;
		this.height = height;
	}

	/**
	 * Makes an empty picture of the given format and size; its memory is taken when it is first filled.
	 */
	public static IVideoPicture make(IPixelFormat.Type pixelType, int width, int height) {
		return new IVideoPicture(pixelType, width, height);
	}

	/**
	 * Makes a copy of a picture, pixels included.
	 */
	public static IVideoPicture make(IVideoPicture source) {
		IVideoPicture copy = new IVideoPicture(source.pixelType, source.width, source.height);
		if (source.buffer != null) {
			copy.buffer = new BytePointer(source.buffer.capacity());
			Pointer.memcpy(copy.buffer, source.buffer, source.buffer.capacity());
		}
		copy.complete = source.complete;
		copy.key = source.key;
		copy.timeStamp = source.timeStamp;
		return copy;
	}

	/**
	 * Gives the picture memory for the given format and size (keeping the memory it has when that fits) and returns
	 * that memory.
	 */
	BytePointer allocate(IPixelFormat.Type type, int w, int h) {
		int size = avutil.av_image_get_buffer_size(type.avFormat(), w, h, 1);
		if (size < 0) {
			throw new IllegalArgumentException("cannot make a " + type + " picture of " + w + "x" + h);
		}
		if (buffer == null || buffer.capacity() != size) {
			buffer = new BytePointer(size);
		}
		pixelType = type;
		width = w;
		height = h;
		return buffer;
	}

	/**
	 * Fills plane pointers and line sizes for FFmpeg (at most 4 planes) from this picture's memory, which is given
	 * first if needed.
	 */
	void fillPlanes(PointerPointer<?> data, IntPointer lineSizes) {
		if (buffer == null) {
			allocate(pixelType, width, height);
		}
		avutil.av_image_fill_arrays(data, lineSizes, buffer, pixelType.avFormat(), width, height, 1);
	}

	/** Sets whether the picture is a key frame. */
	void setKey(boolean key) {
		this.key = key;
	}

	/**
	 * Marks the picture as holding a whole image (or not) of the given format, size and time stamp (microseconds).
	 */
	public void setComplete(boolean complete, IPixelFormat.Type pixelType, int width, int height, long timeStamp) {
		if (pixelType != this.pixelType || width != this.width || height != this.height) {
			allocate(pixelType, width, height);
		}
		this.complete = complete;
		this.timeStamp = timeStamp;
	}

	/**
	 * Copies bytes into the picture's memory, which is given first if needed.
	 */
	public void put(byte[] src, int srcPos, int destPos, int length) {
		if (buffer == null) {
			allocate(pixelType, width, height);
		}
		new BytePointer(buffer).position(destPos).put(src, srcPos, length);
		Reference.reachabilityFence(buffer);
	}

	/**
	 * Copies bytes out of the picture's memory.
	 */
	public void get(int srcPos, byte[] dest, int destPos, int length) {
		if (buffer == null) {
			throw new IllegalStateException("picture holds no data");
		}
		new BytePointer(buffer).position(srcPos).get(dest, destPos, length);
		Reference.reachabilityFence(buffer);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public IPixelFormat.Type getPixelType() {
		return pixelType;
	}

	/** True once the picture holds a whole decoded or converted image. */
	public boolean isComplete() {
		return complete;
	}

	/** True for a key frame. */
	public boolean isKey() {
		return key;
	}

	/** Time stamp in microseconds, or {@link Global#NO_PTS}. */
	public long getTimeStamp() {
		return timeStamp;
	}

	/** The time base of the time stamp: 1/1000000. */
	public IRational getTimeBase() {
		return TIME_BASE;
	}

	@Override
	public String toString() {
		return "IVideoPicture[pixel type=" + pixelType + "; width=" + width + "; height=" + height + "; time stamp="
				+ timeStamp + "; complete=" + complete + "; key=" + key + "; time base=" + TIME_BASE + "]";
	}
}
