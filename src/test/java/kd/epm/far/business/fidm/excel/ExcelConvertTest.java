/*
 * Builds a small workbook in memory with Apache POI, passes its bytes and a TableConvertParam to
 * ExcelConvert, and checks the WordTableNode that createReportSection returns. sheet() is the
 * shared fixture for the first two tests. cellText reads a cell's text by its position in the
 * converted table, so its indices count table rows, not sheet rows. Together the tests fix how the
 * converter handles merged regions becoming spans, number formats with their colour sections,
 * formula results, hidden and absent rows, cutting to an area, and null workbook bytes.
 */
package kd.epm.far.business.fidm.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.fidm.excel.dto.TableConvertParam;
import kd.epm.far.business.fidm.word.WordDocs;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;

public class ExcelConvertTest extends FarTestCase {

    /** Title merged over A1:C1, header, three data rows (one hidden), a formula total, and an empty column D. */
    static byte[] sheet() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet s = wb.createSheet("report");
        XSSFCellStyle bold = wb.createCellStyle();
        XSSFFont font = wb.createFont();
        font.setBold(true);
        bold.setFont(font);
        XSSFCellStyle money = wb.createCellStyle();
        // Two-section format: the second section applies to negatives, printing them with a minus
        // sign in red, which the first test reads back as font colour #ff0000.
        money.setDataFormat(wb.createDataFormat().getFormat("#,##0.00;[Red]-#,##0.00"));
        XSSFRow title = s.createRow(0);
        title.createCell(0).setCellValue("Balance");
        title.getCell(0).setCellStyle(bold);
        s.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
        String[][] rows = {{"Item", "2023", "2024"}, {"Cash", "1200", "-35.5"}, {"Hidden", "1", "1"}, {"Bank", "10", "20"}};
        for (int r = 0; r < rows.length; r++) {
            XSSFRow row = s.createRow(r + 1);
            for (int c = 0; c < 3; c++) {
                // The header row (r == 0) and the label column stay strings; every other cell is
                // stored as a number so that the money format applies to it.
                if (r == 0 || c == 0) {
                    row.createCell(c).setCellValue(rows[r][c]);
                } else {
                    row.createCell(c).setCellValue(Double.parseDouble(rows[r][c]));
                    row.getCell(c).setCellStyle(money);
                }
            }
        }
        // Sheet row 3 holds the "Hidden" line; zero height hides it, and no converted table row
        // carries it.
        s.getRow(3).setZeroHeight(true);
        // Creating row 6 leaves sheet row 5 absent, so a gap sits between Bank and the total.
        XSSFRow total = s.createRow(6);
        total.createCell(0).setCellValue("Total");
        // B3 and B5 are Cash (1200) and Bank (10), skipping the hidden row, so the expected result
        // is 1,210.00.
        total.createCell(1).setCellFormula("B3+B5");
        total.getCell(1).setCellStyle(money);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    /**
     * With the hidden and absent rows gone, table index 2 is Cash, 3 is Bank and 4 is Total.
     */
    static String cellText(WordTableNode table, int row, int col) {
        return WordDocs.text(table.getChilds().get(row).getChilds().get(col));
    }

    @Test
    public void convertsSheetToTableWithMergesFormatsFormulasAndHiddenRows() throws Exception {
        TableConvertParam param = new TableConvertParam("1", 1, "ALL");
        param.setRemoveEmptyCell(true);
        WordTableNode table = new ExcelConvert(sheet(), param).createReportSection();
        // Five rows: title, header, Cash, Bank and Total; hidden sheet row 3 and missing row 5
        // contribute none.
        assertEquals(5, table.getChilds().size());
        // The merged A1:C1 title collapses to a single cell that spans three columns.
        assertEquals(1, table.getChilds().get(0).getChilds().size());
        WordTableCellNode title = (WordTableCellNode) table.getChilds().get(0).getChilds().get(0);
        assertEquals(3, title.getColumnSpan());
        assertEquals("Balance", WordDocs.text(title));
        // Bold from the cell style reaches the text node two levels below the cell.
        assertTrue(((WordTextNode) title.getChilds().get(0).getChilds().get(0)).getBold());
        assertEquals("1,200.00", cellText(table, 2, 1));
        // -35.5 goes through the second format section: two decimals and a minus sign.
        assertEquals("-35.50", cellText(table, 2, 2));
        WordNode negative = table.getChilds().get(2).getChilds().get(2).getChilds().get(0).getChilds().get(0);
        assertEquals("#ff0000", ((WordTextNode) negative).getFontColor());
        assertEquals("Bank", cellText(table, 3, 0));
        assertEquals("Total", cellText(table, 4, 0));
        assertEquals("1,210.00", cellText(table, 4, 1));
    }

    @Test
    public void cutsSelectedAreaAndRejectsMissingWorkbook() throws Exception {
        // A3:B5 covers sheet rows 2 to 4 in columns A and B, that is Cash, Hidden and Bank; the
        // hidden row is dropped again, which leaves two rows.
        WordTableNode table = new ExcelConvert(sheet(), new TableConvertParam("2", 1, "A3:B5")).createReportSection();
        assertEquals(2, table.getChilds().size());
        // Row text joins the cell texts with no separator, so the label and the formatted value
        // run together.
        assertEquals("Cash1,200.00", WordDocs.text(table.getChilds().get(0)));
        assertEquals("Bank10.00", WordDocs.text(table.getChilds().get(1)));
        WordTableCellNode first = (WordTableCellNode) table.getChilds().get(0).getChilds().get(0);
        assertEquals(1, first.getWidthType());
        try {
            // Null bytes fail in the constructor, before createReportSection, with a
            // KDBizException that carries this fixed message.
            new ExcelConvert(null, new TableConvertParam());
            fail("missing workbook bytes");
        } catch (KDBizException ex) {
            assertEquals("报表切片来源的报表模板解析无效。", ex.getMessage());
        }
    }

    @Test
    public void keepsMergeOverBlankRowsAtTheBottom() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet s = wb.createSheet("report");
        // Only rows 0 and 1 hold values; rows 2 and 3 exist but are empty and lie only inside the
        // merge A2:A4.
        s.createRow(0).createCell(0).setCellValue("Item");
        s.createRow(1).createCell(0).setCellValue("Note");
        s.createRow(2);
        s.createRow(3);
        s.addMergedRegion(new CellRangeAddress(1, 3, 0, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        WordTableNode table = new ExcelConvert(out.toByteArray(), new TableConvertParam("1", 1, "ALL")).createReportSection();
        assertEquals("Note", cellText(table, 1, 0));
        // A span of three shows that trailing blank rows covered by a merge are not trimmed away.
        assertEquals(3, ((WordTableCellNode) table.getChilds().get(1).getChilds().get(0)).getRowSpan());
    }
}
