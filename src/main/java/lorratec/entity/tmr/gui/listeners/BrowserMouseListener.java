/*
 * Mouse handling for the browser's tables, driven through one shared BorneGUI that supplies the
 * tables, models and named actions. A left double-click drills down: patient details or patients
 * lead to exams, exams lead to series or a hanging-protocol open, exam details queue a document
 * load, and series open the document. A press or release that is a popup trigger builds a context
 * menu. That menu holds document actions for the current selection, a Copy submenu, document info
 * entries, cell-specific items and search presets. The class is also the clipboard owner handed to
 * the copy-cell action.
 */
package lorratec.entity.tmr.gui.listeners;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import lorratec.awt.CopyCellAction;
import lorratec.awt.CopyPidListAction;
import lorratec.awt.CopyTableAction;
import lorratec.awt.CopyTableSelectionAction;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.db.DocMM;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserTableActionListComponent;
import lorratec.entity.tmr.IComplexCellInfo;
import lorratec.entity.tmr.MultipleActionsCellManager;
import lorratec.entity.tmr.MultiplePatientIdsCell;
import lorratec.entity.tmr.TableModelExams;
import lorratec.entity.tmr.TableModelPatients;
import lorratec.entity.tmr.TableModelSeries;
import lorratec.entity.tmr.actions.ImportFilesActions;
import lorratec.entity.tmr.actions.community.CommunityReconcileAction;
import lorratec.entity.tmr.commands.LoadCodedCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.mobile.MobileDeviceManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.Capabilities;
import lorratec.generic.SearchPreset;
import lorratec.generic.SearchPresetManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

public class BrowserMouseListener extends MouseAdapter implements ClipboardOwner
{
	/**
	 * Every handler reads and drives this GUI, so the listener only works for the BorneGUI that
	 * owns the tables it is registered on.
	 */
	private final BorneGUI borneGUI;

	public BrowserMouseListener(BorneGUI borneGUI)
	{
		this.borneGUI = borneGUI;
	}

