/*
 * Writes a one-sheet .xls file with a header row at RegressionTest.HEADER_ROW and an option row
 * that holds only its Option cell. The file is loaded through an anonymous RegressionTest that
 * only parses it. testSucceed on the option cell must then create the result cell that the row
 * never had and write "Y" in it.
 */
package lorratec.entity.tmr.regression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Results of the regression workbook: a tested option is marked "Y" in the result column of the
 * program that runs it (outside tmr and tmrhe, "TMRHE Mammo").
 */
class RegressionTestTest {

    @Test
    void successIsMarkedInAResultCellThatTheSheetNeverHeld(@TempDir Path dir) throws Exception {
        File file = dir.resolve("regression.xls").toFile();
        try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            HSSFSheet sheet = workbook.createSheet("Menus");
            HSSFRow header = sheet.createRow(RegressionTest.HEADER_ROW);
            String[] titles = { "Category", "Option", "Sub-option", "TMR", "TMRHE", "TMRHE Mammo" };
            for (int c = 0; c < titles.length; c++) {
                header.createCell(c).setCellValue(titles[c]);
            }
            // an option row with no cell in the result columns
            sheet.createRow(RegressionTest.HEADER_ROW + 1).createCell(1).setCellValue("Open");
            workbook.write(out);
        }

        // The instance initializer runs after the RegressionTest constructor, so the workbook
        // field is already set; constructMap and executeRegression are emptied so that parsing is
        // the only work done.
        RegressionTest regression = new RegressionTest(file) {
            {
                worksheet = workbook.getSheetAt(0);
                parsingExcel();
            }

            @Override
            protected void constructMap() {
            }

            @Override
            public void executeRegression() {
            }
        };
        Cell option = regression.worksheet.getRow(RegressionTest.HEADER_ROW + 1).getCell(1);
        regression.testSucceed(option);

        // Index 5 is the "TMRHE Mammo" column of the header, and the option row had no cell there
        // before testSucceed.
        assertEquals("Y", regression.worksheet.getRow(RegressionTest.HEADER_ROW + 1).getCell(5).getStringCellValue());
    }
}
