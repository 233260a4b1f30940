/*
 * Backs a Swing JTable with a list of browser objects kept in display order, alongside a
 * case-insensitive key index used for lookup, and sorts that list on up to two column levels set
 * by header clicks. Subclasses supply each cell through getObjectValue, from which the model
 * derives column classes, comparisons and the regrouped action column. A sort first records the
 * selected objects by key, then reorders the list with a comparator that puts global dummies first
 * and walks the sort levels, fires a data-changed event and reselects the same objects. Objects
 * added through put subscribe the model to their change events, so a change fires an update for
 * that object's row alone. The selection, header, width and sort-criterion methods dereference
 * theTable, so setDisplayingTable must be called first.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.properties.CalendarPropertiesAdapter;

/**
 * @param <T>
 */
@SuppressWarnings("serial")
public abstract class LorratecBrowserAbstractTableModel<T extends BrowserTableObject> extends AbstractTableModel implements IEventListener {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Rows in display order: table row i shows element i. Both sort methods reassign this field
     * with the list returned by VectorUtilities.sort rather than reordering in place.
     */
    private List<T> data = Collections.synchronizedList(new ArrayList<T>());
    /**
     * Key index over the same objects. The case-insensitive comparator lets get with a mixed-case
     * key find an entry that add, put or remove stored under its lower-cased key.
     */
    private Map<String, T> mapKeyToData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Its size is the column count, and it bounds the column indices getColumnSortStatus accepts.
     */
    protected Vector<String> columnNames = new Vector<String>();
    /**
     * When set and its regrouped column is enabled, the last column shows an action component per
     * row, and resetColumnSizes pins that column's width.
     */
    protected MultipleActionsCellManager multipleActionColumnManager;

    /**
     * Null until setDisplayingTable is called.
     */
    protected JTable theTable = null;
    /**
     * Parallel to sortingDirection: index 0 is the primary sort column and index 1 the secondary
     * one, with true meaning ascending for the same index.
     */
    protected Vector<Integer> sortingColumns = new Vector<Integer>();
    protected Vector<Boolean> sortingDirection = new Vector<Boolean>();
    /**
     * True only while reSort runs, including while it restores the selection.
     */
    protected boolean isSorting = false;
    /**
     * Key that SelectionState.isDummyAllSelected looks for; it is built once, when the class
     * loads, from the translated text.
     */
    public static final String allString = "[" + Language.translate("All") + "]";

    /**
     * Snapshot of selected rows recorded by object key rather than row index, so a selection can
     * be reapplied after the rows have moved. Keys added through addSelection always map to true.
     */
    public static class SelectionState {

        private Map<String, Boolean> selection = new HashMap<String, Boolean>();

        private void addSelection(BrowserTableObject o) {
            selection.put(o.getKey(), true);
        }

        private boolean isSelected(BrowserTableObject o) {
            return selection.containsKey(o.getKey());
        }

        public boolean isEmpty() {
            return selection.isEmpty();
        }

        /**
         * @param currentSelectionState
         * @return contains all selection of the given selection state?
         */
        public boolean contains(SelectionState currentSelectionState) {
            // True when every key of the given state is also selected here; an empty argument
            // gives true.
            for (String key : currentSelectionState.selection.keySet()) {
                if (!selection.containsKey(key)) {
                    return false;
                }
            }
            return true;
        }

        public boolean isDummyAllSelected() {
            return selection.containsKey(allString);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // With the dummy key present only "All selected" is printed; otherwise each key is
            // followed by " , ", e.g. "A , B , ".
            if (isDummyAllSelected()) {
                sb.append("All selected");
            } else {
                for (String str : selection.keySet()) {
                    if (selection.get(str)) {
                        sb.append(str).append(" , ");
                    }
                }
            }
            return sb.toString();
        }
    }

