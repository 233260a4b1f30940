/*
 * Shows a table of the valid actions from an ActionList, sorted by long name, with each action's
 * default and custom keyboard shortcut, and lets the user edit only the custom column. Custom
 * shortcuts are staged in a local Hashtable copied from the actions at construction. The cell
 * editor's input field checks each captured keystroke against the list's default map and the
 * staged map. Before taking a key already bound to another action it asks through an override
 * dialog, and it writes its messages to a shared error label. Committing an edit goes through the
 * table model's setValueAt, which also strips the keystroke from any other binding before staging
 * it.
 */
package lorratec.awt.accelerators;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.text.BadLocationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.ImageIconManager;
import lorratec.awt.TableQuickSearchPanel;
import lorratec.awt.LorratecAbstractCellEditor;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecKeyStroke;
import lorratec.util.VectorUtilities;

public class AcceleratorsDialog extends AbstractDialogOld implements ListSelectionListener {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private ActionList actionList;
	private Vector<Action> actions;
	
	/**
	 * Staged custom shortcuts keyed by action; an action without a custom shortcut has no entry,
	 * since Hashtable accepts no null values.
	 */
	private Hashtable<Action, KeyStroke> customAccelerators;
	private AcceleratorTableModel tableModel = new AcceleratorTableModel();
	private JTable acceleratorTable;

	private JLabel errorLabel;
	
	private Color errorColor = Color.red; 

	private KeystrokeTableCellEditor keystrokeTableCellEditor;
	
	/**
	 * Action whose Custom cell is being edited, set by the cell editor; conflict checks use it so
	 * an action never clashes with itself, and removeCustomAction skips it.
	 */
	private Action currentActionRow;
	
	public AcceleratorsDialog(Frame owner, ActionList actions) {
		super(owner, Language.translate("Accelerators"));
		
		// Only actions whose isValid() is true become rows, and a table row index is an index into
		// this sorted vector.
		this.actions = VectorUtilities.collect(actions.getActions(), new Condition<Action>() {
			@Override
			public boolean test(Action object) {
				return object.isValid();
			}
		});

		this.actions = VectorUtilities.sort(this.actions, new ActionComparator());
		this.actionList = actions; 
		customAccelerators = new Hashtable<Action, KeyStroke>();
		// Seeds the staged map from each action's current custom accelerator so the Custom column
		// starts with the saved values.
		for (Action action : this.actions) {
			KeyStroke acc = action.getCustomAccelerator();
			if (acc != null) {
				customAccelerators.put(action, acc);
			}
		}
		buildMainPane();

		JPanel centerPanel = new JPanel(); 
		getMainPanel().setLayout(new BorderLayout());
		getMainPanel().add(centerPanel, BorderLayout.CENTER);
		centerPanel.setLayout(new BorderLayout());
		acceleratorTable = new JTable(tableModel);
		JScrollPane scrollPane = new JScrollPane(acceleratorTable);
		acceleratorTable.setPreferredScrollableViewportSize(new Dimension(600, 300));
		centerPanel.add(scrollPane, BorderLayout.CENTER);
		
		acceleratorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A click on a row starts editing that row's Custom cell; see MyMouseListener.
		acceleratorTable.addMouseListener(new MyMouseListener());
		acceleratorTable.getColumnModel().getColumn(0).setCellRenderer(new ActionTableCellRenderer());
		acceleratorTable.getColumnModel().getColumn(1).setCellRenderer(new KeystrokeTableCellRenderer());
		acceleratorTable.getColumnModel().getColumn(2).setCellRenderer(new KeystrokeTableCellRenderer());
		keystrokeTableCellEditor = new KeystrokeTableCellEditor();
		acceleratorTable.getColumnModel().getColumn(2).setCellEditor(keystrokeTableCellEditor); 
		// Row height matches the 39-pixel icon slot used by the name renderer.
		acceleratorTable.setRowHeight(ActionTableCellRenderer.iconWidth);
		acceleratorTable.getSelectionModel().addListSelectionListener(this);
		acceleratorTable.getColumnModel().getColumn(0).setPreferredWidth(250);
		TableQuickSearchPanel quickSearchPanel =new TableQuickSearchPanel(acceleratorTable);
		quickSearchPanel.setVisible(true);
		quickSearchPanel.setClosable(false);
		getMainPanel().add(quickSearchPanel, BorderLayout.SOUTH);
		
		errorLabel = new JLabel(""); 
		errorLabel.setAlignmentX(0.5f);
		centerPanel.add(errorLabel, BorderLayout.SOUTH);
		
		pack();
		valueChanged(null);
	}

