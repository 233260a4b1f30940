/*
 * Receives mouse wheel events; this interface does not extend ISliceActor.
 */
package lorratec.om.image.actors;

import java.awt.event.MouseWheelEvent;

public interface ISliceActorWithWheelListener {

    void onMouseWheelMoved(MouseWheelEvent mwe);

}
