package lorratec.entity.tmr.gui.listeners;

import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.collections4.CollectionUtils;

import lorratec.util.VectorUtilities;

/**
 * este listener escucha las selecciones del usuario y mantiene un orden entre las selecciones en
 * el orden en el que se seleccionan. Al deseleccionar un item el nuevo orden se actualiza para
 * mantener un orden entre la seleccion.
 * 
 */
public class TableOrderedSelectionListener implements ListSelectionListener {
  /** lista en mantiene el oreden en el cual el usuario selecciona los examenes **/
  private List<Integer> selectedRows = new Vector<Integer>();

  /**
   * Used for the row count when scanning the selection and to repaint the rows whose order
   * changes.
   */
  private AbstractTableModel tableModel;

  /**
   * constructor sencillo
   * 
   * @param model
   *          el modele
   */
  public TableOrderedSelectionListener(final AbstractTableModel model) {
    this.tableModel = model;
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
   */
  public void valueChanged(final ListSelectionEvent e) {
    if (e.getValueIsAdjusting()) {
      return;
    }

    final ListSelectionModel lsm = (ListSelectionModel) e.getSource();
    if (lsm.isSelectionEmpty()) {
      // El usuario deselecciono todo
      selectedRows.clear();
    } else {
      List<Integer> removedRows;
      List<Integer> addedRows;
      // se caculan la diferencia liniera entre estas dos listas
      List<Integer> newSelection = new Vector<Integer>();
      // Scans up to and including getRowCount(), one index past the last row.
      for (int i = 0; i <= tableModel.getRowCount(); i++) {
        if (lsm.isSelectedIndex(i)) {
          newSelection.add(i);
        }
      }

      // Differences with the previous order: rows deselected, and rows newly selected.
      removedRows = (List<Integer>) CollectionUtils.subtract(selectedRows, newSelection);
      addedRows = (List<Integer>) CollectionUtils.subtract(newSelection, selectedRows);

      // si se hace una seleccion de varios items se produce un evento de ListSelection pero los
      // items se meten de a uno entonces se hace un proceso para detectar los items seleccionados
      // secuencialmente
      removeContinuous(selectedRows, addedRows, removedRows);

      // actualiza el orden de seleccion
      if (!removedRows.isEmpty() || !addedRows.isEmpty()) {
        // Pure addition: appends, keeping the earlier click order.
        if (removedRows.isEmpty()) {
          selectedRows.addAll(addedRows);
        } else if (addedRows.isEmpty()) {
          // Pure removal: the remaining rows keep their relative order, so 5,2,7 minus 2 gives
          // 5,7.
          selectedRows = (List<Integer>) CollectionUtils.subtract(selectedRows, removedRows);
        } else {
          // Mixed change, for example a plain click replacing the selection: the order resets to
          // ascending index order.
          selectedRows = newSelection;
        }
      }

      // update the renderer of the modified lines
      if (!addedRows.isEmpty() || !removedRows.isEmpty()) {
        // Every selected row is repainted because removing one shifts the positions of those after
        // it.
        for (Integer selectedRow : selectedRows) {
          tableModel.fireTableRowsUpdated(selectedRow, selectedRow);
        }

        for (Integer removedRow : removedRows) {
          tableModel.fireTableRowsUpdated(removedRow, removedRow);
        }
      }
    }
  }

  /**
   * esta funcion detecta si varios filas son seleccionadas secuencialmente, a partir de la menor
   * fila recien seleccionada. Las filas ya seleccionadas que continuan esta secuencia se sacan de
   * la lista de seleccion y se agregan, ordenadas, a la lista de filas agregadas. Asi se sacrifica
   * el orden de seleccion de estas filas y se reemplaza por uno secuencial.
   * 
   * @param selectedRows
   * @param addedRows
   * @param removedRows
   */
  private void removeContinuous(
    final List<Integer> selectedRows, final List<Integer> addedRows, final List<Integer> removedRows) {
    // Only for a pure multi-row addition to an existing selection, such as a shift-extend.
    if (addedRows.size() > 1 && !selectedRows.isEmpty() && removedRows.isEmpty()) {
      final Comparator sortCondition = new Comparator() {

        /*
         * (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(final Object object1, final Object object2) {

          final int val1 = (Integer) object1;
          final int val2 = (Integer) object2;

          if (val1 == val2) {
            return 0;
          } else if (val1 < val2) {
            return -1;
          } else {
            return 1;
          }
        }
      };

      final List<Integer> sortedNew = VectorUtilities.sort(addedRows, sortCondition);

      // Walks upward from the smallest added row while each next index is either newly added or
      // already selected. With 3 selected and 4,5 added, 3 is not reached; with 2 selected and 1,3
      // added, 2 is moved into addedRows, which becomes 1,2,3.
      int i = sortedNew.get(0);
      boolean found;
      do {
        found = false;

        if (!sortedNew.isEmpty()) {
          found = i == sortedNew.get(0);
          if (found) {
            sortedNew.remove(0);
          }
        }

        if (!found) {
          for (int j = 0; j < selectedRows.size() && !found; j++) {
            final Integer integer = selectedRows.get(j);
            // Compares Integer to int, so the value is unboxed and compared by value.
            if (integer == i) {
              found = true;
              selectedRows.remove(j);

              // Rows already selected that continue the run lose their old position and are merged
              // in sorted order.
              VectorUtilities.addInSortedVector(addedRows, integer, sortCondition);
            }
          }
        }

        if (found) {
          i++;
        }
      } while (found);
    }
  }

  /**
   * @param row
   * @return el orden de selección para la fila row La función retorna -1 si la fila no ha sido
   *         seleccionada
   */
  public int getSelectionIndex(final int row) {
    for (int i = 0; i < selectedRows.size(); i++) {
      // Integer against int, so this compares values, not references.
      if (selectedRows.get(i) == row) {
        return i;
      }
    }

    return -1;
  }

  /**
   * @return true if is sorted
   */
  public boolean isSelectionIncreasing() {
    // An empty or single selection counts as increasing.
    if (selectedRows.size() <= 1) {
      return true;
    }

    for (int i = 1; i < selectedRows.size(); i++) {
      final int current = selectedRows.get(i);
      final int previous = selectedRows.get(i - 1);

      if (current < previous) {
        return false;
      }
    }

    return true;
  }

  /**
   * cet class method get la list in which the order of selection of rows are kept.
   * 
   * @return la lista con orden de selección
   */
  public List<Integer> getOrderedSelection() {
    // Returns the live list; callers see later changes and can change it.
    return selectedRows;
  }
}
