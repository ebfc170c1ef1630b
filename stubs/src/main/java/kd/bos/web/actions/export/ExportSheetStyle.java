// Stand-in for the host platform.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {
    private final CellStyle dataStyle;

    public ExportSheetStyle(SXSSFWorkbook wb) {
        dataStyle = wb.createCellStyle();
        dataStyle.setWrapText(true);
    }

    public CellStyle getDataStyle() { return dataStyle; }
}
