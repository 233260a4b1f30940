/*
 * Shows, as a Swing table, the media linked to a set of element IDs, one row per media, optionally
 * limited to one queue. Setters hand in shared maps: element headers, element-to-media lists and
 * media by ID. addToFilter collects element IDs, and fillTable rebuilds every row from them,
 * setting up column headers, widths and sort only on its first run. Each row carries the media ID
 * in a hidden cell after the configured columns, which getMediaAt and the selection code read
 * back. Selected media IDs are remembered across rebuilds, and a flag keeps the refresh from
 * wiping that memory. initFromConfigFile must run before fillTable, since columnList is read
 * there.
 */
package lorratec.entity.tmpc;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import lorratec.awt.ViewerManager;
import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmp.Media;
import lorratec.entity.tmp.MediaItem;
import lorratec.entity.tmr.LorratecBrowserAbstractTableModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.PropertiesObjects;

class TableModelQueues extends LorratecTMPCAbstractTableModel
{
	private Vector columnList = null;
	private int[] columnWidth = null;
	/**
	 * Zero-based column indexes to sort on, paired index by index with the direction flags in
	 * sortDirection.
	 */
	private int[] sortColumn = null;
	private boolean[] sortDirection = null;
	/**
	 * Maps element ID to its header object; addRowsToTable looks up each media item's element
	 * here.
	 */
	private Hashtable headersHash = null; // elements
	private Map medias = new Hashtable(); // medias de cette table
	/**
	 * Maps element ID to a Vector of Media; fillTable walks it for every filtered ID.
	 */
	private Map mediasElementsHash = null; // tous
	/**
	 * Used as a set of media IDs (key and value are the same object) naming the rows to reselect
	 * after each rebuild.
	 */
	private Map lastMediasSelected = new Hashtable();
	private Map mediaProgressSubStatus = null;
	/**
	 * True while the table itself changes the selection, so clearSelectedMedias leaves
	 * lastMediasSelected alone.
	 */
	private boolean isRestoringMediaSelection = false;
	private Vector filter = new Vector();
	/**
	 * Queue number rows must match; 0 lets every queue through. setSelectedQueue changes it, and
	 * it applies at the next fillTable.
	 */
	private int queueSelected = -1;
	private TMPCGUI.MyTableHeaderRenderer myHeaderRenderer = null;

	public void setMyTableHeaderRenderer (TMPCGUI.MyTableHeaderRenderer headerRenderer)
	{
		myHeaderRenderer = headerRenderer;
	}

	public void initFromConfigFile ()
	{
		String errorString = null;

		// The columns list is a list of elements
		columnList = PropertiesObjects.getPropertiesFromList(thisLorratecApplication.getProperties("columnListQueues"),1);
		// These three checks assign errorString, while the sort check below appends to whatever is
		// already there.
		if (columnList == null)
			errorString = "The columns list contains incorrect values";

		// The columns width is a list of elements
		columnWidth = LorratecBrowserAbstractTableModel.getIntArrayFromList(thisLorratecApplication.getProperties("columnWidthQueues"), ",");
		if (columnWidth == null)
			errorString = Language.translate("The columns width contains incorrect values");

		// The number of elements in columnWidth must equal the number of elements in columnList
		if (columnList != null && columnWidth != null && columnWidth.length != columnList.size())
			errorString = Language.translate("Column list and width must have the same number of elements");

		// The columns sort order is a list of integer
		try
		{
			sortColumn = LorratecBrowserAbstractTableModel.getIntArrayFromList(thisLorratecApplication.getMandatoryProperty("columnSortQueues"), ",");
			if (sortColumn != null)
			{
				sortDirection = new boolean[sortColumn.length];
				// Entries are one-based and the sign gives the direction: -n gives column n-1 with
				// direction false, n gives column n-1 with direction true, so {2,-3} becomes
				// columns {1,2} with directions {true,false}.
				for (int i = 0; i < sortColumn.length; i++)
				{
					if (sortColumn[i] < 0)
					{
						sortDirection[i] = false;
						sortColumn[i] = -sortColumn[i] - 1;
					}
					else
					{
						sortDirection[i] = true;
						sortColumn[i]--;
					}
					// An index past the configured columns falls back to the first column; it is
					// kept as read when columnList is null.
					if (columnList != null && sortColumn[i] >= columnList.size())
						sortColumn[i] = 0;
				}
			}
			else
				errorString = (errorString == null ? "" : errorString) + Language.translate("The columns sort order for 'queues' contains incorrect values") + "\n";
		}
		catch (LorratecProperties.NoSuchPropertyException e)
		{
			errorString = (errorString == null ? "" : errorString) + e.getMessage() + "\n";
			sortColumn = null;
		}
		// Missing or unreadable sort settings fall back to the first column with direction false,
		// so setSortCriteria later gets arrays.
		if (sortColumn == null)
		{
			sortColumn = new int[1];
			sortColumn[0] = 0;
			sortDirection = new boolean[1];
			sortDirection[0] = false;
		}

		// All collected problems are logged and shown together in one error dialog; setup still
		// completes.
		if (errorString != null)
		{
			System_Out_Display.addSaveError("TableModelQueues.initFromConfigFile: " + errorString);
			LorratecDialog.dialog(Language.translate("Configuration error"),
														 Language.translate("There is an error in your configuration.") + ":\n" + errorString + "\n" + Language.translate("Your application could become unstable if you don't correct this."),
														 Language.translate("OK"), null,
														 (JFrame) ViewerManager.getReferenceBrowser(), LorratecDialog.ICON_ERROR);
		}

		// An existing data Vector is kept, so rows survive a second call.
		if (data == null)
			data = new Vector();
	}

