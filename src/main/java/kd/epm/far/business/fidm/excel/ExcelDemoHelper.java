/*
 * Opens a Word document from its bytes with NiceXWPFDocument and returns the raw XML of its parts
 * under fixed keys. Each key is first put with an empty string, so callers find all keys, in
 * insertion order, even when a part is missing. The default header and footer, the body, each
 * comment and each chart are then serialized, with comments and charts each followed by a
 * separator line.
 */
package kd.epm.far.business.fidm.excel;

import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;


import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;

public class ExcelDemoHelper {
	
	public static Map<String,String> openXML(byte[] outputStreamByte) {
		
		Map<String,String> map = new LinkedHashMap<>(10);
		
		map.put("header","");
		map.put("footer", "");
		map.put("body","");
		map.put("comment", "");
		map.put("chart", "");
		
		//非组件类
		map.put("table","");
		
		InputStream finalInputStream = new ByteArrayInputStream(outputStreamByte); 
		NiceXWPFDocument newDoc = null;
		try {
			newDoc = new NiceXWPFDocument(finalInputStream);
			
			// 处理页眉页脚
			if (newDoc.getHeaderFooterPolicy() != null) {
			
				//头部
	            XWPFHeader header = newDoc.getHeaderFooterPolicy().getDefaultHeader();
	            if (header != null) {       	
	            	map.put("header",header._getHdrFtr().xmlText());
	            }
	            //尾部
	            XWPFFooter footer = newDoc.getHeaderFooterPolicy().getDefaultFooter();
	            if (footer != null) {
	            	map.put("footer", footer._getHdrFtr().xmlText());
	            }
          
			}
			
			//body xml
			map.put("body", newDoc.getXWPFDocument().getDocument().xmlText());
			
			//comment xml
			StringBuilder commentStr = new StringBuilder();
			// Failures while reading comments are swallowed and the comment entry keeps its empty
			// value, while the rest of the map is still filled.
			try {
				for (XWPFComment comment : newDoc.getComments()) {
					commentStr.append(comment.getCtComment().xmlText());
					commentStr.append("\r\n"+"TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT"+"\r\n");
		        }
			
				map.put("comment", commentStr.toString());
			} catch (Exception e) {
				
			}
			
			//chart xml
			StringBuilder chartStr = new StringBuilder();
			for (XWPFChart chart : newDoc.getCharts()) {
				// Charts are serialized with toString of the chart space rather than xmlText,
				// which the other parts use.
				chartStr.append(chart.getCTChartSpace().toString());
				chartStr.append("\r\n"+"TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT"+"\r\n");
			}
			map.put("chart", chartStr.toString());
			
			return map;
		} 
		catch(IOException ioex)
		{
			// I/O failures are rethrown as KDBizException carrying only the message, and other
			// exceptions pass through unchanged.
			throw new KDBizException(ioex.getMessage());
		}
		catch (Exception ex1) {
			throw ex1;
		}
	    finally {
	    	try {
	    		// The document is closed on every path, including after the return, and errors
	    		// from closing are ignored.
	    		newDoc.close();
	    	}
			catch (Exception e2) {
			}
		}
		
	}
}
