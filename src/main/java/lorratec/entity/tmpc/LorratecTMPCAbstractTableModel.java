package lorratec.entity.tmpc;

import java.util.Vector;

import javax.swing.ListSelectionModel;

import lorratec.db.DocMM;
import lorratec.util.System_Out_Display;

public abstract class LorratecTMPCAbstractTableModel extends LorratecDocumentsAbstractTableModel {
  
  /**
   * This is the list of the display sequence of the internal data. The 
   * display values are an exact reflection of the internal data: the getValueAt
   * method uses this as the internal index of the stored data. 
   */ 

  protected int[] indexes = null;
    
  /**
   * Initializes the internal values of this model. The data must be set later.
   */

  public LorratecTMPCAbstractTableModel() {
    super();
    // data must hold one Vector per row; getInternalValueAt and setInternalValueAt cast each
    // element to Vector.
    this.data = new Vector();
    this.indexes = new int[0]; 
  }

  /**
   * Removes all elements in this model's data. 
   */
  
  public void clear() { 
    super.clear();
    this.indexes = new int[0]; 
  }
  
  /**
   * Returns the value of the model's data. The value a the row <i>row</i> is
   * returned in the table display sequence.
   * @param row The row of the wanted value, in the table sequence.
   * @param col The column where the value is set.
   * @return The value of the cell of the corresponding row and column.
   */
  
  public Object getValueAt(int row, int col) {
    // indexes maps a display row to a data row. Rows past it read as "", which also makes
    // getColumnClass return String for an empty model.
    if(this.indexes.length <= row) return "";
    return getInternalValueAt(this.indexes[row], col); 
  }

  /**
   * Returns the data row where a value given at a specified row in 
   * the table is stored.
   * @param sortedRow The row in the table sequence.
   * @return The row corresponding in the internal data.
   */
  
  public int getDataRow(int sortedRow) {
    // While indexes is out of step with data (before reallocateIndexes), rows are treated as
    // unsorted and the identity mapping is returned.
    if(this.data.size() != this.indexes.length) return sortedRow;
    if(sortedRow >= this.indexes.length)  return -1;
    else return this.indexes[sortedRow];
  }
  
  /**
   * Returns the sorted row corresponding to an internal data row.
   * @param tableRow The internal data row.
   * @return The same row in the sequence of the table. If the correspondance
   * between internal and table indexes could not be found or if the value of
   * the row parameter is not correct, a -1 is returned.
   */

  public int getSortedRow(int tableRow) {
    // A linear search, because indexes holds no reverse map.
    if(this.data.size() != this.indexes.length) return tableRow;
    for(int i=0; i<this.indexes.length; i++) {
      if(this.indexes[i] == tableRow) return i;
    }
    return -1;
  }  
  
  /**
   * Returns the internal value of the model's data. The value at the row 
   * <i>row</i> is returned in the internal data sequence.
   * @param row The row of the wanted value, in the internal sequence.
   * @param col The column where the value is set.
   * @return The value of the cell of the corresponding row and column.
   */
  
  public Object getInternalValueAt(int row, int col) {
    Vector line;
    if(this.data.isEmpty()) return "";
    if(row < this.data.size()) {
      line = (Vector)this.data.get(row);
      if(col < line.size()) return line.elementAt(col);
    }
    return "";
  }  
  
  /**
   * Sets a value in the model's data. The value is set in the table's sequence
   * at the row <i>row</i> and column <i>col</i>.
   * @param row The row where the value is set, in the table sequence.
   * @param col The column where the value is set.
   * @param value The value to set in the table.
   */
  
  public void setValueAt(int row, int col, Object value) {
    if(this.indexes.length <= row) return;
    setInternalValueAt(this.indexes[row], col, value); 
  }

  /**
   * Sets a value in the model's data. The value is set in the <b>internal</b>
   * sequence at the row <i>row</i> and column <i>col</i>.
   * @param row The row where the value is set, in the internal sequence.
   * @param col The column where the value is set.
   * @param value The value to set in the table.
   */
  
  public void setInternalValueAt(int row, int col, Object value) {
    Vector rowV;
    if(this.data.isEmpty()) return;
    if((row >= 0) && (row < this.data.size())) {
      rowV = (Vector)this.data.get(row);
      if((col >= 0) && (col < rowV.size())) rowV.setElementAt(value, col);
    }
  }  
  
