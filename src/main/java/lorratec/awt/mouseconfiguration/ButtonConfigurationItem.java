package lorratec.awt.mouseconfiguration;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPopupMenu;

import lorratec.om.image.ActionManager;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.viewer.ViewerType;

public class ButtonConfigurationItem extends AbstractMouseToolConfigurationItem {

	/** The modifiers configured for the tool */
	List<Integer> listOfModifier = new ArrayList<>();
	/** Time since last mouse event*/
	private long timeSinceLastEvent;
	/** The last modifier pressed */
	private int lastModifier;

	/** Used to compute whether a button was pressed */
	private byte clickAccumulator;
	

	/**
	 *
	 * Create a tool configuration item
	 * 
	 * @param action                 the tool
	 * @param configurationConductor the parent panel
	 */
	public ButtonConfigurationItem(ActionManager action, ConfigurationConductor configurationConductor,
			ViewerType viewerType, JPopupMenu jPopupMenu, List<MouseToolsManager.ToolSides> toolsides) {
		super(action, configurationConductor, viewerType, jPopupMenu,toolsides);

		// The super constructor never leaves sides null, so this check always passes; the starting
		// modifier list mirrors the sides passed in.
		if (this.sides != null) {
			this.sides.forEach((toolSide) -> {
				listOfModifier.add(toolSide.getMouseButtonMask());
			});
		}
	}

	/**
	 * The wheel is not a valid side for a button.
	 * @param candidate
	 * @return false for the wheel, true otherwise
	 */
	@Override
	public boolean ValidateToolSide(MouseToolsManager.ToolSides candidate) {
		// Wheel sides are matched by their text, ignoring case.
		return !WHEEL.equalsIgnoreCase(candidate.getText());
	}

	/**
	 * Add a listener that captures all mouse-related events and their modifiers
	 */
	@Override
	public void addListener() {
		getButton().addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {
				// Do nothing
			}

			public void mousePressed(MouseEvent e) {

				// A press within 300 ms of the window start adds one; otherwise it starts a new
				// window at one. This lets multi-button chords be counted as a single gesture.
				if ((System.currentTimeMillis() - timeSinceLastEvent) < MINIMUM_ELAPSE_TIME_BETWEEN_MOUSE_EVENT) {
					clickAccumulator += 1;
				} else {
					clickAccumulator = 1;
					timeSinceLastEvent = System.currentTimeMillis();
				}

				// Only masks up to RIGHT plus CENTER, or exactly BACK or FORWARD, are kept; any
				// other combination keeps the previous lastModifier.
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

					// * keep a copy of the 'older' configuration
					// * setting the old and the new one as two item in order to avoid side-effect on the old version
					List<Integer> oldListOfModifiers = new ArrayList<>();
					oldListOfModifiers.addAll(listOfModifier);

					// adding the last set of modifier selected by the user
					listOfModifier = new ArrayList<>(Arrays.asList(lastModifier));

					// then clean up the time
					timeSinceLastEvent = 0;

					getConfigurationConductor().pushConfiguration(getAction(), listOfModifier, oldListOfModifiers, ButtonConfigurationItem.this);
					closeJPopupMenu();
				}
			}

			public void mouseEntered(MouseEvent e) {
				// Do nothing

			}

			public void mouseExited(MouseEvent e) {
				// Do nothing

			}
		});

		getButton().addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Consumed so the wheel does not also scroll an enclosing component.
				e.consume();

				if (ButtonConfigurationItem.this.getAction().isWheelable()) {

					// A wheel gesture replaces every button modifier with the single wheel mask
					// and passes an empty old list.
					listOfModifier = new ArrayList<>(Arrays.asList(MouseToolsManager.ToolSides.WHEEL.getMouseButtonMask()));
					getConfigurationConductor().pushConfiguration(getAction(), listOfModifier, new ArrayList<Integer>(),
							ButtonConfigurationItem.this);
					closeJPopupMenu();
				} else {

					// the tool cannot use the wheel, so let the conductor offer the wheel tools instead
					if (getConfigurationConductor() instanceof MouseConfigurationGenericComponents) {
						((MouseConfigurationGenericComponents)getConfigurationConductor()).enhanceWheelTools();
					}
				}
			}
		});
	}

}
