package telvetro.om.image.mpr;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.dicomImage;
import lorratec.om.image.sliceParam;

/**
 * Extends the default {@link DisplayedStudy.DicomImageAndParamsFactory} to handle MPR specific
 * tasks.
 * 
 */
public class MprDisplayedImageFactory implements DisplayedStudy.DicomImageAndParamsFactory {

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.om.image.DisplayedStudy.DicomImageAndParamsFactory#createNewDicomImageAndParam
	 * (lorratec.om.image.DisplayedStudy, lorratec.om.image.dicomImage)
	 */
	@Override
	public DicomImageAndParam createNewDicomImageAndParam(DisplayedStudy displayedStudy,
			dicomImage newDicomImage) {

		// update the dicom image from the window parameters
		newDicomImage.updateFromImageWindowParam(displayedStudy.getImageWindowParam());

		// sliceparam is filled from the original but is not returned; the returned copy is built
		// from the image's slice parameters.
		sliceParam origSliceParam = newDicomImage.getSliceParam();
		MprImageWindowSliceParam sliceparam = new MprImageWindowSliceParam();
		sliceparam.copyFrom(origSliceParam);

		// The copy wraps the slice parameters after they were updated from the window parameters
		// above.
		MprImageWindowSliceParam paramCopy = new MprImageWindowSliceParam(newDicomImage
				.getSliceParam());

		return new DicomImageAndParam(newDicomImage, paramCopy);
	}

}
