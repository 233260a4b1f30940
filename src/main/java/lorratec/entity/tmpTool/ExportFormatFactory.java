package lorratec.entity.tmpTool;

import java.util.Vector;

import lorratec.db.ElBundle;
import lorratec.om.image.DicomDirExportFormat;
import lorratec.om.image.DicomFileExportFormat;
import lorratec.om.image.DicomPdfExportFormat;
import lorratec.om.image.JpegExportFormat;
import lorratec.om.image.JpegPreviewExportFormat;
import lorratec.om.image.LorratecCombinedDocumentFormat;
import lorratec.om.image.LorratecExportFormat;
import lorratec.util.LayoutParsingException;

/**
 * Factory class that can build instances of {@link ExportFormat} subclasses.
 *
 */
public final class ExportFormatFactory {
	
	private ExportFormatFactory() {
		//prevent instantiation
	}

	/**
	 * Gets an instance of an ExportFormat subclass, given its representation in
	 * the layouts.
	 * 
	 * @param type
	 *            the name of the class of the ExportFormat
	 * @param params
	 *            the parameters that specify the exact state of the returned
	 *            instance
	 * @return an instance of an ExportFormat subclass
	 * @throws LayoutParsingException
	 *             if an error happens while setting the parameters
	 */
	public static ExportFormat exportFormatFactory(String type, Vector params)
			throws LayoutParsingException {
		// With this overload the patient id is always to be anonymized.
		return exportFormatFactory(type, params, true);
	}

	/**
	 * Gets an instance of an ExportFormat subclass, given its representation in
	 * the layouts.
	 * 
	 * @param type
	 *            the name of the class of the ExportFormat
	 * @param params
	 *            the parameters that specify the exact state of the returned
	 *            instance
	 * @param mustAnonymizePatientId
	 *            true means that the ID of the patient must be anonymized when exporting this format,
	 *            false means the ID can still be exported
	 * @return an instance of an ExportFormat subclass
	 * @throws LayoutParsingException
	 *             if an error happens while setting the parameters
	 */
	public static ExportFormat exportFormatFactory(String type, Vector params,
	        boolean mustAnonymizePatientId) throws LayoutParsingException {
		// Matching is case-insensitive because the type is lower-cased first; a null type throws
		// NullPointerException.
		String typeName = type.toLowerCase();
		if ("jpegimageformat".equals(typeName)) {
			return new JpegExportFormat(params);
		} else if ("jpegpreviewimageformat".equals(typeName)) {
			return new JpegPreviewExportFormat(params);
		} else if ("telemisdocumentformat".equals(typeName)) {
			return new LorratecExportFormat(params);
		} else if ("studyprintformat".equals(typeName)) {
			return new DicomStudyPrintFormat(params);
		} else if ("dicomformat".equals(typeName)) {
			// Only the DICOM file format receives the anonymization flag; the other formats ignore
			// it.
			return new DicomFileExportFormat(params, mustAnonymizePatientId);
		} else if ("dicomdirformat".equals(typeName)) {
			return new DicomDirExportFormat(params);
		} else if ("sessionprintformat".equals(typeName)) {
			return new SessionPrintFormat(params);
		} else if ("bundleformat".equals(typeName)) {
			// "bundleformat" builds the bundle format nested in ElBundle, not a class in this
			// package.
			return new ElBundle.BundleExportFormat(params);
		} else if ("DicomPdfFormat".equalsIgnoreCase(typeName)) {
			return new DicomPdfExportFormat(params);
		} else if ("LorratecCombinedDocumentFormat".equalsIgnoreCase(typeName)) {
			return new LorratecCombinedDocumentFormat(params);
		} else
			throw new LayoutParsingException("Invalid export format " + type);
	}
}
