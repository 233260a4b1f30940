/*
 * Table model for browser tables that keeps two column layouts, ONE and SEVERAL, each with its own
 * property columns, preset and captured widths, and sort presets, while lastColumnMode picks which
 * layout every column getter reads. Subclasses fill the column lists and presets, then call
 * updateColumnMode, which rebuilds titles, applies sort presets, fires a structure change and
 * reapplies widths and header renderers. Selection is read from the table's selection model or
 * from an ordered selection listener, and cached in selectedValues until the listener added in
 * setDisplayingTable clears it. A global dummy row stands for all other rows. Captured widths can
 * be saved as comma-separated properties.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.slf4j.Logger;

import lorratec.awt.TableModelWithValue;
import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.entity.tmr.gui.listeners.TableOrderedSelectionListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ArrayUtilities;
import lorratec.util.CorrespondanciesCommon;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesObjects;

public abstract class BrowserTableModelHash<T extends BrowserTableObject> extends LorratecBrowserAbstractTableModel<T> implements TableModelWithValue {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /**
     * Cached result of getSelected; null means it must be rebuilt, and clear() and every selection
     * change reset it to null.
     */
    private List<BrowserTableObject> selectedValues = null;            

    /**
     * One int[] property path per column, in display order; the SEVERAL variants play the same
     * role for the other mode.
     */
    protected Vector<int[]> columnListOne = null;
    protected Vector<int[]> columnListSeveral = null;
    /**
     * Preset widths for the ONE mode; their sign is kept when live widths are captured into
     * lastColumnWidthOne, which resetColumnSizes then applies.
     */
    int[] columnWidthOne = null;
    protected int[] columnWidthSeveral = null;
    protected int[] lastColumnWidthOne = null;
    protected int[] lastColumnWidthSeveral = null;
    Vector<int[]> subListOne = null;
    protected Vector<int[]> subListSeveral = null;
    int[] sortColumnOne = null;
    boolean[] sortDirectionOne = null;
    protected int[] sortColumnSeveral = null;
    protected boolean[] sortDirectionSeveral = null;

    /**
     * While the mode is COLUMN_UNKNOWN, column getters return null, and resetColumnSizes and
     * getColumnSizes return false without changing anything.
     */
    static final int COLUMN_UNKNOWN = -1;
    static final int COLUMN_ONE = 1;
    protected static final int COLUMN_SEVERAL = 2;
    int lastColumnMode = COLUMN_UNKNOWN;

    BrowserTableObject singleParent = null;
    /**
     * Keys of failed property reads in getObjectValue; static, so it is shared by every model
     * instance.
     */
    private static final Map<String, Boolean> reportedPropertiesErrors = new HashMap<>();

    private TableOrderedSelectionListener orderSelectionManager = null;

    /**
     * Snapshot taken by saveRowSelection and reapplied by restoreRowSelection.
     */
    private SelectionState lastSelectionState;

    private TableCellRenderer headerRenderer;

    /**
     * Any column whose path is exactly the study, patient and name ids gets its third id replaced
     * with the formattedname id, in place inside the returned vector. For example, a path [study,
     * patient, name] becomes [study, patient, formattedname], while [study, patient, id] is left
     * unchanged. A null list from the properties is returned as null.
     */
    public Vector<int[]> getPropertiesFromList(String list, int defaultStarting) {
        Vector<int[]> propertiesFromList = PropertiesObjects.getPropertiesFromList(list, defaultStarting);
        int[] patientName = new int[]{Correspondancies.getIdFromProperty("study"),
                Correspondancies.getIdFromProperty("patient"),
                Correspondancies.getIdFromProperty("name")};
        if (propertiesFromList != null) {
            for (int[] prop : propertiesFromList) {
                if (Arrays.equals(prop, patientName)) {
                    prop[2] = Correspondancies.getIdFromProperty("formattedname");
                }
            }
        }
        return propertiesFromList;
    }

    /**
     * Type name of the column's property in the current mode, or null while the mode is unknown.
     */
    public String getColumnDefinition(int col) {
        if (lastColumnMode == COLUMN_ONE)
            return CorrespondanciesCommon.getTypeName(columnListOne.elementAt(col));

        if (lastColumnMode == COLUMN_SEVERAL)
            return CorrespondanciesCommon.getTypeName(columnListSeveral.elementAt(col));

        return null;
    }

    //
    // Selection management
    //
    public void setOrderSelectionManager(TableOrderedSelectionListener mgr) {
        orderSelectionManager = mgr;
    }

    @Override
    public boolean isEmpty() {
        return (getRowCount() == 0);
    }

    /**
     * getSelected
     *
     * @return List
     */
    public List<BrowserTableObject> getSelected() {
        // Rows are resolved in the order given by getSelectedIndexes and added without duplicates,
        // and null rows are skipped. As soon as a global dummy row is met, the result becomes
        // every non-dummy object of the model instead, whatever else is selected. The list is
        // cached until the selection changes or the model is cleared.
        if (selectedValues != null) return selectedValues;

        List<BrowserTableObject> sel = new Vector<BrowserTableObject>();
        List<Integer> selectedIndexes = getSelectedIndexes();
        for (int i : selectedIndexes) {
            BrowserTableObject object = getBrowserObjectAt(i);
            if (object != null) {
                // Deal with dummy lines like "All XXX"
                if (object.isGlobalDummy()) {
                    for (T obj1 : getObjects()) {
                        if (!obj1.isGlobalDummy())
                            VectorUtilities.addElementUnique(sel, obj1);
                    }
                    selectedValues = sel;
                    return sel;
                }

                VectorUtilities.addElementUnique(sel, object);
            }
        }

        selectedValues = sel;
        return sel;
    }

    /**
     * Returns the indexes of the selected rows, in selection order when an
     * order selection manager is set.
     *
     * @return List
     */
    List<Integer> getSelectedIndexes() {
        // With an ordered selection manager, rows come in the order the user picked them;
        // otherwise they come in ascending row order, scanning from the model's minimum to maximum
        // selected index.
        List<Integer> selectedIndexes;
        if (orderSelectionManager != null) {
            selectedIndexes = orderSelectionManager.getOrderedSelection();
        } else {
            selectedIndexes = new Vector<Integer>();
            int firstIndex = theTable.getSelectionModel().getMinSelectionIndex();
            int lastIndex = theTable.getSelectionModel().getMaxSelectionIndex();
            for (int i = firstIndex; i <= lastIndex; i++) {
                if (theTable.getSelectionModel().isSelectedIndex(i)) {
                    selectedIndexes.add(i);
                }
            }
        }
        return selectedIndexes;
    }

    /**
     * Get the number of selected items
     *
     * @return int
     */
    public int getNumberOfSelected()
    {
        // Scans the selection model directly, so any ordered selection manager is ignored here. A
        // selected dummy row short-circuits to getRowCount() - 1; for example, with 10 rows
        // including the dummy, the result is 9 whatever else is selected.
        int number = 0;
        int firstIndex = theTable.getSelectionModel().getMinSelectionIndex();
        int lastIndex = theTable.getSelectionModel().getMaxSelectionIndex();
        for (int i = firstIndex; i <= lastIndex; i++) {
            if (theTable.getSelectionModel().isSelectedIndex(i)) {
                BrowserTableObject object = getBrowserObjectAt(i);
                if (object != null) {
                    // A selected dummy "All xxx" row stands for all the other rows
                    if (object.isGlobalDummy())
                        return getRowCount() - 1;

                    number++;
                }
            }
        }
        return number;
    }

    /**
     * isDummyAllSelected
     *
     * @return boolean
     */
    public boolean isDummyAllSelected() {
        // When the dummy row is selected, getNumberOfSelected returns getRowCount() - 1. This
        // method therefore returns false only when the table holds the dummy plus exactly one
        // other row (count 1), and true for, say, 5 rows (count 4).
        List<Integer> selectedIndexes = getSelectedIndexes();
        for (int i : selectedIndexes) {
            BrowserTableObject object = getBrowserObjectAt(i);
            if (object != null) {
                // Sanity check: Ensure the "All xxx" is not the single selected row
                if (object.isGlobalDummy()) {
                    if (getNumberOfSelected() == 1)
                        return false;
                    else
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the selection first, so afterwards only dummy rows are selected; with no dummy row,
     * the selection ends up empty.
     */
    public void selectDummyAll() {
        theTable.getSelectionModel().clearSelection();
        for (int i = 0; i < getRowCount(); i++) {
            T obj = get(i);
            if (obj.isGlobalDummy())
                theTable.getSelectionModel().addSelectionInterval(i, i);
        }
    }

    /**
     * clear
     */
    @Override
    public void clear() {
        // The cached selection must go with the rows, or getSelected would return objects no
        // longer in the model.
        super.clear();
        selectedValues = null;
    }

    /**
     * Skips the costly rebuild when the mode is unchanged and returns the mode either way.
     */
    protected int updateColumnMode(int newMode) {
        if (newMode != lastColumnMode) return forceUpdateColumnMode(newMode);
        else return newMode;
    }

    /*
     * Rebuilds the columns for the current mode.
     */
    protected int updateColumnMode() {
        // Rebuilds with the current mode, for when the column lists or presets change but the mode
        // does not.
        return forceUpdateColumnMode(lastColumnMode);
    }

    /**
     * The header is hidden while column names are replaced and shown again at the end. A property
     * whose title lookup throws is logged and adds no name. Only ONE and SEVERAL fill names and
     * apply their sort presets, so any other mode leaves the table with no columns.
     */
    int forceUpdateColumnMode(int newMode) {
        lastColumnMode = newMode;

        theTable.getTableHeader().setVisible(false);

        columnNames.removeAllElements();
        // Column titles are resolved against the secondary issuer.
        Issuer issuer = IssuerManager.getSecondaryIssuer();

        if (newMode == COLUMN_ONE) {
            for (int i = 0; i < columnListOne.size(); i++) {
                try {
                    columnNames.addElement(Correspondancies.getTitleFromProperty(columnListOne.elementAt(i), issuer));
                } catch (Exception e) {
                    LOGGER.error("Column name not found for property [" + ArrayUtilities.intArrayToString(columnListOne.elementAt(i)) + "]", e);
                }
            }

            setSortCriteria(sortColumnOne, sortDirectionOne);
        }
        else if (newMode == COLUMN_SEVERAL) {
            for (int i = 0; i < columnListSeveral.size(); i++) {
                try {
                    columnNames.addElement(Correspondancies.getTitleFromProperty(columnListSeveral.elementAt(i), issuer));
                } catch (Exception e) {
                    LOGGER.error("Column name not found for property [" + ArrayUtilities.intArrayToString(columnListSeveral.elementAt(i)) + "]", e);
                }
            }

            setSortCriteria(sortColumnSeveral, sortDirectionSeveral);
        }

        // The column names changed: rebuild the structure and restore the column sizes
        fireTableStructureChanged();
        theTable.doLayout();
        resetColumnSizes(newMode);


        // Every rebuilt column gets the shared header renderer; a null renderer leaves the table's
        // default header rendering.
        for (int i = 0; i < columnNames.size(); i++) {
            TableColumn tcol = theTable.getColumnModel().getColumn(i);
            tcol.setHeaderRenderer(headerRenderer);
        }

        theTable.getTableHeader().setVisible(true);

        return newMode;
    }

    /**
     * Returns false, changing nothing, when the mode is unknown, there are no column names, or no
     * table is attached. Otherwise it lazily creates zero-filled presets sized to the current
     * column count. If no widths were captured yet, it seeds the last widths from the presets, so
     * three fresh columns get [0, 0, 0]. It then hands those widths and the mode's column list to
     * the parent class.
     */
    boolean resetColumnSizes(int currentColumnMode) {
        if (currentColumnMode == COLUMN_UNKNOWN)
            return false;

        if (columnNames == null)
            return false;

        if (columnNames.isEmpty())
            return false;

        if (theTable == null)
            return false;

        if (currentColumnMode == COLUMN_ONE) {
            if (columnWidthOne == null) {
                columnWidthOne = new int[columnNames.size()];
                for (int i = 0; i < columnWidthOne.length; i++)
                    columnWidthOne[i] = 0;
            }
        } else if (currentColumnMode == COLUMN_SEVERAL) {
            if (columnWidthSeveral == null) {
                columnWidthSeveral = new int[columnNames.size()];
                for (int i = 0; i < columnWidthSeveral.length; i++)
                    columnWidthSeveral[i] = 0;
            }
        }

        if (currentColumnMode == COLUMN_ONE) {
            if (lastColumnWidthOne == null) {
                lastColumnWidthOne = new int[columnWidthOne.length];
                // The index is advanced inside the right-hand subscript, copying element by
                // element.
                for (int i = 0; i < columnWidthOne.length; )
                    lastColumnWidthOne[i] = columnWidthOne[i++];
            }
        } else if (currentColumnMode == COLUMN_SEVERAL) {
            if (lastColumnWidthSeveral == null) {
                lastColumnWidthSeveral = new int[columnWidthSeveral.length];
                for (int i = 0; i < columnWidthSeveral.length; )
                    lastColumnWidthSeveral[i] = columnWidthSeveral[i++];
            }
        }

        int[] columnWidth = null;
        Vector columnType = null;
        if (currentColumnMode == COLUMN_ONE) {
            columnWidth = lastColumnWidthOne;
            columnType = columnListOne;
        } else if (currentColumnMode == COLUMN_SEVERAL) {
            columnWidth = lastColumnWidthSeveral;
            columnType = columnListSeveral;
        }

        return super.resetColumnSizes(columnWidth, columnType);
    }

    /**
     * Largest of the two sub-list sizes; 0 when both are null.
     */
    public int getMaximumSizeOfSubList() {
        int max = 0;

        if (subListOne != null)
            max = Math.max(max, subListOne.size());

        if (subListSeveral != null)
            max = Math.max(max, subListSeveral.size());

        return max;
    }

    /**
     * Property path shown in the given column for the current mode, or null while the mode is
     * unknown.
     */
    int[] getTypeOfColumn(int column) {
        if (lastColumnMode == COLUMN_ONE)
            return columnListOne.elementAt(column);

        if (lastColumnMode == COLUMN_SEVERAL)
            return columnListSeveral.elementAt(column);

        return null;
    }

    void setSortCriteriaToPresets() {
        if (lastColumnMode == COLUMN_ONE)
            setSortCriteria(sortColumnOne, sortDirectionOne);
        else if (lastColumnMode == COLUMN_SEVERAL)
            setSortCriteria(sortColumnSeveral, sortDirectionSeveral);
    }

    /**
     * Returns false without touching any array if no table, mode or columns exist. It always
     * allocates a fresh captured-width array sized to the live column count, and creates zero
     * presets if there are none. Each live width is stored with the sign of its preset: presets
     * [120, -80] with live widths 150 and 90 give [150, -90]. Columns beyond the preset length
     * stay 0.
     */
    boolean getColumnSizes() {
        if (theTable == null)
            return false;

        if (lastColumnMode == COLUMN_UNKNOWN)
            return false;

        int nbColumns = theTable.getColumnModel().getColumnCount();
        if (nbColumns == 0)
            return false;

        int[] lastColumnWidth = null;
        int[] columnWidth = null;

        if (lastColumnMode == COLUMN_ONE) {
            lastColumnWidthOne = new int[nbColumns];

            if (columnWidthOne == null) {
                columnWidthOne = new int[nbColumns];
                int i = 0;
                while (i < nbColumns)
                    columnWidthOne[i++] = 0;
            }

            columnWidth = columnWidthOne;
            lastColumnWidth = lastColumnWidthOne;
        } else if (lastColumnMode == COLUMN_SEVERAL) {
            lastColumnWidthSeveral = new int[nbColumns];

            if (columnWidthSeveral == null) {
                columnWidthSeveral = new int[nbColumns];
                int i = 0;
                while (i < nbColumns)
                    columnWidthSeveral[i++] = 0;
            }

            columnWidth = columnWidthSeveral;
            lastColumnWidth = lastColumnWidthSeveral;
        }

        for (int i = 0; (i < nbColumns) && (i < columnWidth.length); i++) {
            if (columnWidth[i] >= 0)            // keep the sign of the preset width
                lastColumnWidth[i] = theTable.getColumnModel().getColumn(i).getWidth();
            else
                lastColumnWidth[i] = -theTable.getColumnModel().getColumn(i).getWidth();
        }

        return true;
    }

    /**
     * Stores the current column widths of both column modes into the Lorratec properties.
     *
     * @param propertyNameOne       name of the ONE property
     * @param propertyNameSeveral   name of the SEVERAL property
     * @param userParameters        collects the names of the properties that were set
     */
    public void setColumnSizesIntoProperties(String propertyNameOne, String propertyNameSeveral, Collection<String> userParameters) {
        // Only the current mode's widths are captured; the other mode's arrays are written as they
        // stand, and a null array or null name skips that property. For example, captured widths
        // [150, -90] are stored as "150,-90", and each property name written is added to
        // userParameters.
        getColumnSizes();

        if (propertyNameOne != null && lastColumnWidthOne != null) {
            StringBuffer widths = new StringBuffer();
            for (int aLastColumnWidthOne : lastColumnWidthOne) {
                if (widths.length() > 0) widths.append(",");
                widths.append(aLastColumnWidthOne);
            }

            thisLorratecApplication.setProperty(propertyNameOne, widths.toString());
            userParameters.add( propertyNameOne);
        }

        if ( propertyNameSeveral != null && lastColumnWidthSeveral != null) {
            StringBuffer widths = new StringBuffer();
            for (int aLastColumnWidthSeveral : lastColumnWidthSeveral) {
                if (widths.length() > 0) widths.append(",");
                widths.append(aLastColumnWidthSeveral);
            }

            thisLorratecApplication.setProperty( propertyNameSeveral, widths.toString());
            userParameters.add( propertyNameSeveral);
        }
    }

  
    /**
     * Keeps the snapshot so a later restoreRowSelection can compare it with the selection then
     * current.
     */
    public SelectionState saveRowSelection() {

        lastSelectionState = getSelectionState();

        return lastSelectionState;

    }

    
    public SelectionState getLastSelectionState() {
		return lastSelectionState;
	}

	/**
	 * The saved selection is reapplied only when it contains the current one or the dummy row is
	 * currently selected. Then, if nothing ends up selected, the dummy rows are selected so the
	 * table never stays without a selection.
	 */
	public void restoreRowSelection() {
        SelectionState currentSelectionState = this.getSelectionState();

        if (lastSelectionState != null && currentSelectionState != null
                && (lastSelectionState.contains(currentSelectionState) || currentSelectionState.isDummyAllSelected())) {
            restoreSelection(lastSelectionState);
        }

        if (theTable.getSelectionModel().isSelectionEmpty()) {
            selectDummyAll();
        }
    }

    public abstract void updateElementLine(basicElHeader element);

    /**
     * Hands each element of the document to the subclass hook, one line update per element.
     */
    public void updateDocLines(DocMM doc) {
        for (basicElHeader bel : doc.getElementsVector()) {
            updateElementLine(bel);
        }
    }

    /**
     * Returns the type of the property displayed in the given column.
     *
     * @param col the column we wish to obtain information about
     * @return the class of the column values
     */
    @Override
    public Class getColumnClass(int col) {
        // Falls back to Object.class when the column has no property or the type lookup throws;
        // any Throwable is swallowed here.
        Class result = new Object().getClass();
        try {
            int[] prop = getTypeOfColumn(col);
            if (prop != null)
                result = El2D.getPropertyType(prop, 0 /*mode*/);
        } catch (Throwable e) {
        }
        return result;
    }

    @Override
    public Object getValueAtRow(int row) {
        return get(row);
    }

  
    ////////// Table initialization
    @Override
    public void setDisplayingTable(JTable table) {
        // Registers a selection listener on the table's selection model so every selection change
        // drops the cached getSelected result.
        super.setDisplayingTable(table);

        // The cached selection is invalidated on every selection change
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                selectedValues = null;
            }
        });
    }

    /**
     * Any mode other than ONE, including unknown, reads the SEVERAL list.
     */
    Vector<int[]> getColumnList() {
        if (lastColumnMode == COLUMN_ONE) return columnListOne;
        else return columnListSeveral;
    }

    @Override
    protected Object getObjectValue(T object, int col) {
        // Values are read with mode 0 from the column's property path, and any failure makes the
        // cell show "???". The failure key is the array's identity string plus the column index.
        // The key is recorded, and a debug message written, only in dev mode or when that key is
        // already recorded.
        Vector<int[]> columnList = getColumnList();
        try {
            int[] property = columnList.elementAt(col);
            Object newValue = object.getPropertyValue(property, 0 /*mode*/);

            return newValue;
        } catch (Exception ee) {
            // Logged in dev mode, or for keys already reported
        	String key = columnList.elementAt(col).toString()+"-"+col;
            if (thisLorratecApplication.isDevModeEnabled() || reportedPropertiesErrors.get(key) != null) {
            	reportedPropertiesErrors.put( key, Boolean.TRUE);
            	if ( LOGGER.isDebugEnabled()) {
            		LOGGER.debug("Column(" + col + "), property = [" + ArrayUtilities.intArrayToString(columnList.elementAt(col)) + ": " + ee.toString());
            	}
            }
            return "???";
        }
    }

    public void setHeaderRenderer(TableCellRenderer headerRenderer) {
        this.headerRenderer = headerRenderer;
    }

    public int getLastColumnMode() {
        return lastColumnMode;
    }
}
