/*
 * A Swing panel that lets the user bind mouse actions (buttons, button combinations, wheel) to
 * viewer tools, either inside a dialog or inside a popup menu. The constructor picks the offered
 * actions from MouseToolsManager according to SUV validity and whether a popup is present, then
 * lays out one item per action, three per row, followed by a "Do nothing" item, with currentRow
 * acting as a running GridBag row counter. Items call pushConfiguration when the user performs a
 * mouse action on them. In confirm mode the change is only stored in settings for a later save,
 * otherwise it is applied to the viewer at once. In both cases mapModifier2Button moves each side
 * from its former item to the new one.
 */
package lorratec.awt.mouseconfiguration;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.slf4j.Logger;

import lorratec.om.image.ActionManager;
import lorratec.om.image.ActionNull;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.MouseToolsManager.ToolSides;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.Language;

public class MouseConfigurationGenericComponents extends JPanel implements ConfigurationConductor {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final String DO_NOTHING_TEXT = Language.translate("Do nothing");
	private static final String BUTTONS_TEXT = Language.translate("Mouse buttons");
	private static final String DO_NOTHING_EXPLAINATION_TEXT = Language.translate("<html>To disassociate a mouse action (= mouse button / mouse button combination / wheel) from its tool,<br>simply perform the desired action on the button below.</html>");
	private static final String BUTTONS_EXPLAINATION_TEXT = Language.translate("To associate any tool to a mouse action (= mouse button / mouse button combination / wheel),<br>simply perform the desired action on that tool.");
	/**
	 * Built once at class load by joining the names of MouseToolsManager.getWheelActions() with
	 * commas.
	 */
	private static final String WHEEL_WARNING_TEXT = Language.translateMessage("Only tools available for the wheel: {0}", MouseToolsManager.getWheelActions().stream().map(action -> action.getName()).collect(Collectors.joining(",")));
	/**
	 * UIManager key; when it is true, addText doubles the label font size.
	 */
	private static final String LORRATEC_HIGH_RESOLUTION = "Lorratec.HighResolution";
	private boolean confirmBeforeSave;
	private ImageSliceViewer viewer;
	private List<ActionManager> buttonsActions;
	/**
	 * Reverse index from each side to the item currently showing it, filled in
	 * constructButtonPanel; pushConfiguration uses it to take a side off its previous item.
	 */
	private Map<ToolSides, AbstractMouseToolConfigurationItem> mapModifier2Button = new ConcurrentHashMap<>();
	private ActionManager nullAction;
	/**
	 * Pending changes per action, filled only in confirm mode; an empty map means nothing is
	 * unsaved.
	 */
	private Map<ActionManager, List<ToolSides>> settings = new ConcurrentHashMap<>();

	private JPopupMenu jPopupMenu;
	/**
	 * since this class is used for the Mouse configuration dlg and for the jPopupMenu,
	 * the tools proposed depend on whether the SUV is valid; this keeps the state used for the last build
	 */
	private boolean wasSUVActivated = false;
	/**
	 * Lazily filled by getUserConfiguration and reset to null when the SUV state flips, so the
	 * viewer's bindings are read again.
	 */
	private HashMap<ActionManager, List<ToolSides>> userConfiguration;
	private static final int BORDER_SIZE = 10;
	private static final int NUMBER_COLS_BUTTONS = 3;

	/**
	 * Next free GridBag row; every add helper places its components at this row and advances it,
	 * and buildToolsSelections resets it to 0.
	 */
	private int currentRow = 0;
	/**
	 * Kept so the popup listener and enhanceWheelTools can change the explanation text after
	 * layout.
	 */
	private JLabel buttonLabel;

