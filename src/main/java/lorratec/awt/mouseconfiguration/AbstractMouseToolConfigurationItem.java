package lorratec.awt.mouseconfiguration;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.slf4j.Logger;

import lorratec.awt.ResizedIcon;
import lorratec.awt.actions.AbstractActionButton;
import lorratec.awt.actions.Action;
import lorratec.om.image.ActionManager;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.viewer.ViewerType;

/**
 * A configuration item for a given tool.
 * It includes a JButton for the tool itself and, if the tools are visible, a label for each of its
 * configured sides.
 */
public abstract class AbstractMouseToolConfigurationItem extends JPanel {
	
	protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/** Minimal time between mouse clicks */
	protected static final int MINIMUM_ELAPSE_TIME_BETWEEN_MOUSE_EVENT = 300;
	/** Value of mask to identify non-standard mouse events */
	protected static final int MAXIMUM_VALUE_OF_EXTENDED_MODIFIER = MouseToolsManager.ToolSides.RIGHT.getMouseButtonMask() + MouseToolsManager.ToolSides.CENTER.getMouseButtonMask();
	protected static final int EXTENDED_MODIFIER_VALUE_OF_BACK_BUTTON = MouseToolsManager.ToolSides.BACK.getMouseButtonMask();
	protected static final int EXTENDED_MODIFIER_VALUE_OF_FORWARD_BUTTON = MouseToolsManager.ToolSides.FORWARD.getMouseButtonMask();
	protected static final String WHEEL = "Wheel";

	/** The tool to configure. */
	private ActionManager action;
	/** The MouseConfigurationItem button (displaying the tool itself) */
	private JButton button;
	/** The JPanel showing all available MouseSides for the tool*/
	private JPanel mousePanel;
	/**The MouseSide displayed on the JPanel*/
	protected List<MouseToolsManager.ToolSides> sides;
    /**The viewer type the tool is configured for */
	private ViewerType viewerType;
	/**The panel this MouseToolConfigurationItem is part of */
	private ConfigurationConductor configurationConductor;
	private JPopupMenu jPopupMenu;
	/**
	 * Cleared by DoNothingConfigurationItem only after the super constructor has already built the
	 * panel, so the initial labels are still drawn; later refreshes see false and leave the panel
	 * empty.
	 */
	protected boolean areToolsVisible = true;
	
	/**
	 * Create the new MouseToolConfigurationItem for the given tool, in the given viewer mode for the given block 
	 * @param action The tool to modify
	 * @param configurationConductor The parent MouseConfigurationPanel
	 */
	public AbstractMouseToolConfigurationItem(ActionManager action, ConfigurationConductor configurationConductor, ViewerType viewerType, JPopupMenu jPopupMenu, List<MouseToolsManager.ToolSides> sides) {
		this.action = action;
		this.configurationConductor = configurationConductor;
		// A null list becomes a fresh empty one; a non-null list is kept by reference, so later
		// add and remove calls change the caller's list as well.
		if (sides == null)
			this.sides = new ArrayList<>();
		else
			this.sides = sides;
		this.viewerType = viewerType;
		this.jPopupMenu = jPopupMenu;
		// Runs before subclass field initializers, so addListener must not rely on subclass fields
		// being set yet; the listeners only read them later, on events.
		this.initializeContents();
	}
	
	/**
	 * Button displaying the tool; it is not configurable itself.
	 */
	private class ConfigurationButton extends JButton implements AbstractActionButton {
		public ConfigurationButton(Icon icon) {
			super(icon);
		}

		@Override
		public boolean isConfigurable() {
			return false;
		}

		@Override
		public void setConfigurable(boolean isConfigurable) {
			// do nothing
		}

		@Override
		public void refreshIcon() {
			// do nothing			
		}

		@Override
		public Action getTheAction() {
			return null;
		}
		
	}
	
	/**
	 * Create the SetToolButton (the button on the left side) and the MousePanel (the label(s) on the right side)
	 */
	private void initializeContents() {
		this.constructButton();
		add(button);
		
		mousePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		add(mousePanel);
		this.constructMousePanel();
		// The panel is sized to three button widths so that up to three side labels fit in a row;
		// the extra 3 pixels of height leave room around the labels.
		final Dimension mousePanelDimension = new Dimension(3 * button.getPreferredSize().width, button.getPreferredSize().height + 3);
		mousePanel.setMinimumSize(mousePanelDimension);
		// * setting preferred size as 3 times the width of the button ... here we can accommodate three mouse button 
		mousePanel.setPreferredSize(mousePanelDimension);
	}
	
	
	/**
	 * Create the button from the given JPanel.
	 * The button has a 'MAGIC NUMBER' of 1.5 for the icon resizing
	 * TODO :  put in Conf or constant 
	 */
	private void constructButton() {
		Icon actionIcon = action.getIcon(false);
		// The icon is scaled to one and a half times its height, and doubled again when the
		// high-resolution UI flag is set; a 16 pixel icon gives 24, or 48.
		int iconHeight = (int) Math.round(actionIcon.getIconHeight() * 1.5);// TODO : put in Conf or constant 
		if (UIManager.getBoolean("Lorratec.HighResolution"))
			iconHeight *= 2;
		Icon icon = new ResizedIcon(actionIcon, iconHeight);
		button = new ConfigurationButton(icon);
		button.setToolTipText(action.getName());
		button.setHorizontalAlignment(SwingConstants.LEFT);
		
		// Add listeners on buttons. See child classes for reference
		this.addListener();
	}
	
	
	/**
	 * Add a label to the MousePanel for each side, if the tools are visible.
	 */
	private void constructMousePanel() {
		// When false, refreshes leave the panel empty and no side labels are shown.
		if (areToolsVisible) {
			for (final Iterator<MouseToolsManager.ToolSides> i = sides.iterator(); i.hasNext();) {
				final JLabel iconLabel = new JLabel(new MouseIcon(i.next(), button.getPreferredSize().height, getBackground()));
				mousePanel.add(iconLabel);
			}
		}
	}
	
