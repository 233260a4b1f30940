/*
 * Floats a small restore button over a component shown in full screen, placing it in the popup
 * layer of that component's layered pane so it sits above the window content. The panel keeps
 * itself near the top-right corner of the attached component. Its own resize, a move or resize of
 * that component, and the adding or removing of a child each recompute its bounds, but only while
 * it is showing. Pressing the button passes the event to the given action.
 */
package lorratec.om.image;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lorratec.awt.ImageIconManager;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.TinyButton;
import lorratec.awt.actions.Action;

/**
 * The toolbar displayed in full screen mode. When window in full screen mode this toolbar is displayed and
 * disappears when hidden.
 */
public class FullScreenToolbar extends JPanel {

    private final JComponent attachedComponent;

    /**
     * Pixel gaps from the attached component's right edge and top edge, used by
     * determineAndSetLocation.
     */
    private int xOffset = 20;
    private int yOffset = 80;

    // action associated to this toolbar: full screen window with this tool bar out disappears
    private final Action action;
    private JLayeredPane layeredPane;
    private ComponentAdapter attachedComponentAdapter;


    /**
     * Creates a FullScreenToolbar associated to an action which will be perform when the button
     * on the screen is pressed  
     * @param attachedComponent
     * @param action typically the full screen window with this toolbar out 
     */
    public FullScreenToolbar(final JComponent attachedComponent, final Action action) {
        this.attachedComponent = attachedComponent;
        this.action = action;
        // The panel joins the layered pane found for attachedComponent during construction, so
        // that lookup must succeed when the toolbar is built.
        this.layeredPane = LorratecSwingUtilities.getRootPaneContainer(attachedComponent).getLayeredPane();
        layeredPane.add(this, JLayeredPane.POPUP_LAYER);

        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // Every listener here acts only while the panel is showing; setVisible positions
                // the panel itself before it appears.
                if (isShowing()) {
                    determineAndSetLocation();
                }
            }
        });
        attachedComponentAdapter = new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                if (isShowing()) {
                    determineAndSetLocation();
                }
            }

            public void componentResized(ComponentEvent e) {
                if (isShowing()) {
                    determineAndSetLocation();
                }
            }
        };
        attachedComponent.addComponentListener(attachedComponentAdapter);

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                e.consume();
            }
        });

        addContainerListener(new ContainerListener() {
            public void componentAdded(ContainerEvent e) {
                if (isShowing()) {
                    determineAndSetLocation();
                }
            }

            public void componentRemoved(ContainerEvent e) {
                if (isShowing()) {
                    determineAndSetLocation();
                }
            }
        });

        buildGui();
    }

    protected void buildGui() {
        setLayout(new BorderLayout());
        TinyButton button;
        final ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("minimize-slice_32.png");
        // Without the icon the button falls back to the text Restore.
        if (icon == null) {
            button = new TinyButton("Restore");
        } else {
            button = new TinyButton("", icon);
        }

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                action.actionPerformed(e);
            }
        });
        add(button, BorderLayout.CENTER);
    }

    private void determineAndSetLocation() {
        // attached component coordinates in the full screen toolbar referential
        Point location = SwingUtilities.convertPoint(attachedComponent, getLocation(), this);

        Dimension size = attachedComponent.getSize();
        // Right-aligns the panel at its preferred size: x = location.x + attached width -
        // preferred width - xOffset, y = location.y + yOffset; for example location (0, 0),
        // attached width 1000 and preferred size 40 x 40 give bounds (940, 80, 40, 40).
        setBounds(location.x + size.width - getPreferredSize().width - xOffset, location.y + yOffset, getPreferredSize().width, getPreferredSize().height);
        setAlignmentY(1);
        // validate lays out the button inside the new bounds.
        validate();
    }

    public void setVisible(boolean show) {
        if (show) {
            // Positions before showing, because the listeners skip their work while the panel is
            // hidden.
            determineAndSetLocation();
        }
        super.setVisible(show);
    }
}
