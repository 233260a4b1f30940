/*
 * Swing action that shows an enhancement curve for its complex object. All instances share one
 * curve displayer through a static field: the first trigger creates the displayer, and later
 * triggers add this object's curve to it. When onCloseEnhancementCurve clears the field, the next
 * trigger builds a fresh displayer.
 */
package lorratec.om.image.irm.complexaction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import lorratec.om.image.activitycurve.EnhancementCurveDisplayer;
import lorratec.om.image.activitycurve.EnhancementCurveOwner;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectAction;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;

public class ComplexObjectActionEnhancementCurve extends ComplexObjectAction implements EnhancementCurveOwner{
	private ComplexObject complexObjectSource;
	/**
	 * Static, so every instance adds to the same displayer until onCloseEnhancementCurve sets it
	 * back to null.
	 */
	private static EnhancementCurveDisplayer activityCurveDisplayer;
	
	public ComplexObjectActionEnhancementCurve(ComplexObject complexObjectSource) {		
		this.complexObjectSource = complexObjectSource;
		putValue(Action.ACTION_COMMAND_KEY, "enhancementcurve");
		putValue(Action.NAME, Language.translate("Display enhancement curve"));
		putValue(Action.SHORT_DESCRIPTION, Language.translate("Enhancement curve"));
	}

	public void actionPerformed(ActionEvent e) {
		if (complexObjectSource == null)
			return;		
		
		// The slice viewer is cast to MprImageWindow, so it must be one or the cast throws
		// ClassCastException; this action is passed as the displayer's owner.
		if (activityCurveDisplayer == null)
			activityCurveDisplayer = new EnhancementCurveDisplayer(complexObjectSource, (MprImageWindow)complexObjectSource.getImageSlice().getImageSliceViewer(), this);
		else
			activityCurveDisplayer.addEnhancementCurve(complexObjectSource);
	}

	/**
	 * Action always enable
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}

	/**
	 * Clearing the shared field makes the next actionPerformed build a new displayer instead of
	 * adding to the old one.
	 */
	public void onCloseEnhancementCurve() {
		activityCurveDisplayer = null;
	}
}
