// Stand-in for Xuggler (com.xuggle.xuggler.IStreamCoder): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import java.lang.ref.Reference;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * The FFmpeg decoder of a stream read from a container, or the encoder of a stream written to one.
 */
public class IStreamCoder {

	private static final AVRational MICROSECONDS = avutil.av_make_q(1, (int) Global.DEFAULT_PTS_PER_SECOND);

	private final IStream stream;
	private final boolean encoding;
	private final ICodec.Type codecType;
	private AVCodec codec;
	private AVCodecContext context;
	private AVFrame frame;
	private SwsContext toBgr;
	private int width;
	private int height;
	private IPixelFormat.Type pixelType;
	private IRational frameRate;
	private IRational timeBase;
	private boolean draining;
	private long lastPts = Global.NO_PTS;

	/** The decoder of a stream read from a container, set from what the container tells of the stream. */
	IStreamCoder(IStream stream) {
		this.stream = stream;
		this.encoding = false;
		AVStream st = stream.getAVStream();
		AVCodecParameters par = st.codecpar();
		codecType = ICodec.Type.of(par.codec_type());
		codec = avcodec.avcodec_find_decoder(par.codec_id());
		width = par.width();
		height = par.height();
		pixelType = decodedType(par.format());
		frameRate = IRational.make(avformat.av_guess_frame_rate(stream.getContainer().getAVFormatContext(), st, null));
		timeBase = IRational.make(st.time_base());
	}

	/** The encoder of a stream added to a container for writing, with the encoder's preferred pixel format. */
	IStreamCoder(IStream stream, ICodec encoder) {
		this.stream = stream;
		this.encoding = true;
		this.codec = encoder.getAVCodec();
		this.codecType = encoder.getType();
		pixelType = IPixelFormat.Type.YUV420P;
		PointerPointer<?> configs = new PointerPointer<>(1);
		IntPointer count = new IntPointer(1);
		if (avcodec.avcodec_get_supported_config(null, codec, avcodec.AV_CODEC_CONFIG_PIX_FORMAT, 0, configs, count) >= 0
				&& configs.get(0) != null && !configs.get(0).isNull()) {
			IntPointer formats = new IntPointer(configs.get(0));
			for (int i = count.get() - 1; i >= 0; i--) {
				IPixelFormat.Type t = IPixelFormat.Type.of(formats.get(i));
				if (t != null && t != IPixelFormat.Type.NONE) {
					pixelType = t;
				}
			}
		}
	}

	/**
	 * Pictures are decoded in the decoder's own format when it has a name here, else converted to BGR24.
	 */
	private static IPixelFormat.Type decodedType(int avFormat) {
		if (avFormat < 0) {
			return IPixelFormat.Type.NONE;
		}
		IPixelFormat.Type t = IPixelFormat.Type.of(avFormat);
		return t != null ? t : IPixelFormat.Type.BGR24;
	}

	public ICodec.Type getCodecType() {
		return codecType;
	}

	/** The codec used; null when FFmpeg has none for this stream. */
	public ICodec getCodec() {
		return ICodec.make(codec);
	}

