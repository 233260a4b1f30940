// Stand-in for Xuggler (com.xuggle.mediatool.ToolFactory): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.mediatool;

/**
 * Makes readers, writers and viewers of media files.
 */
public class ToolFactory {

	private ToolFactory() {
	}

	/**
	 * Makes a reader of a file; the file is opened on the first read.
	 */
	public static IMediaReader makeReader(String url) {
		return new MediaReader(url);
	}

	/**
	 * Makes a writer of a file, in the format its name tells; the file is made when the first stream is added.
	 */
	public static IMediaWriter makeWriter(String url) {
		return new MediaWriter(url, null);
	}

	/**
	 * Makes a writer that, added as a listener to the reader, writes the reader's video (and copies its audio) into a
	 * file and ends the file when the reader closes.
	 */
	public static IMediaWriter makeWriter(String url, IMediaReader reader) {
		return new MediaWriter(url, reader);
	}

	/**
	 * Makes a listener that shows the pictures of a reader in a window.
	 *
	 * @param showStats whether the window title shows the number and time of the picture shown
	 */
	public static IMediaListener makeViewer(boolean showStats) {
		return new MediaViewer(showStats);
	}
}