	void setHeadersHashtable (Hashtable headersH)
	{
		headersHash = headersH;
	}

	void setMediasElementsHashtable (Map mediasH)
	{
		mediasElementsHash = mediasH;
	}

	void setMediasHashtable (Map mediasH)
	{
		medias = mediasH;
	}

	/**
	 * Adds each element ID once, however often it is passed; the table is rebuilt only when
	 * refreshDisplayNow is true.
	 */
	public void addToFilter (Vector elIDs, boolean refreshDisplayNow)
	{
		String elID = null;

		for (int i = 0; i < elIDs.size(); i++)
		{
			elID = (String) elIDs.elementAt(i);
			if (!filter.contains(elID))
				filter.addElement(elID);
		}

		if (refreshDisplayNow == true)
			fillTable();
	}

	/**
	 * Does not rebuild the table; current rows stay until the next fillTable.
	 */
	public void clearFilter ()
	{
		filter.removeAllElements();
	}

	/**
	 * Documents are not added to this model; rows come only from fillTable, so both methods report
	 * false.
	 */
	@Override
	public boolean addDocMM (DocMM doc, boolean forceMultiPatient, boolean fireEvent)
	{
		return false;
	}

	@Override
	public boolean removeDocMM (DocMM doc)
	{
		return false;
	}

	/**
	 * A media linked to several filtered elements is added only once, tracked by its getMediaI
	 * value in mediaAlreadyTaken.
	 */
	public void fillTable ()
	{
		Map mediaAlreadyTaken = new Hashtable();
		String elId = null;
		Vector medias = null;
		Media media = null;
		int j;

		clear();

		for (int i = 0; i < filter.size(); i++)
		{
			elId = (String) filter.elementAt(i);

			medias = (Vector) mediasElementsHash.get(elId);
			if (medias != null)
			{
				for (j = 0; j < medias.size(); j++)
				{
					media = (Media) medias.elementAt(j);
					if ((queueSelected == 0 || media.getQueue() == queueSelected) && !mediaAlreadyTaken.containsKey(media.getMediaI()))
					{
						addRowsToTable(media);
						mediaAlreadyTaken.put(media.getMediaI(), media);
					}
				}
			}
		}

		if (columnNames == null)
			columnNames = new Vector();
		// Titles, widths, header renderers and sort criteria are set up only while columnNames is
		// empty, in practice the first fill; a failure here is logged and the rows are still
		// shown.
		if (columnNames.isEmpty())
		{
			try
			{
				for (int i = 0; i < columnList.size(); i++)
					columnNames.addElement(Correspondancies.getTitleFromProperty((int[])columnList.elementAt(i)));
				fireTableStructureChanged(); // Ceci call fireTableDataChanged() et cela remet la table au dèbut...
				theTable.sizeColumnsToFit(-1);
				resetColumnSizes(columnWidth, columnList);
				for(int i = 0; i < columnList.size(); i++)
				{
					TableColumn tcol = theTable.getColumnModel().getColumn(i);
					tcol.setHeaderRenderer(myHeaderRenderer);
				}
				setSortCriteria(sortColumn, sortDirection);
			}
			catch (Exception ee)
			{
				System_Out_Display.addSaveError("TableModelQueues.fillTable: "+ee.toString());
			}
		}

		// Indexes are reallocated and rows sorted before the change event so the view shows the
		// new order.
		reallocateIndexes();
		sort();

		// fireTableDataChanged makes the JTable clear its selection; the flag makes any
		// clearSelectedMedias call during that event keep lastMediasSelected for
		// restoreMediaSelection.
		isRestoringMediaSelection = true;
		fireTableDataChanged();
		isRestoringMediaSelection = false;

		restoreMediaSelection();
	}

