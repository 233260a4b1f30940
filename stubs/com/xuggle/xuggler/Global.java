// Stand-in for Xuggler (com.xuggle.xuggler.Global): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import java.lang.ref.Cleaner;

import org.bytedeco.ffmpeg.global.avutil;

/**
 * Values shared by the Xuggler stand-in.
 */
public final class Global {

	/** Time stamp of a picture or packet whose time is not known (FFmpeg's AV_NOPTS_VALUE). */
	public static final long NO_PTS = avutil.AV_NOPTS_VALUE;

	/** Time stamps of pictures, containers and seeks on all streams are in microseconds. */
	static final long DEFAULT_PTS_PER_SECOND = avutil.AV_TIME_BASE;

	/** Frees the native memory of packets and resamplers once they are no longer reachable. */
	static final Cleaner CLEANER = Cleaner.create();

	/** FFmpeg's AVERROR(EAGAIN) on Linux: the coder needs more input or has output waiting. */
	static final int AVERROR_EAGAIN = -11;

	private Global() {
	}
}
