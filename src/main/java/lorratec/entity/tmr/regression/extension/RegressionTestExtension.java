/*
 * Plugs regression testing into the browser's action extensions by returning, for a given browser
 * window, a fresh list holding one regression test action bound to that window.
 */
package lorratec.entity.tmr.regression.extension;

import java.util.ArrayList;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.regression.action.RegressionTestAction;
import lorratec.extention.BasicExtension;
import lorratec.extention.BorneGUIActionExtension;

/**
 * Extension to perform regression tests.
 */
public class RegressionTestExtension extends BasicExtension implements BorneGUIActionExtension {

	@Override
	public List<Action> getActions(final BorneGUI borneGui) {
		// A new list and action are created on each call, so windows never share an action
		// instance.
		final List<Action> actions = new ArrayList<>();
		actions.add(new RegressionTestAction(borneGui));
		return actions;
	}
}
