/*
 * Places a split pane's divider so the part after it gets a quarter of the width, never less than
 * 250 pixels.
 */
package lorratec.entity.tmr.gui.listeners.adapters;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JSplitPane;

public class SplitPaneComponentAdapter extends ComponentAdapter
{
    public void componentResized(ComponentEvent e)
    {
        JSplitPane pane = (JSplitPane) e.getSource();

        // A width of 800 gives 200, which is raised to 250, so the divider sits at 550.
        int w = (int) (pane.getWidth() * 0.25);
        w = Math.max(w, 250);
        pane.setDividerLocation(pane.getWidth() - w);
    }
}
