package kd.epm.far.business.common.business.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * Helpers of the xlsx exports: file name, head rows and column format, writing the file.
 */
public class ExportUtil {

    /**
     * prefix + entity + time stamp, e.g. "引出数据_bcm_auth_info_20240101120000.xlsx".
     */
    public static String genFullFileName(long importTemplateId, String entityName, String prefix) {
        return prefix + entityName + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
    }

    /**
     * Writes the four head rows of an authorization export (0: title, 1: entity, form and template,
     * 2: column keys, 3: column names) and returns the column format of the data rows. The columns
     * are the authorization row's fields followed by the entries of showMap (key to name).
     */
    public static ExportWriterFormat getAuthExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet,
            ExportSheetStyle style, String routeAppId, String formId, long importTemplateId, String entityName,
            LinkedHashMap<String, String> showMap) {
        LinkedHashMap<String, String> columns = new LinkedHashMap<>(16);
        columns.put("model_number", ResManager.loadKDString("模型编码", "ExportUtil_0", "epm-far-business", new Object[0]));
        columns.put("users", ResManager.loadKDString("用户", "ExportUtil_1", "epm-far-business", new Object[0]));
        columns.put("username", ResManager.loadKDString("用户名称", "ExportUtil_2", "epm-far-business", new Object[0]));
        columns.put("usertype", ResManager.loadKDString("用户类型", "ExportUtil_3", "epm-far-business", new Object[0]));
        columns.put("data_auth", ResManager.loadKDString("数据权限", "ExportUtil_4", "epm-far-business", new Object[0]));
        columns.put("auth", ResManager.loadKDString("权限分类", "ExportUtil_5", "epm-far-business", new Object[0]));
        if (showMap != null) {
            columns.putAll(showMap);
        }
        sheet.createRow(0).createCell(0).setCellValue(ResManager.loadKDString("权限引出", "ExportUtil_6", "epm-far-business", new Object[0]));
        Row info = sheet.createRow(1);
        info.createCell(0).setCellValue(entityName);
        info.createCell(1).setCellValue(formId);
        info.createCell(2).setCellValue(String.valueOf(importTemplateId));
        Row keys = sheet.createRow(2);
        Row names = sheet.createRow(3);
        int col = 0;
        for (Map.Entry<String, String> column : columns.entrySet()) {
            keys.createCell(col).setCellValue(column.getKey());
            names.createCell(col++).setCellValue(column.getValue());
        }
        return new ExportWriterFormat(new ArrayList<>(columns.keySet()));
    }

    /**
     * Saves the workbook as fileName in the temp directory, frees its temp files and returns the
     * path of the file.
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        } finally {
            wb.dispose();
        }
        return file.getAbsolutePath();
    }
}
