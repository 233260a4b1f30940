package lorratec.entity.tmpTool;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import lorratec.db.ElBundle;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.om.image.BundleCompressor;
import lorratec.om.image.dicomStudy;
import lorratec.util.FileUtilities;
import lorratec.util.properties.PropertiesException;

/**
 * An element to be exported that represents a Dicom video file.
 */
public class DicomVideoElement extends DicomStudyElement {

	/**
	 * Constructor.
	 * 
	 * @param studyMetadata
	 *            the metadata of the study
	 * @param parentDocument
	 *            the document that is the parent of this element
	 * @param session
	 *            the session from which this element belongs to
	 */
	public DicomVideoElement(dicomStudy studyMetadata, 
			SessionDocument parentDocument, Session session) {
		super(studyMetadata, parentDocument, session);
	}

	/**
	 * Does not have any sub elements.
	 */
	@Override
	public List<IExportable> getSubElements() {
		return new Vector<IExportable>(0);
	}
	
	@Override
	public String getCategory() {
		return "bundle";
	}
	
	@Override
	public Vector<String> export(File targetFile, ExportFormat exportFormat,
			Hashtable context) throws PublisherException, IOException {

		
		// The bundle is built from this element's own URL and id, so its size always matches the
		// file currently at that path.
		ElBundle videoBlob = new ElBundle();
		videoBlob.setUrl(elmm.getUrl());
		videoBlob.setId(elmm.getId());
		videoBlob.setFinalBlobSize(new File(videoBlob.getUrl()).length());
		// Marks the bundle as MPEG video so the compressor treats it as a video stream rather than
		// as image pixels.
		videoBlob.setPhotometricInterpretation(PhotometricInterpretation.DICOM_MPEG_PHOTOMETRIC_INTERPRETATION);
		
		
		BundleCompressor compressor = new BundleCompressor(videoBlob);
		// The decompressed file is written next to targetFile, under targetFile's name.
		File f = compressor.generateTempUncompressedFile(targetFile.getParentFile(), targetFile.getName(), null);
		// A null result means no file was produced; the export fails instead of continuing
		// silently.
		if(f == null){
			throw new PublisherException("Could not export Dicom MPEG file: " + videoBlob.getI());
		}

		return null;
	}
	
	@Override
	public Object getPropertyValue(int[] propertyDescription, int position)
			throws PropertiesException {
		// An exhausted path resolves to this element itself.
		if (position >= propertyDescription.length)
			return this;
		// A leading 1 is skipped, so paths with or without it give the same result; if nothing
		// follows it, this element is returned.
		if (propertyDescription[position] == 1) {
			position++;
			if (position >= propertyDescription.length)
				return this;
		}
		switch (propertyDescription[position]) {
			case 128 : return "bundle";
			// The exported file name is the element id plus ".mpg", passed through the file-name
			// conversion.
			case 792 : return FileUtilities.convertStringToFileName(elmm.getId()+".mpg");
			default:
				// Any other code falls through to the study-level properties.
				return super.getPropertyValue(propertyDescription, position);
		}
		
	}

}
