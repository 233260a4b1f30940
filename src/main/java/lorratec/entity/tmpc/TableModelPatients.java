/*
 * Groups multimedia elements by patient and shows one table row per patient that has at least one
 * element whose id is a filter key. addElements files each element under a lowercased
 * name-plus-primary-identifier key in patientElMMList. fillTable then rebuilds every row from that
 * map and the filter, merging a patient's elements column by column, and finally restores the
 * earlier row selection. Selected patients are remembered by the same key in lastPatientsSelected,
 * and isRestoringPatientSelection guards that set while the model itself changes the selection.
 * The per-element media lists and headersHash feed the printed-media percentage column.
 */
package lorratec.entity.tmpc;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import lorratec.awt.ViewerManager;
import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.util_2;
import lorratec.entity.tmp.Media;
import lorratec.entity.tmr.LorratecBrowserAbstractTableModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

public class TableModelPatients extends LorratecTMPCAbstractTableModel
{	
	private Vector columnList = null;
	private int[] columnWidth = null;
	/**
	 * The key is the lowercased name followed by the lowercased primary identifier value. Each
	 * Vector holds distinct element ids in insertion order.
	 */
	private Hashtable patientElMMList = new Hashtable();		// hashtable containing the patient/(Vector of ElMM)
	private Hashtable lastPatientsSelected = new Hashtable(); 	// contains the patients selected before a clear();
	private boolean isRestoringPatientSelection = false;		// true = we are re-selecting the last patients.
	/**
	 * An element is shown only if its id is a key here.
	 */
	private Hashtable filter = new Hashtable();					// contains the base filter
	/**
	 * Maps an element id to the Vector of Media attached to it; it is read only for the
	 * printed-media column.
	 */
	private Hashtable mediasElementsHash = new Hashtable();
	/**
	 * This field is static, so every instance shares it, and setHeadersHash replaces it for all of
	 * them. It is passed to Media.getUniquePatient when media are counted.
	 */
	public static Hashtable headersHash = new Hashtable();

    /**
     * Runs the same checks as the exams table, on the columnListPatients and columnWidthPatients
     * properties. Only the last failed check is reported, and a field that could not be parsed
     * stays null.
     */
    public void initFromConfigFile()
    {
		String errorString = null;
		columnList = PropertiesObjects.getPropertiesFromList(thisLorratecApplication.getProperties("columnListPatients"),1);
		if (columnList == null)
		{
			errorString = "The columns list contains incorrect values";
		}
		columnWidth = LorratecBrowserAbstractTableModel.getIntArrayFromList(thisLorratecApplication.getProperties("columnWidthPatients"),",");
		if (columnWidth == null)
		{
			errorString = Language.translate("The columns width contains incorrect values");
		}
		if ((columnList != null) && (columnWidth != null))
		{
			if (columnWidth.length != columnList.size())
			{
				errorString = Language.translate("Column list and width must have the same number of elements");
			}
		}
		
		if (errorString != null)
		{
			System_Out_Display.addSaveError("TableModelPatients.initFromConfigFile: "+errorString);
			LorratecDialog.dialog(Language.translate("Configuration error"),
					Language.translate("There is an error in your configuration.")+":\n"+errorString+"\n"+Language.translate("Your application could become unstable if you don't correct this."),
					Language.translate("OK"),
					null,
					(JFrame)ViewerManager.getReferenceBrowser(), 
					LorratecDialog.ICON_ERROR);
		}
		if (data == null)
		{
			data = new Vector();
		}
    }
    
    /**
     * Stores the caller's Hashtable itself; it is read only while fillTable builds rows.
     */
    public void setMediasElementsHashtable(Hashtable mediasEl)
    {
    	mediasElementsHash = mediasEl;
    }
    public void setHeadersHash(Hashtable head)
    {
    	headersHash = head;
    }
     
