/*
 * Registers the SDNR measure, in which two clicks place a phantom ROI and then a background ROI
 * inside one ComplexObjectSDNR. The action is valid only when the parent's checks pass and
 * Capabilities.isMammo returns true. It can be triggered with Alt+S.
 */
package lorratec.om.image.layer.actions;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectSDNR;
import lorratec.util.Language;

public class ActionObjectMeasureSDNR extends ActionObjectDrawOrMeasure {

	public ActionObjectMeasureSDNR() {
		this("SDNR");
	}

	public ActionObjectMeasureSDNR(final String actionName) {
		super(actionName, true);
		{
			setName(Language.translate("SDNR"));
			setIconName("sdnr.gif");
			setInstructions(Language.translate("Click to place the phantom ROI and then the background ROI") + "," + Language.translate("Right mouse click to stop"));
		}
	}

	@Override
	public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
		return new ComplexObjectSDNR();
	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}

	@Override
	public boolean isActionValid(final ImageSliceViewer viewer) {
		// The parent check runs first; because && short-circuits, Capabilities.isMammo is queried
		// only when the parent check passes.
		return super.isActionValid(viewer) && Capabilities.isMammo();
	}

	@Override
	public KeyStroke getAccelerator() {
		// This KeyStroke.getKeyStroke form describes a key press, here S with Alt held.
		return KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.ALT_MASK);
	}
}
