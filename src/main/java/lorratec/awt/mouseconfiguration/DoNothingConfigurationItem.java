package lorratec.awt.mouseconfiguration;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

import lorratec.om.image.ActionManager;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.viewer.ViewerType;

public class DoNothingConfigurationItem extends AbstractMouseToolConfigurationItem
{

    /** The modifiers to set to no action */
    List<Integer> listOfModifierToSetAtNull = new ArrayList<>();
    /** Time since last mouse event*/
    private long timeSinceLastEvent;
    /** The last modifier pressed */
    private int lastModifier;

    /** Used to compute whether a button was pressed */
    private byte clickAccumulator;


    /**
     * Create a tool configuration item
     *
     * @param action             the tool
    */
    public DoNothingConfigurationItem(ActionManager action, ConfigurationConductor configurationConductor, ViewerType viewerType, JPopupMenu jPopupMenu, List<MouseToolsManager.ToolSides> toolSides) {
        super(action, configurationConductor, viewerType, jPopupMenu, toolSides);
        // Set after the super constructor has run, so the first set of labels has already been
        // drawn; only later refreshes hide them.
        areToolsVisible = false;
    }

    /**
     * No additional tools.
     *
     * @param candidate
     * @return true
     */
    @Override
    public boolean ValidateToolSide(MouseToolsManager.ToolSides candidate) {
        return true;
    }

    /**
     * Add a listener that captures all mouse-related events and their modifiers
     */
    @Override
    public void addListener() {
        getButton().addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent e){
                //Do nothing
            }

            public void mousePressed(MouseEvent e) {

                // This uses the same 300 ms press-counting window as ButtonConfigurationItem.
                if ((System.currentTimeMillis() - timeSinceLastEvent) < MINIMUM_ELAPSE_TIME_BETWEEN_MOUSE_EVENT) {
                    clickAccumulator += 1;
                } else {
                    clickAccumulator = 1;
                    timeSinceLastEvent = System.currentTimeMillis();
                }

                if (e.getModifiersEx() <= MAXIMUM_VALUE_OF_EXTENDED_MODIFIER ||
                        e.getModifiersEx() == EXTENDED_MODIFIER_VALUE_OF_BACK_BUTTON ||
                        e.getModifiersEx() == EXTENDED_MODIFIER_VALUE_OF_FORWARD_BUTTON) {
                    lastModifier = e.getModifiersEx();
                } else {
                    LOGGER.warn("Unhandled modifier triggered by mouse during configuration.");
                }

            }

            public void mouseReleased(MouseEvent e) {

                // Every release of a counted press counts against the accumulator, however long
                // the button was held.
                if (clickAccumulator > 0) {
                    clickAccumulator -= 1;
                }

                /**
                 * by this stage, the mousePressed listener has upgrade the accumulator in
                 * case there were several click released
                 */
                if (clickAccumulator == 0) {

                    // the last modifier is the only one to set
                    listOfModifierToSetAtNull = new ArrayList<>();
                    listOfModifierToSetAtNull.add(lastModifier);

                    // then clean up the time
                    timeSinceLastEvent = 0;

                    getConfigurationConductor().pushConfiguration(getAction(), listOfModifierToSetAtNull, new ArrayList<Integer>(), DoNothingConfigurationItem.this);
                    closeJPopupMenu();
                }
            }

            public void mouseEntered(MouseEvent e) {
                //Do nothing

            }

            public void mouseExited(MouseEvent e) {
                //Do nothing

            }
        });

        getButton().addMouseWheelListener(new MouseWheelListener() {

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {

                // the wheel is recorded as the modifier -1
                {

                    listOfModifierToSetAtNull = new ArrayList<>();
                    listOfModifierToSetAtNull.add(-1);
                    getConfigurationConductor().pushConfiguration(getAction(), listOfModifierToSetAtNull, new ArrayList<Integer>(), DoNothingConfigurationItem.this);
                    closeJPopupMenu();
                }
            }
        });
    }
}
