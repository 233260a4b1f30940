// Stand-in for Xuggler (com.xuggle.xuggler.IStream): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avformat.AVStream;

/**
 * One stream (video, audio...) of a container. Its times are in its own time base.
 */
public class IStream {

	private final IContainer container;
	private final AVStream stream;
	private final int index;
	private final IStreamCoder coder;
	/** Time base of the packets read from this stream. */
	final IRational readTimeBase;

	IStream(IContainer container, AVStream stream, ICodec encoder) {
		this.container = container;
		this.stream = stream;
		this.index = stream.index();
		this.readTimeBase = IRational.make(stream.time_base());
		this.coder = encoder == null ? new IStreamCoder(this) : new IStreamCoder(this, encoder);
	}

	AVStream getAVStream() {
		return stream;
	}

	IContainer getContainer() {
		return container;
	}

	/** Position of this stream in its container. */
	public int getIndex() {
		return index;
	}

	/** The coder that decodes (or encodes) this stream; one per stream. */
	public IStreamCoder getStreamCoder() {
		return coder;
	}

	/** Time stamp of the first frame in {@link #getTimeBase()} units, or {@link Global#NO_PTS}. */
	public long getStartTime() {
		synchronized (container) {
			return container.isOpened() ? stream.start_time() : Global.NO_PTS;
		}
	}

	/** Duration in {@link #getTimeBase()} units, or {@link Global#NO_PTS}. */
	public long getDuration() {
		synchronized (container) {
			return container.isOpened() ? stream.duration() : Global.NO_PTS;
		}
	}

	/** Number of frames the file declares, 0 when not known. */
	public long getNumFrames() {
		synchronized (container) {
			return container.isOpened() ? stream.nb_frames() : 0;
		}
	}
}
