// Stand-in for Xuggler (com.xuggle.xuggler.IPacket): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.global.avcodec;

/**
 * A packet of compressed data of one stream, as read from a container or made by an encoder.
 */
public class IPacket {

	private final AVPacket packet;
	private IRational timeBase = IRational.make(1, (int) Global.DEFAULT_PTS_PER_SECOND);
	private boolean complete;

	private IPacket() {
		packet = avcodec.av_packet_alloc();
		final AVPacket toFree = packet;
		Global.CLEANER.register(this, () -> avcodec.av_packet_free(toFree));
	}

	/**
	 * Makes an empty packet.
	 */
	public static IPacket make() {
		return new IPacket();
	}

	/**
	 * Makes a packet that holds the same data and time stamps as another (shared, not copied, whatever copyData says).
	 */
	public static IPacket make(IPacket packet, boolean copyData) {
		IPacket copy = new IPacket();
		avcodec.av_packet_ref(copy.packet, packet.packet);
		copy.setComplete(packet.complete, packet.timeBase);
		return copy;
	}

	AVPacket getAVPacket() {
		return packet;
	}

	/** Marks the packet as filled (or emptied) with time stamps in the given time base. */
	void setComplete(boolean complete, IRational timeBase) {
		this.complete = complete;
		this.timeBase = timeBase;
	}

	/** True once the packet holds data. */
	public boolean isComplete() {
		return complete;
	}

	/** Index of the stream in its container. */
	public int getStreamIndex() {
		return packet.stream_index();
	}

	public void setStreamIndex(int streamIndex) {
		packet.stream_index(streamIndex);
	}

	/** Size of the data in bytes. */
	public int getSize() {
		return complete ? packet.size() : 0;
	}

	/** True for a packet a decoder can start from. */
	public boolean isKey() {
		return (packet.flags() & avcodec.AV_PKT_FLAG_KEY) != 0;
	}

	/**
	 * The decoding time stamp (else the presentation one) in {@link #getTimeBase()} units, or {@link Global#NO_PTS}.
	 */
	public long getTimeStamp() {
		return packet.dts() != Global.NO_PTS ? packet.dts() : packet.pts();
	}

	/** Duration in {@link #getTimeBase()} units, 0 when not known. */
	public long getDuration() {
		return packet.duration();
	}

	/** The time base of this packet's time stamps: its stream's time base. */
	public IRational getTimeBase() {
		return timeBase;
	}

	@Override
	public String toString() {
		return "IPacket[stream=" + getStreamIndex() + "; size=" + getSize() + "; key=" + isKey() + "; dts=" + packet.dts()
				+ "; pts=" + packet.pts() + "; time base=" + timeBase + "]";
	}
}
