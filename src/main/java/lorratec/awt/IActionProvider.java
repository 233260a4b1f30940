/*
 * Supplies a list of actions from an implementing object.
 */
package lorratec.awt;

import java.util.List;

import lorratec.awt.actions.Action;

public interface IActionProvider {

    public List<? extends Action> getActions();
}