	/**
	 * Uses another codec; a null codec is ignored, and so is any codec once the coder is open.
	 */
	public synchronized void setCodec(ICodec newCodec) {
		if (newCodec != null && context == null) {
			codec = newCodec.getAVCodec();
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public IPixelFormat.Type getPixelType() {
		return pixelType;
	}

	/** The frame rate of the stream as FFmpeg guesses it, or the one set for encoding. */
	public IRational getFrameRate() {
		return frameRate;
	}

	/** Sets the width of encoded pictures (before {@link #open()}). */
	public void setWidth(int width) {
		this.width = width;
	}

	/** Sets the height of encoded pictures (before {@link #open()}). */
	public void setHeight(int height) {
		this.height = height;
	}

	/** Sets the frame rate to encode at (before {@link #open()}). */
	public void setFrameRate(IRational frameRate) {
		this.frameRate = frameRate;
	}

	/** Sets the time base of encoded time stamps (before {@link #open()}). */
	public void setTimeBase(IRational timeBase) {
		this.timeBase = timeBase;
	}

	IRational getTimeBase() {
		return timeBase;
	}

	/**
	 * Opens the decoder, or the encoder with the size, pixel format, frame rate and time base set.
	 *
	 * @return 0 or more on success, a negative FFmpeg error number else
	 */
	public synchronized int open() {
		if (context != null) {
			return 0;
		}
		if (!stream.getContainer().isOpened()) {
			return -1;
		}
		if (codec == null || codec.isNull()) {
			return encoding ? avutil.AVERROR_ENCODER_NOT_FOUND : avutil.AVERROR_DECODER_NOT_FOUND;
		}
		AVCodecContext ctx = avcodec.avcodec_alloc_context3(codec);
		AVStream st = stream.getAVStream();
		int ret;
		if (encoding) {
			ctx.width(width).height(height).pix_fmt(pixelType.avFormat()).time_base(timeBase.toAVRational());
			if (frameRate != null) {
				ctx.framerate(frameRate.toAVRational());
			}
			if ((stream.getContainer().getAVFormatContext().oformat().flags() & avformat.AVFMT_GLOBALHEADER) != 0) {
				ctx.flags(ctx.flags() | avcodec.AV_CODEC_FLAG_GLOBAL_HEADER);
			}
			ret = avcodec.avcodec_open2(ctx, codec, (AVDictionary) null);
			if (ret >= 0) {
				ret = avcodec.avcodec_parameters_from_context(st.codecpar(), ctx);
				st.time_base(ctx.time_base());
				timeBase = IRational.make(ctx.time_base());
			}
		} else {
			ret = avcodec.avcodec_parameters_to_context(ctx, st.codecpar());
			ctx.pkt_timebase(st.time_base());
			if (ret >= 0) {
				ret = avcodec.avcodec_open2(ctx, codec, (AVDictionary) null);
			}
			if (ret >= 0) {
				width = ctx.width();
				height = ctx.height();
				pixelType = decodedType(ctx.pix_fmt());
			}
		}
		if (ret < 0) {
			avcodec.avcodec_free_context(ctx);
			return ret;
		}
		context = ctx;
		frame = avutil.av_frame_alloc();
		draining = false;
		lastPts = Global.NO_PTS;
		return ret;
	}

	/**
	 * Closes the coder and frees its FFmpeg memory; it can be opened again.
	 *
	 * @return 0
	 */
	public synchronized int close() {
		if (context != null) {
			avcodec.avcodec_free_context(context);
			context = null;
		}
		if (frame != null) {
			avutil.av_frame_free(frame);
			frame = null;
		}
		if (toBgr != null) {
			swscale.sws_freeContext(toBgr);
			toBgr = null;
		}
		return 0;
	}

	/** Drops what the decoder holds from before a seek. */
	synchronized void flushBuffers() {
		if (context != null && !encoding) {
			avcodec.avcodec_flush_buffers(context);
			draining = false;
		}
	}

	/**
	 * Decodes a packet of this stream. A picture that comes out fills the given picture, which then is complete. A
	 * packet that was not filled asks the decoder for the pictures it still holds (at end of file).
	 *
	 * @return the number of bytes of the packet used (all of them from offset on), or a negative FFmpeg error number
	 */
	public synchronized int decodeVideo(IVideoPicture picture, IPacket packet, int offset) {
		if (context == null || encoding) {
			return avutil.AVERROR_EOF;
		}
		boolean flush = !packet.isComplete();
		int ret = 0;
		if (!flush || !draining) {
			ret = avcodec.avcodec_send_packet(context, flush ? null : packet.getAVPacket());
			draining |= flush;
		}
		boolean full = ret == Global.AVERROR_EAGAIN;
		if (ret < 0 && !full) {
			return ret;
		}
		ret = avcodec.avcodec_receive_frame(context, frame);
		if (ret >= 0) {
			copyFrame(picture);
			avutil.av_frame_unref(frame);
		} else if (ret != Global.AVERROR_EAGAIN && ret != avutil.AVERROR_EOF) {
			return ret;
		}
		if (full) {
			// the decoder gave a picture out first and takes the packet now
			ret = avcodec.avcodec_send_packet(context, packet.getAVPacket());
			if (ret < 0) {
				return ret;
			}
		}
		// Only the return value uses offset: the whole packet is always sent to the decoder, while
		// Xuggler starts decoding at offset.
		return flush ? 0 : Math.max(0, packet.getSize() - offset);
	}

	private void copyFrame(IVideoPicture picture) {
		int format = frame.format();
		int w = frame.width();
		int h = frame.height();
		IPixelFormat.Type type = decodedType(format);
		if (type.avFormat() == format) {
			BytePointer buffer = picture.allocate(type, w, h);
			avutil.av_image_copy_to_buffer(buffer, (int) buffer.capacity(), frame.data(), frame.linesize(), format, w, h, 1);
			Reference.reachabilityFence(picture);
		} else {
			toBgr = swscale.sws_getCachedContext(toBgr, w, h, format, w, h, type.avFormat(), swscale.SWS_BICUBIC, null, null,
					(DoublePointer) null);
			picture.allocate(type, w, h);
			PointerPointer<?> data = new PointerPointer<>(4);
			IntPointer lines = new IntPointer(4);
			picture.fillPlanes(data, lines);
			swscale.sws_scale(toBgr, frame.data(), frame.linesize(), 0, h, data, lines);
			Reference.reachabilityFence(picture);
		}
		width = w;
		height = h;
		pixelType = type;
		long ts = frame.best_effort_timestamp();
		if (ts != Global.NO_PTS) {
			ts = avutil.av_rescale_q(ts, stream.getAVStream().time_base(), MICROSECONDS);
		}
		picture.setKey((frame.flags() & AVFrame.AV_FRAME_FLAG_KEY) != 0);
		picture.setComplete(true, type, w, h, ts);
	}

	/**
	 * Encodes a complete picture of this coder's format and size (its time stamp in microseconds), or with a null
	 * picture gets out what the encoder still holds. A packet that comes out fills the given packet, which then is
	 * complete. A picture whose time stamp falls in the time slot of the previous one is dropped.
	 *
	 * @return 0 or more on success, a negative FFmpeg error number else
	 */
	public synchronized int encodeVideo(IPacket packet, IVideoPicture picture, int suggestedBufferSize) {
		// suggestedBufferSize is ignored here, where FFmpeg sizes the packet itself; in Xuggler it
		// is the buffer size to allocate, or -1 to let it choose.
		packet.setComplete(false, timeBase);
		if (context == null || !encoding) {
			return avutil.AVERROR_EOF;
		}
		if (picture != null) {
			if (!picture.isComplete() || picture.getPixelType() != pixelType || picture.getWidth() != width
					|| picture.getHeight() != height) {
				return avutil.AVERROR_INVALIDDATA;
			}
			long pts = picture.getTimeStamp() == Global.NO_PTS ? (lastPts == Global.NO_PTS ? 0 : lastPts + 1)
					: avutil.av_rescale_q(picture.getTimeStamp(), MICROSECONDS, context.time_base());
			if (lastPts != Global.NO_PTS && pts <= lastPts) {
				return 0;
			}
			frame.format(pixelType.avFormat()).width(width).height(height).pts(pts);
			picture.fillPlanes(frame.data(), frame.linesize());
			int ret = avcodec.avcodec_send_frame(context, frame);
			Reference.reachabilityFence(picture);
			if (ret < 0) {
				return ret;
			}
			lastPts = pts;
		} else if (!draining) {
			draining = true;
			avcodec.avcodec_send_frame(context, null);
		}
		int ret = avcodec.avcodec_receive_packet(context, packet.getAVPacket());
		if (ret == Global.AVERROR_EAGAIN || ret == avutil.AVERROR_EOF) {
			return 0;
		}
		if (ret < 0) {
			return ret;
		}
		packet.getAVPacket().stream_index(stream.getIndex());
		if (packet.getAVPacket().duration() <= 0 && frameRate != null && frameRate.getNumerator() > 0) {
			// each picture lasts one frame, so that the last one also counts in the file's duration
			packet.getAVPacket().duration(avutil.av_rescale_q(1,
					avutil.av_make_q(frameRate.getDenominator(), frameRate.getNumerator()), context.time_base()));
		}
		packet.setComplete(true, timeBase);
		return 0;
	}
}
