/*
 * A dark, translucent toolbox panel that shows one small icon-only button per registered action,
 * laid out in a row. Each add or remove rebuilds every button from the action list. Each time the
 * panel is shown, every button is shown or hidden by its action's current state. Mouse enter, exit
 * and move events on the buttons are passed on to the panel, so listeners on the panel still see
 * them while the pointer is over a button.
 */
package lorratec.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import lorratec.awt.actions.Action;

public class RoundedCornerToolbox extends JPanel {

    protected List<Action> actions = new ArrayList<Action>();

    public RoundedCornerToolbox() {
        buildGUI();
    }

    private void buildGUI() {
        // This goes through the overridden setVisible below, so the toolbox starts hidden until a
        // caller shows it.
        setVisible(false);
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setAlignmentX(JPanel.RIGHT_ALIGNMENT);
        computeToolList();
    }

    public void addAction(Action action) {
        actions.add(action);
        computeToolList();
    }

    public void removeAction(Action action) {
        actions.remove(action);
        computeToolList();
    }

    protected void computeToolList() {
        // Old buttons are discarded, never reused, so each call creates fresh buttons and
        // listeners for every action.
        removeAll();
        ToolboxButton but;
        for (Action act : actions) {
            but = new ToolboxButton(act);
            but.addMouseListener(new ToolboxButtonForwardMousAdapter());
            add(but);
        }
        // Pinning the maximum to the preferred size stops a BoxLayout parent from stretching the
        // toolbox.
        setMaximumSize(getPreferredSize());
    }

    public void setVisible(boolean isVisible) {
        if (isVisible) {
            // Only runs when showing. Hidden buttons take no room in BoxLayout, so the size is
            // pinned again after visibility changes.
            for (Component cmp: getComponents()) {
                if (cmp instanceof ToolboxButton) {
                    ToolboxButton ltb = (ToolboxButton) cmp;
                    ltb.setVisible(ltb.isActionEnabled());
                    ltb.setEnabled(ltb.isActionEnabled());
                }
            }
            setMaximumSize(getPreferredSize());
        }
        super.setVisible(isVisible);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Dimension size = getSize();
        final int radix = 20;

        g2.setColor(new Color(40, 40, 40, 225));
        // The rectangle starts radix above the panel and extends radix past its right edge. Only
        // the bottom-left corner falls inside the clip and shows as rounded, e.g. with radix 20
        // the top and right corners lie outside the panel. Alpha 225 of 255 keeps a slight
        // translucency.
        g2.fillRoundRect(0, -radix, size.width + radix, size.height + radix,
            radix, radix);

        g2.setColor(Color.GRAY);
        // The height is one less than the fill so the bottom outline stays inside the clip.
        g2.drawRoundRect(0, -radix, size.width + radix, size.height + radix - 1,
            radix, radix);
    }

    public static class ToolboxButton extends JButton {
        private Action action;

        public ToolboxButton(Action act) {
            if (act == null)
                throw new IllegalArgumentException(
                    "The provided action cannot be null!");

            action = act;

            setAction(action);
            buildGUI();
        }

        private void buildGUI() {
            setBorderPainted(false);
            setFocusPainted(false);
            // Assumes the action's icon is an ImageIcon; it is scaled to 16x16 to fit the 22x18
            // button.
            setIcon(new ImageIcon(((ImageIcon) action.getIcon()).getImage()
                .getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
            setToolTipText(action.getName());
            setContentAreaFilled(false);
            setIconTextGap(0);
            setPreferredSize(new Dimension(22, 18));
            // Clears any text so the button shows only its icon; the name appears as the tooltip
            // instead.
            setText(null);
        }

        public boolean isActionEnabled() {
            // A button counts as active only when the action is both enabled and valid.
            return action.isActionEnabled() && action.isValid();
        }

    }

    public class ToolboxButtonForwardMousAdapter extends MouseAdapter {

        public void mouseEntered(MouseEvent e) {
            // Calls the enclosing toolbox's processMouseEvent. The event keeps the button as its
            // source and uses the button's coordinates.
            processMouseEvent(e);
        }

        public void mouseExited(MouseEvent e) {
            processMouseEvent(e);
        }

        public void mouseMoved(MouseEvent e) {
            processMouseEvent(e);
        }
    }
}
