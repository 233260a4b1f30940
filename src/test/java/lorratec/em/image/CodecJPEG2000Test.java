package lorratec.em.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.om.image.dicomImage;

/**
 * JPEG 2000 storage of images: the server compresses a series into its file (DicomStudyCompressor),
 * the splitter reads that file back and serves the packets that a viewer asks for (SplitterJ2K),
 * the viewer rebuilds a codestream from them and decodes it (DicomStudyCompressor.decodeThisJ2KSlice).
 */
class CodecJPEG2000Test {

	private static final int WIDTH = 32;
	private static final int HEIGHT = 24;

	@Test
	void a16BitImageComesBackLosslessThroughFileAndPackets(@TempDir Path dir) throws Exception {
		short[] pixels = new short[WIDTH * HEIGHT];
		for (int i = 0; i < pixels.length; i++) {
			// Values taken mod 4096 fit the 12 bits announced below, so a lossless round trip can
			// be checked exactly.
			pixels[i] = (short) ((i * 97 + (i / WIDTH) * 31) % 4096);
		}
		try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("series.j2k").toFile(), "rw")) {
			// compression of a one-image series, as the server stores it
			CodecJPEG2000 compressor = new CodecJPEG2000();
			// One image is announced here. The second test shows that a further image is refused.
			assertTrue(compressor.Cinit(1, raf));
			compressor.setDefaultParameters();
			// The codec receives a copy, so pixels stays intact for the final comparison.
			assertTrue(compressor.setOriginalImage(12, WIDTH, HEIGHT, pixels.clone()));
			assertTrue(compressor.compressAndStoreImage(new dicomImage(WIDTH, HEIGHT, 16)), compressor.getErrorMessage());
			assertTrue(compressor.finishCompression());

			// the splitter reads the positions and indexes from the file
			raf.seek(0);
			// The file was rewound to 0, so the splitter reads the positions and indexes from its
			// start.
			CodecJPEG2000 splitter = new CodecJPEG2000();
			assertTrue(splitter.Dinit(1, raf), splitter.getErrorMessage());
			CodecJPEG2000 viewer = new CodecJPEG2000();
			assertTrue(viewer.Dinit(splitter.positionOfImage.clone(), splitter.positionOfIndexFiles.clone(), splitter.getZippedIndex()));
			viewer.setDefaultParameters();

			// the viewer asks for every packet of image 0, the splitter fills them
			J2KRequest request = new J2KRequest();
			Vector<Object> answer = new Vector<>();
			new J2KParser(viewer.indexFiles[0]).parse(answer, request, true);
			splitter.getImageHeaderAndSetStartOfImage(0, answer, 0, true);
			for (Object element : answer) {
				if (element instanceof J2KPacket) {
					J2KPacket packet = splitter.getPacket(0, ((J2KPacket) element).index);
					// endOfPacket is inclusive, hence the +1. For example, bytes 10 to 19 make 10
					// bytes.
					byte[] bytes = new byte[packet.endOfPacket + 1 - packet.startOfPacket];
					// Packet offsets are relative to the image's start in the file.
					raf.seek(splitter.positionOfImage[0] + packet.startOfPacket);
					raf.readFully(bytes);
					((J2KPacket) element).setPacket(bytes);
				}
			}

			// the viewer decodes the image from the packets
			J2KIndexFile index = viewer.indexFiles[0];
			assertEquals(WIDTH, index.getImageWidth());
			assertEquals(HEIGHT, index.getImageHeight());
			// Asking for every resolution gives the full-size image, which the lossless comparison
			// needs.
			viewer.DsetResolutions(index.getNbResolutions(), index.getNbResolutions());
			Vector<Object> header = new Vector<>();
			int offset = viewer.decodeImageHeader(header, 0, answer, 0);
			assertEquals(2, header.size());
			viewer.setCodeStream(viewer.DcreateVirtualCodestream(request, answer, offset));
			viewer.DsetTargetSize(WIDTH, HEIGHT);
			viewer.DsetTargetDepth(16);
			viewer.DsetTargetSign((short) 0);
			assertTrue(viewer.decompressImage());
			short[] decoded = new short[WIDTH * HEIGHT];
			assertTrue(viewer.fillWithDecompressedImage(decoded), viewer.getErrorMessage());

			assertArrayEquals(pixels, decoded);
		}
	}

	@Test
	void noMoreImagesThanAnnouncedAreCompressed(@TempDir Path dir) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("series.j2k").toFile(), "rw")) {
			CodecJPEG2000 compressor = new CodecJPEG2000();
			assertTrue(compressor.Cinit(1, raf));
			compressor.setDefaultParameters();
			assertTrue(compressor.setOriginalImage(12, WIDTH, HEIGHT, new short[WIDTH * HEIGHT]));
			assertTrue(compressor.compressAndStoreImage(new dicomImage(WIDTH, HEIGHT, 16)));

			// The extra image is refused because Cinit announced only one.
			assertFalse(compressor.compressAndStoreImage(new dicomImage(WIDTH, HEIGHT, 16)));
			assertEquals("Trying to compress more images than the maximum number of images set for the codec", compressor.getErrorMessage());
		}
	}
}
