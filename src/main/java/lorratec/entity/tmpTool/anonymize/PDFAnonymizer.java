package lorratec.entity.tmpTool.anonymize;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.slf4j.Logger;

/**
 * Writes a copy of a PDF document without the metadata that may name the patient: the document information
 * (title, author, subject, keywords, ...) and the XMP metadata.
 */
public class PDFAnonymizer {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final PDFAnonymizer INSTANCE = new PDFAnonymizer();

	private PDFAnonymizer() {
	}

	public static PDFAnonymizer getInstance() {
		return INSTANCE;
	}

	/**
	 * @return true when the anonymized copy of source was written to destination
	 */
	public boolean anonymize(String source, String destination) {
		// try-with-resources closes the document even when saving fails, so the source file is not
		// left open.
		try (PDDocument document = PDDocument.load(new File(source))) {
			// An empty dictionary replaces the whole former one: title, author, subject, keywords
			// and dates go together.
			document.setDocumentInformation(new PDDocumentInformation());
			// Removes the XMP stream from the catalog, which may repeat the same fields.
			document.getDocumentCatalog().setMetadata(null);
			document.save(destination);
			// Only an IOException turns into false; other exceptions reach the caller.
			return true;
		} catch (IOException e) {
			LOGGER.error("Cannot anonymize the PDF " + source, e);
			return false;
		}
	}
}
