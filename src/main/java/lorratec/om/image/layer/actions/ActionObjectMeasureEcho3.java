/*
 * Configures a Doppler trace tool that builds a ComplexObjectEcho3 on CW or PW spectral Doppler
 * regions. Moving the mouse over the slice last clicked in the viewer creates the object lazily.
 * createObject then sets up its reference line, and each drag passes the raw mouse event straight
 * to the object before repainting. activate and deactivate both store their viewer in
 * lastImageSliceViewer, which move reads to decide whether creation may start.
 */
package lorratec.om.image.layer.actions;

import java.awt.event.MouseEvent;

import lorratec.om.image.ActionManagerWithUSRegion;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.om.image.USSupportedRegion;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectLabelActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectEcho3;
import lorratec.util.Language;

public class ActionObjectMeasureEcho3 extends ActionObjectMeasureEcho implements ActionManagerWithUSRegion {

	public ActionObjectMeasureEcho3() {
		this("EchoMeasure3");
	}

	public ActionObjectMeasureEcho3(final String actionName) {
		super(actionName, false);
		{
			setName(Language.translate("Doppler - Trace"));
			setIconName("dop-trace_32.png");
			setToolName("dop-trace");
			setInstructions(Language.translate("Click on two points") + ".  " + Language.translate("Right mouse click to stop"));
		}
	}

	@Override
	public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
		return new ComplexObjectEcho3();
	}

	@Override
	public boolean isSelectable(BasicObjectActor boa) {
		return super.isSelectable(boa) || boa instanceof BasicObjectLabelActor;
	}

	@Override
	public USSupportedRegion[] getSupportedRegions() {
		// Both regions pair seconds on one axis with centimetres per second on the other. Only CW
		// and PW spectral Doppler data types are listed, so these are the only region types the
		// action declares.
		USSupportedRegion sr1 = new USSupportedRegion(null, USRegionCalibrationModule.RegionDataType.CW_SPECTRAL_DOPPLER, USRegionCalibrationModule.PhysicalUnitDirection.SEC, USRegionCalibrationModule.PhysicalUnitDirection.CM_PER_SEC);
		USSupportedRegion sr2 = new USSupportedRegion(null, USRegionCalibrationModule.RegionDataType.PW_SPECTRAL_DOPPLER, USRegionCalibrationModule.PhysicalUnitDirection.SEC, USRegionCalibrationModule.PhysicalUnitDirection.CM_PER_SEC);
		return new USSupportedRegion[] { sr1, sr2 };
	}

	@Override
	public void activate(final ImageSliceViewer imageSliceViewer) {
		lastImageSliceViewer = imageSliceViewer;
		imageSliceViewer.repaint();
	}

	@Override
	public void deactivate(final ImageSliceViewer imageSliceViewer) {
		lastImageSliceViewer = imageSliceViewer;
	}

	@Override
	public void move(ImageSlice is, MouseEvent me) {
		// An object is created only when none is in progress and activate or deactivate has
		// recorded a viewer. The source check keeps a move over any other slice from starting an
		// object there.
		if (myObject == null && lastImageSliceViewer != null) {
			if (lastImageSliceViewer.getLastClickedImageSlice() == me.getSource())
				createObject(is);
		}
		super.move(is, me);
	}

	@Override
	protected void createObject(final ImageSlice is) {
		super.createObject(is);
		// The cast relies on getNewComplexObject returning a ComplexObjectEcho3. The null check
		// covers the case where the parent's createObject made no object.
		if (myObject != null) {
			((ComplexObjectEcho3) myObject).initRefLine();
		}
	}

	@Override
	public void drag(final ImageSlice is, final MouseEvent mouseEvent) {
		// Drag events skip any other handling and go straight to the object under construction.
		// The slice is repainted even when no object exists.
		if (myObject != null) {
			myObject.mouseEventSent(mouseEvent);
		}
		is.repaint();
	}

}
