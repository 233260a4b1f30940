/*
 * Cut-whole-slice action for MPR windows that refuses to cut on resliced planes. The overridden
 * doCutWholeSlice shows a warning dialog, instead of calling the inherited cut, when the slice's
 * normalized Z axis differs from that of the study's first MPR image, using the same test as
 * MprMouseActionOnOriginalOrientationOnly.
 */
package telvetro.om.image.mpr.volumeDetection;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.om.image.volume.action.VolumeDetectionCutWholeSliceAction;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.geometry.PatientAxes;

import telvetro.om.image.mpr.MprImageWindowSlice;

public class MprVolumeDetectionCutWholeSliceAction extends VolumeDetectionCutWholeSliceAction
{
	public MprVolumeDetectionCutWholeSliceAction(VolumeDetectionManager volumeDetectionManager, ImageSliceViewer imageSliceViewer) {
		super(volumeDetectionManager, imageSliceViewer);
	}

	protected void doCutWholeSlice(VolumeDetection currentVolumeDetection, ImageSlice is) {
		// The cast requires the slice to be an MprImageWindowSlice.
		if(!isActionAllowed((MprImageWindowSlice) is))
		{
			LorratecDialog.okDialog(Language.translate("Warning"), Language.translate("Volume can only be modified on the original images."),
					is.getImageSliceViewer(), LorratecDialog.ICON_WARNING);
		}
		else
		{
			super.doCutWholeSlice(currentVolumeDetection, is);
		}
	}

	private boolean isActionAllowed(MprImageWindowSlice slice)
	{
		// The reference orientation is always element zero of the study's MPR images.
		PatientAxes originalAxes = slice.getImageSliceViewer().getDicomStudy().getMprDicomImages()[0].getPatientAxes();
		PatientAxes sliceAxes = slice.getDicomImage().getPatientAxes();
		boolean isAllowed = originalAxes.getZAxe().getNormalized().equalsApprox(sliceAxes.getZAxe().getNormalized());
		return isAllowed;
	}
}
