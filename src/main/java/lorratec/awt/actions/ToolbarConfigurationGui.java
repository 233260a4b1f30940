package lorratec.awt.actions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import lorratec.util.Language;

/**
 * Modal dialog in which the user chooses the actions of a toolbar or a menu: the actions of an
 * action list on the left, the chosen ones on the right, in order. With categories the chosen
 * list holds "[CATEGORY]" headers; without, it holds separators, each starting a new group.
 */
public class ToolbarConfigurationGui extends JDialog
{

	/**
	 * Renders actions by icon and name, and the separator object as a line.
	 */
	public static class ActionListCellRenderer extends DefaultListCellRenderer
	{
		private final Object separator;

		/**
		 * @param separator the object standing for a separator in the list
		 */
		public ActionListCellRenderer(Object separator)
		{
			this.separator = separator;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Identity test: the separator is the one shared object from
			// ActionList.getSeparatorObject, also used by getResultActions.
			if (value == separator)
			{
				label.setText("----------------");
				label.setIcon(null);
			}
			else if (value instanceof Action)
			{
				Action action = (Action) value;
				label.setText(action.getLongName());
				label.setIcon(action.getIcon());
			}
			else if (value instanceof Category)
			{
				label.setText("[" + ((Category) value).name + "]");
				label.setFont(label.getFont().deriveFont(Font.BOLD));
			}
			return label;
		}
	}

	/** A category header of the chosen list. */
	private static final class Category
	{
		private final String name;

		private Category(String name)
		{
			this.name = name;
		}
	}

	private final ActionList actions;
	private final String defaultActionsString;
	private final boolean withCategories;
	private final Object separator = ActionList.getSeparatorObject();

	private final DefaultListModel<Object> availableModel = new DefaultListModel<Object>();
	private final DefaultListModel<Object> chosenModel = new DefaultListModel<Object>();
	private final JList<Object> availableList = new JList<Object>(availableModel);
	private final JList<Object> chosenList = new JList<Object>(chosenModel);

	private boolean ok = false;

	/**
	 * @param owner the owner frame, may be null
	 * @param actions the actions the user can choose from
	 * @param actionsString the current choice, "[CATEGORY]id1,id2;[OTHER]id3" or "id1;-;id2"
	 * @param defaultActionsString the choice restored by the "Default" button, null for no button
	 * @param title the title of the dialog, null for the default one
	 * @param message a text shown above the lists, null for none
	 * @param withCategories true to edit named groups, false to edit a list cut by separators
	 */
	public ToolbarConfigurationGui(Frame owner, ActionList actions, String actionsString, String defaultActionsString,
			String title, String message, boolean withCategories)
	{
		super(owner, title != null ? title : Language.translate("Configure toolbar"), true);
		this.actions = actions;
		this.defaultActionsString = defaultActionsString;
		this.withCategories = withCategories;

		for (Action action : actions.getActions())
		{
			// Invalid actions and GhostActions are not offered, though the parsed current choice
			// may still hold them.
			if (action.isValid() && !(action instanceof GhostAction))
			{
				availableModel.addElement(action);
			}
		}
		fillChosen(actionsString);

		ActionListCellRenderer renderer = new ActionListCellRenderer(separator);
		availableList.setCellRenderer(renderer);
		chosenList.setCellRenderer(renderer);
		// Single selection, as remove and move work on one index.
		chosenList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel lists = new JPanel(new GridLayout(1, 2, 10, 0));
		lists.add(titled(availableList, Language.translate("Available actions")));
		lists.add(titled(chosenList, Language.translate("Displayed actions")));

		JPanel moves = new JPanel(new GridLayout(0, 1, 0, 5));
		moves.add(button(Language.translate("Add"), e -> onAdd()));
		moves.add(button(Language.translate("Remove"), e -> onRemove()));
		moves.add(button(Language.translate("Up"), e -> onMove(-1)));
		moves.add(button(Language.translate("Down"), e -> onMove(1)));
		moves.add(button(withCategories ? Language.translate("New group") : Language.translate("Separator"),
				e -> onNewGroup()));
		if (defaultActionsString != null)
		{
			// Default reuses fillChosen, which clears first, so it replaces the whole choice.
			moves.add(button(Language.translate("Default"), e -> fillChosen(this.defaultActionsString)));
		}
		JPanel movesHolder = new JPanel(new BorderLayout());
		movesHolder.add(moves, BorderLayout.NORTH);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(button(Language.translate("OK"), e -> {
			// ok is set before dispose so that isOk, read after the modal dialog returns, is true;
			// Cancel or closing the window leaves it false.
			ok = true;
			dispose();
		}));
		buttons.add(button(Language.translate("Cancel"), e -> dispose()));

		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		if (message != null)
		{
			content.add(new JLabel(message), BorderLayout.NORTH);
		}
		content.add(lists, BorderLayout.CENTER);
		content.add(movesHolder, BorderLayout.EAST);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(owner);
	}