	/**
	 * Swing reports the popup trigger on press on some platforms and on release on others, so both
	 * handlers forward to the same check.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		if (e.getSource() instanceof JTable)
		{
			onPopupTrigger(e, (JTable) e.getSource());
		}

	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.getSource() instanceof JTable)
		{
			onPopupTrigger(e, (JTable) e.getSource());
		}
	}

	/**
	 * Branches are chosen by the identity of the source table, and each one ignores everything
	 * except a left-button double-click.
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (e.getSource() == borneGUI.getPatientsDetailsTable())
		{
			if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
				return;

			borneGUI.doViewExams();

			// getMinSelectionIndex gives the lowest selected detail row, or -1 when nothing is
			// selected. That row's exam is then located in the exams model, and its row is
			// selected before the view moves on to series.
			int selectedRow = borneGUI.getPatientsDetailsTable().getSelectionModel().getMinSelectionIndex();
			BrowserExam exam = borneGUI.getPatientsDetailsTableModel().getExam(selectedRow);
			int examRow = borneGUI.getExamsTableModel().getRow(exam);
			borneGUI.getExamsTableSelectionModel().setSelectionInterval(examRow, examRow);
			borneGUI.doViewSeries();
		}
		else if (e.getSource() == borneGUI.getPatientsTable()) // patients table
		{
			if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
				return;

			TableColumnModel columnModel = borneGUI.getPatientsTable().getColumnModel();
			int column = columnModel.getColumnIndexAtX(e.getX());
			// The row comes from dividing the click's y by the row height, so y 95 with height 20
			// gives row 4.
			int row = e.getY() / borneGUI.getPatientsTable().getRowHeight();

			// doubleClickOnTable may consume the event. The view switches to exams only if it was
			// not consumed and the clicked cell is not an action-list component, so a double-click
			// on an action cell does not also navigate.
			borneGUI.doubleClickOnTable(e, borneGUI.getPatientsTable());

			if (!e.isConsumed() && !(borneGUI.getPatientsTable().getValueAt(row, column) instanceof BrowserTableActionListComponent))
				borneGUI.doViewExams();

			// This runs whether or not the view switched.
			borneGUI.getExamsTableModel().selectDummyAll();
		}
		else if (e.getSource() == borneGUI.getExamsDetailsTable())
		{
			if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
				return;

			int selectedRow = borneGUI.getExamsDetailsTable().getSelectionModel().getMinSelectionIndex();
			String elId = borneGUI.getExamsDetailsTableModel().getElId(selectedRow);
			// The detail row's element id is resolved to a document. If one is found, a load
			// command is queued at normal priority and that document's last element id is recorded
			// as the last loaded document.
			DocMM doc = borneGUI.getDocMMfromElId(elId);
			if (doc != null)
			{
				borneGUI.getDmm().setCommand(new LoadCodedCommand(doc, borneGUI), CommandPriority.PRIORITY_NORMAL);
				borneGUI.setLastLoadedDocumentId(doc.getLastElement().getId());
			}

		}
		else if (e.getSource() == borneGUI.getExamsTable())
		{
			if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
				return;

			TableColumnModel columnModel = borneGUI.getExamsTable().getColumnModel();
			// The hanging-protocol open applies only when the property browser.study.doubleClickHP
			// is true (default false) and the clicked column is not the multiple-actions column.
			// Consuming the event then stops the doViewSeries call below.
			if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && thisLorratecApplication.getBooleanProperty("browser.study.doubleClickHP", false)
					&& !MultipleActionsCellManager.COLUMN_NAME.equals(columnModel.getColumn(columnModel.getColumnIndexAtX(e.getX())).getHeaderValue().toString()))
			{
				borneGUI.openWithHangingProtocol();
				e.consume();
			}
			borneGUI.doubleClickOnTable(e, borneGUI.getExamsTable());

			int column = columnModel.getColumnIndexAtX(e.getX());
			int row = e.getY() / borneGUI.getExamsTable().getRowHeight();

			if (!e.isConsumed() && !(borneGUI.getExamsTable().getValueAt(row, column) instanceof BrowserTableActionListComponent))
				borneGUI.doViewSeries();
		}
		else if (e.getSource() == borneGUI.getSeriesTable())
		{
			if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
				return;

			TableColumnModel columnModel = borneGUI.getSeriesTable().getColumnModel();
			int column = columnModel.getColumnIndexAtX(e.getX());
			int row = e.getY() / borneGUI.getSeriesTable().getRowHeight();

			borneGUI.doubleClickOnTable(e, borneGUI.getSeriesTable());

			// The document comes from the first selected series row, not from the row under the
			// pointer. It is opened as a one-element list after that list is set as the viewer
			// opening order.
			int selectedRow = borneGUI.getSeriesTable().getSelectionModel().getMinSelectionIndex();
			DocMM doc = borneGUI.getSeriesTableModel().getBrowserObjectAt(selectedRow).getDoc();
			if (doc != null && !e.isConsumed() && !(borneGUI.getSeriesTable().getValueAt(row, column) instanceof BrowserTableActionListComponent))
			{
				List<DocMM> docList = VectorUtilities.newVector(doc);
				ViewerManager.setOpeningOrder(docList);
				borneGUI.doDocumentOpen(docList, true, null);
			}
		}

	}

	/**
	 * rowAtPoint and columnAtPoint return -1 outside the table's cells, and the overload below
	 * then shows nothing.
	 */
	private void onPopupTrigger(MouseEvent e, JTable table)
	{
		if (e.isPopupTrigger())
		{
			int row = table.rowAtPoint(e.getPoint());
			int col = table.columnAtPoint(e.getPoint());
			onPopupTrigger(table, table.getModel(), table.getSelectionModel(), row, col, e);
		}
	}

