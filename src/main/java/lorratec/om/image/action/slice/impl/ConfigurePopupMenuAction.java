/*
 * Lets the user edit which actions appear in a context menu whose layout is stored as a string
 * under a given application property. actionPerformed reads that string, shows a
 * ToolbarConfigurationGui over all available actions and, when the user confirms, converts the
 * chosen actions back into a property string. That string is stored and saved as a user parameter
 * for the owner frame.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ToolbarConfigurationGui;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class ConfigurePopupMenuAction extends Action {

	private final String property;
	
	private final ActionList allActions;
	
	private final Frame owner;
	
	public ConfigurePopupMenuAction(Frame owner, ActionList allActions, String property) {
		super("ConfigurePopupMenu", Language.translate("Configure context menu") + "...");
		this.owner = owner;
		this.allActions = allActions;
		this.property = property;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		String actionsString = thisLorratecApplication.getProperties(property);
		
		final ToolbarConfigurationGui gui = new ToolbarConfigurationGui(owner, allActions, actionsString, null, null, null, false);
		gui.setTitle(Language.translate("Configure context menu"));
		gui.setVisible(true);
		// The result is read right after setVisible returns, and nothing is stored unless the user
		// confirmed.
		if (gui.isOk()) {
			final Map<String,List<lorratec.awt.actions.Action>> newVal = gui.getResultActions();
			final String newProperty = allActions.generateActionProperty(newVal);
			thisLorratecApplication.setProperty(property, newProperty);
			thisLorratecApplication.saveThisUserParameter(owner, property);
		}
	}

	@Override
	public boolean isValid() {
		// Offered only in the HE edition and on a writable file system, because confirming ends by
		// saving a user parameter.
		return tmr.isTmrHE() && !thisLorratecApplication.isReadOnlyFileSystem();
	}
	
}
