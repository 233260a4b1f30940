/*
 * Groups four dose tables (MPPS, CT, RX and XA/RF) with their translated tab names, fills them
 * from a retrieved dose message and exports them to an Excel workbook. The constructor builds two
 * parallel lists in the same order, and both the fixed index constants and
 * getNonEmptyTableObjectFromModel depend on that pairing. Callers first call update, then read
 * only the non-empty categories through a compacted index (count, name, model). exportToXLS uses
 * that same index to write a warning sheet followed by one sheet per filled table.
 */
package lorratec.entity.tmr.dose.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;

import lorratec.entity.tmr.dose.gui.DoseInformationDialog;
import lorratec.entity.tmr.dose.model.table.CTDosesTableModel;
import lorratec.entity.tmr.dose.model.table.DoseInformationTableModel;
import lorratec.entity.tmr.dose.model.table.MppsTableModel;
import lorratec.entity.tmr.dose.model.table.RxDosesTableModel;
import lorratec.entity.tmr.dose.model.table.XRFTableModel;
import lorratec.service.interfaces.RetrieveDoseInformationMessage;
import lorratec.util.Language;

public class DoseInformationModel
{
    /**
     * Tab titles, kept index-aligned with tableModels, so entry i names table i.
     */
    private ArrayList<String> categoryNames;

    private ArrayList<DoseInformationTableModel> tableModels;

    /**
     * Selectors that tell getNonEmptyTableObjectFromModel whether to return the category name or
     * the table model.
     */
    private static final int TYPE_NAME = 0;
    private static final int TYPE_TABLE_MODEL = 1;

    /**
     * Positions in tableModels; they must match the order in which the constructor adds the
     * models, or the casts in the typed getters fail.
     */
    private static final int MPPS_TABLE_MODEL_INDEX = 0;
    private static final int CT_TABLE_MODEL_INDEX = 1;
    private static final int RX_TABLE_MODEL_INDEX = 2;
    private static final int XA_TABLE_MODEL_INDEX = 3;

    public DoseInformationModel()
    {
        ArrayList<String> tabNames = new ArrayList<String>();
        tabNames.add(Language.translate("MPPS Information"));
        tabNames.add(Language.translate("CT Information"));
        tabNames.add(Language.translate("RX Information"));
        tabNames.add(Language.translate("XA/RF Information"));
        setCategoryNames(tabNames);

        ArrayList<DoseInformationTableModel> models = new ArrayList<DoseInformationTableModel>();
        models.add(new MppsTableModel());
        models.add(new CTDosesTableModel());
        models.add(new RxDosesTableModel());
        models.add(new XRFTableModel());
        setTableModels(models);
    }

    /**
     * Counts the tables holding at least one row; the loop walks categoryNames but indexes
     * tableModels, so both lists must stay the same length.
     */
    public int getNumberOfInitializedCategories()
    {
        int nonEmptyModelsCount = 0;
        for (int c = 0; c < getCategoryNames().size(); c++)
        {
            if (!getTableModels().get(c).isEmpty())
                nonEmptyModelsCount++;
        }
        return nonEmptyModelsCount;
    }

    /**
     * Replaces every table's rows with the message's data while keeping each table's own column
     * names; the dynamic dose data feeds the XA/RF table.
     */
    public void update(RetrieveDoseInformationMessage message)
    {
        getMppsTableModel().setDataVector(message.getMppsDoseData(), getMppsTableModel().getColumnNames());
        getCtDoseTableModel().setDataVector(message.getCtDoseData(), getCtDoseTableModel().getColumnNames());
        getRxDoseTableModel().setDataVector(message.getRxDoseData(), getRxDoseTableModel().getColumnNames());
        getXRFTableModel().setDataVector(message.getDynamicDoseData(), getXRFTableModel().getColumnNames());
    }

    public boolean isEmpty()
    {
        return getNumberOfInitializedCategories() == 0;
    }

    /**
     * The index counts only non-empty tables, exactly as in getInitializedTableModel, so the same
     * index gives a matching name and model.
     */
    public String getInitializedCategoryName(int index)
    {
        return (String) getNonEmptyTableObjectFromModel(index, TYPE_NAME);
    }

    public DoseInformationTableModel getInitializedTableModel(int index)
    {
        return (DoseInformationTableModel) getNonEmptyTableObjectFromModel(index, TYPE_TABLE_MODEL);
    }

    /**
     * Maps a compacted index over the non-empty tables to the real list position and returns that
     * slot's name or model. Example: with MPPS and RX empty and CT and XA/RF filled, index 0 gives
     * CT, index 1 gives XA/RF, and index 2 finds no match and yields null; an unknown type also
     * yields null.
     */
    private Object getNonEmptyTableObjectFromModel(int index, int type)
    {
        // Starts at -1 so that the first non-empty table raises it to 0 and matches index 0.
        int nonEmptyCount = -1;
        for (int realIndex = 0; realIndex < getTableModels().size(); realIndex++)
        {
            DoseInformationTableModel model = getTableModels().get(realIndex);
            if (!model.isEmpty())
            {
                nonEmptyCount++;
                if (nonEmptyCount == index)
                {
                    switch (type)
                    {
                        case TYPE_NAME:
                            return getCategoryNames().get(realIndex);
                        case TYPE_TABLE_MODEL:
                            return getTableModels().get(realIndex);
                    }
                }
            }
        }
        return null;
    }

    private void setCategoryNames(ArrayList<String> tabNames)
    {
        this.categoryNames = tabNames;
    }

    private ArrayList<String> getCategoryNames()
    {
        return this.categoryNames;
    }

    private void setTableModels(ArrayList<DoseInformationTableModel> tableModels)
    {
        this.tableModels = tableModels;
    }

