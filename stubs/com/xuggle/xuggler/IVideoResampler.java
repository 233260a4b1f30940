// Stand-in for Xuggler (com.xuggle.xuggler.IVideoResampler): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import java.lang.ref.Reference;

import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Converts pictures of one format and size into another format and size with FFmpeg's swscale.
 */
public class IVideoResampler {

	private final SwsContext context;
	private final int outputWidth;
	private final int outputHeight;
	private final IPixelFormat.Type outputPixelFormat;
	private final int inputWidth;
	private final int inputHeight;
	private final IPixelFormat.Type inputPixelFormat;

	private IVideoResampler(SwsContext context, int outputWidth, int outputHeight, IPixelFormat.Type outputPixelFormat,
			int inputWidth, int inputHeight, IPixelFormat.Type inputPixelFormat) {
		this.context = context;
		this.outputWidth = outputWidth;
		this.outputHeight = outputHeight;
		this.outputPixelFormat = outputPixelFormat;
		this.inputWidth = inputWidth;
		this.inputHeight = inputHeight;
		this.inputPixelFormat = inputPixelFormat;
		Global.CLEANER.register(this, () -> swscale.sws_freeContext(context));
	}

	/**
	 * Makes a resampler from inputWidth x inputHeight pictures of inputFmt to outputWidth x outputHeight pictures of
	 * outputFmt; null when FFmpeg cannot convert between them.
	 */
	public static IVideoResampler make(int outputWidth, int outputHeight, IPixelFormat.Type outputFmt, int inputWidth,
			int inputHeight, IPixelFormat.Type inputFmt) {
		if (outputWidth <= 0 || outputHeight <= 0 || inputWidth <= 0 || inputHeight <= 0 || outputFmt == null
				|| inputFmt == null || outputFmt == IPixelFormat.Type.NONE || inputFmt == IPixelFormat.Type.NONE) {
			return null;
		}
		SwsContext context = swscale.sws_getContext(inputWidth, inputHeight, inputFmt.avFormat(), outputWidth, outputHeight,
				outputFmt.avFormat(), swscale.SWS_BICUBIC, null, null, (DoublePointer) null);
		if (context == null || context.isNull()) {
			return null;
		}
		return new IVideoResampler(context, outputWidth, outputHeight, outputFmt, inputWidth, inputHeight, inputFmt);
	}

	public int getOutputWidth() {
		return outputWidth;
	}

	public int getOutputHeight() {
		return outputHeight;
	}

	public IPixelFormat.Type getOutputPixelFormat() {
		return outputPixelFormat;
	}

	public int getInputWidth() {
		return inputWidth;
	}

	public int getInputHeight() {
		return inputHeight;
	}

	public IPixelFormat.Type getInputPixelFormat() {
		return inputPixelFormat;
	}

	/**
	 * Converts a complete input picture into the output picture, which takes the output format and size and the
	 * input's time stamp. Returns 0 or more on success, a negative number when the input does not fit.
	 */
	public int resample(IVideoPicture outputPicture, IVideoPicture inputPicture) {
		if (!inputPicture.isComplete() || inputPicture.getWidth() != inputWidth || inputPicture.getHeight() != inputHeight
				|| inputPicture.getPixelType() != inputPixelFormat) {
			return -1;
		}
		outputPicture.allocate(outputPixelFormat, outputWidth, outputHeight);
		PointerPointer<?> srcData = new PointerPointer<>(4);
		IntPointer srcLines = new IntPointer(4);
		PointerPointer<?> dstData = new PointerPointer<>(4);
		IntPointer dstLines = new IntPointer(4);
		inputPicture.fillPlanes(srcData, srcLines);
		outputPicture.fillPlanes(dstData, dstLines);
		int ret;
		synchronized (this) {
			ret = swscale.sws_scale(context, srcData, srcLines, 0, inputHeight, dstData, dstLines);
		}
		Reference.reachabilityFence(inputPicture);
		Reference.reachabilityFence(outputPicture);
		if (ret < 0) {
			return ret;
		}
		outputPicture.setKey(inputPicture.isKey());
		outputPicture.setComplete(true, outputPixelFormat, outputWidth, outputHeight, inputPicture.getTimeStamp());
		return ret;
	}
}
