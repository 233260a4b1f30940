/*
 * Singleton that renders the first page of the PDF held in a DICOM header to an image, via a
 * temporary file from DicomPdfFileGenerator.
 */
package lorratec.om.pdf;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.UUID;

import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;

public final class DicomPdfImageGenerator {
	private static final Logger LOGGER = LoggerFactory.getInstance()
			.getDefaultLogger();
	private static final DicomPdfImageGenerator INSTANCE = new DicomPdfImageGenerator();

	/* nop */
	private DicomPdfImageGenerator() {
	};

	public static DicomPdfImageGenerator getInstance() {
		return INSTANCE;
	}

	/**
	 * maxSize is unboxed in the comparisons, so it must not be null; null is returned after a
	 * logged I/O error.
	 */
	public Image getImage(dicomHeader dh, Integer maxSize) {

		File pdfFile = DicomPdfFileGenerator.getInstance().getFile(dh,
				UUID.randomUUID().toString());

		try (RandomAccessFile randomAccessFile = new RandomAccessFile(pdfFile,
				"r"); FileChannel channel = randomAccessFile.getChannel();) {

			// The whole file is memory-mapped read-only, as the PDF parser takes a ByteBuffer.
			ByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0,
					channel.size());
			PDFFile pdf = new PDFFile(buf);
			PDFPage page = pdf.getPage(0);

			// Width and height are clamped separately, so the aspect ratio is not kept: a 612x792
			// page with maxSize 500 gives a 500x500 image.
			int width = (int) page.getBBox().getWidth() > maxSize ? maxSize
					: (int) page.getBBox().getWidth();
			int height = (int) page.getBBox().getHeight() > maxSize ? maxSize
					: (int) page.getBBox().getHeight();

			// The full page box is always rendered, so clamping scales the whole page into the
			// smaller image instead of cropping it.
			Rectangle rect = new Rectangle(0, 0,
					(int) page.getBBox().getWidth(),
					(int) page.getBBox().getHeight());

			return page.getImage(width, height, rect, null, true, true);
		} catch (IOException ioe) {
			LOGGER.error(ioe.getMessage(), ioe);
			return null;
		}
	}

}