  /**
   * Adds a record to the contained list of this table. This method has to be
   * implemented in order to this class to work.
   * @param message The record message that has to be added.
   */
  
  public abstract boolean addDocMM(DocMM message, boolean select, boolean suggested);
  
  /**
   * Removes a specified message from this table display.
   * @param message The message to remove from this table.
   * @return <b>true</b> if this message was remove from this table, <b>false</b>
   * otherwise.
   */
  
  public abstract boolean removeDocMM(DocMM message);
  
  /**
   * This method compares the contained data of two rows of this table model.
   * It compares only on specified column of the two rows.
   * @param row1 The first row.
   * @param row2 The second row.
   * @param column The column where the comparison is performed.
   * @return -1 if row1's data is smaller than row2's, 0 if they are equal or
   * 1 if row1's data is greater than row2's.
   */
  
  protected int compareRowsByColumn(int row1, int row2, int column) {
    int result = 0;
    Class type;
    
    try {
      type = getColumnClass(column);
      Object obj1 = getInternalValueAt(row1, column);
      Object obj2 = getInternalValueAt(row2, column);
      result = compareObjectValues(obj1, obj2, type);
    }
    catch (Throwable t) { 
      System_Out_Display.addSaveMsg( t, "Warning: error in comparing column "+column+" of rows "+row1+" and "+row2); 
      return 0;
    }
    return result;
  }
  
  /**
   * This method is an encapsulation method used only for shuttlesorting.
   * It will compare two rows of the table on the primary and secondary
   * sorting keys.
   * @param row1 The first row to compare.
   * @param row2 The row to compare the first row with.
   * @return This method will returns the same value as <i>compareRowsByColumn</i>
   * for the first sorting key on which the rows differ, negated when that key
   * is sorted in descending order. 
   * @see #compareRowsByColumn(int row1, int row2, int column) compareRowsByColumn
   */
  
  protected int compare(int row1, int row2) {
    int result;
    Integer column;
    for(int level=0; level<this.sortingColumns.size(); level++) {
      column = (Integer)this.sortingColumns.elementAt(level);
      result = compareRowsByColumn(row1, row2, column.intValue());
      // The first level that differs decides the order, negated for a descending level. Rows equal
      // on every key compare as 0, which keeps the merge below stable.
      if (result != 0) return ((Boolean)this.sortingDirection.elementAt(level)).booleanValue() ? result : -result;
    }
    return 0;
  }
  
  /**
   * This method is only used when the internal data sequence list of this model
   * are not numerated anymore, or if their sequence order is dependant of
   * the sorting order.
   * The indexes of the data are set from 0 to 'row-1'.
   */
  
  public void reallocateIndexes() {
    int row;
    int rowCount = getRowCount();
    // This resets to display order = data order. It must run after rows are added or removed so
    // that indexes matches data.
    this.indexes = new int[rowCount];
    for(row=0; row<rowCount; row++) this.indexes[row] = row;
  }
  
  /**
   * This method sorts all the data contained in this model.
   */
  
  protected void sort() { sort(0); }
  
  /**
   * This method calls the shuttlesort method implemented for a list starting
   * at <i>start</i> index.
   * If the index <i>start</i> is 0, the sort will be performed on the whole
   * list.
   * @param start The start position of the index to be sorted.
   */
  
  protected void sort(int start) { shuttlesort(this.indexes.clone(), this.indexes, start, this.indexes.length); }
  
  /**
   * A bubble sort method that can be used instead of the shuttlesort
   * in order to sort the contained data of this table.
   */
  protected void n2sort() {
    for(int i=0; i<getRowCount(); i++) {
      // This ordering puts greater rows first and ignores stability.
      for(int j=i+1; j<getRowCount(); j++) if(compare(this.indexes[i], this.indexes[j]) < 0) swap(i, j);
    }
  }
  
  /**
   * This method is the core of the implementation of the shuttlesort algorithm.
   * It will sort the model's data contained in the list <i>from</i> between
   * the indexes <i>low</i> and <i>high</i> with the help of the list
   * <i>to</i>.
   * @param from The list to sort
   * @param to The list used to sort the <i>from</i> array.
   * @param low The start index of the array <i>from</i> to sort.
   * @param high The stop index of the array <i>from</i> to sort.
   */
  
