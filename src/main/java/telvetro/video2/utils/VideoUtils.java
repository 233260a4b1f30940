package telvetro.video2.utils;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.DicomUtilities;

/**
 * Static tools on video files: recognising them, reading their size, duration, preview and display
 * aspect ratio, and making the copies the Xuggler player can read.
 */
public class VideoUtils {

	private static final Logger VIDEO_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_VIDEO);

	/** Extensions of the video files the suite imports. */
	private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList("mpg", "mpeg", "mpe", "m1v", "m2v",
			"vob", "ts", "mts", "m2ts", "mp4", "m4v", "mov", "avi", "wmv", "asf", "flv", "mkv", "webm", "3gp", "ogv"));

	/**
	 * Extensions of the MPEG program and transport streams: they carry no index at the end of the
	 * file and can be played while they are still being read.
	 */
	private static final Set<String> STREAMABLE_VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList("mpg", "mpeg", "mpe",
			"m1v", "m2v", "vob", "ts", "mts", "m2ts"));

	/** Name of the directory of the temporary video files. */
	private static final String TEMP_DIRECTORY_NAME = "videos";

	/** Packets read at most while looking for the first picture of a file. */
	private static final int MAX_PACKETS_FOR_PREVIEW = 2000;

	/** Bytes read at most while looking for an MPEG sequence header. */
	private static final int MAX_BYTES_FOR_SEQUENCE_HEADER = 4 * 1024 * 1024;

	/**
	 * Static tools only; no instances.
	 */
	private VideoUtils() {
	}

	/**
	 * Directory of the temporary video files (converted copies, extracted videos): "videos" in the
	 * local temporary path, or in the system temporary directory on a read-only installation.
	 */
	public static File getTempDirectory() {
		// On a read-only installation localTempPath is not used. The system temporary directory is
		// used instead, or the home directory when that property is unset.
		if (thisLorratecApplication.isReadOnlyFileSystem()) {
			String tempDirName = System.getProperty("java.io.tmpdir");
			if (tempDirName != null) {
				return new File(tempDirName, TEMP_DIRECTORY_NAME);
			}
			return new File(System.getProperty("user.home"), TEMP_DIRECTORY_NAME);
		}
		return new File(thisLorratecApplication.getProperties("localTempPath"), TEMP_DIRECTORY_NAME);
	}

	/**
	 * Tells whether the file lies in the directory of the temporary video files.
	 */
	public static boolean isTempVideoFile(File file) {
		// A bare name without a parent, such as "a.mp4", gives false and is not resolved against
		// the working directory.
		if (file == null || file.getParentFile() == null) {
			return false;
		}
		try {
			// Canonical paths make links and "." or ".." parts compare equal. Absolute paths are
			// the fallback when they cannot be resolved.
			return file.getParentFile().getCanonicalFile().equals(getTempDirectory().getCanonicalFile());
		} catch (IOException e) {
			return file.getParentFile().getAbsoluteFile().equals(getTempDirectory().getAbsoluteFile());
		}
	}

	private static String getExtension(File file) {
		if (file == null) {
			return "";
		}
		String name = file.getName();
		// The last dot counts: "clip.final.MP4" gives "mp4". A name with no dot gives "", which is
		// in neither set.
		int dot = name.lastIndexOf('.');
		// Locale.ROOT keeps lower-casing independent of the default locale. Under a Turkish
		// locale, "AVI" would otherwise not become "avi".
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/**
	 * Tells from its extension whether the file is a video file.
	 */
	public static boolean isVideoFileByInspectingExtension(File file) {
		return VIDEO_EXTENSIONS.contains(getExtension(file));
	}

	/**
	 * Tells from its extension whether the file is a video that can be played while it is read
	 * (MPEG program or transport stream).
	 */
	public static boolean isStreamableVideoFileByInspectingExtension(File file) {
		return STREAMABLE_VIDEO_EXTENSIONS.contains(getExtension(file));
	}

	/**
	 * Tells whether one element of the document is a video.
	 */
	public static boolean containsVideo(DocMM doc) {
		// A null document or element list counts as no video.
		if (doc == null || doc.getElementsVector() == null) {
			return false;
		}
		for (basicElHeader element : doc.getElementsVector()) {
			if (DicomUtilities.isVideoPhotometricInterpretation(element)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies any image into a new RGB buffered image of the same size.
	 */
	public static BufferedImage toBufferedImage(Image image) {
		// A BufferedImage is returned as is, not copied, and may be of a type other than RGB.
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		// An ImageIcon waits until the image is loaded, so that its size is known.
		Image loaded = new ImageIcon(image).getImage();
		// If the image failed to load, its sizes are -1 and the BufferedImage constructor throws
		// IllegalArgumentException.
		BufferedImage result = new BufferedImage(loaded.getWidth(null), loaded.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		try {
			g.drawImage(loaded, 0, 0, null);
		} finally {
			g.dispose();
		}
		return result;
	}

	/**
	 * Size, duration and preview (at the size of the video) of a video file.
	 */
	public static VideoSizeAndPreview getVideoSizesAndPreview(File videoFile) {
		// Bounds of -1 mean the preview is not scaled.
		return getVideoSizesAndPreview(videoFile, -1, -1);
	}

	/**
	 * Size, duration (in microseconds) and preview of a video file: the preview is its first
	 * picture, scaled down to fit in maxWidth x maxHeight (not scaled when a bound is not
	 * positive).
	 * 
	 * @throws IllegalArgumentException if no picture can be decoded from the file
	 */
	public static VideoSizeAndPreview getVideoSizesAndPreview(File videoFile, int maxWidth, int maxHeight) {
		IMediaReader reader = ToolFactory.makeReader(videoFile.getAbsolutePath());
		// A one-element array, so that the anonymous listener can set it.
		final BufferedImage[] firstPicture = new BufferedImage[1];
		reader.addListener(new MediaListenerAdapter() {
			@Override
			public void onVideoPicture(IVideoPictureEvent event) {
				// Only the first picture is converted; later ones are ignored until the loop
				// stops.
				if (firstPicture[0] == null) {
					IVideoPicture picture = event.getPicture();
					// The converter is built for this picture's own format and size.
					IConverter converter = ConverterFactory.createConverter("XUGGLER-BGR-24", picture);
					firstPicture[0] = converter.toImage(picture);
				}
			}
		});
		VideoSizeAndPreview result = new VideoSizeAndPreview();
		try {
			reader.open();
			// The duration, in microseconds, is read from the container before any packet.
			result.setDuration(reader.getContainer().getDuration());
			int packets = 0;
			// readPacket returns null while reading succeeds and an error at the end. The loop
			// stops at the first picture, the first error, or after 2000 packets.
			while (firstPicture[0] == null && packets < MAX_PACKETS_FOR_PREVIEW && reader.readPacket() == null) {
				packets++;
			}
		} finally {
			// The container is closed even when reading throws.
			reader.getContainer().close();
		}
		if (firstPicture[0] == null) {
			// A file with no decodable picture within the packet limit raises an exception instead
			// of giving an empty result.
			throw new IllegalArgumentException("No picture could be decoded from " + videoFile);
		}
		BufferedImage picture = firstPicture[0];
		// The width and height are those of the decoded picture, not of the scaled preview.
		result.setWidth(picture.getWidth());
		result.setHeight(picture.getHeight());
		Image preview = scaleToFit(picture, maxWidth, maxHeight);
		result.setPreviewImage(preview);
		result.setPreviewIcon(new ImageIcon(preview));
		result.setXuggleVideo(true);
		return result;
	}

	private static BufferedImage scaleToFit(BufferedImage image, int maxWidth, int maxHeight) {
		if (maxWidth <= 0 || maxHeight <= 0 || (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight)) {
			return image;
		}
		// Example: 1920x1080 into 320x240 gives factor min(0.1667, 0.2222) = 0.1667, so the
		// preview is 320x180.
		double factor = Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight());
		// Math.max(1, ...) keeps an extreme shape such as 4000x1 from giving a 0 side, which
		// BufferedImage rejects.
		int width = Math.max(1, (int) Math.round(image.getWidth() * factor));
		int height = Math.max(1, (int) Math.round(image.getHeight() * factor));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, width, height, null);
		} finally {
			g.dispose();
		}
		return scaled;
	}

	/**
	 * Tells whether the file has an audio stream that Xuggler has no decoder for: reading such a
	 * stream may crash the native decoder, so the stream must be removed before playing.
	 */
	public static boolean checkIfAudioStreamShouldBeRemoved(File videoFile) {
		if (videoFile == null || !isVideoFileByInspectingExtension(videoFile)) {
			return false;
		}
		IContainer container = IContainer.make();
		try {
			// If the file cannot be opened, nothing is removed and the file is played as it is.
			if (container.open(videoFile.getAbsolutePath(), IContainer.Type.READ, null, true, false) < 0) {
				return false;
			}
			for (int i = 0; i < container.getNumStreams(); i++) {
				IStreamCoder coder = container.getStream(i).getStreamCoder();
				// An audio stream with no codec is one without a decoder.
				if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO && coder.getCodec() == null) {
					return true;
				}
			}
			return false;
		} finally {
			container.close();
		}
	}

	/**
	 * Returns the video file itself, or, when its audio stream must be removed, a copy of its
	 * pictures only written into tempConvertedVideoFile.
	 */
	public static File removeAudioStreamIfNeeded(File videoFile, File tempConvertedVideoFile) {
		if (!checkIfAudioStreamShouldBeRemoved(videoFile)) {
			return videoFile;
		}
		VIDEO_LOGGER.info("Removing the audio stream of " + videoFile + " into " + tempConvertedVideoFile);
		final IMediaWriter writer = ToolFactory.makeWriter(tempConvertedVideoFile.getAbsolutePath());
		// Only the video stream is decoded: the audio stream has no decoder.
		IContainer container = IContainer.make();
		try {
			if (container.open(videoFile.getAbsolutePath(), IContainer.Type.READ, null, true, false) < 0) {
				throw new RuntimeException("Cannot open " + videoFile);
			}
			IStreamCoder videoCoder = null;
			int videoStreamIndex = -1;
			// Only the first video stream is copied. Audio and any other streams are skipped.
			for (int i = 0; i < container.getNumStreams() && videoCoder == null; i++) {
				IStreamCoder coder = container.getStream(i).getStreamCoder();
				if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
					videoCoder = coder;
					videoStreamIndex = i;
				}
			}
			if (videoCoder != null && videoCoder.open() >= 0) {
				try {
					IConverter converter = null;
					IPacket packet = IPacket.make();
					boolean end = false;
					while (!end) {
						// at the end of the file, an empty packet gets out the pictures the decoder still holds
						end = container.readNextPacket(packet) < 0;
						// At the end of the file a fresh empty packet is used so that the decoder
						// drains.
						if (end) {
							packet = IPacket.make();
						} else if (packet.getStreamIndex() != videoStreamIndex) {
							continue;
						}
						int offset = 0;
						// At the end, the loop goes on while the decoder still gives complete
						// pictures. It stops at the first incomplete picture or error.
						while (end || offset < packet.getSize()) {
							IVideoPicture picture = IVideoPicture.make(videoCoder.getPixelType(), videoCoder.getWidth(),
									videoCoder.getHeight());
							int bytes = videoCoder.decodeVideo(picture, packet, offset);
							if (bytes < 0 || (end && !picture.isComplete())) {
								break;
							}
							offset += bytes;
							if (picture.isComplete()) {
								// The output stream and converter are created at the first
								// complete picture, when the size is known for sure.
								if (converter == null) {
									writer.addVideoStream(0, 0, picture.getWidth(), picture.getHeight());
									converter = ConverterFactory.createConverter("XUGGLER-BGR-24", picture);
								}
								// The source timestamps are kept, in microseconds.
								writer.encodeVideo(0, converter.toImage(picture), picture.getTimeStamp(), TimeUnit.MICROSECONDS);
							}
						}
					}
				} finally {
					// The coder is closed before its container.
					videoCoder.close();
				}
			}
		} finally {
			container.close();
		}
		writer.flush();
		writer.close();
		return tempConvertedVideoFile;
	}

	/**
	 * Display aspect ratio of the first video stream of the file.
	 * 
	 * @return the ratio, or null when the file does not tell it
	 */
	public static IRational getDisplayAspectRatio(String filename) {
		IContainer container = IContainer.make();
		try {
			if (container.open(filename, IContainer.Type.READ, null, true, false) < 0) {
				return null;
			}
			for (int i = 0; i < container.getNumStreams(); i++) {
				IStreamCoder coder = container.getStream(i).getStreamCoder();
				if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
					// Only the first video stream is used. Its size selects the matching sequence
					// header.
					return readMpegDisplayAspectRatio(filename, coder.getWidth(), coder.getHeight());
				}
			}
			return null;
		} finally {
			container.close();
		}
	}

	/**
	 * Display aspect ratio of the given video stream of the file.
	 * 
	 * @return the ratio, or null when the file does not tell it
	 */
	public static IRational getDisplayAspectRatio(String filename, int streamIndex) {
		IContainer container = IContainer.make();
		try {
			// A stream index past the end gives null instead of an exception.
			if (container.open(filename, IContainer.Type.READ, null, true, false) < 0 || streamIndex >= container.getNumStreams()) {
				return null;
			}
			IStreamCoder coder = container.getStream(streamIndex).getStreamCoder();
			if (coder.getCodecType() != ICodec.Type.CODEC_TYPE_VIDEO) {
				return null;
			}
			return readMpegDisplayAspectRatio(filename, coder.getWidth(), coder.getHeight());
		} finally {
			container.close();
		}
	}

	/** Pixel aspect ratios (height/width of a pixel) of the MPEG-1 aspect ratio codes 1 to 14. */
	private static final double[] MPEG1_PIXEL_ASPECT_RATIOS = { 1.0, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935,
			0.9157, 0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015 };

	/**
	 * Reads the aspect ratio code of the first MPEG-1/2 sequence header whose picture size is
	 * width x height (any size when it is not positive).
	 * 
	 * @return the display aspect ratio, or null when the file holds no such header or cannot be read
	 */
	private static IRational readMpegDisplayAspectRatio(String filename, int width, int height) {
		try (InputStream in = new BufferedInputStream(new FileInputStream(filename))) {
			// Starting with no zero bytes keeps the first bytes from completing a 00 00 01 prefix.
			// After reading 00 00 01, last3 is 0x000001.
			int last3 = 0xFFFFFF;
			int read = 0;
			int b;
			while (read < MAX_BYTES_FOR_SEQUENCE_HEADER && (b = in.read()) >= 0) {
				read++;
				// sequence_header_code 00 00 01 B3
				if (last3 == 0x000001 && b == 0xB3) {
					// Layout: 12-bit horizontal size, 12-bit vertical size, then the 4-bit aspect
					// code in the high half of the fourth byte. For example, bytes 0x16 0x01 0x20
					// give 0x160 x 0x120 = 352x288.
					int[] header = new int[4];
					for (int i = 0; i < 4; i++) {
						header[i] = in.read();
					}
					read += 4;
					// read keeps returning -1 at the end of the stream, so checking the last byte
					// covers a truncated header.
					if (header[3] < 0) {
						return null;
					}
					int horizontalSize = (header[0] << 4) | (header[1] >> 4);
					int verticalSize = ((header[1] & 0x0F) << 8) | header[2];
					int aspectCode = header[3] >> 4;
					// verticalSize > 0 keeps the ratio's denominator non-zero.
					if ((width <= 0 || height <= 0 || (width == horizontalSize && height == verticalSize)) && verticalSize > 0) {
						return toDisplayAspectRatio(aspectCode, horizontalSize, verticalSize, isMpeg2(in));
					}
					// last3 still holds the prefix, so it is reset and a header of another size
					// does not match again.
					last3 = 0xFFFFFF;
					continue;
				}
				last3 = ((last3 << 8) | b) & 0xFFFFFF;
			}
		} catch (IOException e) {
			// A read error is logged and gives null, like a file without a header.
			VIDEO_LOGGER.error("Cannot read the MPEG sequence header of " + filename + ": " + e);
		}
		return null;
	}

	/**
	 * Tells whether a sequence extension (MPEG-2) follows the rest of the sequence header.
	 */
	private static boolean isMpeg2(InputStream in) throws IOException {
		int last3 = 0xFFFFFF;
		// The quantiser matrices make the rest of the header at most 136 bytes long.
		for (int i = 0; i < 256; i++) {
			// Bytes are consumed from the caller's stream; the caller returns right after, so the
			// position does not matter.
			int b = in.read();
			if (b < 0) {
				return false;
			}
			// The prefix is tested before b is shifted in, so b is the start code value itself.
			if (last3 == 0x000001) {
				// Any other start code first means there is no sequence extension, which is
				// treated as MPEG-1.
				if (b != 0xB5) {
					return false;
				}
				int next = in.read();
				// extension_start_code_identifier 1: sequence extension
				return next >= 0 && (next >> 4) == 1;
			}
			last3 = ((last3 << 8) | b) & 0xFFFFFF;
		}
		return false;
	}

	private static IRational toDisplayAspectRatio(int aspectCode, int horizontalSize, int verticalSize, boolean mpeg2) {
		if (mpeg2) {
			switch (aspectCode) {
				// Code 1 means square pixels, so the display ratio is the picture's own.
				case 1:
					return IRational.make(horizontalSize, verticalSize);
				case 2:
					return IRational.make(4, 3);
				case 3:
					return IRational.make(16, 9);
				case 4:
					return IRational.make(221, 100);
				default:
					return null;
			}
		}
		// Codes 0 and 15 fall outside the table and give null.
		if (aspectCode < 1 || aspectCode > MPEG1_PIXEL_ASPECT_RATIOS.length) {
			return null;
		}
		// MPEG-1 gives the height/width ratio of a pixel: the picture is displayed
		// horizontalSize / (verticalSize * ratio) wide for one high.
		double pixelAspectRatio = MPEG1_PIXEL_ASPECT_RATIOS[aspectCode - 1];
		// The largest horizontal size, 4095, gives 4095 * 1000 / 0.6735 ≈ 6.08 million, which fits
		// in an int.
		int numerator = (int) Math.round(horizontalSize * 1000 / pixelAspectRatio);
		int denominator = verticalSize * 1000;
		// Reduced, since callers multiply a width by the denominator.
		int gcd = java.math.BigInteger.valueOf(numerator).gcd(java.math.BigInteger.valueOf(denominator)).intValue();
		// Example: 320x240 with code 1 gives 320000/240000; the gcd of 80000 reduces it to 4/3.
		return IRational.make(numerator / gcd, denominator / gcd);
	}
}
