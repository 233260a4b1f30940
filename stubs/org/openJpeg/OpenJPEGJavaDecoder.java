/*
 * Stand-in for the Java binding of OpenJPEG (org.openJpeg.OpenJPEGJavaDecoder), a native JPEG 2000
 * codec that no registry serves here. The decoding is handed to the JPEG 2000 ImageIO plugin of
 * com.github.jai-imageio:jai-imageio-jpeg2000 (Maven Central); skipped resolutions give a reduced
 * image, as OpenJPEG's reduce factor does.
 */
package org.openJpeg;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import com.github.jaiimageio.jpeg2000.J2KImageReadParam;

/**
 * JPEG 2000 decoder giving 8 bit grey, 16 bit grey or 24 bit colour pixels.
 */
public class OpenJPEGJavaDecoder {

	/** Receives the messages and errors of the decoder. */
	public interface IJavaJ2KDecoderLogger {

		void logDecoderMessage(String message);

		void logDecoderError(String message);
	}

	private final IJavaJ2KDecoderLogger logger;

	private String[] decoderArguments = new String[0];

	private byte[] compressedStream;

	private int width = -1;

	private int height = -1;

	private int depth = -1;

	private int skippedResolutions;

	private short forcedSign = -1;

	private byte[] image8;

	private short[] image16;

	private int[] image24;

	/**
	 * @param openJPEGlibraryFullPathAndName path of the native OpenJPEG library; not needed, the
	 *            decoding is done by the ImageIO plugin
	 * @param messagesAndErrorsLogger receives the messages and errors
	 */
	public OpenJPEGJavaDecoder(String openJPEGlibraryFullPathAndName, IJavaJ2KDecoderLogger messagesAndErrorsLogger) {
		// The library path is ignored and nothing is loaded here, whereas the OpenJPEG binding
		// loads the native library from this path and fails when it cannot.
		this.logger = messagesAndErrorsLogger;
	}

	/**
	 * Decodes the codestream into getImage24 (colour, red in the low byte), getImage16 (depth 16,
	 * or grey samples above 8 bits when no depth is set) or getImage8.
	 *
	 * @return 1 on success, 0 on failure (reported to the logger)
	 */
	public int decodeJ2KtoImage() {
		image8 = null;
		image16 = null;
		image24 = null;
		try {
			int skipped = skippedResolutions;
			for (int i = 0; i < decoderArguments.length; i++) {
				if (decoderArguments[i].equals("-r") && i + 1 < decoderArguments.length) {
					skipped = Integer.parseInt(decoderArguments[++i].trim());
				} else {
					// Only -r is acted on here; every other OpenJPEG option is logged and dropped,
					// whereas the native decoder applies it.
					logger.logDecoderError("decoder option not supported, ignored: " + decoderArguments[i]);
				}
			}
			int[] header = readHeader(compressedStream);
			int precision = header[0];
			boolean signed = header[1] != 0;
			J2KImageReadParam param = new J2KImageReadParam();
			param.setResolution(Math.max(0, header[2] - skipped));
			Raster raster = read(param);
			width = raster.getWidth();
			height = raster.getHeight();
			int pixels = width * height;
			if (raster.getNumBands() >= 3 || depth == 24) {
				int[] r = raster.getSamples(0, 0, width, height, 0, (int[]) null);
				int[] g = raster.getSamples(0, 0, width, height, Math.min(1, raster.getNumBands() - 1), (int[]) null);
				int[] b = raster.getSamples(0, 0, width, height, Math.min(2, raster.getNumBands() - 1), (int[]) null);
				image24 = new int[pixels];
				for (int i = 0; i < pixels; i++) {
					image24[i] = (r[i] & 0xFF) | (g[i] & 0xFF) << 8 | (b[i] & 0xFF) << 16;
				}
			} else {
				int[] samples = raster.getSamples(0, 0, width, height, 0, (int[]) null);
				reinterpretSign(samples, precision, signed);
				if (depth == 16 || (depth <= 0 && precision > 8)) {
					image16 = new short[pixels];
					for (int i = 0; i < pixels; i++) {
						image16[i] = (short) samples[i];
					}
				} else {
					image8 = new byte[pixels];
					for (int i = 0; i < pixels; i++) {
						image8[i] = (byte) samples[i];
					}
				}
			}
			logger.logDecoderMessage("JPEG 2000 codestream of " + compressedStream.length + " bytes decoded to " + width + " x " + height);
			return 1;
		} catch (Exception | OutOfMemoryError e) {
			logger.logDecoderError("JPEG 2000 decoding failed: " + e);
			return 0;
		}
	}

