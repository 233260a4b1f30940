/*
 * Lists doctors in a two-column table, referring physician name and ID, from a Vector given by
 * setDoctors, which must be set before fillTable or addDoctor. Each row ends with a hidden cell
 * holding the doctor's getDoctorI value. getDoctorAt reads it back and finds the doctor by a
 * linear scan of the list, and getLastSelectedDoctor applies this to the lead selected row. Column
 * titles and widths are set up once, the first time fillTable finds columnNames empty.
 */
package lorratec.entity.tmpc;

import java.util.Vector;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.Doctor;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

public class TableModelReferrings extends LorratecTMPCAbstractTableModel
{
	private Vector columnList = null;
	private int[] columnWidth = null;
	private Vector doctors = null;

	public void initFromConfigFile ()
	{
		columnList = PropertiesObjects.getPropertiesFromList("media.referringPhysician.name,media.referringPhysician.id",1);
		// Fixed widths, one per entry of the column list above.
		columnWidth = new int[] {100,40};
		if (data == null)
			data = new Vector();
	}

	public void setDoctors (Vector ref)
	{
		doctors = ref;
	}

	public void addDoctor (Doctor d, boolean redraw)
	{
		doctors.addElement(d);
		if (redraw)
			fillTable();
	}

	/**
	 * Documents play no part in this model; both methods return a constant and change nothing.
	 */
	@Override
	public boolean addDocMM (DocMM doc, boolean forceMultiPatient, boolean fireEvent)
	{
		return false;
	}

	@Override
	public boolean removeDocMM (DocMM doc)
	{
		return true;
	}

	/**
	 * Every doctor in the list gets a row, in list order; no sort is requested here.
	 */
	public void fillTable ()
	{
		data.clear();

		for (int i = 0; i < doctors.size(); i++)
			addRowsToTable((Doctor)doctors.elementAt(i));

		if (columnNames == null)
			columnNames = new Vector();
		if (columnNames.isEmpty())
		{
			try
			{
				Issuer issuer = IssuerManager.getSecondaryIssuer();
				for (int i = 0; i < columnList.size(); i++)
					columnNames.addElement(Correspondancies.getTitleFromProperty((int[])columnList.elementAt(i), issuer));
				fireTableStructureChanged(); // Ceci call fireTableDataChanged() et cela remet la table au dèbut...
				theTable.sizeColumnsToFit(-1);
				resetColumnSizes(columnWidth, columnList);
				for(int i = 0; i < columnList.size(); i++)
				{
					TableColumn tcol = theTable.getColumnModel().getColumn(i);
					// Headers whose renderer is not a DefaultTableCellRenderer, including a null
					// one, get no tooltip.
					TableCellRenderer headerRenderer = tcol.getHeaderRenderer();
					if (headerRenderer instanceof DefaultTableCellRenderer)
						((DefaultTableCellRenderer)headerRenderer).setToolTipText(Language.translate("(Shift) Click on the header to sort the column (reverse) alphabetically"));
				}
			}
			catch (Exception ee)
			{
				System_Out_Display.addSaveError("TableModelReferrings.fillTable: "+ee.toString());
			}
		}
		reallocateIndexes();
		fireTableDataChanged();
	}

	private void addRowsToTable (Doctor doctor)
	{
		Vector row = new Vector();
		row.setSize(columnList.size()+1);
		int i = 0;
		int[] property = null;
		int position = 0;

		for (i = 0; i < columnList.size(); i++)
		{
			try
			{
				property = (int[]) columnList.elementAt(i);
				// Get the property to be checked: position indicates where
				if (property[0] == 2)
				{
					if (property.length <= 1)
						throw new PropertiesException("TableModelReferrings", property);
					position = 1;
				}
				else
					position = 0;
				if (property[position] == 602)
				{
					if (property.length <= position + 1)
						throw new PropertiesException("TableModelReferrings", property);
					position++;
				}

				if (row.elementAt(i) == null || ((String)row.elementAt(i)).isEmpty())
					row.setElementAt(doctor.getPropertyValue(property, position), i);
			}
			catch (Exception ee)
			{
				System_Out_Display.addSaveError("TableModelReferrings.addRowsToTable: column("+i+"), property = ["+ArrayUtilities.intArrayToString(property)+": "+ee.toString());
			}
		}
		row.setElementAt(doctor.getDoctorI(), columnList.size()); // Id
		data.add(row);
		row = null;
	}

	public Doctor getDoctorAt (int row)
	{
		// Unboxes the hidden ID cell; null is returned when no doctor in the list has that ID.
		int refI = (Integer) getValueAt(row, columnList.size());
		for (int i = 0; i < doctors.size(); i++)
			if (((Doctor)doctors.elementAt(i)).getDoctorI() == refI)
				return (Doctor)doctors.elementAt(i);
		return null;
	}

	public Doctor getLastSelectedDoctor ()
	{
		// The lead index is -1 when nothing has been selected, which gives null.
		int row = theTable.getSelectionModel().getLeadSelectionIndex();
		if (row == -1)
			return null;
		return getDoctorAt(row);
	}
}
