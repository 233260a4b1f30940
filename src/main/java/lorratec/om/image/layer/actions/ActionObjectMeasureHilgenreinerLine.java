/*
 * Registers the Hilgenreiner line tool, creating a new ComplexObjectHilgenreinerLine for each
 * measurement and leaving all mouse handling to ActionObjectDrawOrMeasure. It passes true as the
 * parent's second flag. Unlike its sibling actions, it sets no instructions text.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectHilgenreinerLine;
import lorratec.util.Language;

public class ActionObjectMeasureHilgenreinerLine extends ActionObjectDrawOrMeasure {

	public ActionObjectMeasureHilgenreinerLine() {
		this("HilgenreinerLine");
	}

	public ActionObjectMeasureHilgenreinerLine(final String actionName) {
		super(actionName, true);
		{
			setName(Language.translate("Hilgenreiner line"));
			setIconName("hilgenreiner.gif");
		}
	}

	@Override
	public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
		return new ComplexObjectHilgenreinerLine();
	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}
}
