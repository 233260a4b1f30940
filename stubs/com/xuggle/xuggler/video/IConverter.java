// Stand-in for Xuggler (com.xuggle.xuggler.video.IConverter): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;

/**
 * Converts between video pictures and Java images.
 */
public interface IConverter {

	/**
	 * Converts a complete picture into an image of its size.
	 *
	 * @throws IllegalArgumentException if the picture is null or not complete
	 */
	BufferedImage toImage(IVideoPicture picture);

	/**
	 * Converts an image into a complete picture of this converter's pixel format and size, with the given time stamp
	 * in microseconds.
	 */
	IVideoPicture toPicture(BufferedImage image, long timeStamp);
}