	/**
	 * A forced sign of 1 reads samples of an unsigned codestream as two's complement numbers of
	 * its precision; 0 reads the samples of a signed codestream as unsigned numbers of its
	 * precision.
	 */
	private void reinterpretSign(int[] samples, int precision, boolean signed) {
		if (precision >= 32 || (forcedSign == 1) == signed || (forcedSign != 0 && forcedSign != 1)) {
			return;
		}
		int mask = (1 << precision) - 1;
		for (int i = 0; i < samples.length; i++) {
			int v = samples[i] & mask;
			samples[i] = forcedSign == 1 && (v >> (precision - 1)) != 0 ? v - (1 << precision) : v;
		}
	}

	private Raster read(J2KImageReadParam param) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg2000");
		if (!readers.hasNext()) {
			throw new IOException("no JPEG 2000 ImageIO reader (jai-imageio-jpeg2000 missing)");
		}
		ImageReader reader = readers.next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(compressedStream))) {
			reader.setInput(in);
			return reader.read(0, param).getRaster();
		} finally {
			reader.dispose();
		}
	}

	/** @return precision of the first component, 1 if it is signed, and the decomposition levels (SIZ and COD of the main header) */
	private static int[] readHeader(byte[] cs) throws IOException {
		if (cs == null || cs.length < 4 || OpenJPEGJavaEncoder.u16(cs, 0) != OpenJPEGJavaEncoder.SOC) {
			throw new IOException("not a JPEG 2000 codestream");
		}
		int[] header = { -1, 0, -1 };
		int pos = 2;
		while (pos + 4 <= cs.length && OpenJPEGJavaEncoder.u16(cs, pos) != OpenJPEGJavaEncoder.SOT) {
			int marker = OpenJPEGJavaEncoder.u16(cs, pos);
			if (marker == OpenJPEGJavaEncoder.SIZ) {
				header[0] = (cs[pos + 40] & 0x7F) + 1;
				header[1] = (cs[pos + 40] & 0x80) != 0 ? 1 : 0;
			} else if (marker == OpenJPEGJavaEncoder.COD) {
				header[2] = cs[pos + 9] & 0xFF;
			}
			pos += 2 + OpenJPEGJavaEncoder.u16(cs, pos + 2);
		}
		if (header[0] < 0 || header[2] < 0) {
			throw new IOException("JPEG 2000 main header lacks SIZ or COD");
		}
		return header;
	}

	/** Forgets the codestream and the decoded image. */
	public void reset() {
		compressedStream = null;
		image8 = null;
		image16 = null;
		image24 = null;
	}

	/** @param compressedStream the JPEG 2000 codestream to decode */
	public void setCompressedStream(byte[] compressedStream) {
		this.compressedStream = compressedStream;
	}

	/** @return length of the codestream, -1 when none is set */
	public long getCodestreamLength() {
		return compressedStream == null ? -1 : compressedStream.length;
	}

	/** @return width of the decoded image (the expected width before decoding) */
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/** @return height of the decoded image (the expected height before decoding) */
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** @param depth bits per pixel wanted: 8, 16 or 24 (colour) */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	/** @param skippedResolutions number of highest resolutions not decoded, each halving the size */
	public void setSkippedResolutions(int skippedResolutions) {
		this.skippedResolutions = skippedResolutions;
	}

	/** @param forcedSign 1 to read samples as signed, 0 as unsigned (DICOM pixel representation) */
	public void setForcedSign(short forcedSign) {
		this.forcedSign = forcedSign;
	}

	/** @param decoderArguments OpenJPEG command line options (-r reduce factor) */
	public void setDecoderArguments(String[] decoderArguments) {
		this.decoderArguments = decoderArguments == null ? new String[0] : decoderArguments;
	}

	public byte[] getImage8() {
		return image8;
	}

	public short[] getImage16() {
		return image16;
	}

	public int[] getImage24() {
		return image24;
	}
}
