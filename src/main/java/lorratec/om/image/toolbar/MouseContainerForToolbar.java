package lorratec.om.image.toolbar;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.awt.actions.ActionButton;
import lorratec.awt.actions.ActionsToolbar;
import lorratec.awt.icon.IconEffectsFactory;
import lorratec.awt.icon.IconEffectsUtilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.toolbar.gui.MouseContainerLayout;
import lorratec.om.image.toolbar.gui.SingleToolbar;

/**
 * Container class for the buttons used by their mouse actions along JTooler.
 * 
 */
public class MouseContainerForToolbar extends JToolBar {

    /**
     * Class logger
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Icon for the "Hide" button.
     */
    private static final String ICON_HIDE = "tinyup.gif";												//NOCHK
    /**
     * Icon for the "Show" button.
     */
    private static final String ICON_SHOW = "tinydown.gif";												//NOCHK
    /**
     * Key for the reduced state in the properties
     */
    private static final String REDUCED_PROPERTIES = "toolbar.mouseSection.minimize";					//NOCHK
    /**
     * Default value for the reduced state in the properties
     */
    private static final boolean DEFAULT_REDUCED_PROPERTIES = false;
    /**
     * High resolution flag
     */
    private static final String HIGH_RESOLUTION = "Lorratec.HighResolution";								//NOCHK
    /**
     * Flag for the reduced state of this component.
     */
    private static boolean reduced = thisLorratecApplication.getBooleanProperty(REDUCED_PROPERTIES, DEFAULT_REDUCED_PROPERTIES);
    /**
     * The first button for this group (like zoom magnifiying glass)
     */
    private AbstractButton mainButton;
    /**
     * All other buttons for this instance
     */
    private Collection<AbstractButton> auxilliaryButtons = new HashSet<AbstractButton>();
    /**
     * The show'n'hide toggle button
     */
    private JToggleButton showNHideButton;
    /**
     * Save a copy of the listener given to this container, to be added to the buttons.
     */
    private MouseListener listener;
    /**
     * Internal index use during button additions.
     */
    private int index = 1;
    /**
     * Hold the number of columns
     */
    private int numberOfColumns = 1;

    /**
     * Constructor for the class.
     */
    public MouseContainerForToolbar(ActionsToolbar actionsToolbar) {
        // Only the single toolbar honours the configured column count; any other toolbar keeps one
        // column.
        if (actionsToolbar instanceof SingleToolbar) {
            numberOfColumns = SingleToolbarManager.getInstance().getSingleToolbarNbColumns();
        }
        this.initializeAndBuildContainer();
    }

    /**
     * Set the main button (the big one for a control)
     * 
     * @param button main button
     */
    public void addMainButton(AbstractButton button) {
        // Listener is attached only if one was already registered; later registrations are
        // propagated by addMouseListener.
        button.setBackground(null);
        if (listener != null) {
            button.addMouseListener(listener);
        }
        mainButton = button;
        // Index 0 keeps the main button first, ahead of the auxiliary buttons that start at index
        // 1.
        add(mainButton, 0);
        applyCustomEffectOnIcon(mainButton);
    }

    /**
     * Initialize the overall container. Default visible settings are applied with "Show" and "Hide" buttons.
     */
    private void initializeAndBuildContainer() {
        super.setBackground(null);
        // A single column uses a vertical box; more columns need the custom layout that wraps
        // buttons into a grid.
        super.setLayout(this.numberOfColumns > 1 ? new MouseContainerLayout(this.numberOfColumns) : new BoxLayout(this, BoxLayout.Y_AXIS));
        this.showNHideButton = this.buildShowAndHideToggleButton();
        this.showNHideButton.setBackground(null);
        // Index -1 appends, so the show/hide button stays last while auxiliary buttons are
        // inserted before it.
        super.add(this.showNHideButton, -1);
    }

    /**
     * Add a button to this container.
     * 
     * @param button auxilliary button for this group .
     */
    public void addAuxiliaryButton(AbstractButton button) {
        button.setBackground(null);
        if (listener != null) {
            button.addMouseListener(listener);
        }
        // New buttons follow the current shared reduced state so they do not flash visible in a
        // collapsed container.
        button.setVisible(!reduced);
        this.auxilliaryButtons.add(button);
        // Inserted at positions 1, 2, 3 in call order, between the main button at 0 and the
        // show/hide button at the end.
        super.add(button, index);
        index++;
        applyCustomEffectOnIcon(button);
    }

