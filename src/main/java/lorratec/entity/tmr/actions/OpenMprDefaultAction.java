/*
 * Wraps an OpenMprAction built for the application's current default ortho window layout, and
 * forwards execution, enablement, naming, identity, toolbar button and icon queries to it. The
 * constructor creates the wrapped action through setLayout and then listens to application
 * property events. When such an event arrives and the default layout is no longer the same
 * instance, setLayout replaces the wrapped action, so later calls go to an action built for the
 * new default.
 */
package lorratec.entity.tmr.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.KeyStroke;

import lorratec.awt.actions.ActionIdentity;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.OrthoWindowUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class OpenMprDefaultAction extends BorneGUIAction {

	private OpenMprAction action;
	private OrthoWindowLayout defaultLayout;
	/**
	 * Held in a field alongside the WeakEventListener wrapper registered in the constructor, so
	 * the action itself references the listener.
	 */
	private IEventListener eventListener;

	public OpenMprDefaultAction(BorneGUI bg) {
		// The label is built once from the default layout's name at construction. setLayout does
		// not change it, though getName and getLongName return the wrapped action's values.
		super(bg, "openMprDefault", Language.translate("M.P.R.") + " " + OrthoWindowUtilities.getDefaultLayout().getName());

		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
		
		setLayout(OrthoWindowUtilities.getDefaultLayout());
			
		// Follow changes of the default layout in the application properties
		eventListener = new IEventListener() {
			public void eventReceived(Event event) {
				// Compares by identity, so a properties event that returns a different layout
				// object rebuilds the action even if the two are equal. Events of other types are
				// ignored.
				if ((event instanceof LorratecProperties.LorratecPropertiesEvent) && !(OrthoWindowUtilities.getDefaultLayout() == defaultLayout)) {
					setLayout(OrthoWindowUtilities.getDefaultLayout());
				}
			}
		};
		thisLorratecApplication.getProperties().addEventListener(new WeakEventListener(eventListener));
	}
	/**
	 * Replaces both the remembered layout and the wrapped action. The icon name set here is
	 * separate from getIconName, which asks the wrapped action.
	 */
	private void setLayout(OrthoWindowLayout defaultLayout) {
		this.defaultLayout = defaultLayout;
		this.action = new OpenMprAction(getBrowser(), defaultLayout);
		setIconName(defaultLayout.getIconFileName());
	}
	
	@Override
	public void actionPerformed(ActionEvent paramActionEvent) {
		action.actionPerformed(paramActionEvent);
	}

	@Override
	public boolean isActionEnabled() {
		return action.isActionEnabled();
	}

	@Override
	public boolean isValid() {
		// Requires more than one available layout: with exactly one, the check 1 > 1 fails and the
		// action is invalid.
		return action.isValid() && OrthoWindowUtilities.getAvailableLayouts().size() > 1;
	}
	@Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}
	
	@Override
	public ActionIdentity getActionIdentity() {
		return action.getActionIdentity();
	}

	@Override
	public String getName() {
		return action.getName();
	}
	
	@Override
	public String getLongName() {
		return action.getLongName();
	}
	
	@Override
	public AbstractButton getToolbarButton() {
		return action.getToolbarButton();
	}

	@Override
	public String getIconName() {
		return action.getIconName();
	}
	
	@Override
	public String getToolbarButtonName() {
		return action.getToolbarButtonName();
	}
}
