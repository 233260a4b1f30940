/*
 * Panel that shows one button per browser-table action inside a table cell. A mouse listener on
 * the panel forwards clicks to the button under the pointer and moves to every button, converting
 * coordinates for each. Tooltips come from the button under the pointer. An optional highlight
 * color is painted as a translucent layer over the whole panel.
 */
package lorratec.entity.tmr;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.BrowserTableAction;
import lorratec.awt.actions.BrowserTableActionButton;

public class BrowserTableActionListComponent extends JPanel {

    /**
     * Tint painted at 20% opacity over the panel; null turns the overlay off.
     */
    private Color highlightLabelColor = null;
    private ActionList actionList = null;

    public BrowserTableActionListComponent() {
        buildGUI();

        MouseAdapter ma = new CaptureEventMouseAdapter();
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    private void buildGUI() {
        this.setOpaque(true); // Must be opaque to have the correct color
        this.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        Component cmp = this.getComponentAtPosition(e.getPoint());
        if ((cmp != null) && (cmp instanceof BrowserTableActionButton)) {
            return ((BrowserTableActionButton) cmp).getToolTipText();
        }
        else {
            return null;
        }
    }

    /**
     * Existing buttons are always removed first, so a null or empty list leaves the panel empty
     * while the previously stored action list stays in the field. Only BrowserTableAction
     * instances get a button; other actions are skipped.
     */
    public void updateActions(ActionList actionList) {
        removeAll();
        if ((actionList != null) && (!actionList.getActions().isEmpty())) {
            this.actionList = actionList;

            for (Action action : actionList.getActions()) {
                if (action instanceof BrowserTableAction) {
                    add(new BrowserTableActionButton((BrowserTableAction) action));
                }
            }
        }
    }


    public void updateActionsState() {
        for (Component cmp : this.getComponents()) {
            if (cmp instanceof BrowserTableActionButton) {
                BrowserTableActionButton but = (BrowserTableActionButton) cmp;
                but.updateActionState();
            }
        }
    }

    /**
     * Returns the first child whose bounds contain the point, given in panel coordinates, or null
     * when the point falls in a gap between buttons.
     */
    private Component getComponentAtPosition(Point p) {
        for (Component cmp : this.getComponents()) {
            if (cmp.getBounds().contains(p)) {
                return cmp;
            }
        }
        return null;
    }

    public void setHighlightLabelColor(Color color) {
        this.highlightLabelColor = color;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (highlightLabelColor != null) {
            Graphics2D g2D = (Graphics2D) g;
            Composite oldComposite = g2D.getComposite();
            Color oldColor = g.getColor();

            // An alpha of 0.2 keeps the background and buttons visible beneath the tint. The
            // previous composite and color are restored afterwards so later painting with the same
            // Graphics is unaffected.
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
            g.setColor(highlightLabelColor);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            g2D.setComposite(oldComposite);
            g.setColor(oldColor);
        }
    }

    @Override
    public String toString() {
        return "";
    }

    /* Dispatch event to the same button */
    private class CaptureEventMouseAdapter extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // The point is translated from panel coordinates into the button's own coordinates
            // before dispatch, so the button sees the click where it expects it.
            Component cmp = getComponentAtPosition(e.getPoint());
            if (cmp != null) {
                MouseEvent buttonEvent = SwingUtilities.convertMouseEvent(BrowserTableActionListComponent.this, e, cmp);
                cmp.dispatchEvent(buttonEvent);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Every button receives the move, not only the one under the pointer, each converted
            // into that button's own coordinates.
            for (Component cmp : BrowserTableActionListComponent.this.getComponents()) {
                MouseEvent buttonEvent = SwingUtilities.convertMouseEvent(BrowserTableActionListComponent.this, e, cmp);
                cmp.dispatchEvent(buttonEvent);
            }
        }
    }

}
