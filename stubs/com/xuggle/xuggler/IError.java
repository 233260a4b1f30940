// Stand-in for Xuggler (com.xuggle.xuggler.IError): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.global.avutil;

/**
 * An FFmpeg error number with its kind and FFmpeg's description of it.
 */
public class IError {

	/**
	 * Kinds of error.
	 */
	public enum Type {
		ERROR_UNKNOWN, ERROR_IO, ERROR_INVALIDDATA, ERROR_NOMEM, ERROR_NOFMT, ERROR_NOTSUPPORTED, ERROR_NOENT, ERROR_EOF,
		ERROR_AGAIN, ERROR_INTERRUPTED
	}

	private final int errorNumber;

	private IError(int errorNumber) {
		this.errorNumber = errorNumber;
	}

	/**
	 * The error for a negative return value of this library; null for a value that is no error (0 or more).
	 */
	public static IError make(int errorNumber) {
		return errorNumber < 0 ? new IError(errorNumber) : null;
	}

	public Type getType() {
		if (errorNumber == avutil.AVERROR_EOF) {
			return Type.ERROR_EOF;
		}
		if (errorNumber == avutil.AVERROR_INVALIDDATA) {
			return Type.ERROR_INVALIDDATA;
		}
		if (errorNumber == avutil.AVERROR_DEMUXER_NOT_FOUND) {
			return Type.ERROR_NOFMT;
		}
		if (errorNumber == avutil.AVERROR_DECODER_NOT_FOUND || errorNumber == avutil.AVERROR_ENCODER_NOT_FOUND
				|| errorNumber == avutil.AVERROR_PATCHWELCOME) {
			return Type.ERROR_NOTSUPPORTED;
		}
		// negated POSIX error numbers of Linux
		switch (-errorNumber) {
			case 2:
				return Type.ERROR_NOENT;
			case 4:
				return Type.ERROR_INTERRUPTED;
			case 5:
				return Type.ERROR_IO;
			case 11:
				return Type.ERROR_AGAIN;
			case 12:
				return Type.ERROR_NOMEM;
			default:
				return Type.ERROR_UNKNOWN;
		}
	}

	/**
	 * FFmpeg's text for this error.
	 */
	private String getDescription() {
		byte[] buf = new byte[256];
		avutil.av_strerror(errorNumber, buf, buf.length);
		int len = 0;
		while (len < buf.length && buf[len] != 0) {
			len++;
		}
		return new String(buf, 0, len, java.nio.charset.StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return "IError[type=" + getType() + "; description=" + getDescription() + "; number=" + errorNumber + "]";
	}
}
