/*
 * Action group tied to one BorneGUI browser, which it passes to the ActionGroup constructor and
 * also keeps for getBrowser.
 */
package lorratec.entity.tmr.actions;

import java.util.List;

import lorratec.awt.actions.ActionGroup;
import lorratec.entity.tmr.BorneGUI;

public abstract class BorneGUIActionGroup extends ActionGroup {
	private BorneGUI browser;	

	protected BorneGUIActionGroup(BorneGUI browser, String id, List actions, String name, String iconFile)
	{
		super( id, actions, name, iconFile, browser);
		this.browser = browser;		
	}

	public BorneGUI getBrowser(){
		return browser;
	}	
}