  @Override
  protected boolean validateInput() throws Exception {
    // Closes any edit still open so the last accepted keystroke passes through setValueAt into the
    // staged map before the dialog accepts.
    this.keystrokeTableCellEditor.stopCellEditing();
    return true;
  }

  /**
   * Maps rows of the sorted actions vector to three columns: the Action itself for the name
   * renderer, its default accelerator, and its staged custom one.
   */
  private class AcceleratorTableModel extends AbstractTableModel {

		private static final int NAME_COLUMN = 0;
		private static final int DEFAULT_COLUMN = 1;
		private static final int CUSTOM_COLUMN = 2;

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public int getRowCount() {
			return actions.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			final Action action = actions.elementAt(rowIndex);
			if (columnIndex == NAME_COLUMN) {
				return action;
			} else if (columnIndex == DEFAULT_COLUMN) {
				return action.getDefaultAccelerator();
			} else if (columnIndex == CUSTOM_COLUMN) {
				// Null when the action has no staged custom shortcut.
				return customAccelerators.get(action);
			} else {
				throw new IllegalArgumentException("columnIndex");
			}
		}
		
		@Override
		public String getColumnName(int columnIndex) {
			if (columnIndex == NAME_COLUMN) {
				return Language.translate("Name");
			} else if (columnIndex == DEFAULT_COLUMN) {
				return Language.translate("Default");
			} else if (columnIndex == CUSTOM_COLUMN) {
				return Language.translate("Custom");
			} else {
				throw new IllegalArgumentException("columnIndex");
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == CUSTOM_COLUMN;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// Receives the editor's keystroke when editing stops. Null clears the staged entry and
			// the error label; otherwise any existing binding of the same key is removed first,
			// then the keystroke is staged for the row.
			Action action = actions.elementAt(rowIndex);
			KeyStroke keystroke = (KeyStroke)value;
			if (action == null) {
				return;
			}
			if (columnIndex == CUSTOM_COLUMN) {
				if (keystroke == null) {
					customAccelerators.remove(action);
					reportError(null);
				} else {
					// The editor captures key-release strokes, so lookups use the pressed form
					// with the same code and modifiers; for example, a captured release of ctrl S
					// is looked up as pressed ctrl S.
					final KeyStroke keystrokePressed = KeyStroke.getKeyStroke(keystroke.getKeyCode(), keystroke.getModifiers(), false);
					Action alreadyBoundAction = actionList.getDefaultAccelerators().get(keystrokePressed);
					if (alreadyBoundAction == null) {
						alreadyBoundAction = actionList.getCustomAccelerators().get(keystrokePressed);
					}
					if (alreadyBoundAction != null) {
						// A default binding is handled first: it is cleared on every action
						// holding it and dropped from the list's default map; otherwise the other
						// action's custom accelerator is cleared and dropped from the list's
						// custom map.
						if (actionList.getDefaultAccelerators().get(keystrokePressed) != null) {
							removeDefaultAction(keystrokePressed);
							actionList.getDefaultAccelerators().remove(keystrokePressed);
						} else if (actionList.getCustomAccelerators().get(keystrokePressed) != null) {
							// Passes the captured keystroke; removeCustomAction compares code,
							// modifiers and key char, not the release flag.
							removeCustomAction(keystroke);
							actionList.getCustomAccelerators().remove(keystrokePressed);
						}
					}
					customAccelerators.put(action, keystroke);
				}
			} else {
				throw new IllegalArgumentException("columnIndex");
			}
		}
	}
	
