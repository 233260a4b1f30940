/*
 * Stand-in for the Java binding of OpenJPEG (org.openJpeg.OpenJPEGJavaEncoder), a native JPEG 2000
 * codec that no registry serves here. The coding is handed to the JPEG 2000 ImageIO plugin of
 * com.github.jai-imageio:jai-imageio-jpeg2000 (Maven Central). The plugin writes packets with SOP
 * markers, which locate every packet; they are then taken out of the codestream and the packets'
 * places written to the index that OpenJPEG gives with its codestream (version 2 layout of
 * lorratec.em.image.J2KIndexFile: header, tiles, packets, integers most significant byte first).
 * Packets come in LRCP order, one precinct per resolution.
 */
package org.openJpeg;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

/**
 * JPEG 2000 encoder of 8 bit grey, 16 bit grey and 24 bit colour images.
 */
public class OpenJPEGJavaEncoder {

	/** Receives the messages and errors of the encoder. */
	public interface IJavaJ2KEncoderLogger {

		void logEncoderMessage(String message);

		void logEncoderError(String message);
	}

	static final int SOC = 0xFF4F;
	static final int SIZ = 0xFF51;
	static final int COD = 0xFF52;
	static final int SOT = 0xFF90;
	static final int SOP = 0xFF91;
	static final int SOD = 0xFF93;
	static final int EOC = 0xFFD9;

	private static final byte INDEX_VERSION = 2;

	/** Steps of the search for the coding rate that reaches a PSNR. */
	private static final int PSNR_SEARCH_STEPS = 10;

	private final IJavaJ2KEncoderLogger logger;

	private String[] encoderArguments = new String[0];

	private int width = -1;

	private int height = -1;

	private int depth = -1;

	private int nbResolutions = -1;

	private float[] ratioLayers;

	private float[] psnrLayers;

	private byte[] image8;

	private short[] image16;

	private int[] image24;

	private byte[] compressedStream;

	private byte[] compressedIndex;

	/**
	 * @param openJPEGlibraryFullPathAndName path of the native OpenJPEG library; not needed, the
	 *            coding is done by the ImageIO plugin
	 * @param messagesAndErrorsLogger receives the messages and errors
	 */
	public OpenJPEGJavaEncoder(String openJPEGlibraryFullPathAndName, IJavaJ2KEncoderLogger messagesAndErrorsLogger) {
		// The library path is ignored and nothing is loaded here, whereas the OpenJPEG binding
		// loads the native library from this path and fails when it cannot.
		this.logger = messagesAndErrorsLogger;
	}

	/**
	 * Codes the image given by setImage8, setImage16 or setImage24 (the one matching the depth).
	 * Quality: the last value of the ratio layers (compression ratio, 0 = lossless), else the last
	 * PSNR layer (dB, 0 = lossless), else lossless.
	 *
	 * @return 1 on success, 0 on failure (reported to the logger)
	 */
	public int encodeImageToJ2K() {
		compressedStream = null;
		compressedIndex = null;
		try {
			applyArguments();
			BufferedImage image = toImage();
			int bitsPerPixel = depth == 24 ? 24 : depth;
			int levels = nbResolutions > 0 ? nbResolutions - 1 : 5;
			// every resolution level keeps at least one pixel, so that each has its packets
			levels = Math.max(0, Math.min(levels, 31 - Integer.numberOfLeadingZeros(Math.min(width, height))));
			byte[] codestream;
			// Only the last ratio, or else the last PSNR, sets the rate here and the earlier
			// values are ignored, whereas OpenJPEG makes one quality layer for each value given.
			if (ratioLayers != null && ratioLayers.length > 0 && ratioLayers[ratioLayers.length - 1] > 0) {
				codestream = encode(image, levels, bitsPerPixel / (double) ratioLayers[ratioLayers.length - 1]);
			} else if ((ratioLayers == null || ratioLayers.length == 0) && psnrLayers != null && psnrLayers.length > 0
					&& psnrLayers[psnrLayers.length - 1] > 0) {
				codestream = encodeForPsnr(image, levels, bitsPerPixel, psnrLayers[psnrLayers.length - 1]);
			} else {
				codestream = encode(image, levels, 0);
			}
			buildIndexWithoutSop(codestream);
			logger.logEncoderMessage("JPEG 2000 codestream of " + compressedStream.length + " bytes for " + width + " x " + height + " x " + depth
					+ " bits, " + (levels + 1) + " resolutions");
			return 1;
		} catch (Exception | OutOfMemoryError e) {
			compressedStream = null;
			compressedIndex = null;
			logger.logEncoderError("JPEG 2000 encoding failed: " + e);
			return 0;
		}
	}

