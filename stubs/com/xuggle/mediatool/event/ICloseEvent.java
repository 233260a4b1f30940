// Stand-in for Xuggler (com.xuggle.mediatool.event.ICloseEvent): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.mediatool.event;

/**
 * Tells a listener that a reader closed its container, at the end of the file.
 */
public interface ICloseEvent {

	/** The reader that closed. */
	Object getSource();
}
