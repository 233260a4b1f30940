package lorratec.entity.tmpc;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import lorratec.db.Correspondancies;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.CalendarPropertiesAdapter;

/**
 * This abstract class implements a model to suit the needs of the Lorratec 
 * documents browsers. It maintains a list of elements to be displayed in 
 * a list, and allows for a two-criteria multi-direction sorting. 
 * <p>Both ascending (up) and descending (down) are supported.</p>
 * <p>As this class extends <i>javax.swing.table.AbstractTableModel</i>,
 * most of the common functions of this class are present here.    
 */

public abstract class LorratecDocumentsAbstractTableModel<T extends BrowserTableObject> extends AbstractTableModel {
  
  /**
   * This is the list of the records' data. Every elements must have the 
   * <i>BrowserTableObject</i> class to implement two necessary methods.
   */ 
  protected List<T> data = new ArrayList<>();
  
  /**
   * The titles of the columns, in the order they will be displayed.
   */
  protected Vector<String> columnNames = new Vector<>();
  
  /**
   * The table that will display the data. This table uses this model to
   * get the data values.
   */
  protected JTable theTable = null;

  /**
   * Holds the list of the columns on which the data will be sorted by.
   * This can contain up to two elements.
   */
  protected Vector<Integer> sortingColumns = new Vector<>();
  
  /**
   * Holds the sorting direction: if an element is set to <b>true</i>,
   * the sorting will be performed in ascending order on the column listed at
   * the same position in the <i>sortingColumns</i> attribute.
   */
  protected Vector<Boolean> sortingDirection = new Vector<>();

  /**
   * Boolean to check if the table is currently sorted
   */
  protected boolean isSorting = false;
  
  public static final String allString = "["+Language.translate( "All" )+"]";

  
  /**
   * Sets the widths of the columns of this table. The widths have to be given
   * in an array containing integers in the order the columns are displayed.
   * @param columnWidth The widths, in the order they are mapped to the columns.
   * @return <b>true if the operation succeeded, <b>false</b> otherwise.
   */   
  
  public boolean resetColumnSizes(int[] columnWidth,Vector columnList) {
	  int i = 0;
	  TableColumn column = null;
	  Component comp = null;
	  Object theValue = null;
	  int[] property= null;
	  
	  // Without column titles there is nothing to size, and without a table there is no header
	  // width to scale against, so the method gives up and reports false.
	  if (columnNames == null || columnNames.isEmpty()) return (false);
	  if (theTable == null) return (false);  
	  // A null width array is treated as "all columns unknown": every entry becomes 0, so the loop
	  // below measures each column from its calibration value.
	  if (columnWidth == null) {
		  columnWidth = new int[columnNames.size()];
		  for (i=0; i<columnWidth.length; i++) columnWidth[i] = 0;
	  }

	  for (i=0; i<columnWidth.length; i++) {
		  // Only zero widths are measured; positive widths are proportional weights and negative
		  // widths are fixed pixel sizes, and both are kept as given. Columns beyond columnList
		  // get no measurement and stay at 0.
		  if (columnWidth[i] == 0 && i<columnList.size() ) { 
			  property =  (int[])columnList.elementAt(i);
			  comp = null;
			  // The calibration value is a sample cell value for the property; its rendered
			  // preferred width becomes the column's weight. If the lookup fails or yields null,
			  // the column falls back to a weight of 30.
			  try{ theValue = Correspondancies.getPropertyCalibrationValue(property); }
			  catch (Exception e) { 
			    System_Out_Display.addSaveError("LorratecBrowserAbstractTableModel.resetColumnSizes: "+e.toString()); 
			    theValue = null;
			  }
			  if(theValue != null) comp = theTable.getDefaultRenderer(getColumnClass(i)).
						getTableCellRendererComponent(theTable, theValue, false, false, 0, i);
			  if(comp != null) columnWidth[i] = comp.getPreferredSize().width;
			  else columnWidth[i] = 30;
		  }
	  }

	  // Now normalize the columns widths
	  int sumFixed = 0;
	  // Fixed widths are stored negated, so subtracting them adds their absolute size to sumFixed.
	  for (i=0; i<columnWidth.length; i++) {
		  if (columnWidth[i] < 0) sumFixed -= columnWidth[i];
	  }
	  int sumProp = 0;
	  for (i=0; i<columnWidth.length; i++) {
		  if (columnWidth[i] > 0) sumProp += columnWidth[i];
	  }
	  int width = (theTable.getTableHeader() != null) ? theTable.getTableHeader().getWidth() : theTable.getWidth();
	  // Fixed and proportional widths together are mapped onto the visible width. Example: fixed
	  // -50 and weights 100 and 150 on a 600 px header give ratio 300/600 = 0.5, so the weights
	  // become 200 and 300 while the fixed column stays at 50. A zero width (hidden header) gives
	  // an infinite ratio, and the weights then truncate to 0.
	  float ratio = (float)(sumFixed+sumProp) / width;
	  for (i=0; i<columnWidth.length; i++) {
		  if (columnWidth[i] > 0) {  
			  columnWidth[i] /= ratio; 
		  }
	  }

	  // Math.abs turns fixed widths back into positive pixels. The loop stops at the smaller of
	  // the array and the column model, so surplus widths are ignored.
	  for (i=0; i<columnWidth.length && i<theTable.getColumnModel().getColumnCount(); i++) {
		  theTable.getColumnModel().getColumn(i).setPreferredWidth(Math.abs(columnWidth[i]));
		  theTable.getColumnModel().getColumn(i).setWidth(Math.abs(columnWidth[i]));
	  }

  //	 shrinking and restoring the bounds refreshes the table's header
	  Rectangle rect = theTable.getBounds(); 
	  rect.width--;
	  theTable.setBounds(rect); 
	  rect.width++;
	  theTable.setBounds(rect);

	return true;
  }