    /**
     * Only files elements into patientElMMList and does not refresh the display; fillTable,
     * directly or through a filter change, shows them. Entries that are not ElMM are ignored.
     */
    public void addElements(Vector bels)
	{
    	System_Out_Display.addSaveMsg("TableModelPatients.addElements");
    	if (bels == null)
    	{
    		return;
    	}
		int elI = 0;
		int i = 0;
		basicElHeader bel = null;
		String patientKey = null;
		Vector listOfBELs = null;
		boolean found = false;
		Patient patient = null;
		
		for (elI=0;elI<bels.size();elI++)
		{
			bel = (basicElHeader)bels.elementAt(elI);
			if (bel instanceof ElMM)
			{
				patient = bel.getPatient();
				
				// add temporary Patient if no name
				if (patient == null)
				{
					// The placeholder patient is stored back into the element. Every element
					// without a patient gets the same translated name and identifier value, so all
					// of them share one key and end up in one row.
					PersonIdentifier personIdentifier = IssuerManager.createTemporaryId();
					personIdentifier.setValue("No identification");
					patient = new Patient(Language.translate("No name"),personIdentifier,null);
					((ElMM)bel).setPatient(patient);
				}
				// Example: name ABC with identifier X9 gives key abcx9, so case differences in
				// either part map to the same patient.
				patientKey = patient.getName().toLowerCase()+patient.getPrimaryIdentifierValue().toLowerCase();

				listOfBELs = (Vector)patientElMMList.get(patientKey);
				if (listOfBELs == null)		// first element
				{
					listOfBELs = new Vector();
					patientElMMList.put(patientKey, listOfBELs);
				}
				// skip the element if already present in the Vector
				i=0;
				// Duplicates are detected by element id, so an element filed twice keeps its first
				// position and is not repeated.
				found = false;
				while (i<listOfBELs.size())
				{
					if (((basicElHeader)listOfBELs.elementAt(i)).getId().compareTo(bel.getId())==0)
					{
						found = true;
					}
					i++;
				}
				if (!found)
				{
					listOfBELs.addElement(bel);
				}
			}
		}
	}

	/**
	 * Keeps the caller's Hashtable itself, so addToFilter, removeFromFilter and clearFilter
	 * afterwards change the caller's table too. The rows are rebuilt at once.
	 */
	public void setFilter(Hashtable theFilter)
	{
		filter = theFilter;
		fillTable();
	}
	public void addToFilter(String elID)
	{
		filter.put(elID,elID);
		fillTable();
	}
	public void addToFilter(Vector elIDs, boolean refreshDisplayNow)
	{
		String elID = null;
		for (int i=0;i<elIDs.size();i++)
		{
			elID = (String)elIDs.elementAt(i);
			filter.put(elID,elID);
		}
		// Passing false lets a caller add many ids and rebuild once later.
		if (refreshDisplayNow)
		{
			fillTable();
		}
	}
	public void removeFromFilter(String elID)
	{
		filter.remove(elID);
		fillTable();
	}
	/**
	 * Unlike the other filter changes, this does not rebuild; the rows stay until the next
	 * fillTable.
	 */
	public void clearFilter()
	{
		filter.clear();
	}

	
	/**
	 * Rebuilds the table rows from the elements matching the filter.
	 */
	public void fillTable()
	{
		
		System_Out_Display.addSaveMsg("TableModelPatients.fillTable");
		Vector els = null;
		Vector thisPatient = new Vector();
		// data.clear() is used rather than clear(), because the overridden clear() also empties
		// patientElMMList and would leave nothing to rebuild from.
		data.clear();
		// Hashtable key order is unspecified, so row order does not follow the order in which
		// patients were added.
		Enumeration patients = patientElMMList.keys();
		while (patients.hasMoreElements())
		{
			els = (Vector)patientElMMList.get(patients.nextElement());
			for (int e = 0;e < els.size();e++)
			{
				if (filter.containsKey(((basicElHeader)els.elementAt(e)).getId()))
				{
					thisPatient.addElement(els.elementAt(e));
				}
			}
			// before adding the elements, we verify that there is at least one element that matches the filer
			if (!thisPatient.isEmpty())
			{
				addRowsToTable(thisPatient);
			}
			// One Vector is reused for every patient and emptied after its row is built; this
			// works because addRowsToTable copies values into a new row.
			thisPatient.removeAllElements();
		}
		if (columnNames == null)
		{
			columnNames = new Vector();
		}
		if (columnNames.isEmpty())
		{
			try
			{
				for(int i=0;i<columnList.size();i++)
					columnNames.addElement(Correspondancies.getTitleFromProperty((int[])(columnList.elementAt(i))));
				fireTableStructureChanged();
				theTable.sizeColumnsToFit(-1);
				resetColumnSizes(columnWidth,columnList);
				for(int i=0;i<columnList.size();i++) 
				{
				    TableColumn tcol = theTable.getColumnModel().getColumn(i);
				    TableCellRenderer headerRenderer = tcol.getHeaderRenderer();
				    if (headerRenderer instanceof DefaultTableCellRenderer) 
				    {
				      ((DefaultTableCellRenderer)headerRenderer).setToolTipText(Language.translate("(Shift) Click on the header to sort the column (reverse) alphabetically"));
				    }
				}
			}
			catch(Exception ee)
			{
				System_Out_Display.addSaveError("TableModelPatients.fillTable: "+ee.toString());
			}		
		}
		reallocateIndexes();		
		isRestoringPatientSelection = true;
		fireTableDataChanged();	// this function triggers the ListSelectionEvent => the selected patient is selected. We therefore have to set isRestoringPatientSelection
		isRestoringPatientSelection = false;
		// Setting the flag again inside lets listeners that react to these selection changes leave
		// lastPatientsSelected intact.
		restorePatientSelection();
		patients = null;
		thisPatient = null;
	}

