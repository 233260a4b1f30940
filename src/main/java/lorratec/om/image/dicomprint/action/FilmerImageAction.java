/*
 * Base for the filmer window's tool actions: each one is a toggle whose on state is read from the
 * window's current action rather than stored, and switching it on makes it that current action.
 * Subclasses override the empty mouse hooks.
 */
package lorratec.om.image.dicomprint.action;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import lorratec.awt.actions.ToggleAction;
import lorratec.om.image.dicomprint.ui.component.FilmerImageComponent;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;

public abstract class FilmerImageAction extends ToggleAction {

    private final FilmerWindow window;

    public FilmerImageAction(String id, String name, String iconFile, FilmerWindow window) {
        super(id, name, iconFile);
        this.window = window;
    }

    @Override
    public boolean getValue() {
        // Compares by runtime class, so any instance of this subclass that is current reads as on.
        return getClass().isInstance(window.getCurrentAction());
    }

    @Override
    public void setValue(boolean newValue) {
        // Switching off does nothing; an action goes off only when another one becomes current.
        if (newValue) {
            window.setCurrentAction(this);
        }
    }

    public void mousePressed(FilmerImageComponent image, MouseEvent me) {
    }

    public void mouseReleased(FilmerImageComponent image, MouseEvent me) {
    }

    public void mouseDragged(FilmerImageComponent image, MouseEvent me) {
    }

    public void mouseMoved(FilmerImageComponent image, MouseEvent me) {
    }

    public void mouseClicked(FilmerImageComponent image, MouseEvent me) {
    }

    public void mouseScrolled(FilmerImageComponent image, MouseWheelEvent me) {
    }

    public FilmerWindow getWindow() {
        return window;
    }
}
