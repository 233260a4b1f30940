package lorratec.om.image.layer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import lorratec.util.Language;

/**
 * ObjectsTableModel class
 */
public class ObjectsTableModel extends AbstractTableModel
{
    /**
     * Property numbers are listed in column order. The non-RT layout leaves out 2, the
     * interpretation type.
     */
    public static final int[] propertiesExtendedRT =
        new int[] {0, 1, 2, 3, 4, 5};
    public static final int[] propertiesExtended =
        new int[] {0, 1, 3, 4, 5};
    public static final int[] propertiesBasic =
        new int[] {1, 2};

    private int[] properties = null;

    private StudyLayerObjects myStudyLayer = null;
    
    public ObjectsTableModel (StudyLayerObjects sl, int[] propert)
    {
        myStudyLayer = sl;
        properties = propert; // to choose between extended or basic
    }

    // returns the number of displayed properties
    public int getColumnCount()
    {
        return properties.length;
    }

    // returns the number of objects
    public int getRowCount()
    {
        // One row per volume of the layer; this reads the live list, so the row count follows
        // changes to the layer.
        return myStudyLayer.getVolumes().size();
    }
 
    // not necessarily in the same order...
    private int getPropertyFromColumn(int col)
    {
        return properties[col];
    }

    // from propert (col) to the number of the column  
    public int getColumnFromProperty(int prop)
    {
        for (int i = 0; i < properties.length; i++)
            if (properties[i] == prop)
                return i;
        // -1 means the property has no column in this layout.
        return -1;
    }

    // from properties to their name
    public String getColumnName(int col)
    {
        return MultiSliceObject.getPropertyName(getPropertyFromColumn(col));
    }

    // by row and column, get the value of the property 
    public Object getValueAt(int row, int col)
    {
        MultiSliceObject msobj = getObject(row);
        if (msobj == null) 
            return null;

        int prop = getPropertyFromColumn(col);
        Object value = msobj.getPropertyValue(prop); // simple get
        switch (prop) // uses the property number
        {
            case MultiSliceObject.MODIFIABLE : // boolean property shown as translated Yes/No
                {
                    // Assumes MODIFIABLE always holds a Boolean; a null value would throw here.
                    boolean b = ((Boolean) value).booleanValue();
                    value = b ? Language.translate("Yes") : Language.translate("No");
                }
                break;
            default :
                break;
        }
        return value;
    }

    public Class getColumnClass(int col)
    {
        // The class is taken from row 0, so it drives the choice of renderer; an empty layer gives
        // a null object and falls back to Object.
        Object value = getValueAt(0, col);
        return value != null ? value.getClass() : Object.class; // to display correctly values
    }

    public boolean isCellEditable(int row, int col)
    {
        MultiSliceObject msobj = getObject(row);
        if (msobj == null)
            return false;

        return msobj.isPropertyEditable(getPropertyFromColumn(col));
    }

    public void setValueAt(Object value, int row, int col)
    {
        MultiSliceObject obj = getObject(row);

        int prop = getPropertyFromColumn(col);
        switch (prop)
        {
            case MultiSliceObject.NAME : // name: empty keeps the old one, duplicates are refused
                String name = value.toString();
                // Example: with "A" and "B" present, renaming B to "A" beeps and changes nothing,
                // while "" leaves B unchanged.
                if ("".equals(name))
                    name = obj.getName();
                else
                {
                    boolean uniqueName = true;
                    List<MultiSliceObject> myObjects = myStudyLayer.getVolumes();
                    for(MultiSliceObject objcurr : myObjects)
                    {	                    
                    	if(obj != objcurr && objcurr.getName().equals(name))
                    		uniqueName = false;
                    }
                    if (!uniqueName)
                    {
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }
				}
                    value = name;
                break;
            default :
                break;
        }

        obj.setPropertyValue(value, prop);

    }

    private int getColumnWidth(int col, Font font) {
    	
        String s = "";

        int prop = getPropertyFromColumn(col);
        switch (prop)
        {
            case MultiSliceObject.CURRENT :
            case MultiSliceObject.COLOR :
            case MultiSliceObject.MODIFIABLE :
            case MultiSliceObject.VISIBLE :
                // Sample strings only set the preferred width; flag columns get the width of
                // "yes".
                s = "yes";
                break;
            case MultiSliceObject.NAME :
                s = "ROI name";
                break;
            case MultiSliceObject.TYPE :
            	s = "TREATED_VOLUME";
            	break;
            default :
                s = "no default string";
                break;
        }

        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);

        return fm.charsWidth(s.toCharArray(), 0, s.length());
    }

    // sets the preferred column widths from sample strings
    public void setColumnWidthsForTable(JTable table) {

        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++)
            table.getColumnModel().getColumn(i).setPreferredWidth(getColumnWidth(i, table.getFont()));
    }

    public MultiSliceObject getObject(int row)
    {
        List<MultiSliceObject> roi = myStudyLayer.getVolumes();

        // Out-of-range rows, including -1, give null rather than an exception.
        return (row >= 0 && row < roi.size()) ? roi.get(row) : null;
    }

    public List<MultiSliceObject> getAllObjects()
    {
        return myStudyLayer.getVolumes();
    }
}
