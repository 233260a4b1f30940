/*
 * Holds a video's width, height, frame count, duration, codec and video stream id in mutable
 * fields. They can be filled at once by the full constructor, copied from another instance, or set
 * one by one after the default constructor, which leaves the numbers at zero and the codec null.
 */
package telvetro.video2.utils;

import com.xuggle.xuggler.ICodec;

/**
 * Basic pojo class containing video data extracted 
 *
 */
public class VideoInfo {

	private int width;
	private int height;
	private int frameCount;
	private long duration;
	/**
	 * May stay null, for example after the default constructor; toString handles that case.
	 */
	private ICodec codec;
	private int videoStreamId;

	
	/**
	 * Full constructor with all fields
	 */
	public VideoInfo(int width, int height, int frameCount, long duration, ICodec codec, int videoStreamId) {
		this.width = width;
		this.height = height;
		this.frameCount = frameCount;
		this.duration = duration;
		this.codec = codec;
		this.videoStreamId = videoStreamId;
	}
	
	/**
	 * Clone constructor
	 * 
	 * @param info the video info to copy
	 */
	public VideoInfo(VideoInfo info) {
		// Copies each field through the getters, so the copy shares the same ICodec object rather
		// than a duplicate; a null info throws NullPointerException.
		this(info.getWidth(), info.getHeight(), info.getFrameCount(), 
				info.getDuration(), info.getCodec(), 
				info.getVideoStreamId());
	}

	/**
	 * Default constructor
	 */
	public VideoInfo() {
	};

	/**
	 * Every entry starts with a space, so the result has a leading space; a null codec prints "no
	 * codec" instead of calling getName.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" frameCount:" + frameCount);
		sb.append(" duration:" + duration);
		sb.append(" width:" + width);
		sb.append(" height:" + height);
		sb.append(" codec:" + ((codec == null) ? "no codec" : codec.getName()));
		sb.append(" videoStreamId:" + videoStreamId);
		return sb.toString();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public long getDuration() {
		return duration;
	}

	public ICodec getCodec() {
		return codec;
	}

	public int getVideoStreamId() {
		return videoStreamId;
	}


	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setCodec(ICodec codec) {
		this.codec = codec;
	}

	public void setVideoStreamId(int videoStreamId) {
		this.videoStreamId = videoStreamId;
	}

}