	/**
	 * Builds one row of columnList.size()+1 cells; a column whose property fails is logged and
	 * left null, so the row is always added, with the media ID in the last cell.
	 */
	private void addRowsToTable (Media media)
	{
		Vector row = new Vector();
		Calendar cal = null;

		row.setSize(columnList.size() + 1);
		int[] property = null;
		MediaItem mediaItem = null;
		basicElHeader bel = null;
		Patient patient = null;

		for (int i = 0; i < columnList.size(); i++)
		{
			try
			{
				property = (int[]) columnList.elementAt(i);

				if (property[0] == 1 && property.length > 1) // Element
				{
					// Keeps the latest acquisition date among the items whose header is an ElMM:
					// with two such items the later date wins, and with none the date stays null.
					if (property[1] == 119) // Most recent acquisition date
					{
						cal = null;
						for (int j = 0; j < media.getMediaItems().size(); j++)
						{
							mediaItem = media.getMediaItems().elementAt(j);
							bel = (basicElHeader) headersHash.get(mediaItem.getElementID());
							if (bel instanceof ElMM)
							{
								if (cal == null)
									cal = ((ElMM)bel).getAcquisitionDate();
								else if (cal.before(((ElMM)bel).getAcquisitionDate()))
									cal = ((ElMM)bel).getAcquisitionDate();
							}
						}
						if (property.length > 2)
							row.setElementAt(util_2.getStringFromCalendar(cal, property, 2), i);
					}
					else if (property[1] == 106) // Patient
					{
						// The cell stays empty when getUniquePatient returns null.
						patient = media.getUniquePatient(headersHash);
						if (patient != null && property.length > 2)
							row.setElementAt(patient.getPropertyValue(property, 2), i);
					}
				}
				if (property[0] == 2 && property.length > 1) // Media
				{
					// For these two columns a non-empty sub-status of this media is appended in
					// parentheses: status "A" with sub-status "x" shows as "A (x)".
					if (property[1] != 605 &&
							property[1] != 603) // status columns get the progress sub-status appended
						row.setElementAt(media.getPropertyValue(property, 1), i);
					else
					{
						String status = (String) media.getPropertyValue(property, 1);
						String subStatus = media == null || mediaProgressSubStatus == null ? null : (String) mediaProgressSubStatus.get(media.getMediaI());
						if (subStatus != null && !subStatus.isEmpty())
							status += " (" + subStatus + ")";
						row.setElementAt(status,i);
					}
				}
			}
			catch (Exception ee)
			{
				System_Out_Display.addSaveError(ee, "TableModelQueues.addRowsToTable: column("+i+"), property = ["+ArrayUtilities.intArrayToString(property)+": "+ee.toString());
			}
		}
		row.setElementAt(media.getMediaI(), row.size()-1); // Id
		data.add(row);
	}

	/**
	 * Ignored while fillTable or restoreMediaSelection is changing the selection, so only other
	 * selection changes forget the remembered media.
	 */
	public void clearSelectedMedias ()
	{
		if (!isRestoringMediaSelection)
			lastMediasSelected.clear();
	}

	/**
	 * Reads the hidden media-ID cell of the given row and remembers it for the next rebuild.
	 */
	public void addSelectedMediaLine (int row)
	{
		Object mediaI = getValueAt(row, columnList.size());
		lastMediasSelected.put(mediaI, mediaI);
	}

	/**
	 * Reselects every row whose media ID was remembered; if none is left, the memory is cleared
	 * and the first row, when there is one, is selected. Errors are logged and the flag is still
	 * reset.
	 */
	private void restoreMediaSelection ()
	{
		Object mediaI = null;
		ListSelectionModel listModel = theTable.getSelectionModel();

		isRestoringMediaSelection = true;
		listModel.clearSelection();
		boolean atLeastOneMedia = false;
		try
		{
			for (int row = 0; row < data.size(); row++)
			{
				mediaI = getValueAt(row, columnList.size());
				if (lastMediasSelected.containsKey(mediaI))
				{
					listModel.addSelectionInterval(row, row);
					atLeastOneMedia = true;
				}
			}
			// Si aucun n'a été selectionnè, alors sélecte le premier
			if (!atLeastOneMedia)
			{
				lastMediasSelected.clear();
				if (getRowCount() > 0)
					listModel.addSelectionInterval(0, 0);
			}
		}
		catch (Throwable e)
		{
			System_Out_Display.addSaveError(e, "TableModelQueues.restoreMediaSelection");
		}
		isRestoringMediaSelection = false;
	}

	/**
	 * Builds the table first when no columns exist yet, so there are column widths to save.
	 */
	public void setColumnWidthsIntoProperties ()
	{
		if (columnNames == null || columnNames.isEmpty())
			fillTable();
		super.setColumnWidthsIntoProperties("columnWidthQueues");
	}

	public void setSelectedQueue (int q)
	{
		queueSelected = q;
	}

	/**
	 * The hidden last cell must hold an Integer; the result is null when the medias map has no
	 * entry for it.
	 */
	public Media getMediaAt (int row)
	{
		Integer mediaI = (Integer) getValueAt(row, columnList.size());
		return (Media) medias.get(mediaI);
	}

	/**
	 * The map is read only while rows are built, so new sub-statuses appear at the next fillTable.
	 */
	public void newMediaProgressStatus (Map mediaPS)
	{
		mediaProgressSubStatus = mediaPS;
	}
}
