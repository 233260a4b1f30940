/*
 * Provides the list of Swing Actions that an implementing object offers.
 */
package lorratec.om.image.layer;

import java.util.List;

import javax.swing.Action;

public interface ISwingActionsProducer {
    public List<Action> getActions();
}
