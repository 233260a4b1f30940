/*
 * Reads an Excel workbook from a file and marks regression results in it; subclasses supply
 * executeRegression and constructMap. parsingExcel first finds the header columns, then builds the
 * subclass's map, and testSucceed writes into the result column that matches the current host.
 * Column indexes are static, so all instances share them. The worksheet field must be assigned
 * before parsingExcel or testSucceed, since both read it.
 */
package lorratec.entity.tmr.regression;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.slf4j.Logger;

import lorratec.entity.tmr.tmr;
import lorratec.entity.tmrhe.tmrhe;
import lorratec.generic.Capabilities;

public abstract class RegressionTest {

    /**
     * POI rows are zero-based, so this is the eighth row of the sheet.
     */
    protected static final Integer HEADER_ROW = 7;
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Filled by initHeader; a column whose header text is absent stays null.
     */
    protected static Integer CATEGORY_COLUMN;
    protected static Integer OPTION_COLUMN;
    protected static Integer SUB_OPTION_COLUMN;
    protected static Integer SUB_OPTION2_COLUMN;
    protected static Integer SUB_OPTION3_COLUMN;
    protected static Integer TMRHE_COLUMN;
    protected static Integer TMRHE_MAMMO_COLUMN;
    protected static Integer TMR_COLUMN;
    protected HSSFWorkbook workbook;
    protected HSSFSheet worksheet;
    protected File file;

    /**
     * If the file can't be read, the error is logged and workbook stays null.
     */
    public RegressionTest(File file) {
        this.file = file;
        try (FileInputStream input = new FileInputStream(file)) {
            workbook = new HSSFWorkbook(input);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public abstract void executeRegression();

    /**
     * initHeader must run first so constructMap can use the column indexes.
     */
    protected void parsingExcel() {
        initHeader();
        constructMap();
    }

    protected abstract void constructMap();

    protected void initHeader() {
        HSSFRow headerRow = worksheet.getRow(HEADER_ROW);
        for (final Iterator<Cell> iterator = headerRow.cellIterator(); iterator.hasNext(); ) {
            final Cell cell = iterator.next();
            // Header texts that match no case are ignored. "Sub-options" and "Sub-options (1)"
            // share one column, and the later one in the row wins.
            switch (cell.getStringCellValue()) {
                case "Category":
                    CATEGORY_COLUMN = cell.getColumnIndex();
                    break;
                case "Options":
                    OPTION_COLUMN = cell.getColumnIndex();
                    break;
                case "Sub-options":
                case "Sub-options (1)":
                    SUB_OPTION_COLUMN = cell.getColumnIndex();
                    break;
                case "Sub-options (2)":
                    SUB_OPTION2_COLUMN = cell.getColumnIndex();
                    break;
                case "Sub-options (3)":
                    SUB_OPTION3_COLUMN = cell.getColumnIndex();
                    break;
                case "TMRHE":
                    TMRHE_COLUMN = cell.getColumnIndex();
                    break;
                case "TMRHE Mammo":
                    TMRHE_MAMMO_COLUMN = cell.getColumnIndex();
                    break;
                case "TMR":
                    TMR_COLUMN = cell.getColumnIndex();
                    break;
            }
        }
    }

    /**
     * TMR hosts use the TMR column, TMRHE hosts without mammo use TMRHE, and all others use TMRHE
     * Mammo. The chosen column must have been found by initHeader.
     */
    protected void testSucceed(Cell cell) {
        int cellNumber;
        if (tmr.isTmr()) {
            cellNumber = TMR_COLUMN;
        } else if (tmrhe.isTmrHE() && !Capabilities.isMammo()) {
            cellNumber = TMRHE_COLUMN;
        } else{
            cellNumber = TMRHE_MAMMO_COLUMN;
        }
        HSSFRow row = worksheet.getRow(cell.getRowIndex());
        Cell celluleResultat = row.getCell(cellNumber);
        if (celluleResultat == null) {
            celluleResultat = row.createCell(cellNumber);
        }
        // Marks success as "Y" in the row of the given cell; a result cell that was never created
        // is created first.
        celluleResultat.setCellValue("Y");
    }

}
