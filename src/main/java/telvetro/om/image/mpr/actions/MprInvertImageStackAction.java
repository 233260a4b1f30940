/*
 * Toggle for the inverted-stack flag of the patient orientation of the current voxel data. The
 * private getPatientOrientation returns null when there is no voxel data or no orientation. In
 * that case getValue reports false and setValue does nothing, so the toggle is harmless before
 * data is loaded.
 */
package telvetro.om.image.mpr.actions;

import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.PatientOrientation;
import telvetro.om.image.mpr.VoxelData;

public class MprInvertImageStackAction extends MprImageWindowActions.MprImageWindowToggleAction {
	public MprInvertImageStackAction(MprImageWindow imageWindow) {
		super(imageWindow, "MprInvertImageStack", Language.translate("Invert Image Stack"), "invert-stack_32.png");
	}
	
	@Override
	public boolean getValue() {
		PatientOrientation patientOrientation = getPatientOrientation();
		if (patientOrientation == null) {
			return false;
		}
		return patientOrientation.isImageStackInverted();
	}
	
	@Override
	public void setValue(boolean newValue) {
		PatientOrientation patientOrientation = getPatientOrientation();
		if (patientOrientation != null) {
			patientOrientation.setImageStackInverted(newValue);
		}
	}
	
	private PatientOrientation getPatientOrientation() {
		VoxelData voxelDataSource = getMprImageWindow().getCurrentVoxelData();
		if (voxelDataSource == null) {
			return null;
		}
		return voxelDataSource.getPatientOrientation();
	}
}
