/*
 * Menu action of the MPR window that lets the user override the slice spacing, which is the Z
 * component of the current pixel size. It is enabled, and it runs, only when the shared check in
 * the lorratec CubicVoxelsAction returns no message; otherwise that message is shown in an info
 * dialog and nothing changes. The dialog is prefilled with the current Z spacing and the header
 * value. On OK, the entered value replaces Z and the window is flagged as having run this action.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;

import lorratec.om.image.sliceThickDialog;
import lorratec.util.Language;
import lorratec.util.LorratecDialogCommon;
import lorratec.util.geometry.SpacePosition3D;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.MprPixelSizeManager;

public class CubicVoxelsAction extends MprImageWindowActions.MprImageWindowAction {
	public CubicVoxelsAction(MprImageWindow iw) {
		super(iw, "CubicVoxels", Language.translate("Cubic Voxels") + " ...");
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String message = lorratec.om.image.action.window.impl.CubicVoxelsAction.getDisabledActionMessage(getMprImageWindow());
		if (message != null) {
			LorratecDialogCommon.okDialog(Language.translate("Info"), message, getMprImageWindow(), LorratecDialogCommon.ICON_INFORMATION);
			return;
		}
		
		MprPixelSizeManager pixelSizeManager = getMprImageWindow().getCurrentPixelSizeManager();
		SpacePosition3D pixelSize = pixelSizeManager.getPixelSize();
		double currentValue = pixelSize.getZ();
		// DICOM tag (0018,0088) Spacing Between Slices
		String dicomValue = 
			getMprImageWindow().getDisplayedImage(0).getDicomHeader().getTLV(1573000).getString();
		sliceThickDialog dialog = new sliceThickDialog(getMprImageWindow(), (float) currentValue, dicomValue);
		dialog.show();
		if (!dialog.isOkResult()) {
			return;
		}
		else {
			float sliceGap = dialog.getSliceThickness();
			// X and Y are kept and only Z changes: for example, 0.5 x 0.5 x 2.5 with 1.0 entered
			// becomes 0.5 x 0.5 x 1.0.
			pixelSizeManager.setPixelSize(new SpacePosition3D(pixelSize.getX(), pixelSize.getY(), sliceGap));
			getMprImageWindow().setCubicVoxelsActionPerformed(true);
		}
	}
	
	@Override
	public boolean isActionEnabled() {
		return lorratec.om.image.action.window.impl.CubicVoxelsAction.getDisabledActionMessage(getMprImageWindow()) == null;
	}
}
