/*
 * Filters and applies the propagation of a contrast and luminance (window) change from one
 * displayed image to others. The viewer filter needs either the same viewer or two viewers that
 * both share contrast, and it rejects events still adjusting. The study filter needs matching
 * modalities, and the image filter needs DICOM window tags on both images. applyPropagation
 * converts the source's new values for the target through the offsets kept between the two
 * studies.
 */
package lorratec.om.image.propagation;

import com.lorratec.log.factory.LoggerFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.om.image.ContrasteAndLuminance;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageParamOffsets;
import lorratec.om.image.ImageParamOffsetsBetweenStudies;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;

/**
 *@brief 	class helper for propagation's modification of constrast and luminance rate
 */
public class BasicContrasteAndLuminancePropagationStrategy implements
		IPropagationStrategyForEvent {

	/**
	 * One shared logger for every instance; it is used only for the debug traces explaining why
	 * propagation was refused.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	@Override
	public boolean isViewerConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer) {
		// Viewers are compared by identity, so the source viewer itself always passes this test,
		// whatever its shared contrast setting.
		if (event.getImageSliceViewer() != viewer) {
			// different viewers
			if (!viewer.isSharedContrast() || !event.getImageSliceViewer().isSharedContrast()) {
				// at least one of the two viewers is not with shared contrast
				// -> no propagation
				return false;
			}
		}
		// Whichever viewer passed, nothing propagates while the source event reports that it is
		// still adjusting.
		return !event.getSource().isAdjusting();
	}

	@Override
	public boolean isStudyConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer, DisplayedStudy study) {
		// different modalities => no propagation
		final String sourceModality = event.getDisplayedStudy().getDicomStudy().getModality();
		// A null source modality lets every study through; otherwise the match is an exact,
		// case-sensitive equals, so a "CT" source never reaches an "MR" study.
		return sourceModality == null || sourceModality.equals(study.getDicomStudy().getModality());
	}

	/**
	 * Returns false for a null image, a null header, or either tag absent or of zero length; both
	 * tags must carry a value.
	 */
	private static boolean hasWindowCenterAndWidthDefined(final dicomImage image) {
		final dicomHeader header = (image == null ? null : image.getDicomHeader());
		// DICOM tags (0028,1050) Window Center and (0028,1051) Window Width
		final dicomTLV windowCenter = header == null ? null : header.getTLV(0x00281050);
		final dicomTLV windowWidth = header == null ? null : header.getTLV(0x00281051);
		return (windowCenter != null && windowCenter.getLength() > 0) && (windowWidth != null && windowWidth.getLength() > 0);
	}

	/**
	 * Builds a log label, preferring the series description, then the series instance UID, then
	 * the image UID; it returns "" rather than null when nothing is usable.
	 */
	private static String buildImageDescriptorForLog(final dicomImage image) {
		String imageDescriptorForLog = null;
		if (image != null) {
			final dicomStudy study = image.getRealDicomStudy();
			final String seriesDescription = study == null ? null : study.getSeriesDescription();
			// Each fallback is fetched only when the previous one is blank. For example, a blank
			// description and a series UID of "1.2" give "Series Instance UID: 1.2", and the image
			// UID is never read.
			final String seriesInstanceUID = (StringUtils.isBlank(seriesDescription) ? image.getSeriesInstanceUID() : null);
			final String imageUID = (StringUtils.isBlank(seriesInstanceUID) ? image.getUID() : null);

			if (StringUtils.isBlank(seriesDescription)) {
				if (StringUtils.isBlank(seriesInstanceUID)) {
					imageDescriptorForLog = (StringUtils.isBlank(imageUID) ? null : "Image UID: " + imageUID);
				} else {
					imageDescriptorForLog = "Series Instance UID: " + seriesInstanceUID;
				}
			} else {
				imageDescriptorForLog = "Description: " + seriesDescription;
			}
		}
		return StringUtils.defaultString(imageDescriptorForLog);
	}

	/**
	 * Rejects the image when source and target differ and either lacks window tags. Otherwise, for
	 * the same viewer, the target study id must equal the source study id unless that id is null;
	 * other viewers pass whatever their study.
	 */
	@Override
	public boolean isImageConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image) {
		final String debugLogMessage = "C&B propagation disabled due to window center and/or window width not defined in {} image DICOM header: {}";

		final String sourceId = event.getDisplayedStudy().getDicomStudy().getId();
		final boolean sameViewer = event.getImageSliceViewer() == viewer;

		final DicomImageAndParam sourceDicomImageAndParam = event.getDisplayedImage();
		final dicomImage sourceDicomImage = (sourceDicomImageAndParam == null) ? null : sourceDicomImageAndParam.getDicomImage();
		// A missing image maps to "" so the UID comparison below can run; two missing images both
		// give "" and so skip the window tag check.
		final String sourceDicomImageUid = (sourceDicomImage == null ? "" : sourceDicomImage.getUID());

		final dicomImage targetDicomImage = (image == null) ? null : image.getDicomImage();
		final String targetDicomImageUid = (targetDicomImage == null ? "" : targetDicomImage.getUID());

		boolean windowCenterAndWidthOk = true;
		// Equal UIDs mean the same DICOM image is shown twice, so its own window values can be
		// reused without any tag check.
		if (!sourceDicomImageUid.equals(targetDicomImageUid)) {
			// source and target DICOM images are different
			// => C&B propagation not possible if at least one of them has no defined window center/width in terms of DICOM tags
			final boolean sourceHasWindowCenterAndWidthDefined = hasWindowCenterAndWidthDefined(sourceDicomImage);
			// The isDebugEnabled guard keeps the descriptor from being built unless the message is
			// actually logged.
			if (!sourceHasWindowCenterAndWidthDefined && LOGGER.isDebugEnabled()) {
				LOGGER.debug(debugLogMessage, "source", buildImageDescriptorForLog(sourceDicomImage));
			}
			final boolean targetHasWindowCenterAndWidthDefined = hasWindowCenterAndWidthDefined(targetDicomImage);
			if (!targetHasWindowCenterAndWidthDefined && LOGGER.isDebugEnabled()) {
				LOGGER.debug(debugLogMessage, "target", buildImageDescriptorForLog(targetDicomImage));
			}
			// Both images are checked again instead of reusing the two flags above; the result is
			// the same, true only when both have the tags.
			windowCenterAndWidthOk = hasWindowCenterAndWidthDefined(sourceDicomImage) && hasWindowCenterAndWidthDefined(targetDicomImage);
		}
		// RQ: the previous window center/width check is executed for all DICOM images even if propagation concerns the same viewer
		return windowCenterAndWidthOk && (!sameViewer || sourceId == null || sourceId.equals(study.getDicomStudy().getId()));
	}

	/**
	 * Reads the offsets from the originating study's norms for the destination study. It computes
	 * the target values from the source's post-change contrast and luminance and both DICOM
	 * images, then stores them with the source's adjusting flag.
	 */
	@Override
	public void applyPropagation(final DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image) {
		dicomStudy originatingStudy = event.getDisplayedStudy().getDicomStudy();
		dicomStudy destinationStudy = study.getDicomStudy();
		ImageParamOffsetsBetweenStudies offsetsBetweenStudies = originatingStudy.getImageParamNorms().getStudyOffsets(destinationStudy);
		dicomImage diOr = event.getDisplayedImage().getDicomImage();
		dicomImage diDest = image.getDicomImage();
		ContrasteAndLuminance newContrasteAndLuminance = ImageParamOffsets.computeNewContrasteAndLuminance(event.getSource().getParamsAfter().getContrasteAndLuminance(), diOr, diDest,
				offsetsBetweenStudies);
		image.getParameters().setContrasteAndLuminance(newContrasteAndLuminance, event.getSource().isAdjusting());
	}

}
