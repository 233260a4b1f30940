// Stand-in for Xuggler (com.xuggle.xuggler.ICodec): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * An FFmpeg decoder or encoder.
 */
public class ICodec {

	/**
	 * Kinds of media a codec handles.
	 */
	public enum Type {
		CODEC_TYPE_VIDEO, CODEC_TYPE_AUDIO;

		/** @return the kind, null for media other than video and audio */
		static Type of(int avMediaType) {
			if (avMediaType == avutil.AVMEDIA_TYPE_VIDEO) {
				return CODEC_TYPE_VIDEO;
			}
			if (avMediaType == avutil.AVMEDIA_TYPE_AUDIO) {
				return CODEC_TYPE_AUDIO;
			}
			return null;
		}

		int avMediaType() {
			return this == CODEC_TYPE_VIDEO ? avutil.AVMEDIA_TYPE_VIDEO : avutil.AVMEDIA_TYPE_AUDIO;
		}
	}

	private final AVCodec codec;

	private ICodec(AVCodec codec) {
		this.codec = codec;
	}

	/** The codec for an FFmpeg codec, or null for none. */
	static ICodec make(AVCodec codec) {
		return codec == null || codec.isNull() ? null : new ICodec(codec);
	}

	AVCodec getAVCodec() {
		return codec;
	}

	/**
	 * The decoder of this name (FFmpeg's short name, e.g. "h264"), or null when FFmpeg has none.
	 */
	public static ICodec findDecodingCodecByName(String name) {
		return make(avcodec.avcodec_find_decoder_by_name(name));
	}

	/**
	 * The encoder that FFmpeg picks for a file: from the format, its short name, the file name or the mime type,
	 * whichever is given. Null when none fits.
	 */
	public static ICodec guessEncodingCodec(IContainerFormat format, String shortName, String url, String mimeType, Type type) {
		AVOutputFormat oformat = format != null ? format.getOutputFormat() : null;
		if (oformat == null) {
			oformat = avformat.av_guess_format(shortName, url, mimeType);
		}
		if (oformat == null || oformat.isNull()) {
			return null;
		}
		int id = avformat.av_guess_codec(oformat, shortName, url, mimeType, type.avMediaType());
		return id == avcodec.AV_CODEC_ID_NONE ? null : make(avcodec.avcodec_find_encoder(id));
	}

	public String getName() {
		return codec.name().getString();
	}

	public String getLongName() {
		return codec.long_name() == null || codec.long_name().isNull() ? getName() : codec.long_name().getString();
	}

	public Type getType() {
		return Type.of(codec.type());
	}

	/**
	 * The frame rates this encoder can write; empty when it takes any.
	 */
	public List<IRational> getSupportedVideoFrameRates() {
		PointerPointer<?> configs = new PointerPointer<>(1);
		IntPointer count = new IntPointer(1);
		if (avcodec.avcodec_get_supported_config(null, codec, avcodec.AV_CODEC_CONFIG_FRAME_RATE, 0, configs, count) < 0
				|| configs.get(0) == null || configs.get(0).isNull()) {
			return Collections.emptyList();
		}
		AVRational rates = new AVRational(configs.get(0));
		List<IRational> list = new ArrayList<>();
		for (int i = 0; i < count.get(); i++) {
			list.add(IRational.make(rates.getPointer(i)));
		}
		return list;
	}

	@Override
	public String toString() {
		return getName();
	}
}
