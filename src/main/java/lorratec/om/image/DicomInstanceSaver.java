package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.export.ImageOutputContainer;
import lorratec.util.DicomUtilities;
import lorratec.util.SafeFileOutputStream;
import lorratec.util.LorratecDBException;

/**
 * Writes one DICOM instance, header then pixel body then trailing header part, to a file or an
 * in-memory buffer; subclasses supply the body writers.
 */
public class DicomInstanceSaver {
private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
private static final String PARAM_SET_DERIVED_TYPE = "dicom.setDerivedType";
protected DicomInstance		instance		= null;
public static int			VALUE_REP_AUTO_DETECT	= -1;
public static int			DEFAULT_VALUE_REP	= VALUE_REP_AUTO_DETECT;
public static int			DEFAULT_LENGTH_REP	= 0;
/**
 * Read once at class load, so changing the property needs a restart to take effect.
 */
private static final boolean renumberImages		= thisLorratecApplication.getBooleanProperty("dicomRenumberExported", false);
protected ExportFormat		exportFormat;

protected DicomInstanceSaver(DicomInstance di) {
	instance = di;
}

public boolean save(DicomOriginated ds, File out, int increment, boolean adaptDh, short nbSlices, String seriesIUID, ExportFormat exportFormat) {
	return save(ds, new ImageOutputContainer(out), increment, DEFAULT_VALUE_REP, DEFAULT_LENGTH_REP, adaptDh, nbSlices, seriesIUID, exportFormat);
}

/**Adapts the header to the actual instance number (validates or creates instance UID)*/
public void prepareDicomHeaderForSave(dicomHeader dicomH, int instanceNumber, Patient thePatient, short nbSlices) {
	// Instance numbers are rewritten only for single-frame sources of a multi-slice element; a
	// lone MG slice keeps its own number.
	if (renumberImages && nbSlices > 0 && !dicomH.isMultiFrameOrigin()
		&& (nbSlices != 1 || !"MG".equals(dicomH.getTlvValue(0x00080060)))) {
		dicomH.modifyTLV(0x00200013, String.valueOf(instanceNumber));
	}
	// Process the instance UID
	String uid = null;
	dicomTLV t = dicomH.findATLV(0x00080018);
	// A missing or empty SOP instance UID gets a freshly generated set of instance tags built from
	// the study and series UIDs.
	if ((t == null) || t.getString().isEmpty()) {
		String studyUID = (String) dicomH.getTlvValue(0x0020000D);
		String seriesUID = (String) dicomH.getTlvValue(0x0020000E);
		dicomH.addNewInstanceTlvs(studyUID, seriesUID, instanceNumber);
		uid = (String) dicomH.getTlvValue(0x00080018);
	}
	else if (dicomH.isMultiFrameOrigin()) {
		// Frames split from one multi-frame object share its UID, so the instance number is
		// appended to keep each saved frame unique.
		String suffix = "." + instanceNumber; // necessary for multi-frame
		uid = t.getString();
		// UIDs are capped at 64 characters; the base is truncated to fit the suffix, e.g. a
		// 62-char UID with ".12" keeps 61 chars, and a trailing dot is dropped to avoid "..".
		if (uid.length() + suffix.length() > 64) {
			String shortUid = uid.substring(0, (64 - suffix.length()));
			if (shortUid.endsWith(".")) {
				shortUid = shortUid.substring(0, shortUid.length() - 1);
			}
			uid = shortUid + suffix;
		}
	}
	if (uid != null) {
		dicomH.modifyTLV(0x00080018, uid);
	}
	// Patient name and identifiers are written back only when the export format exists and does
	// not require anonymization.
	if ((thePatient != null) && (exportFormat != null) && !exportFormat.mustBeAnonymized()) {
		dicomH.modifyTLV(0x00100010, thePatient.getName());
		// add the person identifiers of the patient
		dicomH.writePersonIdentifiers(thePatient.getPersonIdentifiers());
	}
}

/**
 * Writes the header to fos, or to a new stream for the destination when fos is null.
 * @return the stream written to, or null on failure
 **/
public OutputStream saveHeaderTo(Patient p, ImageOutputContainer destination, OutputStream fos, int increment, int valueRep, int lengthRep, boolean changeData, short nbSlices,
		dicomHeader dh, boolean beforePixelData, String newSeriesIUID) {
	if (valueRep == VALUE_REP_AUTO_DETECT) {
		valueRep = getValueRepresentationForImage(instance.getDicomHeader());
	}
	// Explicit big endian output is refused; the caller gets null and treats it as failure.
	if (dh.getTransferSyntaxForGroup(0x0008) == dicomTLV.Endianness.BIG_ENDIAN_EXPLICIT) {
		LOGGER.error("Big endian export not yet implemented");
		return null;
	}
	if (beforePixelData) {
		if (changeData) {
			prepareDicomHeaderForSave(dh, increment, p, nbSlices);
		}
		else if ("RGB".equals(dh.getTlvValue(0x00280004)) && Integer.valueOf(3).equals(dh.getTlvValue(0x00280002))) {
			dh.modifyTLV(0x00280006, (short) 0);
		}
	}
	if (beforePixelData && (newSeriesIUID != null)) {
		dh.addUidTLV(0x0020000E, newSeriesIUID);
	}
	try {
		// A caller-supplied stream is reused, which lets the trailing header part be appended
		// after the body.
		if (fos == null) {
			if (destination.getFile() != null) {
				fos = new SafeFileOutputStream(destination.getFile());
			}
			else {
				fos = new ByteArrayOutputStream();
			}
		}
		dh.writeToDicomFile(fos, valueRep, lengthRep, beforePixelData);
		return fos;
	}
	catch (Throwable e) {
		LOGGER.error("Exception in dicom export ", e);
		try {
			fos.close();
		}
		catch (Exception ee) {
			LOGGER.error("Could not close OutputStream");
		}
		return null;
	}
}

/**
 * Returns 0 for explicit little endian and 1 for any other defined syntax; when undefined or dh is
 * null it returns DEFAULT_VALUE_REP, which is the auto-detect value unless changed.
 */
public static int getValueRepresentationForImage(dicomHeader dh) {
	int vr;
	if ((dh != null) && (dh.getTransferSyntaxForGroup(0x0010) != dicomTLV.Endianness.UNDEFINED)) {
		dicomTLV.Endianness transferSyntax = dh.getTransferSyntaxForGroup(0x0010);
		if (transferSyntax == dicomTLV.Endianness.LITTLE_ENDIAN_EXPLICIT) {
			vr = 0;
		}
		else {
			vr = 1;
		}
	}
	else {
		vr = DEFAULT_VALUE_REP;
	}
	return vr;
}

/**
 * Saves the instance to the destination.<br>
 * If changeData is true the header is adapted to the instance number.
 * 
 * @param ds
 *            : the element
 * @param destination
 *            : the destination
 * @param increment
 *            : the instance number
 * @param valueRep
 *            : the encoding mode
 * @param lengthRep
 *            : the encoding mode
 * @param changeData
 *            : whether the header is adapted to the instance number
 * @param nbSlices
 *            : the number of slices
 * @param newSeriesIUID
 *            : a forced seriesIUID if need be
 * @return true if succeeded
 */
public boolean save(DicomOriginated ds, ImageOutputContainer destination, int increment, int valueRep, int lengthRep, boolean changeData, short nbSlices, String newSeriesIUID, ExportFormat exportFormat) {
	this.exportFormat = exportFormat;
	if (valueRep == VALUE_REP_AUTO_DETECT) {
		valueRep = getValueRepresentationForImage(instance.getDicomHeader());
	}
	Patient p = null;
	if (ds instanceof ElMM) {
		p = ((ElMM) ds).getPatient();
	}
	// Fix the pixel shift prior to saving the instance, on a clone of the image.
	boolean cloned = false;
	if (instance instanceof dicomImage && ((dicomImage) instance).getDepth() == 16 && (thisLorratecApplication.getBooleanProperty("forceRescaleInterceptToMinus1024", false) || instance.getDicomHeader().getLorratecPrivateTLV(0x0029_0001) != null)) {
		instance = ((dicomImage) instance).clone();
		cloned = true;
		int imageShift = ((dicomImage) instance).limitRescaleIntercept();
		// Integer.MAX_VALUE from limitRescaleIntercept means no shift was applied.
		if (imageShift != Integer.MAX_VALUE && LOGGER.isDebugEnabled()) {
			LOGGER.info("Shifting pixels by {} for image {} of [{}]", imageShift, instance.getNumber(), ds.getElMM().getId());
		}
	}
	dicomHeader savedDh = instance.getDicomHeader();
	if (thisLorratecApplication.getBooleanProperty(PARAM_SET_DERIVED_TYPE, false)) {
		try {
			// Lossy-compressed elements are marked with lossy image compression "01" and ORIGINAL
			// replaced by DERIVED in the image type.
			if ((ds != null) && (ds.getElMM() != null) && (ds.getElMM().getCompressionType() == Correspondancies.getIFromCompressionType("Lossy"))) { 
				//lossy compression
				savedDh.modifyTLV(0x00282110, "01");
				String originalImageType = savedDh.getTLV(0x00080008).getValueAsString();
				String newImageType = StringUtils.replace(originalImageType, "ORIGINAL", "DERIVED");
				savedDh.modifyTLV(0x00080008, newImageType);
				if(LOGGER.isDebugEnabled()) LOGGER.debug("Dicom attribute {} modified to {} for instance {}",DicomTlvTags.getName(0x00080008),newImageType,newSeriesIUID);
			}
		}
		catch (LorratecDBException e) {
			LOGGER.warn("Could not get compression type");
		}
	}
	// Video instances skip photometric and modality fixes and get a forced 8-bit RGB MPEG2 header
	// instead.
	boolean isVideo = (instance instanceof dicomImage) && (((dicomImage) instance).getVideoFile() != null);
	if (!isVideo && (ds instanceof El2D) && (instance instanceof dicomImage)) {
		dicomImage di = (dicomImage) instance;
		di.setPhotometricInterpretation((El2D) ds);
		if (di.getElementPhotometricInterpretation() == null) {
			// No photometric interpretation chosen for the element: keep the one of the header, except MONOCHROME1 which becomes MONOCHROME2
			PhotometricInterpretation headerPhotomInt = PhotometricInterpretation.fromString((String) savedDh.getTlvValue(0x00280004));
			if (headerPhotomInt == PhotometricInterpretation.MONOCHROME1) {
				savedDh.modifyTLV(0x00280004, PhotometricInterpretation.MONOCHROME2.getValue());
			}
		}
		String modality = savedDh.getTLVString(0x00080060);
		if ((modality == null) || modality.isEmpty()) {
			savedDh.addTextTLV(0x00080060, "OT"); // default modality
		}
	}
	// Must run before the header is written; changeData is passed so multi-frame tags are handled
	// per the renumbering mode.
	savedDh.removeMultiFrameTags(changeData);
	if (isVideo) {
		setSpecificVideoHeader(savedDh, (dicomImage) instance, true);
	}
	if ((exportFormat != null) && exportFormat.mustBeAnonymized()) {
		savedDh.anonymiseOtherPatientInfo(exportFormat.getAnonymousInfo(), exportFormat.mustAnonymizePatientId());
	}
	DicomUtilities.putLorratecTrackingInfo(savedDh);
	OutputStream fos = null;
	try {
		if (isVideo) {
			fos = saveHeaderTo(p, destination, null, increment, valueRep, lengthRep, changeData, nbSlices, savedDh, true, newSeriesIUID);
			if (fos == null) {
				return false;
			}
			writeBodyVideo(fos, ((dicomImage) instance).getVideoFile());
		}
		else {
			if ((instance instanceof dicomImage) && DicomUtilities.doesThisImageContainExtractedEmbeddedOverlays(savedDh)) {
				// When the instance was already cloned above, a
				// second copy is skipped.
				if (!cloned) {
					// work on a deep copy of the image
					instance = ((dicomImage) instance).clone();
				}
				/* and take the header of the copy */
				savedDh = instance.getDicomHeader();
				dicomImage dimage = (dicomImage) instance;
				DicomUtilities.putEmbeddedOverlaysBackIntoImage(dimage);
			}
			String seriesIUID = newSeriesIUID;
			// Fall back on the series UID of the element, then on the one of the header
			if (seriesIUID == null && ds != null) {
				seriesIUID = ds.getSeriesInstanceUID();
			}
			if (seriesIUID == null && instance != null) {
				dicomTLV tlv = instance.getDicomHeader().getTLV(0x0020000E);
				if (tlv != null) {
					seriesIUID = tlv.getValueAsString();
				}
			}
			fos = saveHeaderTo(p, destination, null, increment, valueRep, lengthRep, changeData, nbSlices, savedDh, true, seriesIUID);
			if (fos == null) {
				return false;
			}
			writeBody(fos, instance, valueRep);
			// Second pass writes only the header part after the pixel data into the same stream;
			// its return value is ignored.
			saveHeaderTo(p, destination, fos, increment, valueRep, lengthRep, changeData, nbSlices, savedDh, false, newSeriesIUID);
		}
		// In-memory output is handed to the destination only after everything is written.
		if (fos instanceof ByteArrayOutputStream) {
			fos.flush();
			destination.sendAndClearByteArray(((ByteArrayOutputStream) fos).toByteArray());
		}
		return true;
	}
	catch (Throwable e) {
		LOGGER.error("Exception in dicom export ", e);
		return false;
	}
	finally {
		try {
			// fos is closed on every path, including after the buffer was sent.
			fos.close();
		}
		catch (Exception ee) {
			LOGGER.error("Failed to close OutputStream");
		}
	}
}

public void setExportFormat(ExportFormat exportFormat) {
	this.exportFormat = exportFormat;
}

/**
 * Forces an 8 bit RGB header and sets the MPEG2 transfer syntax (main or high level)
 */
private void setSpecificVideoHeader(dicomHeader dh, dicomImage di, boolean isMPML) {
	dh.addTextTLV(0x00280006, "0");
	dh.addTextTLV(0x00280002, "3");
	dh.addTextTLV(0x00280100, "8");
	dh.addTextTLV(0x00280101, "8");
	dh.addTextTLV(0x00280102, "7");
	dh.addTextTLV(0x00280103, "0");
	dh.addTextTLV(0x00280008, "" + di.getVideoFrameCount());
	dh.addTextTLV(0x00020010, isMPML ? "1.2.840.10008.1.2.4.100" : "1.2.840.10008.1.2.4.101");
}

protected void writeBodyVideo(OutputStream fos, File videoSrcFile) throws IOException {
}

protected void writeBody(OutputStream fos, DicomInstance dInstance, int valueRep) throws IOException {
}
}