  protected void shuttlesort(int[] from, int[] to, int low, int high) {
    if(high - low < 2) return;
    int middle = (low + high)/2;
    // The halves are sorted into the "from" array by swapping roles, so the merge below reads
    // sorted runs from "from" and writes into "to".
    shuttlesort(to, from, low, middle);
    shuttlesort(to, from, middle, high);
    int p = low;
    int q = middle;
    // If the two halves are already in order, they are copied as is. This keeps presorted data at
    // about linear cost.
    if(high - low >= 4 && compare(from[middle-1], from[middle]) <= 0) {
      for(int i = low; i < high; i++) to[i] = from[i];
      return;
    }
    for(int i = low; i < high; i++) {
      // Ties take from the left run (<= 0), which keeps equal rows in their previous order.
      if(q >= high || (p < middle && compare(from[p], from[q]) <= 0)) to[i] = from[p++];
      else to[i] = from[q++];
    }
  }
  
  /**
   * This method swaps two index from the sorted list.
   * @param i The first index to swap.
   * @param j The second index to swap.
   */
  
  protected void swap(int i, int j) {
    int tmp = this.indexes[i];
    this.indexes[i] = this.indexes[j];
    this.indexes[j] = tmp;
  }
  
  /**
   * This method performs a sort of all the data currently contained internally
   * in this model. If rows were selected before the sorting, the former 
   * selection will be kept during the sorting, and then set to the sorted
   * rows of the data.
   * <p/>
   * Unlike the <i>reSort()</i> method, the current indexes are not
   * recalculated before sorting.
   * @see #reSort() reSort
   */
  
  protected void sortByColumns() {
    Vector selectedIndexes = new Vector();
    int i = 0, j;
    ListSelectionModel listModel = theTable.getSelectionModel();
    // The selection is remembered as data rows, because display positions move during the sort.
    for (i=0; i<this.indexes.length; i++) {
      if (listModel.isSelectedIndex(i)) selectedIndexes.addElement(this.indexes[i]);
    }
    sort();
    // The change must be fired before the selection is restored, because fireTableDataChanged
    // clears the table's selection.
    fireTableDataChanged();
    if(!selectedIndexes.isEmpty()) {
      listModel.clearSelection();
      for(i=0; i<selectedIndexes.size(); i++) {
        for(j=0; j<this.indexes.length; j++) {
          if(this.indexes[j] == ((Integer)selectedIndexes.elementAt(i)).intValue()) {
            listModel.addSelectionInterval(j, j);
          }
        }
      }
    }
  }
  
  /**
   * This method performs a sort of all the data contained internally in this 
   * model. If rows were selected before the sorting, the former selection 
   * will be kept during the sorting, and then set to the sorted rows of 
   * the data.
   * <p/>
   * Note: This method will recalculate the indexes to sort the data.
   * The sorted indexes will indicate which row is the first in the table plot, 
   * and which ones follow the first.
   */
  
  public void reSort() {
    // isSorting lets listeners ignore the selection events produced while the selection is being
    // restored.
    isSorting = true;
    Vector selectedIndexes = new Vector();
    int i = 0, j;
    ListSelectionModel listModel = theTable.getSelectionModel();
    for (i=0; i<this.indexes.length; i++) {
      if (listModel.isSelectedIndex(i)) selectedIndexes.addElement(this.indexes[i]);
    }
    reallocateIndexes();
    // With no criteria, the table falls back to ascending on column 0.
    if (this.sortingColumns.isEmpty()) resetSortCriteria();
    sort();
    // Unlike sortByColumns, an empty model fires no change event.
    if(getRowCount() != 0) fireTableDataChanged();
    if(!selectedIndexes.isEmpty()) {
      listModel.clearSelection();
      for(i=0; i<selectedIndexes.size(); i++) {
        for(j=0; j<this.indexes.length; j++) {
          if(this.indexes[j] == ((Integer)selectedIndexes.elementAt(i)).intValue()) {
            listModel.setValueIsAdjusting(true);
            listModel.addSelectionInterval(j, j);
            listModel.setValueIsAdjusting(false);
          }
        }
      }
    }
    isSorting = false;
  }
  
}
