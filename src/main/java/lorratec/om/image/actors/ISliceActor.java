/*
 * Declares what a slice actor provides: memory cleanup, mouse listeners, priorities for event
 * scope and for painting, a current flag, painting, a cursor, a bound ImageSlice and popup-menu
 * entries.
 */
package lorratec.om.image.actors;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

import lorratec.om.image.ImageSlice;

public interface ISliceActor {

    void cleanMemory();

    MouseMotionListener getMouseMotionListener();

    MouseListener getMouseListener();

    /**
     * Takes the event, so the priority may depend on the pointer.
     */
    double getScopePriority(MouseEvent event);

    double getPaintPriority();

    void setCurrent(boolean flag);

    boolean isCurrent();

    void paint(Graphics g);

    Cursor getActorCursor(MouseEvent event);

    void setImageSlice(ImageSlice imageSlice);

    void buildPopupMenu(JComponent popupmenu, MouseEvent popupEvent);
}
