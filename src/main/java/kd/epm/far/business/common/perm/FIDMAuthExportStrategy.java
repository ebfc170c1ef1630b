/*
 * Exports the authorization records of one model to an Excel workbook and returns whatever
 * ExportUtil.writeFile produces. It loads records matching the model, the app and an optional id
 * list taken from outputParams. Each record is flattened into a row map. The rows go through JSON
 * so ExportWriter receives each one as a JSONObject. ExportUtil writes the header first, then one
 * sheet row is written per record below it.
 */
package kd.epm.far.business.common.perm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.epm.far.business.common.business.export.ExportUtil;
import kd.epm.far.business.common.business.export.strategy.IExport;
import kd.epm.far.common.common.util.QFBuilder;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class FIDMAuthExportStrategy implements IExport {
    private static final String ID = "id";
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "epm-far-business", new Object[0]);



    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // outputParams must hold "modelId" as a Long; any other numeric type fails this cast with
        // ClassCastException.
        Long modelId = (Long) outputParams.get("modelId");
        // Only the model number is read, and it is copied into every exported row as model_number.
        DynamicObject  dy = QueryServiceHelper.queryOne("fidm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});

        QFBuilder filter = new QFBuilder("fidmmodel", "=", modelId);
        filter.add( new QFilter("authclass.app", "=", String.valueOf(outputParams.get("app"))));
        // When idList is present, only those record ids are exported; otherwise every record of
        // the model and app is.
        Object idList = outputParams.get("idList");
        if (Objects.nonNull(idList)) {
            filter.add(ID, "in", idList);
        }
        String selectFiled="users,username,usertype,authclass,data_auth";

        DynamicObject[] authDatas = BusinessDataServiceHelper.load(entityName, selectFiled, filter.toArray(),"id");
        // With no matching records, the method returns null and creates no workbook.
        if (authDatas == null || authDatas.length == 0) {
            return null;
        }

        //要导出的<分录key,分录名称>Map
        LinkedHashMap<String, String> showSteptypeNameMap = new LinkedHashMap<>();
        List<Map<String, Object>> exportMapList = new ArrayList<>(10);

        for (DynamicObject authData : authDatas) {
            //填写表体数据
            LinkedHashMap<String, Object> authDataMap = new LinkedHashMap<>();
            authDataMap.put("model_number",dy.get("number"));
            authDataMap.put("users", authData.get("users"));
            authDataMap.put("username", authData.get("username"));
            authDataMap.put("usertype", authData.get("usertype"));
            authDataMap.put("data_auth", authData.get("data_auth"));
            // "auth" takes the number of the linked authclass rather than its id.
            authDataMap.put("auth", authData.get("authclass.number"));
            exportMapList.add(authDataMap);
        }


        // The streaming workbook keeps up to 50000 rows in memory and flushes older ones to
        // compressed temporary files.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle style = new ExportSheetStyle(wb);

        // Serializing and reparsing turns the list of row maps into a JSONArray whose elements are
        // JSONObjects, the form writeData takes.
        String json = SerializationUtils.toJsonString(exportMapList);
        JSONArray billArr = JSON.parseArray(json);
        int rowIndex = 3;
        String  fileName = ExportUtil.genFullFileName(importTemplateId, entityName, exportPrefix);
        ExportWriterFormat format = ExportUtil.getAuthExportWriterFormatAndWriteHead(wb, sheet,
                style, routeAppId, formId, importTemplateId, entityName,showSteptypeNameMap);

        for(int i = 0; i<billArr.size();i++) {
            JSONObject bill = billArr.getJSONObject(i);
            // The row index is rowIndex+i+1, so the first record goes to row index 4 and the
            // second to 5.
            ExportWriter.writeData(wb, sheet, style, bill, rowIndex+i+1, format, false, fileName, false);
        }

        return ExportUtil.writeFile(wb, fileName);
    }


    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        return null;
    }
}