  /**
   * Returns a list of integers separated with a string. This method is mainly
   * used to create an array from values loaded from a configuration file.
   * @param list The list of the integers written in a unique string. The 
   * integers must be separated by a common separator.
   * @param separator The common separator of the numbers.
   * @return An array containing the values separated by the string (if the 
   * values can be converted into an integer). If the conversion fails, 
   * a null array is returned.
   */ 
  
  public static int[] getIntArrayFromList(String list, String separator) {
    int[] result = null;
    StringTokenizer st = null;
    int i = 0;
    String token = null;
    
    try {
      // An empty or null list yields null, the same result as a parse failure, so callers cannot
      // tell the two apart.
      if (list == null || list.isEmpty()) return (result);
      st = new StringTokenizer(list, separator);
      result = new int[st.countTokens()];
      for(i=0; i<result.length; i++) {
        token = st.nextToken();
        // A token that is not a number is taken as a property name and mapped to its id. For
        // example "3, name" gives {3, id of "name"}.
        try { result[i] = Integer.valueOf(token.trim()).intValue(); }
        catch (Exception e ) { result[i] = Correspondancies.getIdFromProperty(token.trim()); }
      }
    }
    catch (Exception e ) { 
      System_Out_Display.addSaveError("LorratecBrowserAbstractTableModel.getIntArrayFromList: invalid list ["+list+"]: "+e.toString()); 
      result = null;
    }
    return (result);
  }

  /**
   * Informs the contained table that it will sort its data base on a listener
   * added to the table's header.
   */
  
