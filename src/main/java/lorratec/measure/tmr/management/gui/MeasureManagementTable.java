/*
 * A table that draws every cell with one shared renderer and, after each model change, sets each
 * row's height from its measure type and brings a highlighted measure into view. The change
 * handler gets the current controller from MeasureManager to find the MEASURE column and the
 * window, then asks the window to adapt its content. Any exception there is logged rather than
 * passed on.
 */
package lorratec.measure.tmr.management.gui;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.management.controller.MeasureManagementController;
import lorratec.measure.tmr.management.model.ColumnsEnum;
import lorratec.measure.tmr.management.model.MeasureManagementModel;
import lorratec.measure.tmr.management.model.MeasureModel;

public class MeasureManagementTable extends JTable {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
    private static final long serialVersionUID = 1L;

    /**
     * -1 means no row yet; remembering the row stops repeated change events from scrolling to it
     * again.
     */
    private int lastScrolledRow = -1;

    public MeasureManagementTable(TableModel model) {
        super(model);
        measureManagementTableCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    }

    /**
     * Field initialisers run after super(model) returns and before the rest of the constructor, so
     * the constructor body can already set this renderer's alignment.
     */
    private MeasureManagementTableCellRenderer measureManagementTableCellRenderer = new MeasureManagementTableCellRenderer(this);


    @Override
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        return measureManagementTableCellRenderer;
    }


    @Override
    public void tableChanged(TableModelEvent tableModelEvent) {
        // Called first so the row count and cell values read below reflect the changed model.
        super.tableChanged(tableModelEvent);
        try {
            MeasureManagementController controller = MeasureManager.getInstance().getController();
            MeasureManagementModel model = (controller != null) ? controller.getModel() : null;
            MeasureManagementWindow view = (controller != null) ? controller.getView() : null;

            if (model != null) {
                for (int row = 0; row < getRowCount(); row++) {
                    // The MEASURE column index comes from the model; it is turned into its view
                    // index, as the user may have moved the columns.
                    MeasureModel measureModel = (MeasureModel) getValueAt(row, convertColumnIndexToView(model.getIndexOfColumn(ColumnsEnum.MEASURE)));
                    if (measureModel != null) {
                        MeasureDataModel measureDataModel = measureModel.getMeasureDataModel();
                        setFixedRowHeight(row, measureDataModel);

                        // Only highlighted measures with a complex object are considered, and the
                        // view scrolls only when that object is not selected.
                        if (measureModel.getComplexObject() != null && measureModel.isHighLighted()) {
                            scrollToVisible(row, !measureModel.getComplexObject().isSelected());
                        }
                    }
                }
            }

            if (view != null) {
                view.adaptContentVisibility();
            }
        }
        catch (Exception e) {
            LOGGER.error("Error in the table change event handling", e);
        }
    }

    /**
     * Heights are in pixels; a missing measure data model yields a null type and so the default of
     * 30.
     */
    private void setFixedRowHeight(int row, MeasureDataModel measureDataModel) {
        MeasureType measureType = measureDataModel != null ? measureDataModel.getType() : null;

        if (measureType == MeasureType.ROI_CIRCLE || measureType == MeasureType.ROI_POLY || measureType == MeasureType.ROI_RECTANGLE) {
            setRowHeight(row, 70);
        }
        else if (measureType == MeasureType.SUV) {
            setRowHeight(row, 90);
        }
        else if (measureType == MeasureType.ECHO1 || measureType == MeasureType.ECHO2A || measureType == MeasureType.ECHO2B) {
            setRowHeight(row, 60);
        }
        else if (measureType == MeasureType.ECHO3) {
            setRowHeight(row, 100);
        }
        else if (measureType == MeasureType.SHORT_AXIS) {
            setRowHeight(row, 70);
        }
        else {
            setRowHeight(row, 30);
        }
    }

    /**
     * The row is recorded even when scroll is false, so a later event for that same row never
     * scrolls. getCellRect is in table coordinates; subtracting the view position makes it
     * viewport-relative, as JViewport.scrollRectToVisible expects: a cell at y 400 with the view
     * at y 300 becomes y 100.
     */
    private void scrollToVisible(int row, boolean scroll) {
        if (lastScrolledRow != row && getParent() instanceof JViewport) {
            lastScrolledRow = row;
            JViewport viewport = (JViewport) getParent();
            Rectangle rect = getCellRect(row, 0, true);
            Point pt = viewport.getViewPosition();
            rect.setLocation(rect.x - pt.x, rect.y - pt.y);
            if (scroll) {
                viewport.scrollRectToVisible(rect);
            }
        }
    }

}
