/*
 * Exports one fidm model's permission grants to an xlsx file through ExportExecuteStrategyContext
 * and FIDMAuthExportStrategy. Three grants are saved: two in a fidm-app class and one in a far-app
 * class. Only the two fidm grants are expected as data rows, in the order they were saved, with
 * columns for model number, user id, user name, user type, data right and class number. The file
 * is deleted in finally, so it is removed even when an assert fails.
 */
package kd.epm.far.business.common.perm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.common.business.export.strategy.ExportExecuteStrategyContext;

public class AuthExportTest extends FarTestCase {

    @Test
    public void exportsTheModelsPermissionGrantsToXlsx() throws Exception {
        long dm = save("fidm_model", "number", "DM1").getLong("id");
        long fidmClass = save("bcm_permissionclass", "number", "PC1", "app", "fidm").getLong("id");
        long farClass = save("bcm_permissionclass", "number", "PC2", "app", "far").getLong("id");
        save("bcm_auth_info", "fidmmodel", dm, "authclass", fidmClass, "users", USER_ID, "username", "tester", "usertype", "user", "data_auth", "2");
        save("bcm_auth_info", "fidmmodel", dm, "authclass", fidmClass, "users", 501L, "username", "group", "usertype", "usergroup", "data_auth", "3").getLong("id");
        // A grant in the far-app class, expected not to appear because the params select the fidm
        // app.
        save("bcm_auth_info", "fidmmodel", dm, "authclass", farClass, "users", USER_ID, "usertype", "user", "data_auth", "1");
        ExportExecuteStrategyContext context = new ExportExecuteStrategyContext();
        context.setExport(new FIDMAuthExportStrategy());
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dm);
        params.put("app", "fidm");
        // export returns the path of the written file.
        File file = new File(context.export("fidm", 0L, "bcm_authinfo", "bcm_auth_info", params));
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = wb.getSheetAt(0);
            // Row index 5 is the last row, so only rows 4 and 5 hold data; row 2, column 5 carries
            // the header text "auth".
            assertEquals(5, sheet.getLastRowNum());
            assertEquals("auth", sheet.getRow(2).getCell(5).getStringCellValue());
            StringBuilder rows = new StringBuilder();
            for (int r = 4; r <= 5; r++) {
                for (int c = 0; c < 6; c++) {
                    rows.append(sheet.getRow(r).getCell(c).getStringCellValue()).append(c == 5 ? ";" : ",");
                }
            }
            // The first row shows USER_ID as 1001; the group row shows 501 with type usergroup and
            // right "3".
            assertEquals("DM1,1001,tester,user,2,PC1;DM1,501,group,usergroup,3,PC1;", rows.toString());
        } finally {
            file.delete();
        }
    }
}
