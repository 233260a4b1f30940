/*
 * Codes one 64x48 8-bit image with CodecV7 as lossy JPEG at quality 90 into a random-access file.
 * A second CodecV7 then reads the headers back and decodes slice 0, which must keep the slice
 * number set before coding. A second test has CodecNative give back an unchanged code stream as
 * its pixels.
 */
package lorratec.em.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * tmaa's JPEG filter codes 8-bit images with the 8-bit JPEG library (codecJPEG8, localJPEG8Library) into the document
 * (CodecV7); the viewers read each slice back with its slice parameters.
 */
class CodecV7Test {

	private static final int WIDTH = 64;
	private static final int HEIGHT = 48;

	@Test
	void jpeg8BitSliceKeepsItsSliceParameters(@TempDir Path dir) throws Exception {
		// The library path is resolved against the working directory.
		thisLorratecApplication.setProperty("localJPEG8Library", Path.of("entity/tmaa/lib/libLorratecJPEG.so").toAbsolutePath().toString());
		// Loads the tables that turn "Lossy" and "JPEG" into the indexes set on the compression
		// definition.
		Correspondancies.initialize(null, true);
		CompressionDefinition jpeg90 = new CompressionDefinition();
		jpeg90.setCompressionType(Correspondancies.getIFromCompressionType("Lossy"));
		jpeg90.setCompressionVersion(Correspondancies.getIFromCompressionVersion("JPEG"));
		jpeg90.setSingleCompressionQuality(90);
		dicomImage image = new dicomImage(WIDTH, HEIGHT, 8);
		dicomHeader header = new dicomHeader();
		// The header carries a SOP Instance UID (0008,0018).
		header.addUidTLV(0x00080018, "1.2.3");
		image.setDicomHeader(header);
		byte[] pixels = (byte[]) image.getPixelRaster().getArrayOfPixels();
		for (int i = 0; i < pixels.length; i++) {
			// Pixel at column x and row y gets x + y: index 70 is x = 6, y = 1, giving 7, and the
			// largest is 63 + 47 = 110, which fits in a byte.
			pixels[i] = (byte) (i % WIDTH + i / WIDTH);
		}
		image.getSliceParam().setSliceNumber(7);
		try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("document").toFile(), "rw")) {
			CodecV7 coder = new CodecV7();
			assertTrue(coder.Cinit(1, raf, jpeg90));
			assertTrue(coder.setOriginalImage(image));
			// The coder runs init, set image, compress-and-store, then finish, each returning true
			// on success.
			assertTrue(coder.compressAndStoreImage());
			assertTrue(coder.finishCompression());

			// Rewinds so the reader parses from the start of what the coder wrote.
			raf.seek(0);
			CodecV7 reader = new CodecV7();
			assertTrue(reader.Dinit((short) 1, raf, "test") && reader.decompressDicomHeaders());
			// Slice 0 is decoded with the code stream of image 0 and the same compression type and
			// version used for coding.
			dicomImage decoded = reader.decodeThisSliceV7(0, reader.getCodeStreamForImageIndex(0), (byte) jpeg90.getCompressionType(), (byte) jpeg90.getCompressionVersion());
			assertEquals(7, decoded.getSliceParam().getSliceNumber());
		}
	}

	/** The pass-through codec given only a code stream gives back its bytes as the decoded pixels. */
	@Test
	void nativeCodeStreamDecodesToItsPixels() {
		CodecNative codec = new CodecNative();
		codec.setCodeStream(new byte[] { 1, 2, 3 });
		assertTrue(codec.decompressImage());
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) codec.getDecompressedImage());
	}
}
