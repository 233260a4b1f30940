/*
 * Builds the header of a binary DICOM Segmentation object from a volume model that carries a mask,
 * on top of the shared DicomBuilder steps. The base builder calls buildSpecificDicomFields, which
 * reads the model from the data acquisitor and gathers the source slices the segmentation covers.
 * It then writes the segmentation, functional group, dimension, optional and reference modules in
 * that order, one frame per source slice. The slice list and the cached source UIDs are the state
 * these steps share, so the gathering step must run first. A single shared instance is handed out
 * by two static accessors, one of which clears that state first.
 */
package com.lorratec.dicom.builders;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.VolumeWithMaskDataModel;
import com.lorratec.dicom.acquisitors.VTKPixelData;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.net.ClientSessionManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;

public class DicomSeg extends DicomBuilder {

	/**
	 * One logger in the DICOM category, shared by every build; the debug output below wraps its
	 * text in ANSI colour escape codes.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM);

	/**
	 * Java reads the escaped backslash as a single one, which DICOM uses to split values, so
	 * ImageType is written as the two values DERIVED and PRIMARY.
	 */
	String imageType = "DERIVED\\PRIMARY";
	/**
	 * Source slices, one per frame, in frame order: index n holds the slice whose header feeds
	 * frame n in the source image, plane position and referenced instance items, so its size is
	 * the frame count everywhere.
	 */
	private List<dicomImage> myDicomImage = new ArrayList<>();
	/**
	 * Set from the data acquisitor at the start of each build and read by every step that looks up
	 * values by key, such as the segment number and the property codes.
	 */
	private MeasureDataModel dataModel;
	private static final String MODALITY = "SEG";

	/**
	 * Cached from the first source slice's header; the dimension module writes it into all three
	 * of its items, so retrieveReferencedSeriesInfo must have set it first.
	 */
	private byte[] sopClassUIDOfSource;
	/**
	 * Cached from the first source slice's header and used only in the debug log of
	 * retrieveReferencedSeriesInfo.
	 */
	private byte[] sopInstanceUIDOfSource;

	/**
	 * One instance is shared by all callers, so its fields, including the slice list and model,
	 * carry over from one build to the next unless getInstance clears them.
	 */
	private static DicomSeg instance = null;

	/**
	 * Creates the shared instance on first use, then clears the model and replaces the slice list,
	 * so a new build never sees the previous build's frames.
	 */
	public static DicomSeg getInstance() {
		if (instance == null) {
			instance = new DicomSeg();
		}
		// The model is cleared here but set again from the data acquisitor when
		// buildSpecificDicomFields runs.
		instance.dataModel = null;
		instance.myDicomImage = new ArrayList<>();
		return instance;
	}

	/**
	 * The pixel data acquisitor is set once here, so every build through the shared instance uses
	 * the same VTK-based pixel source.
	 */
	private DicomSeg() {
		this.setPixelDataAcquisitor(new VTKPixelData());
	}

	/**
	 * Returns the shared instance without clearing its model or slice list, so a caller gets
	 * whatever the last build left behind.
	 */
	public static DicomSeg getBuilder() {
		if (instance == null) {
			instance = new DicomSeg();
		}
		return instance;
	}

	/** {@inheritDoc } */
	@Override
	void buildSpecificDicomFields() {
		// The model is taken from the acquisitor's input, so the acquisitor must have been given
		// its input before this builder runs.
		dataModel = (MeasureDataModel) getDataAcquisitor().getInputOfAcquisitor();
		// The model is cast to the masked type before the mask check; a model of another type
		// makes the cast throw ClassCastException, which this method does not catch.
		if (dataModel != null && ((VolumeWithMaskDataModel) dataModel).getVolumeMask() != null) {
			// Any exception from these steps ends the build at that step and is logged at error
			// level, so later modules are left out of the dataset while earlier ones stay in it.
			try {
				// Must come first: every later step reads the slice list or the cached UIDs that
				// this call fills.
				this.retrieveReferencedSeriesInfo();
				this.buildSegmentationImageModule();
				this.buildMultiFrameFunctionalGroupsModule();
				this.buildMultiFrameDimensionModule();
				this.addOptionalFields();
				// Runs last and adds one referenced instance per source slice, so the references
				// match NumberOfFrames written earlier.
				this.updateSOPCommonModule();
			} catch (Exception e) {
				LOGGER.error("cannot build the dicom seg, see stacktrace for more information : ", e);
			}
		} else {
			LOGGER.error("No VTK image set, check acquisitor initialization, no Segmentation module will be wrote inside the Dicom File.");
		}
	}

