/*
 * Slice actor that also exposes a list of Swing actions.
 */
package lorratec.om.image.actors;

import java.util.List;

import javax.swing.Action;

public interface ISliceActorWithActions extends ISliceActor {

    List<Action> getActions();
}