	/** OpenJPEG options understood: -n resolutions, -r ratios and -q PSNRs (comma separated). */
	private void applyArguments() {
		for (int i = 0; i < encoderArguments.length; i++) {
			String option = encoderArguments[i];
			if (i + 1 < encoderArguments.length && (option.equals("-n") || option.equals("-r") || option.equals("-q"))) {
				String value = encoderArguments[++i];
				if (option.equals("-n")) {
					nbResolutions = Integer.parseInt(value.trim());
				} else if (option.equals("-r")) {
					ratioLayers = parseFloats(value);
				} else {
					psnrLayers = parseFloats(value);
				}
			} else {
				// Only -n, -r and -q are acted on here; other OpenJPEG options are logged and
				// dropped, whereas the native encoder applies them.
				logger.logEncoderError("encoder option not supported, ignored: " + option);
			}
		}
	}

	private static float[] parseFloats(String list) {
		String[] parts = list.split(",");
		float[] values = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Float.parseFloat(parts[i].trim());
		}
		return values;
	}

	private BufferedImage toImage() {
		int pixels = width * height;
		if (width <= 0 || height <= 0) {
			throw new IllegalStateException("width and height must be set");
		}
		if (depth == 8 && image8 != null && image8.length >= pixels) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			image.getRaster().setDataElements(0, 0, width, height, image8);
			return image;
		}
		if (depth == 16 && image16 != null && image16.length >= pixels) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
			image.getRaster().setDataElements(0, 0, width, height, image16);
			return image;
		}
		if (depth == 24 && image24 != null && image24.length >= pixels) {
			// the pixels hold red in the low byte, blue in the high byte
			byte[] rgb = new byte[pixels * 3];
			for (int i = 0; i < pixels; i++) {
				int v = image24[i];
				rgb[3 * i] = (byte) v;
				rgb[3 * i + 1] = (byte) (v >> 8);
				rgb[3 * i + 2] = (byte) (v >> 16);
			}
			ColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE,
					DataBuffer.TYPE_BYTE);
			WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length), width, height, width * 3, 3,
					new int[] { 0, 1, 2 }, null);
			return new BufferedImage(colorModel, raster, false, null);
		}
		throw new IllegalStateException("no " + width + " x " + height + " image of depth " + depth + " was given");
	}

	/**
	 * @param rate bits per pixel of the lossy coding, 0 for lossless coding
	 * @return the codestream, with SOP markers
	 */
	private static byte[] encode(BufferedImage image, int levels, double rate) throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg2000");
		if (!writers.hasNext()) {
			throw new IOException("no JPEG 2000 ImageIO writer (jai-imageio-jpeg2000 missing)");
		}
		ImageWriter writer = writers.next();
		try {
			J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
			param.setWriteCodeStreamOnly(true);
			param.setSOP(true);
			param.setEPH(false);
			param.setProgressionType("layer");
			param.setNumDecompositionLevels(levels);
			param.setLossless(rate <= 0);
			if (rate > 0) {
				param.setFilter(J2KImageWriteParam.FILTER_97);
				param.setEncodingRate(rate);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
				writer.setOutput(out);
				writer.write(null, new IIOImage(image, null, null), param);
			}
			return bytes.toByteArray();
		} finally {
			writer.dispose();
		}
	}

	/** Lowest rate whose decoded image reaches the PSNR (bisection); lossless when no lossy rate does. */
	private byte[] encodeForPsnr(BufferedImage image, int levels, int bitsPerPixel, double targetPsnr) throws IOException {
		double low = 0;
		double high = bitsPerPixel;
		byte[] best = null;
		for (int step = 0; step < PSNR_SEARCH_STEPS; step++) {
			double rate = step == 0 ? high : (low + high) / 2;
			byte[] candidate = encode(image, levels, rate);
			if (psnr(image.getRaster(), decode(candidate)) >= targetPsnr) {
				best = candidate;
				high = rate;
			} else if (step == 0) {
				break;
			} else {
				low = rate;
			}
		}
		return best != null ? best : encode(image, levels, 0);
	}

	private static Raster decode(byte[] codestream) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg2000");
		if (!readers.hasNext()) {
			throw new IOException("no JPEG 2000 ImageIO reader (jai-imageio-jpeg2000 missing)");
		}
		ImageReader reader = readers.next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(codestream))) {
			reader.setInput(in);
			ImageReadParam param = reader.getDefaultReadParam();
			return reader.read(0, param).getRaster();
		} finally {
			reader.dispose();
		}
	}

	private double psnr(Raster original, Raster decoded) {
		double sum = 0;
		int bands = original.getNumBands();
		for (int b = 0; b < bands; b++) {
			int[] a = original.getSamples(0, 0, width, height, b, (int[]) null);
			int[] d = decoded.getSamples(0, 0, width, height, Math.min(b, decoded.getNumBands() - 1), (int[]) null);
			for (int i = 0; i < a.length; i++) {
				double diff = a[i] - d[i];
				sum += diff * diff;
			}
		}
		double mse = sum / ((double) width * height * bands);
		double peak = depth == 16 ? 65535 : 255;
		return mse == 0 ? Double.POSITIVE_INFINITY : 10 * Math.log10(peak * peak / mse);
	}

	/**
	 * Copies the codestream without its SOP marker segments (clearing the SOP flag of the COD
	 * segments and updating the tile-part lengths) and writes the index of its tiles and packets.
	 */
	private void buildIndexWithoutSop(byte[] cs) throws IOException {
		if (u16(cs, 0) != SOC) {
			throw new IOException("codestream does not start with SOC");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(cs.length);
		out.write(cs, 0, 2);
		int pos = 2;
		int[] siz = null;
		int[] cod = null;
		while (u16(cs, pos) != SOT) {
			int marker = u16(cs, pos);
			int segmentLength = 2 + u16(cs, pos + 2);
			if (marker == SIZ) {
				siz = new int[] { u32(cs, pos + 6) - u32(cs, pos + 14), u32(cs, pos + 10) - u32(cs, pos + 18), u32(cs, pos + 22), u32(cs, pos + 26),
						u16(cs, pos + 38) };
			} else if (marker == COD) {
				cod = new int[] { cs[pos + 4] & 0xFF, cs[pos + 5] & 0xFF, u16(cs, pos + 6), cs[pos + 9] & 0xFF };
			}
			writeSegment(out, cs, pos, segmentLength);
			pos += segmentLength;
		}
		if (siz == null || cod == null) {
			throw new IOException("codestream main header lacks SIZ or COD");
		}
		if ((cod[0] & 0x01) != 0 || cod[1] != 0) {
			throw new IOException("only LRCP codestreams with default precincts can be indexed");
		}
		int imageWidth = siz[0];
		int imageHeight = siz[1];
		int components = siz[4];
		int layers = cod[2];
		int levels = cod[3];
		int endMainHeader = out.size() - 1;
		int packetsPerTile = components * layers * (levels + 1);

		List<int[]> tiles = new ArrayList<>();
		List<int[]> packets = new ArrayList<>();
		int endOfCodestream = cs.length - 2;
		while (pos < endOfCodestream && u16(cs, pos) == SOT) {
			int tile = u16(cs, pos + 4);
			int psot = u32(cs, pos + 6);
			int tileEnd = psot == 0 ? endOfCodestream : pos + psot;
			int tileStart = out.size();
			writeSegment(out, cs, pos, 2 + u16(cs, pos + 2));
			int p = pos + 2 + u16(cs, pos + 2);
			while (u16(cs, p) != SOD) {
				int segmentLength = 2 + u16(cs, p + 2);
				writeSegment(out, cs, p, segmentLength);
				p += segmentLength;
			}
			out.write(cs, p, 2);
			int endOfTileHeader = out.size() - 1;
			p += 2;
			int sequence = 0;
			while (p < tileEnd) {
				if (!isSop(cs, p, sequence)) {
					throw new IOException("packet " + sequence + " of tile " + tile + " has no SOP marker");
				}
				int next = p + 6;
				while (next < tileEnd && !isSop(cs, next, sequence + 1)) {
					next++;
				}
				int start = out.size();
				out.write(cs, p + 6, next - p - 6);
				int indexInTile = sequence++;
				int layer = indexInTile / (components * (levels + 1));
				int resolution = indexInTile / components % (levels + 1);
				packets.add(new int[] { indexInTile, tile, layer, resolution, indexInTile % components, 0, start, out.size() - 1 });
				p = next;
			}
			if (sequence != packetsPerTile) {
				throw new IOException("tile " + tile + " has " + sequence + " packets, " + packetsPerTile + " expected");
			}
			byte[] copy = out.toByteArray();
			int tileLength = copy.length - tileStart;
			out.reset();
			copy[tileStart + 6] = (byte) (tileLength >>> 24);
			copy[tileStart + 7] = (byte) (tileLength >>> 16);
			copy[tileStart + 8] = (byte) (tileLength >>> 8);
			copy[tileStart + 9] = (byte) tileLength;
			out.write(copy);
			tiles.add(new int[] { tileStart, endOfTileHeader, out.size() - 1 });
			pos = tileEnd;
		}
		out.write(EOC >> 8);
		out.write(EOC & 0xFF);
		compressedStream = out.toByteArray();

		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(index);
		data.writeByte(INDEX_VERSION);
		for (int v : new int[] { imageHeight, imageWidth, 0, siz[2], siz[3], components, layers, levels, 1, 1, endMainHeader,
				compressedStream.length }) {
			data.writeInt(v);
		}
		for (int[] t : tiles) {
			for (int v : t) {
				data.writeInt(v);
			}
		}
		for (int[] packet : packets) {
			for (int v : packet) {
				data.writeInt(v);
			}
		}
		data.flush();
		compressedIndex = index.toByteArray();
	}

	/** Copies a marker segment; in a COD segment the SOP and EPH flags are cleared. */
	private static void writeSegment(ByteArrayOutputStream out, byte[] cs, int pos, int length) {
		byte[] segment = new byte[length];
		System.arraycopy(cs, pos, segment, 0, length);
		if (u16(segment, 0) == COD) {
			segment[4] &= ~0x06;
		}
		out.write(segment, 0, length);
	}

	/** SOP marker segment: FF91, length 4, packet sequence number modulo 65536. */
	private static boolean isSop(byte[] cs, int p, int sequence) {
		return p + 6 <= cs.length && u16(cs, p) == SOP && u16(cs, p + 2) == 4 && u16(cs, p + 4) == (sequence & 0xFFFF);
	}

	static int u16(byte[] b, int off) {
		return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
	}

	static int u32(byte[] b, int off) {
		return u16(b, off) << 16 | u16(b, off + 2);
	}

	/** Forgets the image, the codestream and the index. */
	public void reset() {
		image8 = null;
		image16 = null;
		image24 = null;
		compressedStream = null;
		compressedIndex = null;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getDepth() {
		return depth;
	}

	/** @param depth 8, 16 or 24 (colour) bits per pixel */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	public byte[] getImage8() {
		return image8;
	}

	/** @param image8 8 bit grey pixels, row by row */
	public void setImage8(byte[] image8) {
		this.image8 = image8;
		this.image16 = null;
		this.image24 = null;
	}

	/** @param image16 16 bit grey pixels, row by row */
	public void setImage16(short[] image16) {
		this.image16 = image16;
		this.image8 = null;
		this.image24 = null;
	}

	/** @param image24 colour pixels, red in the low byte, then green, then blue */
	public void setImage24(int[] image24) {
		this.image24 = image24;
		this.image8 = null;
		this.image16 = null;
	}

	/** @param nbResolutions number of resolutions (decomposition levels + 1); 6 when not set */
	public void setNbResolutions(int nbResolutions) {
		this.nbResolutions = nbResolutions;
	}

	/** @param ratioLayers compression ratios of the quality layers, 0 meaning lossless */
	public void setRatioLayers(float[] ratioLayers) {
		this.ratioLayers = ratioLayers;
	}

	/** @param psnrLayers PSNRs (dB) of the quality layers, 0 meaning lossless */
	public void setPsnrLayers(float[] psnrLayers) {
		this.psnrLayers = psnrLayers;
	}

	/** @param encoderArguments OpenJPEG command line options (-n, -r, -q) */
	public void setEncoderArguments(String[] encoderArguments) {
		this.encoderArguments = encoderArguments == null ? new String[0] : encoderArguments;
	}

	/** @return the codestream of the last encoding, or null */
	public byte[] getCompressedStream() {
		return compressedStream;
	}

	/** @return the index of the tiles and packets of the last codestream, or null */
	public byte[] getCompressedIndex() {
		return compressedIndex;
	}
}