	/**
	 * Merges all given elements of one patient into a single row of columnList.size() cells, with
	 * no hidden id column. Plain columns keep the first non-empty value in element order. A column
	 * whose property starts with 1,119 keeps the value of the most recently acquired element. A
	 * column starting with 1,106,201 is filled only after the loop, from the media collected over
	 * all elements.
	 */
	private void addRowsToTable(Vector bels)
	{
		ElMM elmm = null;
		Vector row = new Vector();
		Calendar cal = null;
		row.setSize(columnList.size());
		int i = 0;
		int e = 0;
		int j = 0;
		int[] property = null;
		int position = 0;
		Media media = null;
		Vector medias = null;
		Hashtable uniqueMedias = new Hashtable();		
		for (e = 0;e < bels.size();e++)
		{
			elmm = (ElMM)bels.elementAt(e);
			for(i=0;i<columnList.size();i++)
			{
				try
				{
					property = (int[])columnList.elementAt(i);
					position  = 0;		// we verify each property, by offering the possibility to read multiple composite properties
					if ((property[position] == 1)&&(property.length > position+1)&&(property[position+1] == 119))
					{
						// the property is already defined by the first element of the element series
						if (row.elementAt(i) != null)
						{
							// The stored cell is parsed back into a Calendar using property
							// entries from index 2. If that date is before this element's
							// acquisition date, the cell takes this element's value read with path
							// {105, property[2]}. A null parse result keeps the cell.
							cal = util_2.getCalendarFromString(row.elementAt(i).toString(),property,position+2);
							if ((cal != null) && (cal.before(elmm.getAcquisitionDate())))
							{
								// the date of this element is more recent: we take this element's value
								if (position  >= property.length-1)
								{
									throw new PropertiesException("TableModelPatients",property);
								}
								row.setElementAt(elmm.getPropertyValue(new int[] {105,property[position+2]},0),i);
							}
						}
						else
						{
							// first element in series is put as value
							row.setElementAt(elmm.getPropertyValue(new int[] {105,property[position+2]},0),i);
						}
						
					}
					else
					{
						// Media are collected into uniqueMedias keyed by getMediaI, so a media
						// shared by several of the patient's elements is counted once.
						if ((property[position] == 1)&&(property.length > position+1)&&(property[position+1] == 106)&&(property[position+2] == 201))
						{
							medias = (Vector)mediasElementsHash.get(elmm.getId());
							if (medias != null)
							{
								for (j=0;j<medias.size();j++)
								{
									media = (Media)medias.elementAt(j);
									uniqueMedias.put(media.getMediaI(), media);
								}
							}
						}
						else
						{
							// if the value has not yet been set, we get it
							if ((row.elementAt(i) == null) || (row.elementAt(i).toString().isEmpty()))
							{
								row.setElementAt(elmm.getPropertyValue(property,position),i);
							}
						}
					}
				}
				catch (Exception ee)
				{
					// A failing column is logged and left as it is; the other columns and elements
					// still go through.
					System_Out_Display.addSaveError(ee,"TableModelPatients.addRowsToTable: column("+i+"), property = ["+ArrayUtilities.intArrayToString(property)+": "+ee.toString());
				}
			}
		}

		// when all the elements of the list have been read, we get the percentage of printed medias
		for(i=0;i<columnList.size();i++)
		{
			try
			{
				property = (int[])columnList.elementAt(i);
				position  = 0;		// we verify each property, by offering the possibility to read multiple composite properties
				if ((property[position] == 1)&&(property.length > position+1)&&(property[position+1] == 106)&&(property[position+2] == 201))
				{
					// the % of printed medias is calculated:
					int nbTotal = 0;
					int nbPrinted = 0;
					for (Enumeration uniquesMediasE = uniqueMedias.elements();uniquesMediasE.hasMoreElements();)
					{
						media = (Media)uniquesMediasE.nextElement();
						// Media for which getUniquePatient returns null are left out of both
						// counts. Only those with state 4 add to nbPrinted.
						Patient patient = media.getUniquePatient(headersHash);
						if (patient != null)
						{
							nbTotal++;
							if (media.getState() == 4)
							{
								nbPrinted++;
							}							
						}
					}
					// This guards the division, so with no counted media the cell shows 0. Integer
					// division truncates: 2 printed of 3 gives 200/3 = 66.
					if (nbTotal > 0)
					{
						nbTotal = 100*nbPrinted/nbTotal;
					}
					// nbTotal now holds the percentage, which is stored as a String.
					row.setElementAt(""+nbTotal,i);
				}
			}
			catch (Exception ee)
			{
				System_Out_Display.addSaveError("TableModelPatients.addRowsToTable: column("+i+"), property = ["+ArrayUtilities.intArrayToString(property)+": "+ee.toString());
			}
		}

		data.add(row);
		media = null;
		medias = null;
		uniqueMedias = null;
		row = null;
		elmm = null;
	}
	@Override
	public void clear()
	{
		// Also forgets every filed element, so addElements must run again before fillTable can
		// show any row.
		super.clear();
		patientElMMList.clear();
	}
	
//	 Returns the elements of a certain patient
	public void getElementsOfPatientAt(int row, Vector elements)
	{
		// Results go into the caller's Vector, which is emptied first. A null Vector is ignored,
		// and an unknown patient key leaves the Vector empty. Only elements whose id is a filter
		// key are added.
		if (elements == null)
		{
			return;
		}
		elements.removeAllElements();
		Vector elMMList = (Vector)patientElMMList.get(getPatientKey(row));
		if (elMMList == null)
		{
			return;
		}
		for(int i=0;i<elMMList.size();i++)
		{
			// elements is filled, in case the object in  elMMList matches the filter
			if (filter.containsKey(((basicElHeader)elMMList.elementAt(i)).getId()))
			{
				elements.addElement(elMMList.elementAt(i));
			}
		}
		elMMList = null;
	}

//	 Returns the Patient
	public Patient getPatientAt(int row)
	{
		// Every element in the list shares the same key, so the first one's patient stands for the
		// row. An unknown key yields null.
		Vector elMMList = (Vector)patientElMMList.get(getPatientKey(row));
		if (elMMList == null)
		{
			return null;
		}
		return ((ElMM)elMMList.elementAt(0)).getPatient();
	}
	/**
	 * Rebuilds the patientElMMList key from cells 0 and 1. Lookups work only when those columns
	 * show the patient name and the primary identifier value in that order, matching the key built
	 * in addElements.
	 */
	private String getPatientKey(int row)
	{
		String key = (String)Person.getRealValue(getValueAt(row,0))+(String)Person.getRealValue(getValueAt(row,1));
		return key.toLowerCase();
	}
	/**
	 * Last selected patients are only reset if the selection is not 
	 * currently being restored (isRestoringPatientSelection).
	 */
	public void clearSelectedPatients()
	{
		if (!isRestoringPatientSelection)
		{
			lastPatientsSelected.clear();
		}
	}
	public void addSelectedPatientLine(int row)
	{
		// Remembers the patient by the lowercased concatenation of its first two cells, for
		// restorePatientSelection after the next rebuild.
		String patientKey = ((String)getValueAt(row,0)+(String)getValueAt(row,1)).toLowerCase();
		lastPatientsSelected.put(patientKey,patientKey);
	}
	private void restorePatientSelection()
	{
		ListSelectionModel listModel = theTable.getSelectionModel();
		String patientKey = null;
		// The flag keeps selection listeners from clearing lastPatientsSelected while rows are
		// re-selected here.
		isRestoringPatientSelection = true;
		listModel.clearSelection();
		boolean atLeastOnePatient = false;
		try
		{
			for (int row = 0;row<data.size();row++)
			{		
				patientKey = ((String)getValueAt(row,0)+(String)getValueAt(row,1)).toLowerCase();
				if (lastPatientsSelected.containsKey(patientKey))
				{
					listModel.addSelectionInterval(row,row);
					atLeastOnePatient = true;
				}
			}
			// When no remembered patient is still shown, the saved set is dropped and the first
			// row is selected, if there is one.
			if (!atLeastOnePatient)
			{
				lastPatientsSelected.clear();
				if (getRowCount() > 0)
				{
					listModel.addSelectionInterval(0,0);
				}
			}
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError(e,"TableModelPatients.restorePatientSelection: ");
		}
		// Reset outside the try, so a logged failure does not leave clearSelectedPatients
		// disabled.
		isRestoringPatientSelection = false;
	}
	
	
	public void setColumnWidthsIntoProperties()
	{
		// Saves under the same key that initFromConfigFile reads.
		super.setColumnWidthsIntoProperties("columnWidthPatients");
	}