	private static JButton button(String text, ActionListener listener)
	{
		JButton button = new JButton(text);
		button.addActionListener(listener);
		return button;
	}

	private static JPanel titled(JList<Object> list, String title)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(250, 350));
		panel.add(scroll, BorderLayout.CENTER);
		return panel;
	}

	private void fillChosen(String actionsString)
	{
		chosenModel.clear();
		if (withCategories)
		{
			for (Map.Entry<String, List<Action>> entry : actions.parseRegroupedActionsString(actionsString).entrySet())
			{
				chosenModel.addElement(new Category(entry.getKey()));
				for (Action action : entry.getValue())
				{
					chosenModel.addElement(action);
				}
			}
		}
		else if (actionsString != null)
		{
			for (Object element : actions.parseActionProperty(actionsString))
			{
				chosenModel.addElement(element);
			}
		}
	}

	private void onAdd()
	{
		// New elements go right after the selection, or at the end when nothing is selected.
		int at = chosenList.getSelectedIndex() < 0 ? chosenModel.size() : chosenList.getSelectedIndex() + 1;
		// With categories every action must follow a header: an empty list first gets the default
		// header, and the actions go after it at index 1.
		if (withCategories && chosenModel.isEmpty())
		{
			chosenModel.addElement(new Category(ActionsToolbar.DEFAULT_CATEGORY));
			at = 1;
		}
		for (Object action : availableList.getSelectedValuesList())
		{
			// Actions already chosen are skipped, and the position only advances on an insert, so
			// the last inserted element gets selected.
			if (!chosenModel.contains(action))
			{
				chosenModel.add(at++, action);
			}
		}
		chosenList.setSelectedIndex(at - 1);
	}

	private void onRemove()
	{
		int index = chosenList.getSelectedIndex();
		if (index >= 0)
		{
			chosenModel.remove(index);
			// Keeps the selection at the same position, or on the new last element when the last
			// one was removed.
			chosenList.setSelectedIndex(Math.min(index, chosenModel.size() - 1));
		}
	}

	private void onMove(int delta)
	{
		int index = chosenList.getSelectedIndex();
		int target = index + delta;
		// Moves past either end are ignored, e.g. Up on the first element.
		if (index >= 0 && target >= 0 && target < chosenModel.size())
		{
			// Remove then add at index plus or minus one swaps the element with its neighbour.
			Object element = chosenModel.remove(index);
			chosenModel.add(target, element);
			chosenList.setSelectedIndex(target);
		}
	}

	private void onNewGroup()
	{
		int at = chosenList.getSelectedIndex() < 0 ? chosenModel.size() : chosenList.getSelectedIndex() + 1;
		if (withCategories)
		{
			String name = JOptionPane.showInputDialog(this, Language.translate("Name of the group"));
			// Cancel (null) or a blank name adds no group.
			if (name == null || name.trim().isEmpty())
			{
				return;
			}
			// Trimmed and upper-cased to match the "[CATEGORY]" form of the strings.
			chosenModel.add(at, new Category(name.trim().toUpperCase()));
		}
		else
		{
			chosenModel.add(at, separator);
		}
		chosenList.setSelectedIndex(at);
	}

	/**
	 * @return true when the dialog was closed with OK
	 */
	public boolean isOk()
	{
		return ok;
	}

	/**
	 * @return the chosen actions by group: the named categories, or without categories the runs of
	 *         actions between separators
	 */
	public Map<String, List<Action>> getResultActions()
	{
		Map<String, List<Action>> result = new LinkedHashMap<String, List<Action>>();
		// Actions before the first header or separator go in DEFAULT_CATEGORY.
		String category = ActionsToolbar.DEFAULT_CATEGORY;
		int group = 0;
		List<Action> current = null;
		for (int i = 0; i < chosenModel.size(); i++)
		{
			Object element = chosenModel.get(i);
			if (element instanceof Category)
			{
				category = ((Category) element).name;
				current = null;
			}
			else if (element == separator)
			{
				// Each separator starts a numbered group, e.g. "a;-;b;-;c" gives DEFAULT_CATEGORY
				// [a], DEFAULT_CATEGORY + "1" [b], DEFAULT_CATEGORY + "2" [c].
				category = ActionsToolbar.DEFAULT_CATEGORY + (++group);
				current = null;
			}
			else
			{
				if (current == null)
				{
					// A name seen again appends to its earlier list, so two headers with one name
					// merge; a header or separator with no actions after it makes no entry.
					current = result.get(category);
					if (current == null)
					{
						current = new ArrayList<Action>();
						result.put(category, current);
					}
				}
				current.add((Action) element);
			}
		}
		return result;
	}

	/**
	 * @return the same as {@link #getResultActions()}
	 */
	public Map<String, List<Action>> getResult()
	{
		return getResultActions();
	}
}
