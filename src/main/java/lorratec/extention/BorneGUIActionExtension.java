package lorratec.extention;

import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.BorneGUI;
import lorratec.extension.Extension;

/**
 * Extension of the borneGUI to popup menu
 *
 */
public interface BorneGUIActionExtension extends Extension
{
	/**
	 * Returns the popup menu actions for the given browser.
	 */
	List<Action> getActions( BorneGUI browser );
}
