// Stand-in for Xuggler (com.xuggle.mediatool.event.IVideoPictureEvent): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IVideoPicture;

/**
 * Tells a listener that a reader decoded a picture.
 */
public interface IVideoPictureEvent {

	/** The decoded picture. */
	IVideoPicture getPicture();

	/** Index of the stream in the container read. */
	int getStreamIndex();
}