    /**
     * Create a JToggleButton to manage show'n'hide of various buttons about mouse action.
     * 
     * @return button
     */
    private JToggleButton buildShowAndHideToggleButton() {
        JToggleButton jToggleButton = new ImageSliceViewer.NonFocusToggleButton(ImageIconManager.getInstance().retrieveIconFromName(reduced ? ICON_SHOW : ICON_HIDE));
        jToggleButton.setHorizontalAlignment(SwingConstants.CENTER);
        jToggleButton.setOpaque(false);
        jToggleButton.setHorizontalAlignment(SwingConstants.CENTER);
        jToggleButton.setRolloverEnabled(true);
        jToggleButton.setBorderPainted(true);
        jToggleButton.setMargin(new Insets(0, 0, 0, 0));
        jToggleButton.addActionListener((ActionEvent e) -> {
            MouseContainerForToolbar.this.switchReducedState();
        });
        return jToggleButton;
    }

    /**
     * Switch the state of this container.
     */
    private void switchReducedState() {
        // The flag is static, so toggling here changes the state of every container; it is also
        // persisted so other viewers and later sessions see it.
        reduced = !reduced;
        // update properties
        thisLorratecApplication.setProperty(REDUCED_PROPERTIES, Boolean.toString(reduced));
        thisLorratecApplication.saveThisUserParameter(thisLorratecApplication.getReferenceFrame(), REDUCED_PROPERTIES);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Switch the reduced state of mouse toolbar component.");												//NOCHK
        }
        // Repaint reapplies visibility and the button icon from the stored property in paint.
        this.repaint();
    }

    /**
     * 
     * Updating status of show'n'hide button if property shared with others viewers changed.
     * 
     */
    private void updateShowNHidButtonState() {
        // Re-reads the property rather than trusting the static field, so a change saved by
        // another viewer is picked up on the next paint.
        reduced = thisLorratecApplication.getBooleanProperty(REDUCED_PROPERTIES, DEFAULT_REDUCED_PROPERTIES);
        this.showNHideButton.setIcon(ImageIconManager.getInstance().retrieveIconFromName(reduced ? ICON_SHOW : ICON_HIDE));
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        this.updateShowNHidButtonState();
        // Visibility is applied at each paint so all containers converge on the shared reduced
        // state.
        this.auxilliaryButtons.forEach(controller -> {
            controller.setVisible(!reduced);
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#addMouseListener(java.awt.event.MouseListener)
     */
    @Override
    public synchronized void addMouseListener(MouseListener l) {
        // Only the last listener is kept for buttons added later; earlier ones stay only on
        // buttons that already existed.
        listener = l;
        super.addMouseListener(listener);
        if (this.mainButton != null) {
            this.mainButton.addMouseListener(l);
        }
        if (this.auxilliaryButtons != null && !this.auxilliaryButtons.isEmpty()) {
            this.auxilliaryButtons.forEach(controller -> {
                controller.addMouseListener(l);
            });
        }
    }

    /**************************************************************************************************************
     * Extension to buttons.
     **************************************************************************************************************/
    /**
     * Apply custom effets on one button icon.
     * 
     * @param button button to turn its icon.
     */
    private static void applyCustomEffectOnIcon(AbstractButton button) {
        // set look'n'feel
        ActionsToolbar.changeSwingProperties(button, true);
        // retrieve factory
        Object obj = UIManager.get("Lorratec.Toolbar.EffectsFactory");										//NOCHK
        // The cast passes when the key is absent because the value is then null; custom icons are
        // skipped below in that case.
        IconEffectsFactory factory = (IconEffectsFactory) obj;
        // compute size
        ImageIcon icon = (ImageIcon) button.getIcon();
        // Built square from the icon height, e.g. a 24x16 icon gives 16x16.
        Dimension dim = new Dimension(icon.getIconHeight(), icon.getIconHeight());
        if (UIManager.getBoolean(HIGH_RESOLUTION)) {
            Dimension realSize = IconEffectsUtilities.computeIconButtonSize(button);
            // In high resolution the smaller side of the real button size sets the square, e.g.
            // 40x32 gives 32x32.
            int value = Math.min(realSize.width, realSize.height);
            dim = new Dimension(value, value);
        }
        // set custom icons
        if (factory != null) {
            IconEffectsUtilities.buildAndSetCustomIcon(button, factory, icon, dim);
        }
        button.setBorderPainted(false);
        button.setOpaque(false);
        button.setContentAreaFilled(false);
    }

    /**
     * Refresh the controller icon after effect on the corresponding viewer.
     * 
     * @param actionButton button to turn its icon.
     */
    public void refreshControllers(ActionButton actionButton) {
        // The main button must already be set; matching falls back to scanning the auxiliary
        // buttons.
        if (this.mainButton.equals(actionButton)) {
            applyCustomEffectOnIcon(this.mainButton);
        } else {
            for (AbstractButton button : this.auxilliaryButtons) {
                if (button.equals(actionButton)) {
                    applyCustomEffectOnIcon(button);
                }
            }
        }
    }
}   // MouseContainer
