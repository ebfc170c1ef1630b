/*
 * Turns OLAP result rows into field-to-value maps. Each row carries a "key" string of dimension
 * values joined by "|", and these values line up by position with the select fields of the
 * result's SQL builder. getColIndex finds a field's position, getCellValue reads one value from a
 * row that has already been split, and asMap converts whole rows.
 */
package kd.epm.far.business.bcm;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.bcm.dto.OlapResultSet;

public class OlapResultHelper implements Serializable {
    /**
     * The value is a regular expression, and the backslashes make String.split treat the pipe as a
     * literal character.
     */
    public final static String JoinChar = "\\|";

    /**
     * A null or empty key gives an empty list. String.split drops trailing empty strings, so
     * "a|b||" gives [a, b].
     */
    public static List<Object> getRowValues(String dimKeyStr) {
        if(StringUtils.isEmpty(dimKeyStr)){
            return new ArrayList<>(2);
        }
        return Lists.newArrayList(dimKeyStr.split(JoinChar));
    }

    /**
     * Finds the first select field equal to columnName, ignoring case. The result is -1 if there
     * is no result, no builder or no match.
     */
    public static int getColIndex(OlapResultSet olapResult, String columnName) {
        int index = -1;
        if (olapResult == null || olapResult.getOlapSQLBuilder() == null) {
            return index;
        }
        for(int i=0;i<olapResult.getOlapSQLBuilder().getSelectField().length;i++){
            String item= olapResult.getOlapSQLBuilder().getSelectField()[i];
            if (StringUtils.equalsIgnoreCase(item, columnName)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Returns null for an unknown column and "" when the row has fewer values than the column's
     * index.
     */
    public static Object getCellValue(OlapResultSet olapResult,String columnName,List<Object> rowData){
        int colIndex=getColIndex(olapResult,columnName);
        if(colIndex>=0){
            return colIndex < rowData.size() ? rowData.get(colIndex) : "";
        }
        return null;
    }

    public static List<LinkedHashMap<String,Object>> asMap(OlapResultSet olapResult){
        List<LinkedHashMap<String,Object>> result=new ArrayList<>(2);
        if (olapResult == null || olapResult.getOlapSQLBuilder() == null
                || olapResult.getOlapSQLBuilder().getSelectField() == null) {
            return result;
        }
        String[] filelds= olapResult.getOlapSQLBuilder().getSelectField();
        if(filelds.length==0) return result;
        // Rows are cast to maps without a check. A row is skipped if it is null, if it has an
        // FMONEY entry whose value is null, or if its key yields no values.
        for(Object obj: olapResult.getRows()){
            Map<String, Object> itemMap = (Map<String, Object>) obj;
            if(itemMap==null||itemMap.containsKey("FMONEY") && Objects.isNull(itemMap.get("FMONEY"))){
                continue;
            }
            List<Object> rowData = getRowValues( itemMap.get( "key" ) == null ? "" : itemMap.get( "key" ).toString() );
            if(rowData == null || rowData.size() == 0)continue;
            LinkedHashMap<String, Object> item = new LinkedHashMap<>( filelds.length + 1 );
            // Fields past the values left by split had trailing empty values in the key, so they
            // get "".
            for(int i=0;i< filelds.length;i++){
                item.put(filelds[i] , i < rowData.size() ? rowData.get( i ) : "");
            }
            // Only the first measure is copied, keyed by its name and taken straight from the raw
            // row map rather than from the key.
            if(olapResult.getOlapSQLBuilder().getMeasures()!=null&&olapResult.getOlapSQLBuilder().getMeasures().size()>0){
                String fmoney=(String) olapResult.getOlapSQLBuilder().getMeasures().get(0);//金额取第一个
                item.put(fmoney,itemMap.get(fmoney));
            }
            result.add(item);
        }
        return result;
    }

}
