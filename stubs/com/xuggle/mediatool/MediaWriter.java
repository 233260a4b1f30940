// Stand-in for Xuggler (com.xuggle.mediatool.MediaWriter): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Writes a file with an {@link IContainer}: the header before the first picture, then the encoded packets, then the
 * trailer on close.
 */
class MediaWriter implements IMediaWriter {

	private static final IRational DEFAULT_FRAME_RATE = IRational.make(25, 1);

	private final String url;
	private final IMediaReader source;
	private final IContainer container = IContainer.make();
	/** Streams written, by index. */
	private final Map<Integer, IStream> streams = new HashMap<>();
	/** Stream written for each stream of the source reader, by index. */
	private final Map<Integer, Integer> outputOfInput = new HashMap<>();
	private final Map<Integer, IConverter> converters = new HashMap<>();
	private final Map<Integer, IVideoResampler> resamplers = new HashMap<>();
	/** Audio packets read before the header, written after it. */
	private final List<IPacket> waitingPackets = new ArrayList<>();
	private boolean headerWritten;

	/**
	 * @param source the reader whose pictures this writer gets as a listener, or null
	 */
	MediaWriter(String url, IMediaReader source) {
		this.url = url;
		this.source = source;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public IContainer getContainer() {
		return container;
	}

	@Override
	public int addVideoStream(int inputIndex, int streamId, int width, int height) {
		return addVideoStream(inputIndex, streamId, null, null, width, height);
	}

	@Override
	public int addVideoStream(int inputIndex, int streamId, ICodec codec, IRational frameRate, int width, int height) {
		open();
		ICodec encoder = codec != null ? codec : ICodec.guessEncodingCodec(null, null, url, null, ICodec.Type.CODEC_TYPE_VIDEO);
		if (encoder == null) {
			throw new IllegalArgumentException("no video encoder for " + url);
		}
		IStream stream = container.addNewStream(encoder);
		if (stream == null) {
			throw new IllegalStateException("cannot add a stream to " + url + " once pictures are written");
		}
		IRational rate = nearestRate(encoder.getSupportedVideoFrameRates(), frameRate != null ? frameRate : DEFAULT_FRAME_RATE);
		IStreamCoder coder = stream.getStreamCoder();
		coder.setWidth(width);
		coder.setHeight(height);
		coder.setFrameRate(rate);
		coder.setTimeBase(IRational.make(rate.getDenominator(), rate.getNumerator()));
		int ret = coder.open();
		if (ret < 0) {
			throw new RuntimeException("could not open the " + encoder.getName() + " encoder for " + width + "x" + height
					+ " at " + rate + " frames a second: " + IError.make(ret));
		}
		streams.put(stream.getIndex(), stream);
		return stream.getIndex();
	}

	private void open() {
		if (!container.isOpened()) {
			int ret = container.open(url, IContainer.Type.WRITE, null, false, false);
			if (ret < 0) {
				throw new RuntimeException("could not open " + url + " for writing: " + IError.make(ret));
			}
		}
	}

	/**
	 * The wished rate, or the nearest of the rates an encoder is limited to.
	 */
	private static IRational nearestRate(List<IRational> rates, IRational wished) {
		IRational best = wished;
		double bestDifference = Double.MAX_VALUE;
		for (IRational rate : rates) {
			double difference = Math.abs(rate.getDouble() - wished.getDouble());
			if (difference < bestDifference) {
				best = rate;
				bestDifference = difference;
			}
		}
		return best;
	}

	private IStream stream(int streamIndex) {
		IStream stream = streams.get(streamIndex);
		if (stream == null) {
			throw new IllegalArgumentException("no video stream " + streamIndex + " in " + url);
		}
		return stream;
	}

	@Override
	public void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit) {
		IStreamCoder coder = stream(streamIndex).getStreamCoder();
		IConverter converter = converters.computeIfAbsent(streamIndex, i -> ConverterFactory
				.createConverter("XUGGLER-BGR-24", coder.getPixelType(), coder.getWidth(), coder.getHeight()));
		encode(streamIndex, converter.toPicture(image, timeUnit.toMicros(timeStamp)));
	}

