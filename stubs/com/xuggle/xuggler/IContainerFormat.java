// Stand-in for Xuggler (com.xuggle.xuggler.IContainerFormat): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.javacpp.BytePointer;

/**
 * The file format of a container, as FFmpeg found it (reading) or chose it (writing).
 */
public class IContainerFormat {

	private final String inputShortName;
	private final String inputLongName;
	private final AVOutputFormat outputFormat;

	IContainerFormat(AVInputFormat inputFormat, AVOutputFormat outputFormat) {
		boolean hasInput = inputFormat != null && !inputFormat.isNull();
		this.inputShortName = hasInput ? text(inputFormat.name()) : null;
		this.inputLongName = hasInput ? text(inputFormat.long_name()) : null;
		this.outputFormat = outputFormat;
	}

	private static String text(BytePointer p) {
		return p == null || p.isNull() ? null : p.getString();
	}

	AVOutputFormat getOutputFormat() {
		return outputFormat;
	}

	/**
	 * FFmpeg's short name of the format read, e.g. "mpeg"; null when nothing was opened for reading.
	 */
	public String getInputFormatShortName() {
		return inputShortName;
	}

	/**
	 * FFmpeg's long name of the format read, e.g. "MPEG-PS (MPEG-2 Program Stream)"; null when nothing was opened
	 * for reading.
	 */
	public String getInputFormatLongName() {
		return inputLongName;
	}
}