    private ArrayList<DoseInformationTableModel> getTableModels()
    {
        return this.tableModels;
    }

    public MppsTableModel getMppsTableModel()
    {
        return (MppsTableModel) getTableModels().get(MPPS_TABLE_MODEL_INDEX);
    }

    public CTDosesTableModel getCtDoseTableModel()
    {
        return (CTDosesTableModel) getTableModels().get(CT_TABLE_MODEL_INDEX);
    }

    public RxDosesTableModel getRxDoseTableModel()
    {
        return (RxDosesTableModel) getTableModels().get(RX_TABLE_MODEL_INDEX);
    }

    public XRFTableModel getXRFTableModel()
    {
        return (XRFTableModel) getTableModels().get(XA_TABLE_MODEL_INDEX);
    }

    /**
     * Writes the warning sheet first, then one sheet per non-empty table, and closes the stream at
     * the end, so the caller cannot write to it afterwards.
     */
    public void exportToXLS(OutputStream out) throws IOException
    {
        HSSFWorkbook workbook = new HSSFWorkbook();

        addWarningSheet(workbook);

        // The loop bound and each lookup rescan the tables, so the data must not change during the
        // export or the compacted indices shift.
        for (int cat = 0; cat < getNumberOfInitializedCategories(); cat++)
        {
            String sheetName = getInitializedCategoryName(cat);
            // Slashes and backslashes are replaced because sheet names may not contain them.
            HSSFSheet sheet = workbook.createSheet(normalize(sheetName));

            DoseInformationTableModel currentTable = getInitializedTableModel(cat);

            // Create header
            HSSFRow headerRow = sheet.createRow(0);
            // Row 0 holds the header, with one cell per column name; data rows start at row 1.
            for (int c = 0; c < currentTable.getColumnCount(); c++)
            {
                HSSFCell currentCell = headerRow.createCell(c);
                currentCell.setCellValue(currentTable.getColumnNames()[c]);
            }

            // Create content
            for (int r = 0; r < currentTable.getDataVector().size(); r++)
            {
                Vector<Object> rowData = currentTable.getDataVector().get(r);
                HSSFRow row = sheet.createRow(r + 1);

                // Columns are auto-sized once, while writing the last row, after the values above
                // are in place; sizing on every row would repeat the width calculation each time.
                // Only columns present in the last row get sized.
                boolean doAutoSize = r == (currentTable.getDataVector().size() - 1);

                for (int c = 0; c < rowData.size(); c++)
                {
                    HSSFCell cell = row.createCell(c);

                    // Missing values are shown as "-", numbers are written as numeric cells
                    Object data = rowData.get(c);
                    if (data == null || data.toString().isEmpty())
                        data = "-";
                    // A Number is written through its string form parsed as a double, so an
                    // Integer 70 becomes the numeric cell 70.0; anything else, including the "-"
                    // placeholder, becomes text.
                    if (data instanceof Number)
                        cell.setCellValue(Double.parseDouble(data.toString()));
                    else
                        cell.setCellValue(data.toString());

                    if (doAutoSize)
                        sheet.autoSizeColumn(c);
                }
            }
        }

        workbook.write(out);
        out.flush();
        out.close();
    }

    /**
     * Builds the first sheet, with the translated warning text in a merged block spanning
     * zero-based rows 5 to 10 and columns 5 to 13. The block is filled, centered, wrapped and has
     * a double top border. Row 11 gets the same double top border across those columns, closing
     * the block from below.
     */
    private void addWarningSheet(HSSFWorkbook workbook)
    {
        int START_ROW = 5;
        int END_ROW = 10;
        int START_COL = 5;
        int END_COL = 13;

        HSSFSheet warningSheet = workbook.createSheet(Language.translate("Warning"));
        HSSFRow topWarningRow = warningSheet.createRow(5);
        HSSFRow bottomWarningRow = warningSheet.createRow(11);
        HSSFCell warningCell = topWarningRow.createCell(5);

        warningSheet.addMergedRegion(new CellRangeAddress(START_ROW, END_ROW, START_COL, END_COL));

        HSSFCellStyle doubleBorderTopStyle = workbook.createCellStyle();
        doubleBorderTopStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);

        HSSFCellStyle warningCellStyle = workbook.createCellStyle();
        warningCellStyle.cloneStyleFrom(doubleBorderTopStyle);
        warningCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_JUSTIFY);
        warningCellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        warningCellStyle.setWrapText(true);
        warningCellStyle.setFillForegroundColor((short) 43);
        warningCellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);

        // Every cell of the block's first row and of row 11 is created so the borders and fill
        // show along the full width of the merged region.
        for (int c = START_COL; c <= END_COL; c++)
        {
            HSSFCell currentCell = topWarningRow.createCell(c);
            currentCell.setCellStyle(warningCellStyle);

            currentCell = bottomWarningRow.createCell(c);
            currentCell.setCellStyle(doubleBorderTopStyle);
        }

        HSSFFont font = workbook.createFont();
        font.setBold(true);

        // The text goes in the region's top-left cell, the cell whose content a merged region
        // displays.
        warningCell = topWarningRow.getCell(5);
        warningCell.setCellStyle(warningCellStyle);
        warningCell.setCellValue(Language.translate(DoseInformationDialog.WARNING_MESSAGE));
    }

    /**
     * Replaces backslashes and forward slashes with "-", so "XA/RF Information" becomes "XA-RF
     * Information"; the doubled escaping makes the first pattern match one literal backslash.
     */
    private static String normalize(String text)
    {
        return text.replaceAll("\\\\", "-").replaceAll("/", "-");
    }
}