	/**
	 * Encodes a picture, converted to the stream's format and size, at its own time stamp.
	 */
	private void encodeVideo(int streamIndex, IVideoPicture picture) {
		IStreamCoder coder = stream(streamIndex).getStreamCoder();
		IVideoPicture toEncode = picture;
		if (picture.getPixelType() != coder.getPixelType() || picture.getWidth() != coder.getWidth()
				|| picture.getHeight() != coder.getHeight()) {
			IVideoResampler resampler = resamplers.get(streamIndex);
			if (resampler == null || resampler.getInputWidth() != picture.getWidth()
					|| resampler.getInputHeight() != picture.getHeight() || resampler.getInputPixelFormat() != picture.getPixelType()) {
				resampler = IVideoResampler.make(coder.getWidth(), coder.getHeight(), coder.getPixelType(), picture.getWidth(),
						picture.getHeight(), picture.getPixelType());
				if (resampler == null) {
					throw new IllegalArgumentException("cannot convert " + picture + " for stream " + streamIndex);
				}
				resamplers.put(streamIndex, resampler);
			}
			toEncode = IVideoPicture.make(coder.getPixelType(), coder.getWidth(), coder.getHeight());
			if (resampler.resample(toEncode, picture) < 0) {
				throw new IllegalArgumentException("cannot convert " + picture + " for stream " + streamIndex);
			}
		}
		encode(streamIndex, toEncode);
	}

	private void encode(int streamIndex, IVideoPicture picture) {
		if (!headerWritten) {
			int ret = container.writeHeader();
			if (ret < 0) {
				throw new RuntimeException("could not write the header of " + url + ": " + IError.make(ret));
			}
			headerWritten = true;
			waitingPackets.forEach(this::write);
			waitingPackets.clear();
		}
		IPacket packet = IPacket.make();
		int ret = stream(streamIndex).getStreamCoder().encodeVideo(packet, picture, 0);
		if (ret < 0) {
			throw new RuntimeException("could not encode " + picture + ": " + IError.make(ret));
		}
		write(packet);
	}

	private void write(IPacket packet) {
		if (packet.isComplete()) {
			int ret = container.writePacket(packet);
			if (ret < 0) {
				throw new RuntimeException("could not write to " + url + ": " + IError.make(ret));
			}
		}
	}

	@Override
	public void flush() {
		if (!headerWritten || !container.isOpened()) {
			return;
		}
		for (IStream stream : streams.values()) {
			IPacket packet;
			do {
				packet = IPacket.make();
				int ret = stream.getStreamCoder().encodeVideo(packet, null, 0);
				if (ret < 0) {
					throw new RuntimeException("could not flush the encoder of " + url + ": " + IError.make(ret));
				}
				write(packet);
			} while (packet.isComplete());
		}
	}

	@Override
	public void close() {
		if (!container.isOpened()) {
			return;
		}
		flush();
		if (headerWritten) {
			int ret = container.writeTrailer();
			if (ret < 0) {
				throw new RuntimeException("could not end " + url + ": " + IError.make(ret));
			}
		}
		container.close();
	}

	/**
	 * Encodes a picture of the source reader, adding a stream for it at the source stream's frame rate first.
	 */
	@Override
	public void onVideoPicture(IVideoPictureEvent event) {
		IVideoPicture picture = event.getPicture();
		Integer output = outputOfInput.get(event.getStreamIndex());
		if (output == null) {
			IRational rate = null;
			IStream input = source != null ? source.getContainer().getStream(event.getStreamIndex()) : null;
			if (input != null && input.getStreamCoder().getFrameRate().getDouble() > 0) {
				rate = input.getStreamCoder().getFrameRate();
			}
			output = addVideoStream(event.getStreamIndex(), event.getStreamIndex(), null, rate, picture.getWidth(),
					picture.getHeight());
			outputOfInput.put(event.getStreamIndex(), output);
		}
		encodeVideo(output, picture);
	}

	/**
	 * Copies a packet of an audio stream of a reader this writer listens to, as it is, into a stream added for it; an
	 * audio stream that starts after the header is left out.
	 */
	void onAudioPacket(IMediaReader reader, IPacket packet) {
		// Xuggler's writer encodes the decoded audio samples it is given; here audio packets are
		// copied, so the audio keeps its codec.
		Integer output = outputOfInput.get(packet.getStreamIndex());
		if (output == null && !headerWritten) {
			open();
			IStream copied = container.addNewStream(reader.getContainer().getStream(packet.getStreamIndex()));
			output = copied != null ? copied.getIndex() : null;
			outputOfInput.put(packet.getStreamIndex(), output);
		}
		if (output != null) {
			IPacket copy = IPacket.make(packet, false);
			copy.setStreamIndex(output);
			if (headerWritten) {
				write(copy);
			} else {
				waitingPackets.add(copy);
			}
		}
	}

	/** Ends the file when the source reader closes. */
	@Override
	public void onClose(ICloseEvent event) {
		if (event.getSource() == source) {
			close();
		}
	}
}
