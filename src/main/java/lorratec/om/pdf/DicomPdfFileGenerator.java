package lorratec.om.pdf;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;

/**
 * Singleton that writes the bytes of one DICOM header element into a temporary .pdf file.
 */
public final class DicomPdfFileGenerator {
	private static final Logger LOGGER = LoggerFactory.getInstance()
			.getDefaultLogger();

	private static final DicomPdfFileGenerator INSTANCE = new DicomPdfFileGenerator();

	private DicomPdfFileGenerator() {
	};

	public static DicomPdfFileGenerator getInstance() {
		return INSTANCE;
	}

	public File getFile(dicomHeader dh, String fileName) {

		try {
			// Files are removed when the JVM exits; createTempFile rejects prefixes shorter than
			// three characters.
			File pdfFile = File.createTempFile(fileName, ".pdf");
			pdfFile.deleteOnExit();

			byte[] bytes = dh.getTLV(0x0042, 0x0011).getValue();

			FileUtils.writeByteArrayToFile(pdfFile, bytes);

			return pdfFile;
		} catch (IOException ioe) {
			LOGGER.error(ioe.getMessage(), ioe);
		}

		// After an I/O failure the error is only logged and null is returned, so callers must
		// check for null.
		return null;
	}

}
