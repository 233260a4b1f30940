/*
 * Shows the dose value under the mouse on a dose plane and fixes a value on click. The pointer
 * object is created on the first mouse move, so values appear before any click. The tool is
 * enabled and valid only when the viewer's current PLANES layer is a StudyLayerDosePlane.
 */
package lorratec.om.image.layer.actions;

import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectDosePointer;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerPlane;
import lorratec.util.Language;

/**
 * Class for displaying dose points
 *
 */
public class ActionObjectMeasureDosePointer extends ActionObjectDrawOrMeasure {

	public ActionObjectMeasureDosePointer() {
		this("DosePointer");
	}

	public ActionObjectMeasureDosePointer(String actionName) {
		super(actionName, false);
		// Unlike the sibling tools, the display name and instructions are assigned straight to the
		// inherited fields rather than through setName and setInstructions.
		displayName = Language.translate("Dose Pointer");
		 super.setIconName("houndsfield.gif");
		  instructions = Language.translate("Move the mouse to display the dose value and click to fix a value") + ".  " + Language.translate("Right mouse click to stop");
	}

	/**
	 * Creating the object on the first move, when myObject is still null, lets the superclass move
	 * update the live dose readout.
	 */
	public void move(ImageSlice is, MouseEvent me) {
		if (myObject == null) {
			createObject(is);
		}
		super.move(is, me);
	}

	public boolean isValidOnlyForTMRHE() {
		return true;
	}

	public boolean isActionEnabled(ImageSliceViewer viewer) {
		StudyLayerPlane studyLayerDosePlane = (StudyLayerPlane) viewer.getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
		// Both this check and isActionValid add the dose-plane condition to the superclass result,
		// so a plain image plane or an absent plane disables the tool.
		return super.isActionEnabled(viewer) && studyLayerDosePlane != null && studyLayerDosePlane instanceof StudyLayerDosePlane;
	}

	public boolean isActionValid(ImageSliceViewer viewer) {
		StudyLayerPlane studyLayerDosePlane = (StudyLayerPlane) viewer.getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
		return super.isActionValid(viewer) && studyLayerDosePlane != null && studyLayerDosePlane instanceof StudyLayerDosePlane;
	}

    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
       return new ComplexObjectDosePointer();
    }
}