    /**
     * Trie les objets selon les critères de tri (global dummy toujours en tête)
     */
    private Comparator<T> sortComparator = new Comparator<T>() {
        // A global dummy is ordered before any other object, and o1 is tested first, before the
        // sort levels are consulted.
        @Override
        public int compare(T o1, T o2) {
            if (o1.isGlobalDummy()) {
                return -1;
            }
            if (o2.isGlobalDummy()) {
                return 1;
            }
            // Levels are tried in order until one differs. Example: columns [2, 0] with directions
            // [true, false] order by column 2 ascending, and ties by column 0 descending; objects
            // equal on every level compare as 0.
            for (int level = 0; level < sortingColumns.size(); level++) {
                Integer column = sortingColumns.elementAt(level);
                boolean ascending = sortingDirection.get(level);
                int res = compareObjectsByColumn(o1, o2, column, ascending);
                if (res != 0) {
                    return res;
                }
            }
            return 0;
        }
    };

    @Override
    public Object getValueAt(int row, int col) {
        return getInternalValueAt(row, col);
    }

    /**
     * Goes through the key index, so the key's case is ignored.
     */
    public synchronized boolean containsKey(String key) {
        return get(key) != null;
    }

    /**
     * retourne un entier en fonction de la comparaison des objets obj1 et obj2 le paramètre ascending permet de donner le
     * sens de l'ordre (par exemple un des éléments est avant ou après un second)
     */
    protected int compareObjectsByColumn(T e1, T e2, int column, boolean ascending) {
        // The type comes from getColumnClass, which inspects row 0, so every pair in one sort is
        // compared using the class of the first row's value.
        Class type = getColumnClass(column);
        Object obj1 = getObjectValue(e1, column);
        Object obj2 = getObjectValue(e2, column);

        int result = compareObjectValues(obj1, obj2, type);

        // Descending just negates the result: -1 becomes 1, so e1 moves after e2.
        if (ascending) {
            return result;
        } else {
            return -result;
        }
    }

    /**
     * Uses sortComparator, which reads the current sortingColumns and sortingDirection.
     */
    protected synchronized void sort() {
        data = VectorUtilities.sort(data, sortComparator);
    }

    /**
     * Scans every model index and tests it in the table's selection model, treating model index i
     * as table row i. The adjusting flag is cleared in finally even if reading a row throws.
     */
    public synchronized SelectionState getSelectionState() {
        SelectionState selectionState = new SelectionState();

        ListSelectionModel listModel = theTable.getSelectionModel();
        try {
            listModel.setValueIsAdjusting(true);

            for (int i = 0; i < size(); i++) {
                if (listModel.isSelectedIndex(i)) {
                    selectionState.addSelection(get(i));
                }
            }
        } finally {
            listModel.setValueIsAdjusting(false);
        }

        return selectionState;
    }

    /**
     * Clearing first means a null or empty state leaves nothing selected.
     */
    public synchronized void restoreSelection(SelectionState selectionState) {

        theTable.clearSelection();

        if (selectionState == null || selectionState.isEmpty()) {
            return;
        }

        ListSelectionModel listModel = theTable.getSelectionModel();

        // Reselects each row whose object key is in the snapshot, wherever that object now sits;
        // keys no longer present are skipped.
        for (int i = 0; i < size(); i++) {
            if (selectionState.isSelected(get(i))) {
                listModel.addSelectionInterval(i, i);
            }
        }
    }

    /**
     * Tri les données par colonnes
     */
    protected void sortByColumns() {
        // sauvegarde de la sélection (toutes les lignes sélectionnées)
        SelectionState selectionState = getSelectionState();

        // Appel au tri des données
        sort();

        // Fire table data changed
        fireTableDataChanged();

        // Restaure la sélection précédente
        restoreSelection(selectionState);
    }

    /**
     * Like sortByColumns, but it raises isSorting, fires no data-changed event when there are no
     * rows, and still restores the selection if sorting throws.
     */
    public void reSort() {
        // sauvegarde de la sélection (toutes les lignes sélectionnées)
        SelectionState selectionState = getSelectionState();
        try {
            isSorting = true;

            // Appel au tri des données
            sort();
            if (getRowCount() != 0) {
                // Fire table data changed
                fireTableDataChanged();
            }
        } finally {
            // Restaure la sélection précédente
            restoreSelection(selectionState);

            isSorting = false;
        }
    }

