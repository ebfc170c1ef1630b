// Stand-in for the host platform.
package kd.bos.web.actions.export;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

public class ExportWriter {
    /** Writes the bill's values in the format's column order as text cells of row rowIndex. */
    public static void writeData(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle style, JSONObject bill, int rowIndex,
            ExportWriterFormat format, boolean isLastRow, String fileName, boolean isMultiEntry) {
        Row row = sheet.createRow(rowIndex);
        List<String> columns = format.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            Cell cell = row.createCell(i);
            cell.setCellStyle(style.getDataStyle());
            String v = bill.getString(columns.get(i));
            if (v != null) {
                cell.setCellValue(v);
            }
        }
    }
}
