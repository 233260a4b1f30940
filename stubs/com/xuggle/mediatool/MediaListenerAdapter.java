// Stand-in for Xuggler (com.xuggle.mediatool.MediaListenerAdapter): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;

/**
 * A listener that ignores every event; subclasses override the events they want.
 */
public class MediaListenerAdapter implements IMediaListener {

	/** Ignores the picture. */
	@Override
	public void onVideoPicture(IVideoPictureEvent event) {
		// an adapter: nothing to do unless a subclass overrides it
	}

	/** Ignores the close. */
	@Override
	public void onClose(ICloseEvent event) {
		// an adapter: nothing to do unless a subclass overrides it
	}
}