	/**
	 * Shows the action's long name with its icon, padding the left side so text lines up across
	 * rows.
	 */
	public static class ActionTableCellRenderer extends DefaultTableCellRenderer {
		
    public static final int iconWidth = 39;

    @Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			final Action action = (Action) value;
			String displayedString = action.getLongName(); 
			JComponent comp = (JComponent)super.getTableCellRendererComponent(table, displayedString, isSelected, hasFocus, row, column);
			Icon icon = null; 
			if (comp instanceof JLabel) {
				final JLabel label = (JLabel)comp;
				final Action action1 = (Action) value;
				icon = action1.getIcon();
				label.setIcon(icon);
			}
			if (icon != null) {
				int width = icon.getIconWidth();
				// Pads to a 39-pixel slot: a 16-pixel icon gets a 23-pixel left border, and an
				// icon wider than 39 gets none.
				comp.setBorder(new javax.swing.border.EmptyBorder(0, Math.max(0, iconWidth - width), 0, 0));
			} else {
				comp.setBorder(new javax.swing.border.EmptyBorder(0, 43, 0, 0));
			}
			comp.setMinimumSize(new Dimension(32, 0));
			return comp;
		}
	}

	public static class KeystrokeTableCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			final KeyStroke keystroke = (KeyStroke) value;
			// The value is null for an empty custom cell.
			String displayedString = LorratecKeyStroke.toString(keystroke);
			return super.getTableCellRendererComponent(table, displayedString, isSelected, hasFocus, row, column);
		}
	}
	
	/**
	 * One shared AcceleratorInputField serves every edited cell; the committed value is the
	 * keystroke the field last accepted.
	 */
	public class KeystrokeTableCellEditor extends LorratecAbstractCellEditor implements TableCellEditor {
		AcceleratorInputField editor = new AcceleratorInputField();
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			final KeyStroke keystroke= (KeyStroke)value;
			// Records which action is being edited, read from the Name column of that row.
			currentActionRow = (Action) table.getValueAt(row, 0);
			editor.setKeyStroke(keystroke);
			
			// Focus is requested on a later event-queue pass, after the table has placed the
			// editor, so the next keys reach the field's listener.
			SwingUtilities.invokeLater(new Runnable(){
			
				public void run(){
					editor.textField.requestFocus();
				}
			});
			
			return editor;
		}
		
		/** Get Cell's editor Value
		 *  @return the cell editor value
		 */
		@Override
		public Object getCellEditorValue(){
			return editor.getKeyStroke();
		}
		
	}

	/**
	 * Demo entry that opens the dialog with no owner and a newly created ActionList.
	 */
	public static void main(String[] args) {
		
		final ActionList actions= new ActionList();
		final AcceleratorsDialog dlg = new AcceleratorsDialog(null, actions);
		dlg.setVisible(true);
	}

	public void valueChanged(javax.swing.event.ListSelectionEvent e) {
	}
	
	private class MyMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(final MouseEvent e) {
			// Deferred so the selection already reflects the click; a row already being edited is
			// left alone so its editor is not restarted.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					final int[] selRows = acceleratorTable.getSelectedRows();
					if (selRows.length == 1) {
						int selected = selRows[0];
						if (selected != acceleratorTable.getEditingRow()) {
							acceleratorTable.editCellAt(selected, 2, e);
							acceleratorTable.repaint();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Editor panel with a text field that captures a key combination and a button that clears it
	 * through setKeyStroke(null).
	 */
	public class AcceleratorInputField extends JPanel {
		private KeyStroke keystroke; 
		private JTextField textField;
		private JButton deleteButton;
		private Color normalColor;
		
		public AcceleratorInputField() {
			setLayout(new BorderLayout());
			textField = new JTextField(20);
			textField.addKeyListener(new MyKeyListener());
			normalColor = textField.getBackground(); 
			add(textField, BorderLayout.CENTER);
			deleteButton = new JButton(ImageIconManager.getInstance().retrieveIconFromName("delete.gif"));
			deleteButton.addActionListener(new ActionListener() {
			  public void actionPerformed(ActionEvent e){
			    setKeyStroke(null);
			    textField.requestFocus();
				}
			});
			
			add(deleteButton, BorderLayout.EAST);
		}

		/**
		 * Builds the shortcut on key release so the modifiers still held are included; releases of
		 * Alt, Shift, Ctrl or AltGr alone are ignored, and every key event is consumed so nothing
		 * is typed into the field directly.
		 */
		public class MyKeyListener extends KeyAdapter {

			@Override
			public void keyReleased(KeyEvent evt) {
				final KeyStroke myKystroke = KeyStroke.getKeyStrokeForEvent(evt);
				if (myKystroke.getKeyCode() != KeyEvent.VK_ALT && myKystroke.getKeyCode() != KeyEvent.VK_SHIFT
						&& myKystroke.getKeyCode() != KeyEvent.VK_CONTROL && myKystroke.getKeyCode() != KeyEvent.VK_ALT_GRAPH) {
					setKeyStroke(myKystroke);
				}
				evt.consume();
			}
			
			@Override
			public void keyTyped(KeyEvent evt) {
				evt.consume();
			}

			@Override
			public void keyPressed(KeyEvent evt) {
				evt.consume();
			}
		}
		
		public KeyStroke getKeyStroke() {
			return keystroke; 
		}
		
		/**
		 * Returns the staged action whose custom key matches code, modifiers and key char,
		 * ignoring the release flag, or null; keyStroke must not be null.
		 */
		public Action getCustomAction(KeyStroke keyStroke) {
			for (Action action:customAccelerators.keySet()) {
				KeyStroke currentKeyStroke = customAccelerators.get(action);
				if (keyStroke.getKeyCode() == currentKeyStroke.getKeyCode() 
						&&  keyStroke.getModifiers() == currentKeyStroke.getModifiers()
						&& keyStroke.getKeyChar() == currentKeyStroke.getKeyChar())
					return action;
			}
			return null;
		}
		
		/**
		 * Checks a candidate shortcut and shows it in the field. Null clears the stored keystroke
		 * and the label. A candidate whose text form does not parse back to the same KeyStroke, or
		 * which the list forbids, is an error: the field turns red and the stored keystroke stays
		 * unchanged. If another action holds it, the user is asked whether to take it over.
		 */
		public void setKeyStroke(KeyStroke keystroke) {
			boolean isError = false;
			boolean isWarning = false;
			if(keystroke!=null){
			  final KeyStroke keystrokePressed = KeyStroke.getKeyStroke(keystroke.getKeyCode(), keystroke.getModifiers(), false);
			  Action alreadyBoundAction = actionList.getDefaultAccelerators().get(keystrokePressed);
			  
			  // Falls back to the staged map when the key has no default owner, or when that
			  // owner's default accelerator has already been cleared.
			  if (alreadyBoundAction==null ||alreadyBoundAction.getDefaultAccelerator()==null) {
			    alreadyBoundAction = getCustomAction(keystrokePressed);
			  }
			  
        String string = LorratecKeyStroke.toString(keystrokePressed);
        // Reference comparison: parsing the text form must yield the very same KeyStroke instance,
        // otherwise the candidate counts as an error.
        if (LorratecKeyStroke.getKeyStroke(string )!=keystrokePressed) {
          isError = true; 
        }
        
        if (!isError && !actionList.isKeyboardShortcutAllowed(keystroke)) {
          isError = true; 
        }
  
				// Asks only about a different action and only when no error was found.
				if (alreadyBoundAction != null && currentActionRow != null && currentActionRow != alreadyBoundAction && !isError) {
				  AcceleratorsOverrideDialog overrideDialog = new AcceleratorsOverrideDialog((JFrame)getOwner(), Language.translate("Override parameter"), 
				      StringUtilities.formatMessage(Language.translate("{0} is already assigned to ''{1}''"), 
				          new Object [] {LorratecKeyStroke.toString(keystroke), alreadyBoundAction.getLongName()}));
				  overrideDialog.setVisible(true);
					// Accepting clears the other owner, its default if the key is in the default
					// map and otherwise its staged custom entry. Declining still stores the
					// candidate but leaves a warning and a red background.
					if (overrideDialog.isOkResult()) {
						if (actionList.getDefaultAccelerators().get(keystrokePressed) != null) {
							removeDefaultAction(keystrokePressed);
							actionList.getDefaultAccelerators().remove(keystrokePressed);
						} else {
							removeCustomAction(keystroke);
							customAccelerators.remove(alreadyBoundAction);
						}
					} else {
					  reportError(Language.translate("Warning")+" - "+StringUtilities.formatMessage(Language.translate("{0} is already assigned to ''{1}''"), 
		            new Object [] {LorratecKeyStroke.toString(keystroke), alreadyBoundAction.getLongName()}));
						isWarning = true;
					}
					this.keystroke = keystroke;
					textField.setBackground(normalColor);
				}

			}
			
			if (!isError && !isWarning) {
			  reportError(null);
			}

			if (isError || isWarning) {
				textField.setBackground(errorColor);
				// The generic message is written only when the label is empty, so a warning set
				// just above stays visible.
				if (StringUtils.isEmpty(errorLabel.getText())) {
				  reportError(Language.translate("Error")+" - "+Language.translate("It is not allowed to create this shortcut"));
				}
			} else {
				this.keystroke = keystroke;
				textField.setBackground(normalColor);
			}

			try {
				// The field always shows the candidate's text, even when it was rejected, while
				// getKeyStroke returns the last accepted one.
				textField.getDocument().remove(0, textField.getDocument().getLength());
				if (keystroke != null) {
					textField.getDocument().insertString(0, LorratecKeyStroke.toString(keystroke), null);
				}
			} catch (BadLocationException e) {
				LOGGER.error(e.getMessage(),e);
			}
		}
	}
	
	/**
	 * Null empties the shared label; any other text is shown in the error color.
	 */
	private void reportError(String error) {
		if (error == null) {
			errorLabel.setText("");
		} else {
			errorLabel.setForeground(errorColor);
			errorLabel.setText(error);
		}
	}
	
	/**
	 * Clears the default accelerator of every action whose default equals the pressed-form
	 * keystroke exactly.
	 */
	private void removeDefaultAction(KeyStroke keyStroke) {
		for (Action action:actions) {
			if (keyStroke.equals(action.getDefaultAccelerator())) {
				action.setDefaultAccelerator(null);
			}
		}
	}
	
	/**
	 * Clears custom accelerators set on the actions themselves, not the staged map, when code,
	 * modifiers and key char match, skipping the action being edited.
	 */
	private void removeCustomAction(KeyStroke keyStroke) {
		for (Action action:actions) {
			if (action.getCustomAccelerator() != null
					&& keyStroke.getKeyChar() == action.getCustomAccelerator().getKeyChar() 
					&& keyStroke.getKeyCode() == action.getCustomAccelerator().getKeyCode()
					&& keyStroke.getModifiers() == action.getCustomAccelerator().getModifiers()
					&& action != currentActionRow) {
				action.setCustomAccelerator(null);
			}
		}
	}

	/**
	 * Returns the staged map itself, not a copy, so it reflects every edit made in the table.
	 */
	public Hashtable<Action, KeyStroke> getCustomAccelerators() {
		return customAccelerators;
	}
	
  public static class ActionComparator implements Comparator<Action> {
    @Override
    public int compare(Action object1, Action object2) {
      // String.compareTo makes the row order case-sensitive.
      return object1.getLongName().compareTo(object2.getLongName());
    }
  }
}