  public void addMouseListenerToHeaderInTable() {
    // Column selection is turned off so a header click only sorts the table.
    theTable.setColumnSelectionAllowed(false);
    MouseAdapter listMouseListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = theTable.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = theTable.convertColumnIndexToModel(viewColumn);
        // A -1 means the click landed past the last column. Only single clicks sort, so a double
        // click does not toggle the order twice.
        if(e.getClickCount() == 1 && column != -1) {
          int shiftPressed = e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK;
          int ctrlPressed  = e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK;
          boolean ascending = true;
          // Shift always forces descending. Otherwise a plain click on the current ascending
          // primary column (status 1) flips it to descending, and a Ctrl click does the same for
          // the ascending secondary column (status 2); any other click sorts ascending.
          if (shiftPressed != 0) ascending = false;
          else {
            int status = getColumnSortStatus(column);
            if (ctrlPressed == 0) {
              if (status == 1) ascending = false;
            } 
            else {
              if (status == 2) ascending = false;
            }
          }
          // Ctrl adds or replaces the secondary key. A plain click replaces the primary key and
          // drops the secondary one.
          if (ctrlPressed != 0) setSecondarySortCriterion(column, ascending);
          else setMainSortCriterion(column, ascending);
          sortByColumns();
        }
      }
    };
    JTableHeader th = theTable.getTableHeader();
    th.addMouseListener(listMouseListener);     
  }

  /**
   * Performs a sorting action on the columns registered in the primary
   * and secondary sorting criteria. This method has to be implemented 
   * otherwise this abstract class cannot be used.
   */
  
  protected abstract void sortByColumns();

  /**
   * Removes every element of this model's data.
   */
  
  public void clear() {
    this.data.clear();
    this.fireTableDataChanged();
  }
  
  /**
   * Returns the number of columns in this model.
   * @return The number of columns of this model.
   */
  
  public int getColumnCount() { return (this.columnNames.size()); }
  
  /**
   * Returns the number of rows of this model.
   * @return The number of rows of this model. If no data have been set,
   * a 0 is returned.
   */
  
  public int getRowCount() { return ((this.data != null) ? this.data.size() : 0); }
  
  /**
   * Returns the title of a column of this model.
   * @param col The index of the column whose title has to be returned.
   * @return The title of this column.
   */
  
  public String getColumnName(int col) {  
    return this.columnNames.elementAt(col); 
  }
  
  /**
   * Returns the class of the objects contained in a specified column.
   * @param col The index of the column whose objects class must be returned.
   * @return The class of the objects contained in the specified column.
   * If the first value of the column is null, the <i>Object</i> class is returned.
   */
  public Class getColumnClass(int col) { 
    // The type comes from row 0, so an empty model, or a null or "" first cell, decides the
    // comparison type of the whole column.
    Object o = this.getValueAt(0, col); 
    if (o == null) { return (new Object().getClass()); }
    else { return o.getClass(); }
  }

  /**
   * This method is implemented to prevent the user to edit the data
   * in the table.
   * @return Always returns <b><i>false</i></b>.
   */
  
  public boolean isCellEditable(int row, int col) { return false; }

  /**
   * Sets the table that uses this TableModel object to display its data.
   * @param table The table displaying the model's data. 
   */
  
  public void setDisplayingTable(JTable table) { this.theTable = table; }
  
  /**
   * Sets the columns with into the user's property file. The developer must
   * specify the property to write.
   * @param propertyName The property name to set in the user's property list.
   */
  
  public void setColumnWidthsIntoProperties(String propertyName) {
    StringBuffer widths = new StringBuffer();
    for (int i=0; i<this.theTable.getColumnCount(); i++) {
      if (widths.length() > 0) widths.append(",");
      widths.append(this.theTable.getColumnModel().getColumn(i).getPreferredWidth());
    }
    thisLorratecApplication.setProperty(propertyName, widths.toString());
  }
  

  /**
   * Sets the sorting criteria of this model. The column(s) registered 
   * in this list corresponds to the index of the column order. Only two criteria
   * can be specified, all others will be ignored.
   * @param column The list of the columns.
   * @param ascending Indicates if the sorting has to be in ascending order
   * or not. An element equal <b><i>true</i></b> corresponds to the same 
   * position in the <i>column</i> list.
   */
  
  protected void setSortCriteria(int[] column, boolean[] ascending) {
    // ascending must be at least as long as column; only the first two entries are used.
    if(column == null) return; // we cannot set anything!
    if(column.length == 0) {
      resetSortCriteria();
      return;
    }
    setMainSortCriterion(column[0], ascending[0]);
    if(column.length > 1) setSecondarySortCriterion(column[1], ascending[1]);
  }
  
  /**
   * Sets the sorting criteria for the first level (main criteria) of 
   * this table. The column(s) registered in this list corresponds to 
   * the index of the column order. If there were two criteria defined before
   * the call of this method, the second criteria is deleted and the first one
   * is updated.
   * @param column The list of the columns.
   * @param ascending States if the sorting is in ascending order. A parameter
   * equal <b><i>true</i></b> indicates an ascending order.
   */
  
  protected void setMainSortCriterion(int column, boolean ascending) {
    boolean changing = false;
    // Index 0 always holds the primary key and index 1 the secondary one. sortingDirection runs in
    // parallel with sortingColumns.
    if(this.sortingColumns.isEmpty()) {
      this.sortingColumns.addElement(column);
      changing = true;
    }
    else {
      if(this.sortingColumns.elementAt(0).intValue() != column) changing = true;
      this.sortingColumns.setElementAt(column, 0);
    }
    if (this.sortingDirection.isEmpty()) { this.sortingDirection.addElement(ascending); }
    else { 
      if(this.sortingDirection.elementAt(0).booleanValue() != ascending) changing = true;
      this.sortingDirection.setElementAt(ascending, 0); 
    }
    // The header is repainted only when the primary key changes, so the sort indicators update.
    // Dropping the secondary key does not trigger a repaint.
    if (changing) theTable.getTableHeader().repaint();
    while (this.sortingColumns.size() > 1) this.sortingColumns.removeElementAt(1);
    while (this.sortingDirection.size() > 1) this.sortingDirection.removeElementAt(1);
  }

  /**
   * Sets the sorting criterion for the second level criterion. If it was not
   * specified before a call of this method, it will be added to the criteria.
   * @param column The list of the columns.
   * @param ascending States if the sorting is in ascending order. A parameter
   * equal <b><i>true</i></b> indicates an ascending order.
   * @see #setMainSortCriterion(int column, boolean ascending) setMainSortCriterion
   */
  
  protected void setSecondarySortCriterion(int column, boolean ascending) {
    boolean changing = false;
    // Without a primary key yet, the column becomes the primary key.
    if(this.sortingColumns.isEmpty()) { setMainSortCriterion(column, ascending); return; }
    if(this.sortingColumns.size() == 1) {
      this.sortingColumns.addElement(column);
      changing = true;
    }
    else {
      if(this.sortingColumns.elementAt(1).intValue() != column) changing = true;
      this.sortingColumns.setElementAt(column, 1);
    }
    if (this.sortingDirection.size() == 1) { this.sortingDirection.addElement(ascending); }
    else { 
      if(this.sortingDirection.get(1).booleanValue() != ascending) changing = true;
      this.sortingDirection.setElementAt(ascending, 1); 
    }
    if (changing) theTable.getTableHeader().repaint();
  }

  /**
   * Resets the sorting criteria of this model. It will set the primary column
   * to 0, which is the first column of this model's list of columns. The table
   * is sorted on this column.
   */
  
  protected void resetSortCriteria() { setMainSortCriterion(0, true); }
  
  /**
   * Returns the status of a specified column. The status value is determined
   * through several cases:
   * <ul>
   * <li><b>0</b>: The column is not contained in the sorting criteria of
   * this model</li>
   * <li><b>1</b>: The column is contained in the sorting criterion list and
   * it is the primary criterion</li>
   * <li><b>2</b>: The column is contained in the sorting criterion list and
   * it is the secondary criterion of the list</li>
   * <li>Greater than <b>2</b>: The column is contained in the sorting criterion
   * list and is within the list. Set apart the two first criteria, no
   * description is necessary as there should be no more than two criteria on
   * this model.</li>
   * <li><b>-1</b>: The column is contained in the criterion list and the
   * sorting is specified <b>descending</b> on this column. This is the
   * equivalent of the case number <b>1</b></li>
   * <li><b>-2</b>: Same as the case <b>-1</b> with a secondary sorting
   * level.</li>
   * <li>Less than <b>-2</b>: an equivalent case as the case <b>-1</b>.</li>
   * </ul>
   * @param column The index of the column whose sorting status has to be 
   * returned.
   * @return The sorting status of the column.
   */
  
  public int getColumnSortStatus(int column) { 
    int i;
    if((column < 0) || (column >= this.columnNames.size())) return 0;
    for(i=0; i<this.sortingColumns.size(); i++) {
      if(column == (this.sortingColumns.elementAt(i).intValue())) {
        // A positive status means ascending and a negative one descending; the magnitude is the
        // sort level (1 = primary, 2 = secondary).
        if(this.sortingDirection.get(i).booleanValue()) return i+1;
        else return -(i+1);
      }
    }
    return 0;
  }
  
  /**
   * This method is one compare method used in each type of compare method. It
   * will compare an object of any kind (inherited from <i>Object</i> class)
   * with another object with from same class.
   * @param obj1 The first object to compare.
   * @param obj2 The second object to compare.
   * @param type The class from which the objects are derived.
   * @return 0 if obj1 is equal to obj2. -1 if obj1 is smaller than obj2. 1 if
   * obj1 is larger than obj2.
   */
  
  protected int compareObjectValues(Object obj1, Object obj2, Class type) {
    int i, j, j2;
    Number n1, n2;
    double d1, d2;
    Date da1, da2;
    long n3, n4;
    Boolean bool1, bool2;
    boolean b1, b2;
    String s1, s2, num1, num2;
    int i1,i2;

    // Null sorts before any value.
    if((obj1 == null) && (obj2 == null)) return 0;
    else if(obj1 == null) return -1;
    else if(obj2 == null) return 1;
    // Calendar property values use their own ordering whatever the column type.
    if(obj1 instanceof CalendarPropertiesAdapter.CalendarPropertiesValue && obj2 instanceof CalendarPropertiesAdapter.CalendarPropertiesValue) {
      return ((CalendarPropertiesAdapter.CalendarPropertiesValue)obj1).compareTo((CalendarPropertiesAdapter.CalendarPropertiesValue)obj2);
    }
    else {
      if (type == String.class) {
        s1=obj1.toString().toLowerCase();
        s2=obj2.toString().toLowerCase();
        // For values like "#12-abc" the number between "#" and the first "-" is compared as an
        // integer, so "#9-x" comes before "#10-x". When the numbers are equal, the comparison
        // continues on the text from the "-" onward.
        if  (s1.startsWith("#") || s2.startsWith("#")){ // values like "#<number>-..." are compared on their number first
        	try{
	        	j=s1.indexOf('-');
	    		if (j>0) num1=s1.substring(1,j).trim();
	    		else num1=null;
	    		j2=s2.indexOf('-');
	    		if (j2>0) num2=s2.substring(1,j2).trim();
	    		else num2=null;
	    		// If either side has no "-" after the first character, a plain text comparison is
	    		// used.
	    		if (num1==null || num2==null) return s1.compareTo(s2);
	    		i1=Integer.parseInt(num1);
	    		i2=Integer.parseInt(num2);
	    		if (i1>i2) return 1;
	    		if (i1<i2) return -1;
	    		s1=s1.substring(j);
	    		s2=s2.substring(j2);	        
        	}
        	catch(Throwable t){ System_Out_Display.addMsg("TABTM.compareTowsByColumn: error in comparing ["+s1+"] and ["+s2+"]: "+t);}
        }
        i = s1.compareTo(s2);
        return i;
      }
      else if(obj1 instanceof Number) {
        n1 = (Number)obj1;
        d1 = n1.doubleValue();
        n2 = (Number)obj2;
        d2 = n2.doubleValue();
        if(d1 < d2) return -1;
        else if(d1 > d2) return 1;
        else return 0;
      }
      else if(type == Date.class) {
        da1 = (Date)obj1;
        n3 = da1.getTime();
        da2 = (Date)obj2;
        n4 = da2.getTime();
        if(n3 < n4) return -1;
        else if(n3 > n4) return 1;
        else return 0;
      }
      else if(type == Boolean.class) {
        bool1 = (Boolean)obj1;
        b1 = bool1;
        bool2 = (Boolean)obj2;
        b2 = bool2;
        if(b1 == b2) return 0;
        else if(b1) return 1;
        else return -1;
      }
      // Any other type is compared on toString, case-sensitively.
      s1 = obj1.toString();
      s2 = obj2.toString();
      i = s1.compareTo(s2);
      return i;
    }
  }

  /**
   * Sorts the data of this model by the given column. The sorting is performed
   * in an ascending order.
   * @param column The column criterion used for the sort.
   */

  public void sortByColumn(int column) { sortByColumn(column, true); }

  /**
   * Sorts the data of this model by the given column and in the specified direction.
   * @param column The column criterion used for the sort.
   * @param ascending States if the sorting will be in ascending order. If set
   * to <b><i>true</i></b>, the sorting will be ascending.
   */

  public void sortByColumn(int column, boolean ascending) {
    setMainSortCriterion(column, ascending);
    sortByColumns();
  }

  public boolean isSorting() {
    return isSorting;
  }
}
