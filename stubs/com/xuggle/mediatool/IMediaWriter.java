// Stand-in for Xuggler (com.xuggle.mediatool.IMediaWriter): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IRational;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

/**
 * Encodes pictures or images into a media file, in the format its name tells. As a listener of a reader, it
 * encodes the reader's pictures and ends the file when the reader closes.
 */
public interface IMediaWriter extends IMediaListener {

	/** The file written. */
	String getUrl();

	/** The container written. */
	IContainer getContainer();

	/**
	 * Adds a video stream with the encoder FFmpeg picks for the file name, at 25 frames a second (or the nearest
	 * rate the encoder takes).
	 *
	 * @return the index of the new stream, for {@link #encodeVideo(int, BufferedImage, long, TimeUnit)}
	 */
	int addVideoStream(int inputIndex, int streamId, int width, int height);

	/**
	 * Adds a video stream with the given encoder (null: the one FFmpeg picks for the file name) and frame rate (null:
	 * 25 frames a second); an encoder that takes only some rates gets the nearest one.
	 *
	 * @return the index of the new stream
	 */
	int addVideoStream(int inputIndex, int streamId, ICodec codec, IRational frameRate, int width, int height);

	/**
	 * Encodes an image, scaled to the stream's size, at a time stamp.
	 */
	void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit);

	/** Writes what the encoders still hold. */
	void flush();

	/** Flushes, ends the file and closes it. */
	void close();
}
