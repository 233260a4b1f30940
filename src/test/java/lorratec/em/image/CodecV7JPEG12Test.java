/*
 * Codes two synthetic gradient images, with peaks of 4095 and 16383, through CodecV7 as lossy JPEG
 * at quality 90 into one temporary file. A second CodecV7 then reads them back from that same file
 * and checks each image's mean absolute error, as a fraction of its peak, against 0.001. The coder
 * needs this order: Cinit, then setOriginalImage and compressAndStoreImage for each image, then
 * finishCompression. The reader needs Dinit and decompressDicomHeaders before decodeThisSliceV7. A
 * second file checks that one negative pixel makes compressAndStoreImage return false.
 */
package lorratec.em.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.Correspondancies;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;

/**
 * tmaa's JPEG filters code images of 9 to 15 bits stored with the 12-bit JPEG library (codecJPEG12, localJPEG12Library)
 * into the document (CodecV7), which tms and the viewers read back; an image with a negative value is refused.
 */
class CodecV7JPEG12Test {

	/**
	 * Fixes every image's size and the gradient's divisor, WIDTH + HEIGHT - 2 = 110, which is the
	 * largest column plus row.
	 */
	private static final int WIDTH = 64;
	private static final int HEIGHT = 48;

	@Test
	void imagesOf12And14BitsComeBackWithinTheJpegLossAndNegativeValuesAreRefused(@TempDir Path dir) throws Exception {
		// The library path is resolved against the working directory, so the test must run from
		// the project root; it is set before Correspondancies and any coding use it.
		thisLorratecApplication.setProperty("localJPEG12Library", Path.of("entity/tmaa/lib/libLorratecJPEG12.so").toAbsolutePath().toString());
		Correspondancies.initialize(null, true);
		CompressionDefinition jpeg90 = new CompressionDefinition();
		// Type and version codes are looked up by name, so Correspondancies.initialize must have
		// run first.
		jpeg90.setCompressionType(Correspondancies.getIFromCompressionType("Lossy"));
		jpeg90.setCompressionVersion(Correspondancies.getIFromCompressionVersion("JPEG"));
		jpeg90.setSingleCompressionQuality(90);
		// 4095 and 16383 are the largest 12-bit and 14-bit values, 2^12 - 1 and 2^14 - 1.
		short[][] originals = { gradient(4095), gradient(16383) };
		try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("document").toFile(), "rw")) {
			CodecV7 coder = new CodecV7();
			// Cinit is given the image count up front, and it matches the number of images stored
			// by the loop.
			assertTrue(coder.Cinit(originals.length, raf, jpeg90));
			for (short[] original : originals) {
				assertTrue(coder.setOriginalImage(image(original)));
				assertTrue(coder.compressAndStoreImage());
			}
			assertTrue(coder.finishCompression());

			// The reader works on the same file, so it is rewound to its start first.
			raf.seek(0);
			CodecV7 reader = new CodecV7();
			assertTrue(reader.Dinit((short) originals.length, raf, "test") && reader.decompressDicomHeaders());
			for (int i = 0; i < originals.length; i++) {
				dicomImage decoded = reader.decodeThisSliceV7(i, reader.getCodeStreamForImageIndex(i), (byte) jpeg90.getCompressionType(), (byte) jpeg90.getCompressionVersion());
				short[] pixels = (short[]) decoded.getPixelRaster().getArrayOfPixels();
				double error = 0;
				for (int p = 0; p < pixels.length; p++) {
					error += Math.abs(pixels[p] - originals[i][p]);
				}
				// The error is scaled by each image's peak: a mean error of 4 on the 12-bit image
				// gives 4 / 4095 ≈ 0.00098, just within tolerance, while the 14-bit image allows
				// about 16.4.
				assertEquals(0, error / pixels.length / (i == 0 ? 4095 : 16383), 0.001);
			}
		}

		short[] negative = gradient(4095);
		// Index 100 is row 1, column 36.
		negative[100] = -5;
		try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("negative").toFile(), "rw")) {
			CodecV7 coder = new CodecV7();
			assertTrue(coder.Cinit(1, raf, jpeg90));
			assertTrue(coder.setOriginalImage(image(negative)));
			// setOriginalImage accepted the image, so the refusal comes only at compression.
			assertFalse(coder.compressAndStoreImage());
		}
	}

	/**
	 * Pixel i at column x = i % WIDTH and row y = i / WIDTH gets (x + y) * max / 110 by integer
	 * division: the first pixel gets 0, and the last (63 + 47 = 110) gets exactly max. The product
	 * 110 * 16383 fits an int, and every result fits a short.
	 */
	private static short[] gradient(int max) {
		short[] pixels = new short[WIDTH * HEIGHT];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (short) ((i % WIDTH + i / WIDTH) * max / (WIDTH + HEIGHT - 2));
		}
		return pixels;
	}

	/**
	 * Allocates 16 bits per pixel and a header holding one UID attribute. The copy assumes the
	 * raster array is a short[] of at least WIDTH * HEIGHT elements.
	 */
	private static dicomImage image(short[] pixels) {
		dicomImage image = new dicomImage(WIDTH, HEIGHT, 16);
		dicomHeader header = new dicomHeader();
		header.addUidTLV(0x00080018, "1.2.3");
		image.setDicomHeader(header);
		System.arraycopy(pixels, 0, image.getPixelRaster().getArrayOfPixels(), 0, pixels.length);
		return image;
	}
}