    /**
     * Installs the click-to-sort behaviour on the header. A plain click sorts the clicked column
     * ascending, or descending when it was already primary ascending (status 1). Ctrl-click does
     * the same for the secondary level against status 2. Shift makes either descending.
     */
    public void addMouseListenerToHeaderInTable() {
        theTable.setColumnSelectionAllowed(false);
        MouseAdapter listMouseListener = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = theTable.getColumnModel();
                // A click to the right of the last column gives -1, which
                // convertColumnIndexToModel passes through, so such clicks are ignored below.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = theTable.convertColumnIndexToModel(viewColumn);

                // Click
                if (e.getClickCount() == 1
                        && column
                        != -1) {
                    // Extended modifier masks are tested, so each value is nonzero exactly when
                    // its key was held during the click.
                    int shiftPressed = e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK;
                    int ctrlPressed = e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK;
                    boolean ascending = true; // Sort direction
                    // Ascending is default; clicking again on the column
                    // already sorted ascending sorts it descending

                    // Shift pushed
                    if (shiftPressed
                            != 0) {
                        ascending = false; // Sort by descending
                    } // Sort direction
                    else {
                        int status = getColumnSortStatus(column);

                        // Ctrl not pushed
                        if (ctrlPressed
                                == 0) {

                            // Used to changed sort direction
                            if (status
                                    == 1) {
                                ascending = false; // Descending
                            }
                        } // Ctrl pushed
                        else {
                            // Used to changed sort direction
                            if (status
                                    == 2) {
                                ascending = false; // Descending
                            }
                        }
                    }

                    // Ctrl chooses the level, while Shift only chose the direction above;
                    // Shift+Ctrl therefore sets a descending secondary criterion.
                    if (ctrlPressed
                            != 0) { // secondary criterion for sorting
                        // Ctrl-click sets the secondary criterion; without a primary one it sets
                        // the primary one.
                        setSecondarySortCriterion(column, ascending);
                    } else { // primary criterion for sorting
                        setPrimarySortCriterion(column, ascending);
                    }
                    // The data is resorted only after the criterion vectors are updated, since the
                    // comparator reads them.
                    sortByColumns();
                }
            }
        };

        JTableHeader th = theTable.getTableHeader();
        th.addMouseListener(listMouseListener);
    }

    /**
     * The row is found by a linear indexOf; a null object or one no longer in the list fires
     * nothing.
     */
    protected final void fireObjectChanged(T object) {

        if (object == null) {
            return;
        }

        int index = getRowOf(object);
        if (index >= 0) {
            fireTableRowsUpdated(index, index);
        }
    }

    @Override
    public void eventReceived(Event event) {
        // Other event types are ignored; the event source is cast to T without a check.
        if (event instanceof BrowserTableObject.BrowserTableObjectChangedEvent) {
            fireObjectChanged((T) (BrowserTableObject) event.getSource());
        }
    }

    /**
     * Puts one object per key. Passing the same instance again changes nothing, so it never gains
     * a second listener. A different object with the same key, case ignored, replaces the old one
     * in both structures and is appended to the end of the list, not at its sorted place.
     */
    protected void put(T object) {
        if (object == null) {
            return;
        }

        T existing = get(object.getKey());
        if (existing != object) {
            if (existing != null) {
                remove(existing);
            }

            mapKeyToData.put(object.getKey().toLowerCase(), object);
            data.add(object);

            // The model registers through a WeakEventListener so later change events from this
            // object reach eventReceived.
            object.getEventProducer().addEventListener(new WeakEventListener(this));
        }
    }
    
    /**
     * put spécialisé pour les browsers statique des patients
     * permet d'ajouter correctement un BrowserPatient avec un clef local si
     * on est en local
     *
     * @param object
     */
    protected void putBrowserPatient(T object) {
        // Same replacement rule as put, but the object is appended only when alreadyInMap finds no
        // equivalent patient; the cast means T must be a BrowserPatient subclass here.
        if (object == null) {
            return;
        }

        T existing = get(object.getKey());
        if (existing != object) {
            if (existing != null) {
                remove(existing);
            }

            // When a match is found the incoming object is not stored, yet alreadyInMap has
            // already copied the stored patient's key onto it.
            if(!alreadyInMap((BrowserPatient)object)){
                mapKeyToData.put(object.getKey().toLowerCase(), object);
                data.add(object);

                object.getEventProducer().addEventListener(new WeakEventListener(this));
            }
        }
    }

    /**
     * regarde si le patient est déjà dans la Map (en ne prenant pas en compte le MPID)
     * @param browserPatient
     */
    private boolean alreadyInMap(BrowserPatient browserPatient) {
        // Outside a local instance, a patient whose primary identifier is local is always treated
        // as new. Otherwise every stored entry is scanned and a match needs both equal keys
        // without MPID and matching person identifiers.
        if(!IssuerManager.getInstance().localInstance && browserPatient.getPatient().getPrimaryIdentifier().isLocal()){
            return  false;
        }
        for(Map.Entry<String,T> stringTEntry : mapKeyToData.entrySet()){
            BrowserPatient bp = (BrowserPatient)stringTEntry.getValue();
            if(compareKeyWithoutMpidProperty(bp,browserPatient)){
                if(PersonIdentifiers.identifiersMatch(bp.getPatient().getPersonIdentifiers(),browserPatient.getPatient().getPersonIdentifiers())){
                    // Aligns the incoming object's key with the stored one before reporting the
                    // match.
                    browserPatient.setKey(bp.getKey());
                    return true;
                }
            }
        }
        return false;
    }

    private boolean compareKeyWithoutMpidProperty(BrowserPatient bp1, BrowserPatient bp2) {
        // StringUtils.equals is null-safe, so two null keys count as equal.
        return StringUtils.equals(bp1.getKeyWithoutMPID(), bp2.getKeyWithoutMPID());
    }

    /**
     * Width codes per column: negative means a fixed width of that many pixels, positive a
     * proportional weight, zero a width computed here. Returns false, changing nothing, when there
     * are no column names or no table. columnList holds int[] property identifiers by column.
     */
    public boolean resetColumnSizes(int[] columnWidth, Vector columnList) {
        int i = 0;
        TableColumn column = null;
        Component comp = null;
        Object theValue = null;
        int[] property = null;

        if (columnNames == null || columnNames.isEmpty()) {
            return false;
        }
        if (theTable == null) {
            return false;
        }
        // A null array means every column is computed; its length follows columnNames.
        if (columnWidth
                == null) {
            columnWidth
                    = new int[columnNames.size()];
            for (i = 0; i < columnWidth.length; i++) {
                columnWidth[i] = 0;
            }
        }

        for (i = 0; i < columnWidth.length; i++) {
            // A zero entry with a property is rendered using a calibration value through the
            // column's default renderer, whose preferred width becomes a positive weight; 30 is
            // used when no renderer component is available. Zeros past the end of columnList stay
            // zero.
            if ((columnWidth[i] == 0) && (i < columnList.size())) {
                property = (int[]) columnList.elementAt(i);

                try {
                    theValue
                            = Correspondancies.getPropertyCalibrationValue(property);
                } catch (Exception e) {
                    LOGGER.error("LorratecBrowserAbstractTableModel.resetColumnSizes: ", e);
                    theValue = null;
                }
                if (theValue
                        != null) {
                    comp = theTable.getDefaultRenderer(getColumnClass(i)).getTableCellRendererComponent(theTable, theValue, false, false, 0, i);
                }
                if (comp
                        != null) {
                    columnWidth[i] = comp.getPreferredSize().width;
                } else {
                    columnWidth[i] = 30;
                }
            }
        }
        // -- steps --
        // 1 : make the addition of the absolute width
        // 2 : make the addition of the proportionnal width
        // 3 : adapt the proportionnal value to fit the remaining width
        // 4 : set the width in the interface

        // step 1 : absolute  value
        int sumFixed = 0;
        // Fixed widths are stored negative, so subtracting adds their magnitude.
        for (i = 0; i < columnWidth.length; i++) {
            if (columnWidth[i] < 0) {
                sumFixed -= columnWidth[i];
            }

        }

        // step 2 : proportionnal value
        int sumProp = 0;
        for (i = 0; i < columnWidth.length; i++) {
            if (columnWidth[i] > 0) {
                sumProp += columnWidth[i];
            }

        }

        // step 3 :  fit the proportionnal value
        int width;
        width = (theTable.getTableHeader() != null) ? theTable.getTableHeader().getWidth() : theTable.getWidth();

        // Example: codes [-50, 100, 300] give sumFixed 50 and sumProp 400; a 900-pixel header
        // gives ratio 0.5, so the weights become 200 and 600 while the fixed column keeps 50. With
        // a zero width the ratio is infinite and every proportional width becomes 0.
        float ratio = (float) (sumFixed + sumProp) / width;

        for (i = 0; i < columnWidth.length; i++) {
            if (columnWidth[i] > 0) {
                columnWidth[i] = (int) (columnWidth[i] / ratio);
            }

        }

        // step 4 : set the value in the interface
        for (i = 0; (i < columnWidth.length) && (i < theTable.getColumnModel().getColumnCount()); i++) {
            // Math.abs turns the stored negative fixed codes into positive pixel widths.
            theTable.getColumnModel().getColumn(i).setPreferredWidth(Math.abs(columnWidth[i]));
            theTable.getColumnModel().getColumn(i).setWidth(Math.abs(columnWidth[i]));
            // With an action column the last entry is also made the min and max width, so that
            // column cannot be resized.
            if (multipleActionColumnManager != null && (i == columnWidth.length - 1)) {
                theTable.getColumnModel().getColumn(i).setMinWidth(Math.abs(columnWidth[i]));
                theTable.getColumnModel().getColumn(i).setMaxWidth(Math.abs(columnWidth[i]));
            }
        }
        // shrink and restore the bounds to force a relayout
        Rectangle rect = theTable.getBounds();
        // Changing the width by one pixel and back makes the table lay out its columns again with
        // the new widths.
        rect.width--;
        theTable.setBounds(rect);
        rect.width++;
        theTable.setBounds(rect);

        return true;

    }
    //Method used to get an array of int from a list
    //Tokens that are not integers are resolved as property names

    public static int[] getIntArrayFromList(String list, String separator) {
        // Example: "120, -40,NAME" with separator "," gives [120, -40, id of NAME].
        // StringTokenizer merges adjacent separators, so "1,,2" yields two entries. A null or
        // empty list, or any failed property lookup, returns null.
        int[] result = null;
        String token = null;
        try {
            if ((list != null) && (!list.isEmpty())) {
                StringTokenizer st = new StringTokenizer(list, separator);
                result
                        = new int[st.countTokens()];
                for (int i
                        = 0; i < result.length; i++) {
                    token
                            = st.nextToken();
                    try {
                        result[i] = Integer.valueOf(token.trim());
                    } catch (Exception e) {
                        result[i] = Correspondancies.getIdFromProperty(token.trim());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("LorratecBrowserAbstractTableModel.getIntArrayFromList: invalid list [ {}]: ", list, e);

            result = null;
        }
        return result;
    }

    /**
     * Sort criteria and the table's selection are left as they are.
     */
    public void clear() {
        data.clear();
        mapKeyToData.clear();
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public int getRowCount() {
        return (data != null ? data.size() : 0);
    }

    @Override
    public String getColumnName(int col) {
        return columnNames.elementAt(col);
    }

    public Vector<String> getColumnNames() {
        return columnNames;
    }

    @Override
    public Class getColumnClass(int col) {
        // Derived from row 0: with no rows getInternalValueAt returns "", so String; a null value
        // gives Object. For the action column it is the action component's class.
        Object o = getValueAt(0, col);
        if (o == null) {
            return (new Object()).getClass();
        }
        return o.getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return (false);
    }

    public void setDisplayingTable(JTable table) {
        theTable = table;
    }

    /**
     * Stores the preferred widths in view order, joined by commas, e.g. "80,120,40". They are all
     * positive, so read back with getIntArrayFromList and resetColumnSizes they act as
     * proportional weights.
     */
    public void setColumnWidthsIntoProperties(String propertyName) {
        StringBuffer widths = new StringBuffer();

        for (int i = 0; i < theTable.getColumnCount(); i++) {
            if (widths.length() > 0) {
                widths.append(",");
            }

            widths.append(theTable.getColumnModel().getColumn(i).getPreferredWidth());
        }

        thisLorratecApplication.setProperty(propertyName, widths.toString());
    }

    @SuppressWarnings("unused")
    protected void setSortCriteria(int[] column, boolean[] ascending) {
        // Null changes nothing, an empty array resets to column 0 ascending, and any entries past
        // the second are ignored; ascending needs at least as many entries as column.
        if (column == null) {
            return;
        }
        if (column.length
                == 0) {
            resetSortCriteria();
            return;
        }

        setPrimarySortCriterion(column[0], ascending[0]);

        if (column.length
                > 1) {
            setSecondarySortCriterion(column[1], ascending[1]);
        }
    }

    /**
     * Set the primary sort criteria, update the gui to indicate this sort column.
     *
     * @param column
     * @param ascending
     */
    protected void setPrimarySortCriterion(int column, boolean ascending) {

        // changing only decides whether the header is repainted; the criteria vectors are updated
        // either way.
        boolean changing = false;
        if (sortingColumns.isEmpty()) {
            sortingColumns.addElement(column);
            changing = true;
        } else {
            try {
                // The Integer element is unboxed, so this is a numeric comparison.
                if (sortingColumns.elementAt(0) != column) {
                    changing = true;
                }
                sortingColumns.setElementAt(column, 0);
            } catch (Exception e) {
                LOGGER.error("Cannot found criterion of sort", e);
            }
        }

        if (sortingDirection.isEmpty()) {
            sortingDirection.addElement(ascending);
        } else {
            if (sortingDirection.elementAt(0) != ascending) {
                changing = true;
            }

            sortingDirection.setElementAt(ascending, 0);
        }

        try {
            if (changing) {
                theTable.getTableHeader().repaint();
            }
        } catch (Exception e) {
            LOGGER.error("Can not repaint the header of the Tab ,{}", e.getMessage(), e);
        }

        // A new primary criterion always discards the secondary one, leaving one sort level.
        while (sortingColumns.size() > 1) //no more secondary sort -> erase all secondary
        {
            sortingColumns.removeElementAt(1);
        }
        while (sortingDirection.size() > 1) {
            sortingDirection.removeElementAt(1);
        } //we selected the primary criterion, we have no idea of what secondary should be
    }

    protected void setSecondarySortCriterion(int column, boolean ascending) {

        // With exactly one level the column is appended as secondary; with two it replaces level
        // 1.
        boolean changing = false;
        // A secondary criterion is appended only when exactly one level exists; with none, the
        // column becomes the primary criterion.
        if (sortingColumns.isEmpty()) {
            setPrimarySortCriterion(column, ascending);
            return;
        }
        if (sortingColumns.size() == 1) {
            sortingColumns.addElement(column);
            changing = true;
        } else {
            try {
                if (sortingColumns.elementAt(1) != column) {
                    changing = true;
                }

                sortingColumns.setElementAt(column, 1);
            } catch (Exception e) {
                LOGGER.error("You are trying to add a secondary criterion but there is no primary criterion for the sort", e);
            }
        }

        // Direction is appended or replaced at index 1 to stay parallel with sortingColumns.
        if (sortingDirection.size() == 1) {
            sortingDirection.addElement(ascending);
        } else {
            if (sortingDirection.get(1) != ascending) {
                changing = true;
            }
            sortingDirection.setElementAt(ascending, 1);
        }

        try {
            if (changing) {
                theTable.getTableHeader().repaint();
            }
        } catch (Exception e) {
            LOGGER.error("Can not repaint the header of the Tab ,{}", e.getMessage(), e);
        }

    }

    /**
     * Also drops any secondary level, since it goes through setPrimarySortCriterion.
     */
    protected void resetSortCriteria() {
        setPrimarySortCriterion(0, true); // first column, ascending
    }

    /**
     * Return the sort status of the column
     *
     * @param column
     * @return 0 : this column is not sorted 1 : this column is the primary sort and is ascending -1 : this column is the
     * primary sort and is descending 2 : this column is the secondary sort and is ascending -2 : this column is the
     * secondary sort and is descending
     */
    public int getColumnSortStatus(int column)
    {
        // Returns the sign-carrying level plus one. Example: columns [3, 1] with directions [true,
        // false] give 1 for column 3, -2 for column 1 and 0 for any other column. Indices outside
        // columnNames give 0.
        if ((column < 0) || (column >= columnNames.size())) {
            return 0;
        }
        for (int i = 0, size = sortingColumns.size(); i < size; i++) {
            try {
                if (column
                        == (int) (sortingColumns.elementAt(i))) {
                    if (sortingDirection.get(i)) {
                        return i + 1;
                    }
                    return -(i + 1);
                }
            } catch (NullPointerException e) {
                LOGGER.error("Cannot found columns to sort", e);
            }

        }
        return 0;
    }

    /**
     * common tool for sorting
     *
     * @param obj1
     * @param obj2
     * @param type
     */
    protected int compareObjectValues(Object obj1, Object obj2, Class type) {
        // Nulls sort before any value, and two nulls are equal.
        if (obj1 == null) {
            if (obj2 == null) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (obj2 == null) {
                return 1;
            }
        }

        // Calendar values are tested before the type check so they use their own ordering whatever
        // the column class.
        if (obj1 instanceof CalendarPropertiesAdapter.CalendarPropertiesValue
                && obj2 instanceof CalendarPropertiesAdapter.CalendarPropertiesValue) {
            return ((CalendarPropertiesAdapter.CalendarPropertiesValue) obj1)
                    .compareTo((CalendarPropertiesAdapter.CalendarPropertiesValue) obj2);
        }

        // Empty strings sort before non-empty ones, and two empty strings are equal.
        if (type == String.class) {
            String s1 = obj1.toString();
            String s2 = obj2.toString();

            if (StringUtils.isEmpty(s1) && StringUtils.isEmpty(s2)) {
                return 0;
            } else {
                if (StringUtils.isEmpty(s1)) {
                    return -1;
                } else {
                    if (StringUtils.isEmpty(s2)) {
                        return 1;
                    }
                }
            }

            // Example: "#10-b" against "#9-a" compares 10 with 9 and returns 1, whereas plain text
            // would put "#10" first. Equal numbers compare the remainders from the dash on. If
            // either value lacks a dash after its first character, or a number fails to parse, the
            // whole strings are compared.
            if (s1.startsWith("#") || s2.startsWith("#")) { // "#<number>-..." values are sorted by their number first
                try {
                    int i = s1.indexOf('-');
                    String n1 = null;
                    if (i > 0) {
                        n1 = s1.substring(1, i).trim();
                    }

                    int j = s2.indexOf('-');
                    String n2 = null;
                    if (j > 0) {
                        n2 = s2.substring(1, j).trim();
                    }

                    if (n1 != null && n2 != null) {
                        int i1 = Integer.parseInt(n1);
                        int i2 = Integer.parseInt(n2);
                        if (i1 > i2) {
                            return 1;
                        } else if (i1 < i2) {
                            return -1;
                        }
                        s1 = s1.substring(i);
                        s2 = s2.substring(j);
                    }
                } catch (Exception e) {
                    LOGGER.error("TABTM.compareTowsByColumn: error in comparing [{}}] and [{}}]: ",
                            new Object[]{s1, s2, e});
                }
            }

            // Case is ignored, so "abc" and "ABC" compare as 0.
            return s1.compareToIgnoreCase(s2);

        }
        // Only obj1 is tested, so obj2 is cast on the assumption that both are numbers. Comparing
        // as doubles makes Integer 2 equal to Double 2.0, and a NaN compares equal to anything.
        if (obj1 instanceof Number) {
            Number n1 = (Number) obj1;
            double d1 = n1.doubleValue();
            Number n2 = (Number) obj2;
            double d2 = n2.doubleValue();
            if (d1 < d2) {
                return -1;
            }
            if (d1 > d2) {
                return 1;
            }
            return 0;
        } else if (type == Date.class) {
            Date d1 = (Date) obj1;
            long n1 = d1.getTime();
            Date d2 = (Date) obj2;
            long n2 = d2.getTime();
            if (n1 < n2) {
                return -1;
            }
            if (n1 > n2) {
                return 1;
            }
            return 0;
        } else if (type == Boolean.class) {
            Boolean bool1 = (Boolean) obj1;
            boolean b1 = bool1;
            Boolean bool2 = (Boolean) obj2;
            boolean b2 = bool2;

            if (b1 == b2) {
                return 0;
            } else if (b1) {
                return 1;
            } else {
                return -1;
            }
        } else if (obj1.getClass() == CalendarPropertiesAdapter.class) {
            CalendarPropertiesAdapter d1 = (CalendarPropertiesAdapter) obj1;
            long n1 = d1.getCalendar().getTimeInMillis();

            CalendarPropertiesAdapter d2 = (CalendarPropertiesAdapter) obj2;
            long n2 = d2.getCalendar().getTimeInMillis();

            if (n1 < n2) {
                return -1;
            }
            if (n1 > n2) {
                return 1;
            }
            return 0;
        } else {
            // Any other type is ordered by its toString text, ignoring case.
            String s1 = obj1.toString();
            String s2 = obj2.toString();
            return (s1.compareToIgnoreCase(s2));
        }

    }

    public void sortByColumn(int column) {
        sortByColumn(column, true);
    }

    /**
     * Replaces the whole sort with this single column, then resorts and keeps the selection.
     */
    public void sortByColumn(int column, boolean ascending) {
        setPrimarySortCriterion(column, ascending);
        sortByColumns();
    }

    public boolean isSorting() {
        return isSorting;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public int size() {
        return data.size();
    }

    /**
     * Unlike put, no replacement by key and no change listener; adding two objects with one key
     * leaves two rows while the index holds only the last.
     */
    public void add(T object) {
        data.add(object);
        mapKeyToData.put(object.getKey().toLowerCase(), object);
    }

    /**
     * The list entry goes by equals and the index entry by key, so a different object sharing the
     * key also loses its index entry.
     */
    public void remove(T object) {
        data.remove(object);
        mapKeyToData.remove(object.getKey().toLowerCase());
    }

    public int getRow(T object) {
        return data.indexOf(object);
    }

    /**
     * Compares keys exactly, case included, unlike get(String); linear scan, -1 when absent.
     */
    public int getRow(String key) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Out-of-range rows give null instead of throwing.
     */
    public T get(int row) {
        if ((row < 0) || (row >= data.size())) {
            return null;
        }
        return data.get(row);
    }

    public synchronized T get(String key) {
        return mapKeyToData.get(key);
    }

    public T getBrowserObjectAt(int dataRow) {
        return get(dataRow);
    }

    /**
     * The result is a read-only view of the list, not a copy.
     */
    public List<T> getObjects() {
        synchronized (data) {
            return (Collections.unmodifiableList(data));
        }
    }

    /**
     * Empty data or a row past the end yields "". For real objects, the last column with an
     * enabled manager returns an action component created on first read and stored on the object,
     * then has its action state refreshed on each later read.
     */
    public Object getInternalValueAt(int row, int col) {
        if (data.isEmpty()) {
            return "";
        } else if (row < data.size()) {
            T object = data.get(row);
            //Special case: the last column shows the regrouped actions component
            if (object != null && !(object instanceof BrowserPatientDummy) && !(object instanceof BrowserExamDummy)) {
                if (col == getColumnCount() - 1 && multipleActionColumnManager != null && multipleActionColumnManager.isRegroupedColumnEnabled()) {
                    if (object.getRegroupedColumn() == null) {
                        object.setRegroupedColumn((BrowserTableActionListComponent) multipleActionColumnManager.getValue(object));
                    } else {
                        object.getRegroupedColumn().updateActionsState();
                    }
                    return object.getRegroupedColumn();
                } else {
                    return getObjectValue(object, col);
                }

            } else {
                return getObjectValue(object, col);
            }

        } else {
            return "";
        }

    }

    /**
     * Sorts with the given comparator, which replaces sortComparator's dummy-first rule and sort
     * levels.
     */
    protected void sort(Comparator<T> sortComparator) {
        data = VectorUtilities.sort(data, sortComparator);
    }

    /**
     * Inserts into the row list only; the key index is left unchanged.
     */
    protected void addInSortedData(T object, Comparator<T> sortComparator) {
        VectorUtilities.addInSortedVector(data, object, sortComparator);
    }

    /**
     * Cell value for the object at a model column; sorting, getColumnClass and every non-action
     * cell read through it.
     */
    protected abstract Object getObjectValue(T object, int column);

    protected int getRowOf(T object) {
        return data.indexOf(object);
    }

    public MultipleActionsCellManager<T> getMultipleActionsCellManager() {
        return multipleActionColumnManager;
    }
}
