// Stand-in for Xuggler (com.xuggle.xuggler.IPixelFormat): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.global.avutil;

/**
 * Pixel formats of pictures, named as FFmpeg names them.
 */
public class IPixelFormat {

	/**
	 * A pixel format; each one stands for the FFmpeg format of the same name.
	 */
	public enum Type {
		NONE(null), YUV420P("yuv420p"), YUYV422("yuyv422"), RGB24("rgb24"), BGR24("bgr24"), YUV422P("yuv422p"),
		YUV444P("yuv444p"), YUV410P("yuv410p"), YUV411P("yuv411p"), GRAY8("gray"), MONOWHITE("monow"),
		MONOBLACK("monob"), PAL8("pal8"), YUVJ420P("yuvj420p"), YUVJ422P("yuvj422p"), YUVJ444P("yuvj444p"),
		UYVY422("uyvy422"), NV12("nv12"), NV21("nv21"), ARGB("argb"), RGBA("rgba"), ABGR("abgr"), BGRA("bgra"),
		GRAY16BE("gray16be"), GRAY16LE("gray16le"), YUV440P("yuv440p"), YUVJ440P("yuvj440p"), YUVA420P("yuva420p"),
		RGB48BE("rgb48be"), RGB48LE("rgb48le"), RGB565LE("rgb565le"), BGR565LE("bgr565le"), YUV420P10LE("yuv420p10le"),
		YUV422P10LE("yuv422p10le"), YUV444P10LE("yuv444p10le"), YUV420P12LE("yuv420p12le"), P010LE("p010le"),
		GBRP("gbrp"), GBRP10LE("gbrp10le");

		private final int avFormat;

		Type(String ffmpegName) {
			avFormat = ffmpegName == null ? avutil.AV_PIX_FMT_NONE : avutil.av_get_pix_fmt(ffmpegName);
		}

		/** FFmpeg's number of this format. */
		int avFormat() {
			return avFormat;
		}

		/** The format for FFmpeg's number, or null when it has no name here. */
		static Type of(int avFormat) {
			for (Type t : values()) {
				if (t.avFormat == avFormat) {
					return t;
				}
			}
			return null;
		}
	}

	private IPixelFormat() {
	}
}
