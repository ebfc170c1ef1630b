/*
 * Converts POI colors into hex strings and fetches sheet cells by position, returning an empty
 * string or null where nothing exists.
 */
package kd.epm.far.business.fidm.excel;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ExcelConvertHelper {

	public static String convertColor(XSSFColor xssColor) {		
		if(xssColor==null) {
			return "";
		}
			
		byte[] rgb = xssColor.getRGB();	
		if(rgb==null) {
			int colorId=xssColor.getIndexed();
			// An id of zero or below, or an id missing from IndexedColorsMap, yields an empty
			// string.
			if(colorId>0) {
				if(ExcelConstants.IndexedColorsMap.get(colorId)==null) {
					return "";
				}	
				return ExcelConstants.IndexedColorsMap.get(colorId);	
			}
			return "";
		}
			
		// An explicit RGB value takes precedence over the indexed id. Each byte prints as two
		// uppercase hex digits, negative bytes as their unsigned value, so {-1, 0, -128} gives
		// #FF0080.
		return String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
	}
	
	public static XSSFCell getSheetCell(XSSFSheet xssSheet, int rowIndex, int columnIndex)
	{
		if (rowIndex < 0 || columnIndex < 0)
			return null;
		//获取指定行
		XSSFRow row = xssSheet.getRow(rowIndex);
		if (row == null)
			return null;
		//获取指定列的单元格
		return row.getCell(columnIndex);
	}
	
}
