/*
 * Shows the application's properties as a read-only table under the "Lorratec" path and offers a
 * right-click menu to open a property's source file or change its value. PropertiesTableModel
 * fetches each cell from thisLorratecApplication when asked and caches only the sorted list of
 * property names. An event listener on the properties clears that cache whenever they change.
 * buildPopup maps the selected row back to a property through the same model. It then picks which
 * ModifyValueAction variant to offer from the property's source, whether that source is the static
 * config file, and dev mode. The actions show dialogs and write the result back through
 * thisLorratecApplication.
 */
package lorratec.generic.onlineinfo.items;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import lorratec.entity.BasicEntity;
import lorratec.generic.LorratecProperty;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileActions;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecInputDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class LorratecPropertiesInfoGroup implements IOnlineInfo, IOnlineInfoPopupListener {

	/**
	 * Row order is the sorted name list; every other column is looked up again by name on each
	 * getValueAt call, so values are never stale, only the row set is cached.
	 */
	public static class PropertiesTableModel extends AbstractTableModel {
		
		private String[] columns;

		private List<String> sortedKeys = null;
		
		public PropertiesTableModel() {
			// The column set is fixed when the model is built, and getValueAt's case 5 is
			// reachable only when the sixth "synchro" column exists.
			if (BasicEntity.isASynchronizableEntity()) {
				columns = new String[] {"Name","value","Type","source","comment","synchro"};
			} else {
				columns = new String[] {"Name","value","Type","source","comment"};
			}
			LorratecProperties properties = thisLorratecApplication.getProperties();
			// Any event from the properties object drops the cached names and fires a full data
			// change, so the table recounts its rows after a property is added or removed.
			properties.addEventListener(new IEventListener() {
				@Override
				public void eventReceived(Event event) {
					// Clearing before firing matters, because listeners of the table call
					// getRowCount during the refresh and must see a list rebuilt from the current
					// names.
					sortedKeys = null;
					fireTableDataChanged();
				}
			});
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public int getRowCount() {
			return getSortedKeys().size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// A row index past the cached list's size throws IndexOutOfBoundsException.
			String key = getSortedKeys().get(rowIndex);
			switch (columnIndex) {
			case 0: {
				return key;
			}
			case 1: {
				return thisLorratecApplication.getProperties(key);
			}
			case 2: {
				return thisLorratecApplication.getPropertyType(key);
			}
			case 3: {
				// A File source shows as its path, any other object as its toString, and a null
				// source as an empty cell.
				Object source = thisLorratecApplication.getProperties().getPropertySource(key);
				String sourceDescription;
				if (source==null) {
					sourceDescription = null;
				} else if (source instanceof File) {
					sourceDescription = ((File)source).getPath();
				} else {
					sourceDescription = source.toString();
				}
				return sourceDescription;
			}
			case 4: {
				return thisLorratecApplication.getPropertyComment(key);
			}
			case 5: {
				if (thisLorratecApplication.getPropertyIsSynchronized(key))
					return "yes";
				else
					return "no";
			}
			default:
				return "Error";
			}
		}

		private List<String> getSortedKeys() {
			if (sortedKeys==null) {
				final LorratecProperties props = thisLorratecApplication.getProperties();
				final Set<String> keys = props.getAllPropertyNames();
				// The name set is copied into a new list before sorting, so the cache does not
				// share the set held by the properties object.
				sortedKeys = VectorUtilities.sort(new ArrayList<>(keys), new VectorUtilities.StringComparator());
			}
			return sortedKeys;
		}

		public String getColumnName(int column) {
			return columns[column];
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		/**
		 * Uses the same sorted list as the table rows, so a row index from the view maps to the
		 * same property, or to null if the properties object has none by that name.
		 */
		public LorratecProperty getProperty(int row) {
			String propertyName = getSortedKeys().get(row);
			return thisLorratecApplication.getProperties().getPropertyObject(propertyName);
		}
	}
	
	/**
	 * Edits one property's value; the file constructor targets a config file, the other changes
	 * the value in memory only.
	 */
	public static class ModifyValueAction extends AbstractAction {

		private final File file;
		private String propertyName;
		private final Frame parentFrame;
		private final String propertyComment;
		
		public ModifyValueAction(File file, String propertyName, String propertyComment, Frame parentFrame) {
			super(isDynamic(propertyName) ? Language.translate("Modify value immediately") :Language.translate("Modify value"));
			this.file = file;
			this.propertyName = propertyName;
			this.propertyComment = propertyComment;
			this.parentFrame = parentFrame;
			
			// A missing file disables the action here, but buildPopup may set it enabled again
			// afterwards.
			if (!file.exists()) setEnabled(false);
		}

		public ModifyValueAction(String propertyName, String propertyComment, Frame parentFrame) {
			super(Language.translate("Modify value in memory only"));
			this.file = null;
			this.propertyName = propertyName;
			this.propertyComment = propertyComment;
			this.parentFrame = parentFrame;
			
			// The memory-only variant is usable only for dynamic properties.
			setEnabled(isDynamic(propertyName));
		}

		private static boolean isDynamic(String propertyName) {
			return thisLorratecApplication.isDynamicProperty(propertyName);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Dynamic properties get an extra line saying no restart is needed; the property's
			// comment always ends the message.
			String msgString = Language.translateMessage("Modification of ''{0}''", this.propertyName)+
											(isDynamic(propertyName) ? "\n("+Language.translate("restart is not required")+")" :"")+
											"\n"+this.propertyComment;
			LorratecInputDialog inputDialog = new LorratecInputDialog(Language.translate("Value modification"),
											 msgString,
											 this.parentFrame,
											 thisLorratecApplication.getProperties(propertyName),
											 true);
			inputDialog.setButtons(Language.translate("Save"),Language.translate("Cancel"));
			inputDialog.setForced(true);
			inputDialog.setVisible(true);
			int buttonClicked = inputDialog.getResult();
			// 0 is the first button, "Save"; Cancel or any other result leaves the property
			// unchanged.
			if (buttonClicked == 0) {
				String inputText = inputDialog.getInputText();
				try {
					// Dynamic properties are changed and saved without a further prompt. Others
					// need a confirmation and are written to the file, taking effect only after a
					// restart. The memory-only variant is enabled only for dynamic properties, so
					// it takes the first branch.
					if (isDynamic(this.propertyName))
						thisLorratecApplication.changePropertyAndSave(this.propertyName,inputText);
					else {
						if (LorratecDialog.okCancelDialog("Save property", "Save '"+propertyName+"="+inputText+"'\n in file :"+file.getPath()+"?\n\nThe new value will be taken into account AFTER APPLICATION RESTART!",this.parentFrame,LorratecDialog.ICON_QUESTION))
							thisLorratecApplication.saveThisParameter(file.getPath(), propertyName, inputText, null);
					}
					// With no file the message names "memory" as the destination.
					System_Out_Display.addSaveMsg(propertyName+" = "+inputText+" saved in "+(file != null ? file.getPath() : "memory"));
				} catch (IOException e1) {
					String errorMessage = "Error while saving property "+propertyName+" in "+(file != null ? file.getPath() : "memory")+":" + e1.getMessage();
					System_Out_Display.addSaveError(e1,errorMessage);
					LorratecDialog.errorDialog(this.parentFrame, "Saving error", errorMessage);
				}
			}
		}
	}
	
	/**
	 * Flips whether a property is synchronized; enabled only for properties of type ENTITY.
	 */
	public static class ModifySyncAction extends AbstractAction {

		private String propertyName;
		private final Frame parentFrame;
		
		public ModifySyncAction(String propertyName, Frame parentFrame) {
			super(Language.translate("Synchronize On/Off"));
			this.propertyName = propertyName;
			this.parentFrame = parentFrame;
			
			if (thisLorratecApplication.getPropertyType(propertyName) != thisLorratecApplication.PropertyType.ENTITY) setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// The current flag is read and its opposite requested. The save and the restart
				// notice happen only when setPropertyIsSynchronized returns true.
				if (thisLorratecApplication.getPropertyIsSynchronized(propertyName)) {
					if (thisLorratecApplication.setPropertyIsSynchronized(propertyName, false)) {
						thisLorratecApplication.saveThisParameter(propertyName);
						LorratecDialog.dialog("Restart needed", "The new value will be taken into account after application restart!", "Ok", null, parentFrame, LorratecDialog.ICON_INFORMATION);
					}
				} else {
					if (thisLorratecApplication.setPropertyIsSynchronized(propertyName, true)) {
						thisLorratecApplication.saveThisParameter(propertyName);
						LorratecDialog.dialog("Restart needed", "The new value will be taken into account after application restart!", "Ok", null, parentFrame, LorratecDialog.ICON_INFORMATION);
					}
				}
			} catch (IOException e1) {
				String errorMessage = "Error while saving property "+propertyName+" : " + e1.getMessage();
				System_Out_Display.addSaveError(e1,errorMessage);
				LorratecDialog.errorDialog(this.parentFrame, "Saving error", errorMessage);
			}
		}
	}
	
	/**
	 * One model per group; getTableModel hands out this same instance every time, so its listener
	 * keeps it current.
	 */
	private AbstractTableModel model = new PropertiesTableModel();

	@Override
	public Vector getPath() {
		Vector path = new Vector();
		path.addElement("Lorratec");
		return path;
	}

	@Override
	public String getName() {
		return "Properties";
	}

	@Override
	public TableModel getTableModel() {
		return model;
	}

	@Override
	public int[] getColumnWidth() {
		return null;
	}

	@Override
	public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
		JPopupMenu popupMenu = new JPopupMenu();
		
		// Entries are built only when exactly one row is selected; otherwise the menu is returned
		// empty.
		if (selectedRows.length==1) {
			// The cast assumes the model passed in is the PropertiesTableModel from getTableModel.
			LorratecProperty property = ((PropertiesTableModel)model).getProperty(selectedRows[0]);
			if (property == null) return popupMenu;
			Object source = property.getSource();
			String propertyName = (String)model.getValueAt(selectedRows[0], 0);
			String comment = thisLorratecApplication.getPropertyComment(propertyName);
			// File-backed properties get open-file and open-folder entries only if the file
			// exists. They get a modify entry whenever the path is non-empty.
			if (source instanceof File) {
				File file = (File)source;
				String fileName = file.getPath(); 
				if (fileName!=null && !fileName.isEmpty()) {
					if (file.exists()) {
						popupMenu.add(new JMenuItem(new FileActions.OpenFileAction(file)));
						popupMenu.add(new JMenuItem(new FileActions.OpenContainingFolderAction(file)));
					}
					AbstractAction modifyAction = new ModifyValueAction(file, propertyName, comment, parentFrame);
					// Properties from "static.lorratec.cfg" are never written to the file. In dev
					// mode they can be changed in memory only if they are dynamic, and otherwise
					// the action is disabled.
					boolean isFromStaticLorratecConfig = fileName.contains("static.lorratec.cfg");
					// For any other file the action is forced enabled, which overrides the
					// constructor's disabling for a missing file.
					if (!isFromStaticLorratecConfig)
						modifyAction.setEnabled(true);
					else if (thisLorratecApplication.isDevModeEnabled()) {
						modifyAction = new ModifyValueAction(propertyName, comment, parentFrame);
						modifyAction.setEnabled(thisLorratecApplication.isDynamicProperty(propertyName));
					} else {
						modifyAction.setEnabled(false);
					}
					popupMenu.add(new JMenuItem(modifyAction));
					// The synchronize toggle is offered only for file-backed properties.
					if (BasicEntity.isASynchronizableEntity()) {
						popupMenu.add(new JMenuItem(new ModifySyncAction(propertyName, parentFrame)));
					}
				}
			} else if (thisLorratecApplication.isDevModeEnabled()) {
				AbstractAction modifyAction = new ModifyValueAction(propertyName, comment, parentFrame);
				modifyAction.setEnabled(thisLorratecApplication.isDynamicProperty(propertyName));
				popupMenu.add(new JMenuItem(modifyAction));
			}
		}
		
		return popupMenu;
	}
	
}
