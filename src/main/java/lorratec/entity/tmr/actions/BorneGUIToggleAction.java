package lorratec.entity.tmr.actions;

import lorratec.awt.actions.ToggleAction;
import lorratec.entity.tmr.BorneGUI;

/**
 * A simple extension of ToggleAction for BorneGUI.
 * 
 */
public abstract class BorneGUIToggleAction extends ToggleAction {
	
	/** The {@link BorneGUI} object. */
	private BorneGUI browser;	
	
	/**
	 * Creates a toggle action
	 * associated with a {@link BorneGUI}.
	 * @param browser This field indicates the {@link BorneGUI} to access.
	 * @param id This id will be used by getActionId().
	 * @param name This name will be used by updateProperties().
	 * @param iconFile This is the icon file to use with this object.
	 */
	public BorneGUIToggleAction(BorneGUI browser, String id, String name, String iconFile) {
		super(id, name, iconFile);
		// The browser is stored after the superclass constructor runs, so any superclass code that
		// calls getBrowser() during construction sees null.
		this.browser = browser;	
	}

	/**
	 * This method returns the associated {@link BorneGUI}
	 * @return browser
	 */
	public BorneGUI getBrowser() {
		// Always the instance given to the constructor; no setter replaces it.
		return browser;
	}



}
