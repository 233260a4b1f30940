// Stand-in for Xuggler (com.xuggle.mediatool.IMediaReader): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.mediatool;

import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;

/**
 * Reads a media file packet by packet, decodes its video and hands the pictures to its listeners.
 */
public interface IMediaReader {

	/** The container read; it is opened by {@link #open()} or the first {@link #readPacket()}. */
	IContainer getContainer();

	/**
	 * Adds a listener of the decoded pictures.
	 *
	 * @return true
	 */
	boolean addListener(IMediaListener listener);

	/**
	 * Opens the container if it is not open.
	 *
	 * @throws RuntimeException if the file cannot be opened
	 */
	void open();

	/**
	 * Reads and decodes the next packet. At the end of the file, the pictures the decoders still hold are handed
	 * out, the listeners are told of the close and the container is closed.
	 *
	 * @return null when a packet was read, else the error (end of file included)
	 * @throws RuntimeException when a packet cannot be decoded
	 */
	IError readPacket();
}
