/*
 * Provides a Swing quick-search bar that looks for a case-insensitive substring in the displayed
 * text of one or more JTables and highlights the matching cells. Typing, table property changes
 * and table show/hide changes start one-shot timers. When a timer fires, actionPerformed runs
 * performSearch, which rebuilds the shared match list, keeps or resets the selected match, and
 * then updateComponents refreshes the tables, buttons, field colour and result label.
 * initComponents wraps each table's default Object renderer in a TableSearchRenderer, and that
 * renderer reads matchingPositions and selectedPosition on every paint to restyle matching cells.
 * Because initComponents runs once, from the first addNotify, tables must be added before the
 * panel is first put in a visible hierarchy.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ToggleAction;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

/**
 *
 * Panel containing a textfield to perform quick search; it highlights
 * matching cells in text; call {@link #setVisible(boolean)} to show/hide the panel
 *
 */
public class TableQuickSearchPanel extends JPanel implements ActionListener {

	/**
	 * initComponents replaces this instance with a new field, so the listeners and key bindings
	 * exist only on that later instance.
	 */
	protected JTextField searchField = new JTextField();

	/**
	 * Set by updateResultLabel to "Result i/n", a no-result message, or empty text.
	 */
	protected JLabel resultLabel;

	/** Button to select previous result */
	protected JButton previousButton;

	/** Button to select next result */
	protected JButton nextButton;

	/**
	 * Hidden when closable is false; a click runs the toggle action, which flips the panel's
	 * visibility.
	 */
	protected JButton closeButton;

	/** Toggle button used to select "Show All" mode */
	protected JToggleButtonWithTooltip showAllToggleButton;

	/** Managed tables */
	protected List<JTable> tables;

	/** Background color for selected cell. */
	protected Color selectedBackgroundColor;

	/** Background color for matching cell if "show All" mode is selected. */
	protected Color matchingBackgroundColor;

	/** Foreground color for selected cell. */
	protected Color selectedColor;

	/** Foreground color for matching cell is "show All" mode is selected. */
	protected Color matchingColor;

	/**
	 * Matches from the latest search, in table-list order, then row, then column. The renderer
	 * reads this list on every paint, so it is the state shared between searching and drawing.
	 */
	protected List<TableSearchItem> matchingPositions;

	/**
	 * Current match, or null. Equality uses table identity, row and column, so the selection
	 * survives a re-search if the same cell still matches.
	 */
	protected TableSearchItem selectedPosition;

	/**
	 * Read by initComponents for the close button and the toggle bindings, and by
	 * QuickSearchAction.isValid.
	 */
	protected boolean closable = true;

	/**
	 * When false, only the selected match is restyled; when true, the other matches get the
	 * matching colours too.
	 */
	protected boolean showAllResults = false;

	/**
	 * Toggle action whose value is this panel's visibility; it is shared by the close button, the
	 * Escape and Ctrl+F bindings, and getAction callers.
	 */
	protected QuickSearchAction action = new QuickSearchAction();

	/** Active timer if a search is asked */
	protected Timer refreshTimer;

	/** Active timer if a keyboard search is asked */
	protected Timer keyboardTimer;

	/** Set to true in order that focus is automatically set in search field when panel is shown. */
	protected boolean autoFocus = true;

	/** Set to true in order that the selected result row is selected in its table and Enter is forwarded to that table. */
	protected boolean autoSelectResult = true;

	/**
	 * Constructor
	 */
	public TableQuickSearchPanel() {
		// Starts with an empty list; tables are supplied later through addTable, before the panel
		// is displayed.
		this(new ArrayList<JTable>());
	}

	/**
	 * Constructor
	 *
	 * @param table table managed
	 */
	public TableQuickSearchPanel(final JTable table) {
		this(new ArrayList<JTable>());
		addTable(table);
	}

	/**
	 * The given list is stored as is, so tables the caller adds to it before the first addNotify
	 * are also wrapped and searched.
	 */
	public TableQuickSearchPanel(final List<JTable> tables) {
		this.tables = tables;
		// Both timers call actionPerformed on this panel and do not repeat, so a burst of events
		// yields one search after a quiet delay: 400 ms for table changes, 50 ms for typing.
		refreshTimer = new Timer(400, this);
		refreshTimer.setRepeats(false);
		keyboardTimer = new Timer(50, this);
		keyboardTimer.setRepeats(false);
	}

