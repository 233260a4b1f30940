/*
 * Supplies tooltip text and its position for a mouse event.
 */
package lorratec.om.image.actors;

import java.awt.Point;
import java.awt.event.MouseEvent;

public interface ISliceActorWithTooltip {
    String getTooltipText();

    Point getTooltipPosition(MouseEvent mouseEvent);
}