	/**
	 * A non-null jPopupMenu selects the popup variant; null selects the dialog variant.
	 */
	public MouseConfigurationGenericComponents(ImageSliceViewer viewer, boolean confirmBeforeSave, JPopupMenu jPopupMenu) {
		this.viewer = viewer;
		this.confirmBeforeSave = confirmBeforeSave;
		this.jPopupMenu = jPopupMenu;
		if (jPopupMenu != null) {
			jPopupMenu.addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					// Marks every wheel event on the popup as consumed.
					e.consume();
				}
			});
			jPopupMenu.addPopupMenuListener(new PopupMenuListener() {

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					// nothing
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					// Restores the plain warning text, undoing the bold version set by
					// enhanceWheelTools.
					String buttonText = "<html>" + MouseConfigurationGenericComponents.BUTTONS_EXPLAINATION_TEXT + "<br>" + MouseConfigurationGenericComponents.WHEEL_WARNING_TEXT + "</html>";
					MouseConfigurationGenericComponents.this.buttonLabel.setText(buttonText);
					refresh();
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
					String buttonText = "<html>" + MouseConfigurationGenericComponents.BUTTONS_EXPLAINATION_TEXT + "<br>" + MouseConfigurationGenericComponents.WHEEL_WARNING_TEXT + "</html>";
					MouseConfigurationGenericComponents.this.buttonLabel.setText(buttonText);
					refresh();
				}
			});
		}
		// Must run first: buildToolsSelections reads buttonsActions and nullAction.
		buildActionsList();

		buildToolsSelections();
	}

	public void updateToolsSelectionsAfterChangesFromViewer() {
		// Rebuilds only when the SUV state differs from the last build; the cached bindings are
		// dropped so the new items show fresh values.
		if (wasSUVActivated != isSUVValid()) {
			wasSUVActivated = !wasSUVActivated;
			userConfiguration = null;
			buttonsActions = MouseToolsManager.getButtonsActions(wasSUVActivated, jPopupMenu == null);
			reconstructButtons();
		}
	}

	private void refresh() {
		validate();
		repaint();
	}

	private void reconstructButtons() {
		removeAll();
		buildToolsSelections();
		refresh();
	}

	private boolean isSUVValid() {
		// SUV counts only for a 3D viewer, whatever the viewer itself reports.
		return ViewerType.VIEWER_3D.equals(viewer.getTypeOfViewer()) && viewer.isSUVValid();
	}

	/**
	 * Returns the live pending map, not a copy.
	 */
	Map<ActionManager, List<ToolSides>> getUnsavedSettings() {
		return settings;
	}

	private void buildActionsList() {
		wasSUVActivated = isSUVValid();
		// The second argument is true only for the dialog variant, when there is no popup.
		buttonsActions = MouseToolsManager.getButtonsActions(wasSUVActivated, jPopupMenu == null);
		nullAction = new ActionNull();
		nullAction.setName(DO_NOTHING_TEXT);
	}

	private void buildToolsSelections() {
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, BORDER_SIZE));
		currentRow = 0;
		// The button grid comes first and the "Do nothing" block follows it, both starting from
		// row 0.
		constructButtonPanel();
		constructNothingPanel();
	}

	private void constructNothingPanel() {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.LINE_START;
		addText("<html><strong>" + DO_NOTHING_TEXT + "</html></strong>", 1);
		addText(DO_NOTHING_EXPLAINATION_TEXT, 3);

		constraints.gridy = currentRow;
		constraints.gridx = 0;
		constraints.gridwidth = 1;

		// Starts with an empty side list, so no side is shown on it initially.
		AbstractMouseToolConfigurationItem nullActionItem = new DoNothingConfigurationItem(nullAction, this, viewer.getTypeOfViewer(), jPopupMenu, new ArrayList<>());
		add(nullActionItem, constraints);
	}

	private void constructButtonPanel() {
		addText("<html><strong>" + BUTTONS_TEXT + "</html></strong>", 1);
		String buttonText = "<html>" + BUTTONS_EXPLAINATION_TEXT + "<br>" + WHEEL_WARNING_TEXT + "</html>";
		buttonLabel = addText(buttonText, 3);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.LINE_START;

		constraints.gridwidth = 1;
		int col = 0;
		for (ActionManager buttonAction : buttonsActions) {
			// Each item gets the saved bindings overlaid with pending settings, so pending edits
			// win; for example, saved {A: [LEFT]} with pending {A: [RIGHT]} shows A with [RIGHT].
			// An action absent from both gets null.
			Map<ActionManager, List<ToolSides>> configuration = (Map<ActionManager, List<ToolSides>>) getUserConfiguration().clone();
			configuration.putAll(settings);

			AbstractMouseToolConfigurationItem actionItem = new ButtonConfigurationItem(buttonAction, this, viewer.getTypeOfViewer(), jPopupMenu, configuration.get(buttonAction));
			// Registers every side the item starts with, so later pushes can find and strip it.
			for (ToolSides side : actionItem.getToolSides()) {
				mapModifier2Button.put(side, actionItem);
			}
			constraints.gridy = currentRow;
			constraints.gridx = col;
			add(actionItem, constraints);
			// With seven actions starting at row r, items land at (r,0..2), (r+1,0..2), (r+2,0).
			if (++col >= NUMBER_COLS_BUTTONS) {
				col = 0;
				currentRow++;
			}
		}
		// Moves past a partly filled last row; when the count is a multiple of three the loop has
		// already advanced, so this leaves one empty row.
		currentRow++;
		addSpace();
	}

	/**
	 * Uses two rows: the label spanning width columns, then a spacer of BORDER_SIZE height. The
	 * new spacer's width is still 0, so only its height matters. Returns the label so callers can
	 * change its text later.
	 */
	private JLabel addText(String text, int width) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.gridy = currentRow;
		constraints.gridx = 0;
		constraints.gridwidth = width;
		JLabel label = new JLabel(text);
		add(label, constraints);
		if (UIManager.getBoolean(LORRATEC_HIGH_RESOLUTION)) {
			// For example, a 12-point font becomes 24-point.
			label.setFont(new Font(label.getFont().getName(), label.getFont().getStyle(), label.getFont().getSize() * 2));
		}
		currentRow++;
		constraints.gridy = currentRow;
		JLabel emptyLabel = new JLabel();
		Dimension emptyDimension = new Dimension(emptyLabel.getWidth(), BORDER_SIZE);
		emptyLabel.setMinimumSize(emptyDimension);
		emptyLabel.setPreferredSize(emptyDimension);
		add(emptyLabel, constraints);
		currentRow++;

		return label;
	}

	private void addSpace() {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.gridwidth = 1;

		constraints.gridy = currentRow;
		constraints.gridx = 0;

		add(new JPanel(), constraints);
		currentRow++;
		constraints.gridy = currentRow;
		constraints.gridx = 0;
		add(new JPanel(), constraints);
		currentRow++;

	}

	/**
	 * Inverts the viewer's per-side bindings into action to sides. For each ToolSides value it
	 * asks the viewer's manager which action that side holds among the default click
	 * possibilities, then groups the sides under that action. If LEFT and RIGHT both resolve to A,
	 * the result is {A: [LEFT, RIGHT]}; each side appears once.
	 */
	private HashMap<ActionManager, List<ToolSides>> retrieveUserConfiguration() {
		HashMap<ActionManager, List<ToolSides>> userConfiguration = new HashMap<>();
		for (ToolSides side : ToolSides.values()) {
			final ImageSliceViewer viewer = (ImageSliceViewer) getViewer();
			List<ActionManager> actionsForClick = MouseToolsManager.getDefaultClickPossibilities(side);
			ActionManager actionFromParam = viewer.getMouseToolsManager().getActionFromParam(side, viewer, actionsForClick);
			List<ToolSides> key = userConfiguration.get(actionFromParam);
			if (key == null) {
				key = new ArrayList<>();
			}
			key.add(side);
			userConfiguration.put(actionFromParam, key);
		}
		return userConfiguration;
	}

	public Map<ActionManager, List<ToolSides>> getSettings() {
		return settings;
	}

	public boolean isSettingSaved() {
		// In non-confirm mode settings is never filled, so this stays true.
		return settings.isEmpty();
	}

	@Override
	public void pushConfiguration(ActionManager action, List<Integer> newModifiers, List<Integer> oldModifiers, AbstractMouseToolConfigurationItem configItem) {

		if(LOGGER.isDebugEnabled()) {
			StringBuilder loggerMessage = new StringBuilder();
			loggerMessage.append(action + " set on ");
			newModifiers.forEach(newModifier -> loggerMessage.append(ToolSides.getToolSide(newModifier)));
			LOGGER.debug(loggerMessage.toString());
		}

		ArrayList<ToolSides> newSides = new ArrayList<>();
		// Converts the raw modifier codes into sides with ToolSides.getToolSide.
		newModifiers.forEach(modifier -> newSides.add(ToolSides.getToolSide(modifier)));

		if (confirmBeforeSave) {
			// Strips the new sides from every other pending action so a side is pending for one
			// action only, then replaces this action's list. For example, pending {A: [LEFT]}
			// followed by a push of B on [LEFT] gives {A: [], B: [LEFT]}. A keeps an empty entry,
			// so the map is not empty.
			for (ActionManager settingsAction : settings.keySet()) {
				if (settingsAction != action) {
					for (ToolSides side : newSides) {
						settings.get(settingsAction).remove(side);
					}
				}
			}
			settings.put(action, newSides);
		} else {
			for (ToolSides side : newSides) {
				// Without confirmation each side is applied to the viewer immediately.
				viewer.getMouseToolsManager().setTool(action, side, true);
			}
		}

		for (ToolSides side : newSides) {
			// Takes each side off the item that showed it before and gives it to configItem,
			// keeping one item per side in mapModifier2Button.
			AbstractMouseToolConfigurationItem oldConfigItem = mapModifier2Button.remove(side);
			if (oldConfigItem != null) {
				oldConfigItem.removeToolSide(side);
			}
			mapModifier2Button.put(side, configItem);
			configItem.setSideAndUpdateLabel(side);
		}
	}

	@Override
	public Map<ActionManager, List<ToolSides>> getModifications() {
		Map<ActionManager, List<ToolSides>> result = new HashMap<>();
		for (ActionManager action : settings.keySet()) {
			ArrayList<ToolSides> sides = new ArrayList<>();
			for (ToolSides side : settings.get(action)) {
				if (!sides.contains(side)) {
					sides.add(side);
				}
			}
			result.put(action, sides);
		}

		return result;
	}

	@Override
	public DicomStudyViewer getViewer() {
		return viewer;
	}

	public HashMap<ActionManager, List<ToolSides>> getUserConfiguration() {
		// Computed on first use and cached until the SUV state changes.
		if (userConfiguration == null) {
			userConfiguration = retrieveUserConfiguration();
		}
		return userConfiguration;
	}

	/**
	 * Bolds the wheel warning; when the popup closes, its listener restores the plain text.
	 */
	public void enhanceWheelTools() {

		String buttonText = "<html>" + BUTTONS_EXPLAINATION_TEXT + "<br><strong>" + WHEEL_WARNING_TEXT + "</strong></html>";
		buttonLabel.setText(buttonText);
		refresh();

	}

}