	/**
	 * Only tables added before initComponents runs get the wrapping renderer and listeners,
	 * because that method walks the list once.
	 */
	public void addTable(final JTable table) {
		if (tables == null) {
			tables = new ArrayList<JTable>();
		}
		tables.add(table);
	}

	@Override
	public void addNotify() {
		// Builds the child components and installs the table renderers the first time the panel
		// joins a hierarchy; later remove/add cycles keep them as they are.
		if (previousButton == null) {
			initComponents();
		}
		super.addNotify();
	}

	/**
	 * Builds the colours, renderers, listeners, controls and key bindings, then calls
	 * updateComponents to set the initial state. Calling it a second time would wrap the renderers
	 * again and add duplicate listeners.
	 */
	public void initComponents() {
		matchingPositions = new ArrayList<TableSearchItem>();

		// Each colour comes first from a UIManager key, so a look-and-feel can override it, with a
		// fixed fallback when the key is absent.
		selectedColor = UIManager.getColor("Lorratec.table.search.selected.foreground");
		if (selectedColor == null) {
			selectedColor = UIManager.getColor("Label.foreground");
		}

		matchingColor = UIManager.getColor("Lorratec.table.search.matching.foreground");
		if (matchingColor == null) {
			matchingColor = UIManager.getColor("Label.foreground");
		}

		selectedBackgroundColor = UIManager.getColor("Lorratec.table.search.selected.background");
		if (selectedBackgroundColor == null) {
			selectedBackgroundColor = new Color(0, 138, 131);
		}

		matchingBackgroundColor = UIManager.getColor("Lorratec.table.search.matching.background");
		if (matchingBackgroundColor == null) {
			matchingBackgroundColor = new Color(0, 89, 85);
		}

		// The wrapper delegates to the table's existing default renderer, so normal cells keep
		// their look and only matching cells are changed.
		for (final JTable table : tables) {
			table.setDefaultRenderer(Object.class, new TableSearchRenderer(table.getDefaultRenderer(Object.class)));
			table.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					planSearch(false);
				}
			});

			// findMatchingCells skips tables that are not showing, so a change in a table's
			// showing state needs a new search.
			table.addHierarchyListener(new HierarchyListener() {
				@Override
				public void hierarchyChanged(final HierarchyEvent e) {
					final long flags = e.getChangeFlags();

					if ((flags & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED) {
						planSearch(false);
					}
				}
			});
		}

		searchField = new JTextField();
		searchField.setColumns(12);

		// Every edit of the field plans a keyboard search; a fast run of keystrokes collapses into
		// one search.
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(final DocumentEvent e) {
				planSearch(true);
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				planSearch(true);
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				planSearch(true);
			}
		});

		// getInputMap() is the focused map, so Up, Down and Enter move between matches only while
		// the search field has focus.
		final InputMap imap = searchField.getInputMap();
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "previous");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "next");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");

		final ActionMap map = searchField.getActionMap();
		map.put("previous", new TableSearchPreviousAction());
		map.put("next", new TableSearchNextAction());
		map.put("enter", new TableEnterAction());

		// Ctrl+F and Escape both toggle the panel, but the binding is installed only when the
		// action is valid, that is, when the panel is closable.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK), "toggle");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "toggle");
		if (action.isValid()) {
			map.put("toggle", action);
		}

		// Each button uses its icon when ImageIconManager finds one, otherwise a translated text
		// label.
		ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("search_previous.png");
		if (icon != null) {
			previousButton = new TinyButton(icon);
		} else {
			previousButton = new JButton(Language.translate("Previous"));
		}

		icon = ImageIconManager.getInstance().retrieveIconFromName("search_next.png");
		if (icon != null) {
			nextButton = new TinyButton(icon);
		} else {
			nextButton = new JButton(Language.translate("Next"));
		}

		icon = ImageIconManager.getInstance().retrieveIconFromName("cancel_16.png");
		if (icon != null) {
			closeButton = new TinyButton(icon);
		} else {
			closeButton = new JButton(Language.translate("Close"));
		}

		previousButton.addActionListener(new TableSearchPreviousAction());
		nextButton.addActionListener(new TableSearchNextAction());
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				action.actionPerformed(e);
			}
		});

		resultLabel = new JLabel();
		resultLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		resultLabel.setVerticalTextPosition(SwingConstants.CENTER);

		icon = ImageIconManager.getInstance().retrieveIconFromName("search_highlight.png");
		if (icon != null) {
			showAllToggleButton = new JToggleButtonWithTooltip(icon);
		} else {
			showAllToggleButton = new JToggleButtonWithTooltip(Language.translate("Highlight"));
		}
		showAllToggleButton.setBorderPainted(false);
		showAllToggleButton.setMargin(new Insets(0, 0, 0, 0));
		showAllToggleButton.setToolTipText(Language.translate("highlight all results"));
		showAllToggleButton.setSelected(false);
		// Clicking the toggle switches show-all mode and redraws at once, without waiting for a
		// new search.
		showAllToggleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				onShowAllChanged();
			}
		});

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEtchedBorder(1));
		final JPanel fieldAndButtonsPanel = new JPanel();
		fieldAndButtonsPanel.add(closeButton);
		fieldAndButtonsPanel.add(new JLabel(Language.translate("Quick search") + " : "));
		fieldAndButtonsPanel.add(searchField);
		fieldAndButtonsPanel.add(previousButton);
		fieldAndButtonsPanel.add(nextButton);
		fieldAndButtonsPanel.add(showAllToggleButton);
		add(fieldAndButtonsPanel, BorderLayout.WEST);
		add(resultLabel, BorderLayout.CENTER);
		// Applies the closable value read at build time.
		closeButton.setVisible(closable);
		updateComponents();
	}

	/**
	 * restart() pushes back a timer that is already pending. For example, typing "abc" with
	 * keystrokes under 50 ms apart triggers one search, 50 ms after the "c".
	 */
	protected void planSearch(final boolean fromKeyboard) {
		if (fromKeyboard) {
			if (keyboardTimer.isRunning()) {
				keyboardTimer.restart();
			} else {
				keyboardTimer.start();
			}
		} else {
			if(refreshTimer.isRunning()) {
				refreshTimer.restart();
			} else {
				refreshTimer.start();
			}
		}
	}


	/**
	 * Rebuilds the list from scratch over the view rows and columns of every showing table. It
	 * asks each cell's renderer for its component with isSelected and hasFocus true, then compares
	 * in upper case, so "ab" matches "xAbc". The cost is one renderer call per cell.
	 */
	protected void findMatchingCells(final String search) {
		matchingPositions.clear();

		for (final JTable table : tables) {
			if(table.isShowing()) {
				for (int row = 0; row < table.getRowCount(); row++) {
					for (int col = 0; col < table.getColumnCount(); col++) {
						// we retrieve text in table cell (the same way the renderer does, because
						// string seen in cell is not always the same as the model data); it doesn't
						// matter if data used to do comparison is not exactly the same as the one in model
						String text = ""; //$NON-NLS-1$

						final Object value = table.getValueAt(row, col);

						final Component tableCellRendererComponent = table.getCellRenderer(row, col)
						        .getTableCellRendererComponent(table, value, true, true, row, col);

						// Only JLabel and JTextArea components expose their displayed text;
						// otherwise the value's toString is used, or an empty string when the
						// value is null.
						if (tableCellRendererComponent instanceof JLabel) {
							final JLabel label = (JLabel) tableCellRendererComponent;
							text = label.getText();
						} else if (tableCellRendererComponent instanceof JTextArea) {
							final JTextArea textArea = (JTextArea) tableCellRendererComponent;
							text = textArea.getText();
						} else if (value != null) {
							text = value.toString();
						}

						// An empty search matches nothing, so clearing the field removes every
						// highlight; a null label text never matches.
						if (text != null && !search.isEmpty() && text.toUpperCase().contains(search.toUpperCase())) {
							matchingPositions.add(new TableSearchItem(row, col, table));
						}
					}
				}
			}
		}
	}

	protected void onPreviousSearch() {
		selectPreviousMatchingCell();
		updateComponents();
	}

	protected void onNextSearch() {
		selectNextMatchingCell();
		updateComponents();
	}

	/**
	 * While the panel is hidden, a fired timer does nothing, and the match list keeps its previous
	 * contents until a search runs while the panel is visible.
	 */
	protected void performSearch() {
		if(!isVisible()) {
			return;
		}

		try
		{
			if (searchField != null) {
				final String search = searchField.getText();
				findMatchingCells(search);

				// If the old selection still matches, it stays; otherwise selectNextMatchingCell
				// with a null selection picks the first match, or leaves null when there are none.
				if (!matchingPositions.contains(selectedPosition)) {
					selectedPosition = null;
					selectNextMatchingCell();
				}
				updateComponents();
			}
		}
		catch(final RuntimeException e)
		{
			// Runtime errors are reported through System_Out_Display instead of escaping from the
			// timer callback.
			System_Out_Display.addSaveError(e, "Problem while performing Quicksearch..."); //$NON-NLS-1$
		}
	}

	/**
	 * Moves back and wraps from the first match to the last. With 3 matches and index 0 selected,
	 * it selects index 2. A selection missing from the list gives indexOf -1 and also lands on the
	 * last match.
	 */
	protected void selectPreviousMatchingCell() {
		if (!matchingPositions.isEmpty()) {
			if (selectedPosition != null) {
				final int indexSelection = matchingPositions.indexOf(selectedPosition);

				if (indexSelection > 0) {
					selectedPosition = matchingPositions.get(indexSelection - 1);
				} else {
					selectedPosition = matchingPositions.get(matchingPositions.size() - 1);
				}
			} else {
				if (matchingPositions.get(0) != null) {
					selectedPosition = matchingPositions.get(0);
				}
			}
		}
	}

	/**
	 * Moves forward and wraps from the last match to the first: with 3 matches, index 2 goes to
	 * index 0. A selection missing from the list gives -1, which moves to index 0.
	 */
	protected void selectNextMatchingCell() {
		if (!matchingPositions.isEmpty()) {
			if (selectedPosition != null) {
				final int indexSelection = matchingPositions.indexOf(selectedPosition);

				if (indexSelection < matchingPositions.size() - 1) {
					selectedPosition = matchingPositions.get(indexSelection + 1);
				} else {
					selectedPosition = matchingPositions.get(0);
				}
			} else if (matchingPositions.get(0) != null) {
				selectedPosition = matchingPositions.get(0);
			}
		}
	}

	/**
	 * The table holding the selected match scrolls to that cell and, when autoSelectResult is set,
	 * selects its row. Every other table, or all tables when nothing is selected, loses its
	 * selection. The repaint lets the renderer redraw the highlights.
	 */
	protected void updateTables() {
		for (final JTable table : tables) {
			if (selectedPosition != null && selectedPosition.table == table) {
				final int row = selectedPosition.row;
				final int col = selectedPosition.column;

				table.scrollRectToVisible(table.getCellRect(row, col, true));

				if (autoSelectResult) {
					table.setRowSelectionInterval(row, row);
				}
			} else {
				table.clearSelection();
			}

			table.repaint();
		}
	}

	/**
	 * The warning colour appears only when the field has text and nothing matched; an empty field
	 * keeps the normal background.
	 */
	protected void updateSearchField() {
		if (matchingPositions.isEmpty() && !searchField.getText().isEmpty()) {
			Color color = UIManager.getColor("Lorratec.table.search.background");
			if (color == null) {
				color = Color.pink;
			}

			searchField.setBackground(color);
		} else {
			searchField.setBackground(UIManager.getColor("TextField.background"));
		}
	}

	/**
	 * With a single match there is nothing to move to, so both buttons need at least two matches.
	 */
	protected void updateButtons() {
		previousButton.setEnabled(matchingPositions.size() > 1);
		nextButton.setEnabled(matchingPositions.size() > 1);
	}

	protected void updateResultLabel() {
		if (!matchingPositions.isEmpty()) {
			// The label shows the 1-based position: the second of five matches gives indexOf 1 +
			// 1, so "Result 2/5".
			resultLabel.setText(Language.translateMessage("Result {0}/{1}", matchingPositions.indexOf(selectedPosition) + 1, matchingPositions.size()));
		} else if (!searchField.getText().isEmpty()) {
			resultLabel.setText(Language.translate("No result for this search."));
		} else {
			resultLabel.setText(""); //$NON-NLS-1$
		}
	}

	protected void updateComponents() {
		/*
		 * Update all
		 */
		updateTables();
		// Runs after updateTables; each of these reads only matchingPositions, selectedPosition
		// and the field text.
		updateButtons();
		updateSearchField();
		updateResultLabel();
	}

	protected void onShowAllChanged() {
		// Reads the toggle's state directly, so the button and the flag cannot disagree after a
		// click.
		setShowAllResults(showAllToggleButton.isSelected());
		updateComponents();
	}

	/**
	 * initComponents reads this for the close button and the toggle binding, so it must be set
	 * before the panel is first displayed.
	 */
	public void setClosable(final boolean closable) {
		this.closable = closable;
	}

	public void setShowAllResults(final boolean showAllResults) {
		this.showAllResults = showAllResults;
	}

	@Override
	public void setVisible(final boolean flag) {
		super.setVisible(flag);
		// Keeps the toggle action's enabled state in step with the panel's visibility.
		action.reevaluateEnabledAction();

		if(autoFocus && flag && searchField != null) {
			searchField.requestFocus();
		}

		// Focus goes back only if the field held it, and only to the first visible table in list
		// order.
		if (!flag && searchField != null) {
			// when quicksearch is closed, we immediately give focus back to
			// table so that a simple Escape/Ctrl+F can open quick search
			// again
			if (searchField.hasFocus()) {
				for (final JTable table : tables) {
					if (table.isVisible()) {
						table.requestFocus();

						break;
					}
				}
			}
		}
	}

	/**
	 * Identifies a cell by view row, view column and table identity. equals and hashCode use the
	 * same three values, so contains and indexOf work with fresh instances such as those the
	 * renderer builds.
	 */
	protected static class TableSearchItem {

		public final JTable table;
		public final int row;
		public final int column;

		public TableSearchItem(final int row, final int column, final JTable table) {
			super();
			this.row = row;
			this.column = column;
			this.table = table;
		}

		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof TableSearchItem)) {
				return false;
			}

			final TableSearchItem compar = (TableSearchItem) obj;

			return  compar.row == row &&
					compar.column == column &&
					compar.table == table;
		}

		@Override
		public int hashCode() {
			// Built from the same row, column and table that equals compares, keeping hash lookups
			// consistent with equality.
			return new HashCodeBuilder(17, 37).append(row).append(column).append(table).toHashCode();
		}
	}

	protected class TableSearchPreviousAction extends AbstractAction {
		public TableSearchPreviousAction() {
			super("previous"); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			onPreviousSearch();
		}
	}

	protected class TableSearchNextAction extends AbstractAction {
		public TableSearchNextAction() {
			super("next"); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			onNextSearch();
		}
	}

	/**
	 * With autoSelectResult, it sends a synthetic KEY_PRESSED Enter to the selected match's table
	 * so that table's own Enter binding runs; with no selection it does nothing. Without
	 * autoSelectResult, Enter behaves like Down.
	 */
	protected class TableEnterAction extends AbstractAction {
		public TableEnterAction() {
			super("enter"); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			if (autoSelectResult) {
				if (selectedPosition != null) {
					final JTable table = selectedPosition.table;
					table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
					        0, KeyEvent.VK_ENTER, 'e'));
				}
			} else {
				onNextSearch();
			}
		}
	}

	public Action getAction() {
		return action;
	}

	/**
	 * ToggleAction whose value is the panel's visibility; setValue shows or hides it through
	 * setVisible. The accelerator pairs F with the platform's menu shortcut modifier.
	 */
	protected class QuickSearchAction extends ToggleAction {
		public QuickSearchAction() {
			super("Quicksearch", Language.translate("Quick search"), "quicksearch.png");//$NON-NLS-2$ //$NON-NLS-3$
			setTooltip(Language.translate("Quick search"));
			setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		@Override
		public boolean isValid() {
			return TableQuickSearchPanel.this.closable;
		}

		@Override
		public boolean getValue() {
			return TableQuickSearchPanel.this.isVisible();
		}

		@Override
		public void setValue(final boolean newValue) {
			TableQuickSearchPanel.this.setVisible(newValue);
		}
	}

	/**
	 * Wraps the table's earlier default renderer, lets it build the component, then restyles that
	 * component only for matching cells.
	 */
	protected class TableSearchRenderer implements TableCellRenderer {
		protected TableCellRenderer cellRenderer;

		protected Color initialCellColor;

		protected Color initialCellBackgroundColor;

		public TableSearchRenderer(final TableCellRenderer cellRenderer) {
			this.cellRenderer = cellRenderer;
		}

		/**
		 * Builds HTML with three font runs: text before the match, the match itself, and the rest.
		 * Spaces become &nbsp; so HTML does not collapse them. For "abc" and "b": before "a",
		 * match "b", after "c".
		 */
		protected String getHtmlFormatted(final String text, final String searchText, final Color foreground, final Color background,
				final Color selectedForeground, final Color selectedBackground) {
			// startIndex is -1 when there is no match; endIndex is the inclusive last index. For
			// "abc" and "b", both are 1.
			final int startIndex = text.toUpperCase().indexOf(searchText.toUpperCase());
			final int endIndex = startIndex + searchText.length() - 1;

			// getRGB puts opaque alpha in the top byte, so dropping the first two hex digits
			// leaves RRGGBB. Color(0,138,131) gives "ff008a83", which becomes "008a83".
			String normalHtml = "<font bgcolor=#" + Integer.toHexString(background.getRGB()).substring(2); //$NON-NLS-1$
			normalHtml += " color=#" + Integer.toHexString(foreground.getRGB()).substring(2) + ">"; //$NON-NLS-1$ //$NON-NLS-2$

			String selectedHtml = "<font bgcolor=#" + Integer.toHexString(selectedBackground.getRGB()).substring(2); //$NON-NLS-1$
			selectedHtml += " color=#" + Integer.toHexString(selectedForeground.getRGB()).substring(2) + ">"; //$NON-NLS-1$ //$NON-NLS-2$

			// nobr keeps the cell text on one line, as the label would show it.
			String newText = "<html><nobr>"; //$NON-NLS-1$
			if (startIndex > 0) {
				newText += normalHtml + StringEscapeUtils.escapeHtml4(text.substring(0, startIndex)).replaceAll(" ", "&nbsp;"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// When the search text is the whole text, as in the fallback below, startIndex is 0,
			// so the whole text gets the match style followed by an empty trailing run.
			if (startIndex > -1) {

				newText += selectedHtml + StringEscapeUtils.escapeHtml4(text.substring(startIndex, endIndex + 1)).replaceAll(" ", "&nbsp;"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (endIndex < text.length()) {
				newText += normalHtml + StringEscapeUtils.escapeHtml4(text.substring(endIndex + 1, text.length())).replaceAll(" ", "&nbsp;"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			return newText + "</html>"; //$NON-NLS-1$
		}

		/**
		 * Created lazily on first paint, after initComponents has set the background colours, and
		 * then shared by every cell this renderer draws.
		 */
		HighlightPainter matchingHighlightPainter = null;
		HighlightPainter selectedHighlightPainter = null;

		/**
		 * A separate subclass lets the renderer find and remove only the highlights it added
		 * itself.
		 */
		class HighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {

			public HighlightPainter(final Color color) {
				super(color);
			}
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
				final boolean hasFocus, final int row, final int column) {

			if (matchingHighlightPainter == null) {
				matchingHighlightPainter = new HighlightPainter(matchingBackgroundColor);
			}

			if (selectedHighlightPainter == null) {
				selectedHighlightPainter = new HighlightPainter(selectedBackgroundColor);
			}

			final Component tableCellRendererComponent = cellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// The delegate's component is reused from cell to cell, so highlights left from an
			// earlier cell are removed before this cell is judged.
			if (tableCellRendererComponent instanceof JTextComponent) {
				final Highlighter previousHighlighter = ((JTextComponent) tableCellRendererComponent).getHighlighter();
				if (previousHighlighter != null) {
					for (final Highlighter.Highlight highlight : previousHighlighter.getHighlights()) {
						if (highlight.getPainter() instanceof HighlightPainter) {
							previousHighlighter.removeHighlight(highlight);
						}
					}
				}
			}

			// Restyling happens only while the panel is visible. The delegate's colours are
			// captured so the text outside the match keeps the cell's normal look.
			if (isVisible() && matchingPositions.contains(new TableSearchItem(row, column, table))) {
				initialCellBackgroundColor = tableCellRendererComponent.getBackground();
				initialCellColor = tableCellRendererComponent.getForeground();

				if (tableCellRendererComponent instanceof JLabel) {
					final JLabel label = (JLabel) tableCellRendererComponent;
					final String text = label.getText();
					final int pos = text.toUpperCase().indexOf(searchField.getText().toUpperCase());
					final String textBeforeMatch = text.substring(0, Math.max(0, pos));

					if (row == selectedPosition.row && column == selectedPosition.column) {
						String newText = getHtmlFormatted(text, searchField.getText(), initialCellColor, initialCellBackgroundColor,
								selectedColor, selectedBackgroundColor);

						// If the text before the match plus a 25 px margin is wider than the
						// column, the match would be clipped, so the whole text is highlighted
						// instead. For example, a 180 px prefix in a 200 px column gives 205 >
						// 200.
						if (label.getFontMetrics(label.getFont()).stringWidth(textBeforeMatch) + 25 > table.getColumnModel().getColumn(column)
								.getWidth()) {
							newText = getHtmlFormatted(text, text, initialCellColor, initialCellBackgroundColor,
									selectedColor, selectedBackgroundColor);
						}

						label.setText(newText);
					} else if (showAllResults) {

						String newText = getHtmlFormatted(text, searchField.getText(), initialCellColor, initialCellBackgroundColor,
								matchingColor, matchingBackgroundColor);

						if (label.getFontMetrics(label.getFont()).stringWidth(textBeforeMatch) + 25 > table.getColumnModel().getColumn(column)
								.getWidth()) {
							newText = getHtmlFormatted(text, text, initialCellColor, initialCellBackgroundColor,
									matchingColor, matchingBackgroundColor);
						}

						label.setText(newText);

					}
				}

				// Text components get a Highlighter range instead of HTML; a BadLocationException
				// from an offset outside the text leaves the cell without a highlight.
				if (tableCellRendererComponent instanceof JTextComponent) {
					final JTextComponent textComp = (JTextComponent) tableCellRendererComponent;
					final String text = textComp.getText();

					try {
						final Highlighter hilighter = textComp.getHighlighter();
						final int pos = text.toUpperCase().indexOf(searchField.getText().toUpperCase());
						final int searchLength = searchField.getText().length();

						if (row == selectedPosition.row && column == selectedPosition.column) {
							hilighter.addHighlight(pos, pos + searchLength, selectedHighlightPainter);
						} else if (showAllResults) {
							hilighter.addHighlight(pos, pos + searchLength, matchingHighlightPainter);
						}
					} catch (final BadLocationException ble) {
						// nothing to do
					}
				}
			}

			return tableCellRendererComponent;
		}
	}

	/**
	 * Both debounce timers arrive here when they fire.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		performSearch();
	}

	public void setAutoFocus(final boolean autoFocus) {
		this.autoFocus = autoFocus;
	}

	public void setAutoSelectResult(final boolean autoSelectResult) {
		this.autoSelectResult = autoSelectResult;
	}

	/**
	 * Unlike setVisible, this uses requestFocusInWindow and ignores autoFocus.
	 */
	public void requestFocusInSearchField() {
		if(searchField != null)
		{
			searchField.requestFocusInWindow();
		}
	}
}