	/**
	 * Selects only the first row whose key matches. If no row matches, the current selection and
	 * the remembered set are left unchanged.
	 */
	public void selectPatient(Patient patient)
	{
		if (patient == null)
		{
			return;
		}
		int i = 0;
		String patientKey = (patient.getName()+patient.getPrimaryIdentifierValue()).toLowerCase();
		ListSelectionModel listModel = theTable.getSelectionModel();
		for (i = 0; i < data.size();i++)		
		{
			if (patientKey.equals(getPatientKey(i)))
			{
				// a patient has been found: we modify the lastPatient Selected
				lastPatientsSelected.clear();
				listModel.clearSelection();
				listModel.addSelectionInterval(i,i);
				break;
			}
		}		
	}
	/**
	 * Clears the remembered set and the selection first, then selects the first matching row for
	 * each patient. Patients with no row are skipped, so the selection may end up empty. Each
	 * patient is checked against every row.
	 */
	public void selectPatients(Vector patients)
	{
		if (patients == null)
		{
			return;
		}
		int i = 0;
		int j = 0;
		lastPatientsSelected.clear();
		ListSelectionModel listModel = theTable.getSelectionModel();
		listModel.clearSelection();
		String patientKey = null;
		Patient patient = null;
		for (i = 0; i < patients.size();i++)
		{
			patient = (Patient)patients.elementAt(i);
			patientKey = (patient.getName()+patient.getPrimaryIdentifierValue()).toLowerCase();
			for (j = 0; j < data.size();j++)		
			{
				if (patientKey.equals(((String)getValueAt(j,0)+(String)getValueAt(j,1)).toLowerCase()))
				{
					// a patient has been found: we select its row
					listModel.addSelectionInterval(j,j);
					break;
				}
			}
		}
	}


	/**
	 * Documents are never added or removed through this model; both overrides just return false.
	 */
	@Override
	public boolean addDocMM(DocMM doc, boolean forceMultiPatient, boolean fireEvent) {
		return false;
	}


	@Override
	public boolean removeDocMM(DocMM doc) {
		return false;
	}

}
