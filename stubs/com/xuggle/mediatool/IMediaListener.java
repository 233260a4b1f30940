// Stand-in for Xuggler (com.xuggle.mediatool.IMediaListener): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;

/**
 * Gets what an {@link IMediaReader} decodes.
 */
public interface IMediaListener {

	/** A picture was decoded. */
	void onVideoPicture(IVideoPictureEvent event);

	/** The reader closed its container at the end of the file. */
	void onClose(ICloseEvent event);
}