	/**
	 * Keep the valid provided sides, only if there is no modification yet.
	 * 
	 * @param providedSides
	 *            the sides related to the mouse buttons pressed by the user during configuration
	 * @return the valid sides, empty if there are modifications already
	 */
	protected ArrayList<MouseToolsManager.ToolSides> setToolsideSafely(List<MouseToolsManager.ToolSides> providedSides) {
		ArrayList<MouseToolsManager.ToolSides> sideList = new ArrayList<>();
		// Any pending modification in the conductor makes this return an empty list; null entries
		// and sides rejected by ValidateToolSide are dropped.
		if (configurationConductor.getModifications().isEmpty() && providedSides != null) {
			for (Iterator<MouseToolsManager.ToolSides> iterator = providedSides.iterator(); iterator.hasNext();) {
				MouseToolsManager.ToolSides side = iterator.next();

				if(side != null) {
					if (ValidateToolSide(side))
						sideList.add(side);
				}
			}
		}
		return sideList;
	}
	
	
	/**
	 * Different subclasses might have slightly different rules to validate sides
	 * 
	 * @param side
	 * @return true if tool is validated
	 */
	public abstract boolean ValidateToolSide(MouseToolsManager.ToolSides side);
		

	/**
	 * Add the given MouseToolSide to the sides and updates the MousePanelLabels. This methods should not be called from
	 * outside the AbstractMouseToolConfigurationItem.
	 * 
	 * @param sideToAdd
	 */
	private void addTool(MouseToolsManager.ToolSides sideToAdd) {
		// Duplicates are ignored, but the panel is redrawn either way.
		if (!sides.contains(sideToAdd)) {
			sides.add(sideToAdd);
		}
		refreshMousePanel();
	}

	/**
	 * Remove all the components (the labels, actually) contained in the MousePanel
	 */
	private void cleanMousePanel() {
		if (mousePanel.getComponentCount() != 0) {
			mousePanel.removeAll();
		}
	}
	
	/**
	 * Null sides are skipped; the order follows the sides list.
	 */
	public List<Integer> getModifiers() {
		
		List<Integer> modifiers = new ArrayList<>();
		for (Iterator<MouseToolsManager.ToolSides> iterator = sides.iterator(); iterator.hasNext();) {
			MouseToolsManager.ToolSides sideToAdd = iterator.next();
			if(sideToAdd != null) {
				modifiers.add(sideToAdd.getMouseButtonMask());
			}
		}
		return modifiers;
	}
	
	
	public List<MouseToolsManager.ToolSides> getToolSides() {
		return sides;
	}
	
 	protected void closeJPopupMenu() {
		if(jPopupMenu != null)
			jPopupMenu.setVisible(false);
	}
	
	/**
	 * Listeners may vary with different action and viewer types
	 */
	public abstract void addListener();


	/**
	 * @return the parent ConfigurationContainer, containing the list of ActionManager, their MouseToolSide and their modifier
	 */
	public ConfigurationConductor getConfigurationConductor() {
		return configurationConductor;
	}

	/**
	 * @return The tool configured by this object
	 */
	public ActionManager getAction() {
		return action;
	}

	/**
	 * @return The button on the left size, representing the tool itself 
	 */
	public JButton getButton() {
		return button;
	}


	private void refreshMousePanel() {
		cleanMousePanel();
		constructMousePanel();
		// refresh the graphical display
		revalidate();
		repaint();
	}
	
	/**
	 * Remove the tool from the MousePanel. Might fail silently if the tool is not in the list
	 */
	public void removeToolSide(MouseToolsManager.ToolSides sideToRemove) {
		// The loop breaks right after removing, which avoids a concurrent modification error from
		// the iterator. Only the first side with a matching text is removed.
		for (Iterator<MouseToolsManager.ToolSides> i = sides.iterator(); i.hasNext();) {
			MouseToolsManager.ToolSides side = i.next();
			// Texts are compared by reference, not by equals, so a match depends on both sides
			// returning the same string instance.
			if (side.getText() == sideToRemove.getText()) {
				sides.remove(side);
				break;
			}
		}
		refreshMousePanel();
	}
	
	
	public void setSideAndUpdateLabel(MouseToolsManager.ToolSides side) {
		// cleaning up the existing configuration
		cleanMousePanel();

		// then, set new configuration
		if (side != null) {
			addTool(side);
		}
	}
	
	@Override
	public String toString() {
		String toString = this.getClass().getName() + " instance :=(";
		toString += "Action :" + action + ", Sides:";
		// Each side is written as the fixed word "side", so the output shows how many sides there
		// are but not which ones.
		for (Iterator<MouseToolsManager.ToolSides> i = sides.iterator(); i.hasNext();) {
			i.next();
			toString += " side,";
		}
		toString += ")";
		return toString;
	}
	
}