	/**
	 * Fills myDicomImage with the slices between the firstSlice and lastSlice values of the data
	 * model, then caches the source SOP Class and Instance UIDs from the header of the first
	 * slice. A failure is logged and rethrown, which stops the remaining modules.
	 */
	private void retrieveReferencedSeriesInfo() {
		/**
		 * Retrieve Necessary Information to fill the Header >
		 * IMAGE_ANNOTATED_SLICE
		 */
		try {
			// Takes the first image slice of the first viewer open on the document that holds the
			// annotated slice; an empty viewer or slice list throws here and the exception is
			// wrapped below.
			ImageSlice imageSlice = ((ImageSliceViewer) ViewerManager.getViewerListForDoc(DocMM.getDocIdFromElId(dataModel.getAnnotatedSliceModel().getElId())).get(0)).getImageSlices().get(0);
			// Both bounds are parsed as integers; a missing or non-numeric value throws
			// NumberFormatException, which is wrapped like any other failure in this block.
			myDicomImage = this.getSliceImpactedBySegmentation(Integer.parseInt(dataModel.getDicomFilesValue("SegmentSequence.firstSlice")), Integer.parseInt(dataModel.getDicomFilesValue("SegmentSequence.lastSlice")), imageSlice.getViewerDicomStudy());
			// Only the first slice's UIDs are cached here. The source image and referenced
			// instance items read each slice's own header instead.
			this.sopClassUIDOfSource = myDicomImage.get(0).getDicomHeader().getTLV(Tag.SOPClassUID).getValue();
			// An empty slice list makes get(0) throw here, so a build with no covered slices stops
			// before any segmentation module is written.
			this.sopInstanceUIDOfSource = myDicomImage.get(0).getDicomHeader().getTLV(Tag.SOPInstanceUID).getValue();
			// The acquisitor is told how many slices to read, which keeps its frame count equal to
			// NumberOfFrames.
			this.getDataAcquisitor().setNumberOfSlice(myDicomImage.size());
		} catch (Exception e) {
			// Only logged at debug level here, because the wrapping exception is logged at error
			// level by buildSpecificDicomFields.
			LOGGER.debug("Something serious happend when retrieving referenced serie : ", e);
			throw new IllegalStateException("cannot retrieve the referenced serie", e);
		}

		// The guard keeps the UID byte arrays from being turned into strings when debug output is
		// off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nRetrieving referenced serie :\u001b[36m \n\tnumber of frame ({})\n\tSOPClassUID ({})\n\tSOPInstanceUID ({})\u001b[0m", myDicomImage.size(), new String(sopClassUIDOfSource), new String(sopInstanceUIDOfSource));
		}
	}

	private void buildSegmentationImageModule() {
		// getBytes uses the platform default charset; for this ASCII value the bytes are the same
		// under any common charset.
		this.getDataset().setBytes(Tag.ImageType, VR.CS, imageType.getBytes());
		this.getDataset().setString(Tag.ContentLabel, VR.CS, "ROI");
		this.getDataset().setString(Tag.ContentDescription, VR.LO, "Segmentation");
		// The current session's user name is upper-cased into ContentCreatorName; a missing
		// session or user throws, which ends the build at this step.
		this.getDataset().setString(Tag.ContentCreatorName, VR.PN, ClientSessionManager.getCurrentSession().getUserInstance().getName().toUpperCase());
		// BINARY matches the one-bit pixel layout written by buildImagePixelModule.
		this.getDataset().setString(Tag.SegmentationType, VR.CS, "BINARY");

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nSegmentation Image Module :\u001b[36m \n\tImageType ({})\n\tContentLabel ({})\n\tSegmentationType ({})\n\u001b[0m", this.getDataset().getString(Tag.ImageType), this.getDataset().getString(Tag.ContentLabel), this.getDataset().getString(Tag.SegmentationType));
		}
		this.buildSegmentSequence();
	}

	private void buildSegmentSequence() {
		// The second argument is only the starting capacity of the list; a single segment item is
		// added at the end of this method.
		Sequence segmentSequence = this.getDataset().newSequence(Tag.SegmentSequence, 4);
		Attributes segmentSequenceAttributes = new Attributes();
		try {
			// If the value is missing or not a number, the item is written without SegmentNumber,
			// while each frame still points at segment 1 through ReferencedSegmentNumber.
			segmentSequenceAttributes.setInt(Tag.SegmentNumber, VR.US, Integer.parseInt(dataModel.getDicomFilesValue("SegmentSequence.SegmentNumber")));
		} catch (NumberFormatException | NullPointerException e) {
			LOGGER.debug("cannot found the value for \"SegmentSequence.SegmentNumber\"", e);
		}

		segmentSequenceAttributes.setString(Tag.SegmentLabel, VR.LO, "Volume");
		segmentSequenceAttributes.setString(Tag.SegmentAlgorithmType, VR.CS, "AUTOMATIC");
		// The two code sequences are nested inside this segment item, so they must be built before
		// the item is added to the sequence.
		this.buildSegmentedPropertyCategoryCodeSequence(segmentSequenceAttributes);
		this.buildSegmentedPropertyTypeCodeSequence(segmentSequenceAttributes);
		segmentSequenceAttributes.setString(Tag.SegmentAlgorithmName, VR.LO, "PLUGIN");

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nSequence Image Module > Segment Sequence :\u001b[36m\n\tSegmentNumber ({})\n\tSegmentLabel ({})\n\tSegmentAlgorithmType ({})\n\tSegmentAlgorithmName ({})\n\u001b[0m", segmentSequenceAttributes.getString(Tag.SegmentNumber), segmentSequenceAttributes.getString(Tag.SegmentLabel), segmentSequenceAttributes.getString(Tag.SegmentAlgorithmType), segmentSequenceAttributes.getString(Tag.SegmentAlgorithmName));
		}
		// The item is added only after all its attributes and nested sequences are set, so a
		// failure above leaves SegmentSequence empty.
		segmentSequence.add(segmentSequenceAttributes);
	}

	private void buildSegmentedPropertyCategoryCodeSequence(final Attributes segmentSequenceAttributes) {
		// Adds one category code item to the segment; CodeValue and CodeMeaning come from the
		// model, while the scheme is fixed below.
		Sequence segmentPropertyCategoryCodeSequence = segmentSequenceAttributes.newSequence(Tag.SegmentedPropertyCategoryCodeSequence, 4);
		Attributes segmentPropertyCategoryCodeSequenceAttributes = new Attributes();
		try {
			// If the lookup or set throws NumberFormatException or NullPointerException, it is
			// logged at debug level and the item is built on without this attribute.
			segmentPropertyCategoryCodeSequenceAttributes.setString(Tag.CodeValue, VR.SH, dataModel.getDicomFilesValue("SegmentedPropertyCategoryCodeSequence.CodeValue"));
		} catch (NumberFormatException | NullPointerException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("cannot compute the value for \"SegmentedPropertyCategoryCodeSequence.CodeValue\"", e);
			}
		}
		try {
			segmentPropertyCategoryCodeSequenceAttributes.setString(Tag.CodeMeaning, VR.LO, dataModel.getDicomFilesValue("SegmentedPropertyCategoryCodeSequence.CodeMeaning"));
		} catch (NumberFormatException | NullPointerException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("cannot compute the value for \"SegmentedPropertyCategoryCodeSequence.CodeMeaning\"", e);
			}
		}
		// The category scheme is fixed here, whereas the type code sequence reads its scheme from
		// the model.
		segmentPropertyCategoryCodeSequenceAttributes.setString(Tag.CodingSchemeDesignator, VR.SH, "SRT");
		segmentPropertyCategoryCodeSequence.add(segmentPropertyCategoryCodeSequenceAttributes);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nSequence Image Module > Segment Sequence > Segmented Property Category Code Sequence :\u001b[36m\n\tCodeValue ({})\n\tCodeMeaning ({})\n\tCodingSchemeDesignator ({})\n\u001b[0m", segmentPropertyCategoryCodeSequenceAttributes.getString(Tag.CodeValue), segmentPropertyCategoryCodeSequenceAttributes.getString(Tag.CodeMeaning), segmentPropertyCategoryCodeSequenceAttributes.getString(Tag.CodingSchemeDesignator));
		}
	}

	private void buildSegmentedPropertyTypeCodeSequence(final Attributes segmentSequenceAttributes) {
		// Adds one type code item to the segment; all three of its attributes are read from the
		// model under SegmentedPropertyTypeCodeSequence keys.
		Sequence segmentPropertyTypeCodeSequence = segmentSequenceAttributes.newSequence(Tag.SegmentedPropertyTypeCodeSequence, 4);
		Attributes segmentPropertyTypeCodeSequenceAttributes = new Attributes();

		dataModel.getDicomFilesValue("SegmentedPropertyTypeCodeSequence.CodeValue");
		try {
			// Each attribute has its own try block, so a missing value drops only that attribute
			// and the other two are still set.
			segmentPropertyTypeCodeSequenceAttributes.setString(Tag.CodeValue, VR.SH, dataModel.getDicomFilesValue("SegmentedPropertyTypeCodeSequence.CodeValue"));
		} catch (NumberFormatException | NullPointerException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("cannot compute the value for \"SegmentedPropertyTypeCodeSequence.CodeValue\"", e);
			}
		}
		try {
			segmentPropertyTypeCodeSequenceAttributes.setString(Tag.CodingSchemeDesignator, VR.SH, dataModel.getDicomFilesValue("SegmentedPropertyTypeCodeSequence.CodingSchemeDesignator"));
		} catch (NumberFormatException | NullPointerException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("cannot compute the value for \"SegmentedPropertyTypeCodeSequence.CodingSchemeDesignator\"", e);

			}
		}
		try {
			segmentPropertyTypeCodeSequenceAttributes.setString(Tag.CodeMeaning, VR.LO, dataModel.getDicomFilesValue("SegmentedPropertyTypeCodeSequence.CodeMeaning"));
		} catch (NumberFormatException | NullPointerException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("cannot compute the value for \"SegmentedPropertyTypeCodeSequence.CodeMeaning\"", e);
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nSequence Image Module > Segment Sequence > Segmented Property Type Code Sequence :\u001b[36m\n\tCodeValue ({})\n\tCodeMeaning ({})\n\tCodingSchemeDesignator ({})\n\u001b[0m", segmentPropertyTypeCodeSequenceAttributes.getString(Tag.CodeValue), segmentPropertyTypeCodeSequenceAttributes.getString(Tag.CodeMeaning), segmentPropertyTypeCodeSequenceAttributes.getString(Tag.CodingSchemeDesignator));
		}
		// Unlike the category sequence, this item is added after the debug log; the order has no
		// effect on the written data.
		segmentPropertyTypeCodeSequence.add(segmentPropertyTypeCodeSequenceAttributes);
	}

	private void buildMultiFrameFunctionalGroupsModule() {
		// The frame count is the number of source slices, for example 5 slices give NumberOfFrames
		// 5, 5 source image items, 5 per-frame items and 5 referenced instances.
		this.getDataset().setInt(Tag.NumberOfFrames, VR.IS, getNumberOfFrameConcernedBySegmentation());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nMultiFrame Functional Groups Module : \u001b[36m\n\t NumberOfFrames ({})\n\u001b[0m", this.getDataset().getString(Tag.NumberOfFrames));
		}
		// Shared groups are built before the per-frame groups; both read the same slice list, so
		// frame n refers to slice n in both.
		this.buildSharedFunctionalGroupsSequence();
		this.buildPerFrameFunctionalGroupsSequence();
	}

	private void buildSharedFunctionalGroupsSequence() {
		try {
			// The sequence is created in the dataset before its item is filled, so a failure in
			// any of the three builders below leaves an empty SharedFunctionalGroupsSequence.
			Sequence sharedFunctionalGroupsSequence = this.getDataset().newSequence(Tag.SharedFunctionalGroupsSequence, 1);
			Attributes sharedFunctionalGroupsSequenceAttributes = new Attributes();
			this.buildDerivationImageSequence(sharedFunctionalGroupsSequenceAttributes);
			this.buildPlaneOrientationSequence(sharedFunctionalGroupsSequenceAttributes);
			this.buildPixelMeasureSequence(sharedFunctionalGroupsSequenceAttributes);
			// The shared item is added only when derivation, orientation and pixel measures have
			// all been built without throwing.
			sharedFunctionalGroupsSequence.add(sharedFunctionalGroupsSequenceAttributes);
		} catch (NumberFormatException | NullPointerException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("failed to build the \"Multi-frame Functional Groups Module\"", e);
			}
		}
	}

	private void buildDerivationImageSequence(final Attributes sharedFunctionalGroupsSequenceAttributes) {
		// A single derivation item holds both the list of source images and the code saying how
		// they were derived.
		Sequence derivationImageSequence = sharedFunctionalGroupsSequenceAttributes.newSequence(Tag.DerivationImageSequence, 1);
		Attributes derivationImageSequenceAttributes = new Attributes();

		this.buildSourceImageSequence(derivationImageSequenceAttributes);
		this.buildDerivationCodeSequence(derivationImageSequenceAttributes);

		derivationImageSequence.add(derivationImageSequenceAttributes);
	}

	/**
	 * Adds one source image item per frame. Each item carries the UIDs of that frame's own source
	 * slice and referenced frame number 1.
	 */
	private void buildSourceImageSequence(final Attributes derivationImageSequenceAttributes) {
		// Capacity is set to the frame count, since one item is added for each source slice.
		Sequence sourceImageSequence = derivationImageSequenceAttributes.newSequence(Tag.SourceImageSequence, myDicomImage.size());

		for (int frameNumber = 0; frameNumber < myDicomImage.size(); frameNumber++) {
			Attributes sourcesImageSequenceAttributes = new Attributes();
			// Each item reads the UIDs from its own slice's header, so frame n refers to the
			// instance of slice n rather than to the cached first slice.
			sourcesImageSequenceAttributes.setBytes(Tag.ReferencedSOPClassUID, VR.UI, myDicomImage.get(frameNumber).getDicomHeader().getTLV(Tag.SOPClassUID).getValue());
			sourcesImageSequenceAttributes.setBytes(Tag.ReferencedSOPInstanceUID, VR.UI, myDicomImage.get(frameNumber).getDicomHeader().getTLV(Tag.SOPInstanceUID).getValue());
			// Every item points at frame 1 of its source instance.
			sourcesImageSequenceAttributes.setInt(Tag.ReferencedFrameNumber, VR.IS, 1);
			Sequence purposeOfReferenceCodeSequence = sourcesImageSequenceAttributes.newSequence(Tag.PurposeOfReferenceCodeSequence, 1);
			Attributes purposeOfReferenceCodeSequenceAttributes = new Attributes();
			purposeOfReferenceCodeSequenceAttributes.setString(Tag.CodeValue, VR.SH, "121322");
			purposeOfReferenceCodeSequenceAttributes.setString(Tag.CodingSchemeDesignator, VR.SH, "DCM");
			purposeOfReferenceCodeSequenceAttributes.setString(Tag.CodeMeaning, VR.LO, "Source image for image processing operation");
			purposeOfReferenceCodeSequence.add(purposeOfReferenceCodeSequenceAttributes);
			sourceImageSequence.add(sourcesImageSequenceAttributes);
			// Only the last item is logged, so the debug output stays one entry however many
			// frames there are.
			if (frameNumber == myDicomImage.size() - 1 && LOGGER.isDebugEnabled()) {
				LOGGER.debug("\u001b[35m\nMultiFrame Functional Groups Module > Shared Functional Groups Sequence > Derivation Image Sequence > Source Image Sequence (" + myDicomImage.size() + "):\u001b[36m\n\tReferencedSOPClassUID ({})\n\tReferencedSOPInstanceUID ({})\n\tReferencedFrameNumber ({})\n\t PurposeOfReferenceCodeSequence\n\t\tCodeValue ({})\n\t\tCodingSchemeDesignator ({})\n\t\tCodeMeaning ({})\n\u001b[0m", sourcesImageSequenceAttributes.getString(Tag.ReferencedSOPClassUID), sourcesImageSequenceAttributes.getString(Tag.ReferencedSOPInstanceUID), sourcesImageSequenceAttributes.getString(Tag.ReferencedFrameNumber), purposeOfReferenceCodeSequenceAttributes.getString(Tag.CodeValue), purposeOfReferenceCodeSequenceAttributes.getString(Tag.CodingSchemeDesignator), purposeOfReferenceCodeSequenceAttributes.getString(Tag.CodeMeaning));
			}
		}
	}

	private void buildDerivationCodeSequence(final Attributes derivationImageSequenceAttributes) {
		// One fixed code item marks how the segmentation was derived from its sources.
		Sequence derivationCodeSequence = derivationImageSequenceAttributes.newSequence(Tag.DerivationCodeSequence, 1);
		Attributes derivationCodeSequenceAttributes = new Attributes();

		derivationCodeSequenceAttributes.setString(Tag.CodeValue, VR.SH, "113076");
		derivationCodeSequenceAttributes.setString(Tag.CodingSchemeDesignator, VR.SH, "DCM");
		derivationCodeSequenceAttributes.setString(Tag.CodeMeaning, VR.LO, "Segmentation");

		derivationCodeSequence.add(derivationCodeSequenceAttributes);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nMultiFrame Functional Groups Module > Shared Functional Groups Sequence > Derivation Image Sequence > Derivation Code Sequence :\u001b[36m\n\tCodeValue ({})\n\tCodingSchemeDesignator ({})\n\tCodeMeaning ({})\n\u001b[0m", derivationCodeSequenceAttributes.getString(Tag.CodeValue), derivationCodeSequenceAttributes.getString(Tag.CodingSchemeDesignator), derivationCodeSequenceAttributes.getString(Tag.CodeMeaning));
		}
	}

	private void buildPixelMeasureSequence(final Attributes sharedFunctionalGroupsSequenceAttributes) {
		Sequence pixelMeasureSequence = sharedFunctionalGroupsSequenceAttributes.newSequence(Tag.PixelMeasuresSequence, 1);
		Attributes pixelMeasureSequenceAttributes = new Attributes();
		// SliceThickness and PixelSpacing are copied as raw bytes from the builder parameters, so
		// the parameters must already hold them in DS text form.
		pixelMeasureSequenceAttributes.setBytes(Tag.SliceThickness, VR.DS, this.getTVLFromBuilderParam(Tag.SliceThickness));
		pixelMeasureSequenceAttributes.setBytes(Tag.PixelSpacing, VR.DS, this.getTVLFromBuilderParam(Tag.PixelSpacing));
		pixelMeasureSequence.add(pixelMeasureSequenceAttributes);
	}

	private void buildPlaneOrientationSequence(final Attributes sharedFunctionalGroupsSequenceAttributes) {
		Sequence planeOrientationSequence = sharedFunctionalGroupsSequenceAttributes.newSequence(Tag.PlaneOrientationSequence, 1);
		Attributes planeOrientationSequenceAttributes = new Attributes();
		// The orientation is taken once from the builder parameters and shared by all frames,
		// while each frame's position is set separately in the per-frame groups.
		planeOrientationSequenceAttributes.setBytes(Tag.ImageOrientationPatient, VR.DS, this.getTVLFromBuilderParam(Tag.ImageOrientationPatient));
		planeOrientationSequence.add(planeOrientationSequenceAttributes);
	}

	private void buildPerFrameFunctionalGroupsSequence() {
		// Capacity 1 is only a starting size; the loop adds one item per source slice.
		Sequence perFrameFunctionalGroupsSequence = this.getDataset().newSequence(Tag.PerFrameFunctionalGroupsSequence, 1);

		for (int frameNumber = 0; frameNumber < myDicomImage.size(); frameNumber++) {
			Attributes perFrameFunctionalGroupsSequenceAttributes = new Attributes();

			// Each sub-builder has its own try block, so one that fails is logged and the other
			// two still run for this frame.
			try {
				this.buildFrameContentSequence(perFrameFunctionalGroupsSequenceAttributes, frameNumber);
			} catch (Exception e) {
				LOGGER.error("failed to build Frame content sequence ", e);
			}
			try {
				this.buildPlanePositionSequence(perFrameFunctionalGroupsSequenceAttributes, frameNumber);
			} catch (Exception e) {
				LOGGER.error("failed to build plane position sequence", e);
			}
			try {
				this.buildSegmentIdentificationSequence(perFrameFunctionalGroupsSequenceAttributes, frameNumber);
			} catch (Exception e) {
				LOGGER.error("failed to build segmentation identification sequence", e);
			}

			// The frame's item is added even when all three builders failed, keeping the item
			// count equal to NumberOfFrames.
			perFrameFunctionalGroupsSequence.add(perFrameFunctionalGroupsSequenceAttributes);
		}
	}

	/**
	 * Every frame points at segment 1, the only segment written in SegmentSequence; the returned
	 * inner item is not used by the caller.
	 */
	private Attributes buildSegmentIdentificationSequence(final Attributes perFrameFunctionalGroupsSequenceAttributes, final int frameNumber) {
		Sequence segmentIdentificationSequence = perFrameFunctionalGroupsSequenceAttributes.newSequence(Tag.SegmentIdentificationSequence, 1);
		Attributes segmentIdentificationSequenceAttributes = new Attributes();

		segmentIdentificationSequenceAttributes.setInt(Tag.ReferencedSegmentNumber, VR.US, 1);
		segmentIdentificationSequence.add(segmentIdentificationSequenceAttributes);
		if (frameNumber == myDicomImage.size() - 1 && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nMultiFrame Functional Groups Module >PerFrame Functional Groups Sequence (" + myDicomImage.size() + " items) > Segment Identification Sequence (item :" + myDicomImage.size() + "):\u001b[36m\n\tReferencedSegmentNumber ({})\n\u001b[0m", segmentIdentificationSequenceAttributes.getString(Tag.ReferencedSegmentNumber));
		}
		return segmentIdentificationSequenceAttributes;
	}

	/**
	 * Writes the position of frame n from slice n's own header; the caller ignores the returned
	 * outer item.
	 */
	private Attributes buildPlanePositionSequence(final Attributes perFrameFunctionalGroupsSequenceAttributes, final int frameNumber) {
		Sequence planePositionSequence = perFrameFunctionalGroupsSequenceAttributes.newSequence(Tag.PlanePositionSequence, 1);
		Attributes planePositionSequenceAttributes = new Attributes();

		// A slice header without ImagePositionPatient throws here; the caller logs it and the
		// frame is kept without a plane position.
		planePositionSequenceAttributes.setBytes(Tag.ImagePositionPatient, VR.DS, myDicomImage.get(frameNumber).getDicomHeader().getTLV(Tag.ImagePositionPatient).getValue());

		planePositionSequence.add(planePositionSequenceAttributes);
		if (frameNumber == myDicomImage.size() - 1 && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nMultiFrame Functional Groups Module >PerFrame Functional Groups Sequence (" + myDicomImage.size() + "\" items) > Plane Position Sequence (item :" + myDicomImage.size() + "):\u001b[36m\n\tImagePositionPatient ({})\n\u001b[0m", planePositionSequenceAttributes.getString(Tag.ImagePositionPatient));
		}

		return perFrameFunctionalGroupsSequenceAttributes;
	}

	/**
	 * Sets the frame's place in the stack; the returned outer item is not used by the caller.
	 */
	private Attributes buildFrameContentSequence(final Attributes perFrameFunctionalGroupsSequenceAttributes, final int frameNumber) {
		Sequence frameContentSequence = perFrameFunctionalGroupsSequenceAttributes.newSequence(Tag.FrameContentSequence, 1);
		Attributes frameContentSequenceAttributes = new Attributes();

		// Every frame shares one stack, identified by the value 1.
		frameContentSequenceAttributes.setString(Tag.StackID, VR.SH, "1");
		// Positions start at 1, so frame index 0 becomes InStackPositionNumber 1 and index 4
		// becomes 5.
		frameContentSequenceAttributes.setInt(Tag.InStackPositionNumber, VR.UL, frameNumber + 1);
		// Two values, the stack and the in-stack position, in the order of the two
		// DimensionIndexSequence items; index 4 gives the values 1 and 5.
		frameContentSequenceAttributes.setInt(Tag.DimensionIndexValues, VR.UL, 1, frameNumber + 1);

		frameContentSequence.add(frameContentSequenceAttributes);

		if (frameNumber == myDicomImage.size() - 1 && LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nMultiFrame Functional Groups Module >PerFrame Functional Groups Sequence (" + myDicomImage.size() + " items) > Frame Content Sequence :\u001b[36m\n\tStackID ({})\n\tInStackPositionNumber ({})\n\tDimensionIndexValues ({})\n\u001b[0m", frameContentSequenceAttributes.getString(Tag.StackID), frameContentSequenceAttributes.getString(Tag.InStackPositionNumber), frameContentSequenceAttributes.getString(Tag.DimensionIndexValues));
		}

		return perFrameFunctionalGroupsSequenceAttributes;
	}

	/**
	 * Declares one dimension organization and two index dimensions; their order, StackID first and
	 * InStackPositionNumber second, must match the order of the DimensionIndexValues written for
	 * each frame.
	 */
	private void buildMultiFrameDimensionModule() {
		Sequence dimensionOrganizationSequence = this.getDataset().newSequence(Tag.DimensionOrganizationSequence, 1);
		Sequence dimensionIndexSequence = this.getDataset().newSequence(Tag.DimensionIndexSequence, 1);
		/*******************************************************************************
		 *** DimensionOrganizationSequence *********************************************
		 ******************************************************************************/
		Attributes dimensionOrganizationSequenceAttributes = new Attributes();
		// Uses the UID cached by retrieveReferencedSeriesInfo; the same value is written into both
		// index items so they link to this organization.
		dimensionOrganizationSequenceAttributes.setBytes(Tag.DimensionOrganizationUID, VR.UI, this.sopClassUIDOfSource);
		dimensionOrganizationSequence.add(dimensionOrganizationSequenceAttributes);

		/******************************************************************************
		 *** DimensionIndexSequence ***************************************************
		 *****************************************************************************/
		Attributes dimensionIndexSequenceAttributes = new Attributes();
		// With VR AT, setInt stores the tag number itself, so this item points at the StackID
		// attribute.
		dimensionIndexSequenceAttributes.setInt(Tag.DimensionIndexPointer, VR.AT, Tag.StackID);
		// Both dimensions point into FrameContentSequence, where buildFrameContentSequence writes
		// StackID and InStackPositionNumber for each frame.
		dimensionIndexSequenceAttributes.setInt(Tag.FunctionalGroupPointer, VR.AT, Tag.FrameContentSequence);
		dimensionIndexSequenceAttributes.setBytes(Tag.DimensionOrganizationUID, VR.UI, this.sopClassUIDOfSource);
		dimensionIndexSequence.add(dimensionIndexSequenceAttributes);

		Attributes dimensionIndexSequenceAttributes2 = new Attributes();
		// The second dimension orders frames within the stack by InStackPositionNumber.
		dimensionIndexSequenceAttributes2.setInt(Tag.DimensionIndexPointer, VR.AT, Tag.InStackPositionNumber);
		dimensionIndexSequenceAttributes2.setInt(Tag.FunctionalGroupPointer, VR.AT, Tag.FrameContentSequence);
		dimensionIndexSequenceAttributes2.setBytes(Tag.DimensionOrganizationUID, VR.UI, this.sopClassUIDOfSource);
		dimensionIndexSequence.add(dimensionIndexSequenceAttributes2);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nMultiFrame Dimension Module > Dimension Organization Sequence : \u001b[36m\n\tItem 1\n\t\tDimensionIndexPointer ({})\n\t\tFunctionalGroupPointer ({})\n\t\tDimensionOrganizationUID ({})\n\tItem 2\n\t\tDimensionIndexPointer ({})\n\t\tFunctionalGroupPointer ({})\n\t\tDimensionOrganizationUID ({})\u001b[0m", dimensionIndexSequenceAttributes.getString(Tag.DimensionIndexPointer), dimensionIndexSequenceAttributes.getString(Tag.FunctionalGroupPointer), dimensionIndexSequenceAttributes.getString(Tag.DimensionOrganizationUID), dimensionIndexSequenceAttributes2.getString(Tag.DimensionIndexPointer), dimensionIndexSequenceAttributes2.getString(Tag.FunctionalGroupPointer), dimensionIndexSequenceAttributes2.getString(Tag.DimensionOrganizationUID));
		}
	}

	private void addOptionalFields() {
		// Both values are copied as raw bytes from the builder parameters.
		this.getDataset().setBytes(Tag.StudyDescription, VR.LO, this.getTVLFromBuilderParam(Tag.StudyDescription));
		this.getDataset().setBytes(Tag.BodyPartExamined, VR.CS, this.getTVLFromBuilderParam(Tag.BodyPartExamined));

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nOptional Fields \u001b[36m\n\tStudyDescription ({})\n\tBodyPartExamined ({})\n\u001b[0m", this.getDataset().getString(Tag.StudyDescription), this.getDataset().getString(Tag.BodyPartExamined));
		}
	}

	/**
	 * Writes one referenced series holding one instance item per frame. Each item carries the UIDs
	 * of that frame's own source slice.
	 */
	private void updateSOPCommonModule() {
		Sequence referencedSeriesSequences = this.getDataset().newSequence(Tag.ReferencedSeriesSequence, 1);
		Attributes referencedSeriesSequencesAttributes = new Attributes();
		// The series UID comes from the builder parameters, while the instance UIDs below are read
		// from each source slice's header.
		referencedSeriesSequencesAttributes.setBytes(Tag.SeriesInstanceUID, VR.UI, this.getTVLFromBuilderParam(Tag.SeriesInstanceUID));
		// Capacity 1 is only a starting size; the loop adds one instance item per source slice.
		Sequence referencedInstanceSequence = referencedSeriesSequencesAttributes.newSequence(Tag.ReferencedInstanceSequence, 1);

		for (int frameNumber = 0; frameNumber < myDicomImage.size(); frameNumber++) {
			Attributes referencedInstanceSequenceAttribute = new Attributes();
			referencedInstanceSequenceAttribute.setBytes(Tag.ReferencedSOPClassUID, VR.UI, myDicomImage.get(frameNumber).getDicomHeader().getTLV(Tag.SOPClassUID).getValue());
			referencedInstanceSequenceAttribute.setBytes(Tag.ReferencedSOPInstanceUID, VR.UI, myDicomImage.get(frameNumber).getDicomHeader().getTLV(Tag.SOPInstanceUID).getValue());

			referencedInstanceSequence.add(referencedInstanceSequenceAttribute);
			// Only the last instance is logged, so the output stays one entry for any frame count.
			if (frameNumber == myDicomImage.size() - 1 && LOGGER.isDebugEnabled()) {
				LOGGER.debug("\u001b[35m\nUpdated SOP module > Referenced Instance Sequence  (" + myDicomImage.size() + " items) :\u001b[36m\n\tReferencedSOPClassUID ({})\n\tReferencedSOPInstanceUID ({})\n\u001b[35m\u001b[0m", referencedInstanceSequenceAttribute.getString(Tag.ReferencedSOPClassUID), referencedInstanceSequenceAttribute.getString(Tag.ReferencedSOPInstanceUID));
			}
		}
		// The series item is added after the loop, so the dataset gets it with all its instance
		// items already in place.
		referencedSeriesSequences.add(referencedSeriesSequencesAttributes);
	}

	/** {@inheritDoc } */
	@Override
	public void buildImagePixelModule() {
		// samples per Pixel (1)
		this.getDataset().setInt(Tag.SamplesPerPixel, VR.US, 1);
		// photometric interpretation (Monochrome2)
		this.getDataset().setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		// Rows ()
		this.getDataset().setString(Tag.Rows, VR.US, new String(this.getTVLFromBuilderParam(Tag.Rows)));
		// Columns ()
		this.getDataset().setString(Tag.Columns, VR.US, new String(this.getTVLFromBuilderParam(Tag.Columns)));
		// bits allocated (1)
		this.getDataset().setInt(Tag.BitsAllocated, VR.US, 1);
		// bits stored (1)
		this.getDataset().setInt(Tag.BitsStored, VR.US, 1);
		// high bit(0)
		this.getDataset().setInt(Tag.HighBit, VR.US, 0);
		// Pixel representation (0)
		this.getDataset().setInt(Tag.PixelRepresentation, VR.US, 0);
		// With one bit per pixel, BitsStored 1 gives HighBit 1 - 1 = 0; Rows and Columns come from
		// the builder parameters as bytes and are turned into text so that the US attribute is
		// parsed from it.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("\u001b[35m\nImage Pixel module (specialized for SEG) : \u001b[36m\n\tSamplesPerPixel ({})\n\tPhotometricInterpretation ({})\n\tRows "
					+ " ({})\n\tColumns  ({})\n\tBitsAllocated ({})\n\tBitsStored ({})\n\tHighBit ({})\n\tPixelRepresentation ({})\n\u001b[0m", this.getDataset().getString(Tag.SamplesPerPixel), this.getDataset().getString(Tag.PhotometricInterpretation), this.getDataset().getString(Tag.Rows), this.getDataset().getString(Tag.Columns), this.getDataset().getString(Tag.BitsAllocated), this.getDataset().getString(Tag.BitsStored), this.getDataset().getString(Tag.HighBit), this.getDataset().getString(Tag.PixelRepresentation));
		}
	}

	/** {@inheritDoc } */
	@Override
	String getMediaStorageSOPClassUID() {
		// A fixed class UID is returned for every file this builder writes, whatever the SOP class
		// of the source slices.
		return "1.2.840.10008.5.1.4.1.1.66.4";
	}

	@Override
	public String getModality() {
		// Always SEG, whatever the modality of the source series.
		return MODALITY;
	}

	/**
	 * Equals the number of source slices, so it stays in step with the per-frame and reference
	 * loops that iterate over the same list.
	 */
	private int getNumberOfFrameConcernedBySegmentation() {
		return myDicomImage.size();
	}
}