	/**
	 * Right-clicking an unselected row replaces the selection with that row, while a row that is
	 * already selected keeps the whole multi-row selection. This way the menu's actions apply to
	 * what the user pointed at.
	 */
	private void onPopupTrigger(JTable table, TableModel model, ListSelectionModel selectionModel, int row, int col, MouseEvent e)
	{
		if (row >= 0 && col >= 0)
		{
			if (!selectionModel.isSelectedIndex(row))
			{
				selectionModel.setSelectionInterval(row, row);
			}

			// Create popup menu
			final JPopupMenu popup = new JPopupMenu();

			// Hanging-protocol items appear only when at least one preset exists. The two compare
			// triggers are left out when tmr.isTmrGP() is true.
			if (HangingProtocolManager.getInstance().getNumberOfPreset() > 0)
			{
				borneGUI.addActionMenuItem(popup, "hangingprotocol");
				// add non default hanging protocol menu items
				borneGUI.addActionMenuItem(popup, "open_with_specific_hanging_protocol");

				if (!tmr.isTmrGP()) // not GP
				{
					borneGUI.addActionMenuItem(popup, "ZeroClickCompareTrigger");
					borneGUI.addActionMenuItem(popup, "OneClickCompareTrigger");
				}
				popup.addSeparator();
			}

			// Measure-tracker entries and their separator are added only when the utility returns
			// a non-empty list.
			List<Action> mtActions = MeasureTrackerClientUtilities.getBrowserContextMenuActions(borneGUI);
			if (mtActions != null && !mtActions.isEmpty())
			{
				// action specific
				for (Action act : mtActions)
				{
					borneGUI.addActionMenuItem(popup, "LoadMeasureTrackerFromBrowserGroup");
				}
				// separator
				popup.addSeparator();
			}

			// Document actions are offered only when some documents are selected. The two MPR
			// entries are added only when their action exists and is enabled.
			List selection = borneGUI.getSelectedDocMMs();
			if (selection != null && !selection.isEmpty())
			{
				borneGUI.addActionMenuItem(popup, "open");
				Action openMprDefault = borneGUI.getActions().getAction("openMprDefault");
				if (openMprDefault != null && openMprDefault.isActionEnabled())
					borneGUI.addActionMenuItem(popup, "openMprDefault");
				borneGUI.addActionMenuItem(popup, "open2D");

				borneGUI.addActionMenuItem(popup, "DicomInfo");
				borneGUI.addActionMenuItem(popup, "RtAnalysis");
				Action openMprMenu = borneGUI.getActions().getAction("openMprMenu");
				if (openMprMenu != null && openMprMenu.isActionEnabled())
					borneGUI.addActionMenuItem(popup, "openMprMenu");

				borneGUI.addActionMenuItem(popup, "join");
				borneGUI.addActionMenuItem(popup, "compare");
				borneGUI.addActionMenuItem(popup, "preview");
				borneGUI.addActionMenuItem(popup, "addtopreviewer");
				if (Capabilities.isMammo())
				{
					final Action addIndexnameManually = borneGUI.getActions().getAction("addIndexnameManually");
					final Action addMammoClassificationManually = borneGUI.getActions().getAction("addMammoClassificationManually");

					// At most one separator precedes the two manual mammography items. If only the
					// classification is valid, the menu shows a separator and then the
					// classification; if both are valid, it shows a separator, the index name and
					// then the classification.
					boolean separatorNeeded = true;

					if (addIndexnameManually != null && addIndexnameManually.isValid())
					{
						popup.addSeparator();
						borneGUI.addActionMenuItem(popup, "addIndexnameManually");
						separatorNeeded = false;
					}

					if (addMammoClassificationManually != null && addMammoClassificationManually.isValid())
					{
						if (separatorNeeded)
							popup.addSeparator();

						borneGUI.addActionMenuItem(popup, "addMammoClassificationManually");
					}

				}
				// The separator before the community reconcile entry depends on tmr.isTmrHE(), and
				// the one after it depends on the static communityInboxSearchDone flag.
				if (tmr.isTmrHE())
					popup.addSeparator();
				borneGUI.addActionMenuItem(popup, "communityReconcileAction");
				if (CommunityReconcileAction.communityInboxSearchDone)
					popup.addSeparator();
				borneGUI.addActionMenuItem(popup, "DicomSend");

				borneGUI.addActionMenuItem(popup, "AddLabel");
				borneGUI.addActionMenuItem(popup, "RemoveLabel");

				borneGUI.addActionMenuItem(popup, "showMessagesWindow");
				borneGUI.addActionMenuItem(popup, "showNotesWindow");
				List<BrowserElement> elements = borneGUI.getSelectedBrowserElements();

				// Importing files is offered unless the patients table is the selected table with
				// its dummy all-row selected, and only when at least one browser element is
				// selected.
				if ((borneGUI.getSelectedBrowserTable() != borneGUI.getPatientsTable()) || !borneGUI.isDummyAllSelected())
				{
					if (!elements.isEmpty())
					{
						ActionList.addActionMenuItem(popup, new ImportFilesActions(borneGUI, true));
					}
				}

				// Save is added only when VectorUtilities.all accepts the selected elements under
				// the test that each element's document is a mobile one.
				if (VectorUtilities.all(elements, new Condition<BrowserElement>()
				{
					@Override
					public boolean test(BrowserElement object)
					{
						return MobileDeviceManager.getInstance().isDocumentMobile(object.getElement());
					}
				}))
				{
					borneGUI.addActionMenuItem(popup, "save");
				}

				borneGUI.addActionMenuItem(popup, "openDoseInformation");

			}
			JMenu copyMenu = new JMenu(Language.translate("Copy"));

			// The copied cell text prefers the tooltip and strips tags when it contains "html" in
			// any letter case. Otherwise it falls back to the cell value's string form. A
			// MultiplePatientIdsCell in the model overrides both with its own cell text.
			String toolTipText = table.getToolTipText(e);
			String value = null;
			if (toolTipText != null)
			{
				if (toolTipText.toLowerCase().contains("html"))
				{
					value = removeHtmlTags(toolTipText);
				}
				else
				{
					value = toolTipText;
				}
			}
			else
			{
				if (table.getValueAt(row, col) != null)
				{
					value = table.getValueAt(row, col).toString();
				}
			}

			if (model.getValueAt(row, col) instanceof MultiplePatientIdsCell)
			{
				value = ((MultiplePatientIdsCell) model.getValueAt(row, col)).getCellText();
			}
			// This listener is passed as the clipboard owner for the single-cell copy.
			CopyCellAction copyCellAction = new CopyCellAction(this, value);
			copyMenu.add(copyCellAction);

			CopyTableAction copyTableAction = new CopyTableAction(table);
			JMenuItem copyTableMenuItem = new JMenuItem(copyTableAction);
			copyMenu.add(copyTableMenuItem);

			CopyTableSelectionAction copySelectionAction = new CopyTableSelectionAction(table);
			JMenuItem copySelectionMenuItem = new JMenuItem(copySelectionAction);
			copyMenu.add(copySelectionMenuItem);

			// Patient identifiers are looked up for row 0 only in the series model. In the
			// patients and exams models, row 0 is skipped. A series row reaches its patient
			// through its parent. The copy-ID entry is added only when identifiers were found.
			PersonIdentifiers personIdentifiers = null;
			if (model instanceof TableModelPatients && row != 0)
			{
				personIdentifiers = ((TableModelPatients) model).get(row).getPatient().getPersonIdentifiers();
			}
			else if (model instanceof TableModelExams && row != 0)
			{
				personIdentifiers = ((TableModelExams) model).get(row).getPatient().getPersonIdentifiers();
			}
			else if (model instanceof TableModelSeries)
			{
				personIdentifiers = ((TableModelSeries) model).get(row).getParent().getPatient().getPersonIdentifiers();
			}
			if (personIdentifiers != null)
			{
				CopyPidListAction copyIdAction = new CopyPidListAction(personIdentifiers);
				JMenuItem copyIdMenuItem = new JMenuItem(copyIdAction);
				copyMenu.add(copyIdMenuItem);
			}

			popup.addSeparator();
			popup.add(copyMenu);

			borneGUI.addActionMenuItem(popup, "displayDocumentInfo");
			borneGUI.addActionMenuItem(popup, "DisplayVIPData");

			// Cells implementing IComplexCellInfo add their own entries to the end of the menu.
			Object val = model.getValueAt(row, col);
			if (val instanceof IComplexCellInfo)
			{
				IComplexCellInfo cellInfo = (IComplexCellInfo) val;
				cellInfo.addPopupMenu(popup, borneGUI);
			}

			// add presets to context menu
			if (borneGUI.getSearchGui() != null && borneGUI.getSearchGui().isPresetsDisplayed())
			{
				// Only presets flagged as selection presets are listed. Each item captures its
				// preset and applies it through the search GUI when chosen.
				SearchPresetManager mgr = SearchPresetManager.getPresetManager();

				List allPreset = mgr.getAllPreset();
				List presetsToAdd = VectorUtilities.collect(allPreset, new Condition()
				{
					@Override
					public boolean test(Object object)
					{
						SearchPreset preset = (SearchPreset) object;
						return preset.isSelectionPreset();
					}
				});
				if (!presetsToAdd.isEmpty())
				{
					popup.addSeparator();
					for (Object aPresetsToAdd : presetsToAdd)
					{
						final SearchPreset preset = (SearchPreset) aPresetsToAdd;
						JMenuItem menuItem = new JMenuItem(preset.getLabel());
						popup.add(menuItem);

						menuItem.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								borneGUI.getSearchGui().applyPreset(preset, borneGUI);
							}
						});
					}
				}
			}

			// show popup
			Rectangle rect = table.getCellRect(row, col, true);
			// The menu opens near the bottom of the clicked cell, not at the pointer. x = max(cell
			// x + 5, click x - 10): cell x 100 and click x 103 give 105. y = cell bottom minus the
			// intercell spacing minus 1: cell y 40, height 20 and spacing 1 give 58.
			Point p = new Point(Math.max(rect.x + 5, e.getX() - 10), rect.y + rect.height - table.getIntercellSpacing().height - 1);
			popup.show(e.getComponent(), p.x, p.y);
		}
	}

	/**
	 * Only upper-case DD and DT tags become line breaks, because replaceAll is case-sensitive.
	 * Then every remaining tag is removed by a non-greedy match, and character entities are left
	 * as they are. For example, "<html><DT>Id<DD>7</html>" becomes "\nId\n7".
	 */
	public static String removeHtmlTags(String tooltip)
	{
		String value;
		value = tooltip;
		value = tooltip.replaceAll("<DD>", "\n");
		value = value.replaceAll("<DT>", "\n");
		value = value.replaceAll("\\<.*?>", "");
		return value;
	}

	/**
	 * Nothing happens when another owner takes over the clipboard.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
	}
}
