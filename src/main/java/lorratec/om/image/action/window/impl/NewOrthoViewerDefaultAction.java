/*
 * Opens a new MPR/orthogonal viewer with the default layout. It builds a NewOrthoViewerAction for
 * that layout and forwards the trigger, name, long name, toolbar name, property values, validity
 * and enabling to it. Only the id, icon choice, accelerator and tooltip set in the constructor
 * remain its own. Validity and labels therefore follow the default layout.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.OrthoWindowUtilities;
import lorratec.util.Language;
import lorratec.util.properties.PropertiesException;

// Action opening a new orthogonal viewer with the default layout
public class NewOrthoViewerDefaultAction
	extends ImageWindowAction
{

	/**
	 * Set once in the constructor and used by every delegating method.
	 */
	private NewOrthoViewerAction action;

	public NewOrthoViewerDefaultAction(ImageWindow iw) {
		super(iw, "NewOrthoViewer", Language.translate("New M.P.R. / Orthogonal Viewer"), "new_orthoviewer.gif");

		// delegate to the action of the default layout
		action = new NewOrthoViewerAction(iw, OrthoWindowUtilities.getDefaultLayout());

		// The layout's icon replaces "new_orthoviewer.gif" only when more than one layout exists;
		// with a single layout the generic icon stays.
		if (OrthoWindowUtilities.getAvailableLayouts().size() > 1) {
			setIconName(action.getIconName());
		}
		// Shift+F5 on macOS and Shift+F9 elsewhere; NewViewerAction uses the same keys without
		// Shift.
		if (thisLorratecApplication.isMacOsX()) {
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_MASK));
		} else {
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.SHIFT_MASK));
		}
		// The tooltip is not delegated, so it names the default layout generically.
		setTooltip(Language.translate("Open M.P.R. (default layout)"));
	}

	@Override
	public String getToolbarButtonName() {
		return action.getToolbarButtonName();
	}

	@Override
	public String getLongName() {
		return action.getLongName();
	}

	@Override
	public Object getPropertyValue(String prop) throws PropertiesException {
		// Property lookups come from the delegate, so configured values follow the layout action's
		// id.
		return action.getPropertyValue(prop);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		action.actionPerformed(e);
	}

	@Override
	public boolean isActionEnabled() {
		return action.isActionEnabled();
	}

	@Override
	public boolean isValid() {
		return action.isValid();
	}

	@Override
	public String getName() {
		// Returns the layout's name, not the translated label passed to the superclass.
		return action.getName();
	}


}
