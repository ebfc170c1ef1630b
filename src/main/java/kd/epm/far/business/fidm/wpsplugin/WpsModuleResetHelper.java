/*
 * Rebuilds the module content of a Word disclosure document held in the temporary file cache and
 * returns the URL of the rewritten copy. replaceData opens the source once and passes the same
 * document object through four steps in turn: charts (module id read from each chart's embedded
 * workbook), formula fields, bookmarks of variable modules, and tables. It then repairs, writes
 * and uploads the document. The chart, formula and bookmark steps treat a dataResult "code" other
 * than "0000" as a failure and write its "message" into the document in place of the content.
 * moduleResetReturn separately merges the reset modules into the chapter's stored module list and
 * builds the preview payload from it.
 */
package kd.epm.far.business.fidm.wpsplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.module.calculate.ModuleDataGeneralHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.report.dto.ModuleResetResult;
import kd.epm.far.business.fidm.word.helper.WordFormulaHelper;
import kd.epm.far.business.fidm.word.helper.WordNodeTextHelper;
import kd.epm.far.business.fidm.word.helper.WordRepairHelper;
import kd.epm.far.business.fidm.word.poi.AreaPoi;
import kd.epm.far.business.fidm.word.poi.BarPoi;
import kd.epm.far.business.fidm.word.poi.DoughnutPoi;
import kd.epm.far.business.fidm.word.poi.LineColumnarPoi;
import kd.epm.far.business.fidm.word.poi.LinePoi;
import kd.epm.far.business.fidm.word.poi.PiePoi;
import kd.epm.far.business.fidm.word.poi.PoiHelper;
import kd.epm.far.business.fidm.word.poi.ReportSectionPoi;
import kd.epm.far.business.fidm.word.poi.TablePoi;
import kd.epm.far.business.fidm.word.poi.VarPoi;
import kd.epm.far.business.fidm.wpsplugin.dto.FormularCTText;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFPieChartData;
import org.apache.poi.xddf.usermodel.text.XDDFTextRun;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDPt;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPieSer;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.w3c.dom.Node;

/*
 * Wps智能服务接口-重置组件数据
 * */
public class WpsModuleResetHelper {
	
	private static final Log log = LogFactory.getLog(WpsModuleResetHelper.class);

	/**
	 * Returns the URL of a new temp file holding the updated document, or the unchanged source URL
	 * when there are no modules. Module-level failures in the table and formula steps are caught
	 * inside those steps, so one bad module does not stop the others.
	 */
	public static String replaceData(ModuleResetResult moduleResetResult) {
		
		Long chapterId = moduleResetResult.getInput().getChapterId();
		List<JSONObject> moduleInputList = moduleResetResult.getModuleList();
		ModuleResetInput input = moduleResetResult.getInput();
		
		// An empty module list skips opening and re-uploading the file entirely. The caller gets
		// back the same URL it sent.
		if(moduleInputList.size()==0) {
			return input.getSourceUrl();
		}
		
		
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        
        // The source is read through the temp-file cache by its URL. The stream is closed when
        // this block ends, whether it returns or throws.
        try (InputStream in = cache.getInputStream(input.getSourceUrl());) {
            
            try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream();){
            	
            	NiceXWPFDocument newDoc = new NiceXWPFDocument(in);
            	
            	// Charts are matched to modules through the module id stored in their embedded
            	// workbook, not through bookmarks. Each chart is handled on its own, and its
            	// failures are caught inside updateWordChartData.
            	for (XWPFChart chart : newDoc.getCharts()) {
            		updateWordChartData(chart, chapterId, moduleInputList);
        		}
            	// Each of these three steps changes newDoc in place, and they run in this fixed
            	// order after the charts. Nothing is written out until all of them have finished.
            	updateTextData(newDoc.getXWPFDocument(), moduleInputList);
            	updateVarDataByBookmark(newDoc.getXWPFDocument(), moduleInputList);
            	updateTableData(newDoc, chapterId, moduleInputList);
            	
            	// Repair runs on the fully updated document, just before serialization.
            	WordRepairHelper.repair(newDoc);
            	
                newDoc.write(outputStream);
                byte[] outputStreamByte = outputStream.toByteArray();
                
                // The serialized bytes are wrapped in a fresh stream so they can be uploaded under
                // the input's file name and URL prefix.
                InputStream finalInputStream = new ByteArrayInputStream(outputStreamByte);
                
                return DisclosureFileHelper.uploadTempFile(finalInputStream, input.getFileName(), input.getUrlPrefix());
            }
        }catch(KDBizException e) {
        	throw e;
        }catch(Exception e) {
        	log.error("replaceData error chapterId="+chapterId, e);
        	String message = ResManager.loadKDString("重置文档中的组件失败，详情请查看日志。",
					"WpsModuleResetHelper_0", "epm-far-business", new Object[0]);
        	throw new KDBizException(message);
        }
	}
	
	/**
	 * Keeps the non-null modules whose "type" matches the enum type, ignoring case, and keys them
	 * by "id". Because it is a LinkedHashMap, a later module with a duplicate id replaces the
	 * value but keeps the first one's position.
	 */
	private static Map<String, JSONObject> filterModule(List<JSONObject> moduleInputList, ModuleEnum moduleEnum){
		Map<String, JSONObject> moduleList = new LinkedHashMap<>(100);
		
		for(JSONObject module:moduleInputList) {
			if(module==null) {
				continue;
			}
			
			if(!moduleEnum.getType().equalsIgnoreCase(module.getString("type"))) {
				continue;
			}
			
			moduleList.put(module.getString("id"), module);
		}
		return moduleList;
	}
	
	/**
	 * Same as the typed overload, but keeps every non-null module regardless of type.
	 */
	private static Map<String, JSONObject> filterModule(List<JSONObject> moduleInputList){
		Map<String, JSONObject> moduleList = new LinkedHashMap<>(100);
		
		for(JSONObject module:moduleInputList) {
			if(module==null) {
				continue;
			}
			moduleList.put(module.getString("id"), module);
		}
		return moduleList;
	}
	
	/**
	 * Refreshes tables that belong to TABLE, REPORT_SECTION and EB_REPORT_SECTION modules. It
	 * first pairs document tables with module ids through bookmarks, then processes each distinct
	 * module once for all of its tables.
	 */
	private static void updateTableData(NiceXWPFDocument newDoc, Long chapterId, List<JSONObject> moduleInputList) {
		// This call sits outside the per-module try. An exception rethrown by getTableArrays
		// therefore aborts the whole replaceData call.
		List<Map<String, Object>> tableMaps = getTableArrays(newDoc.getXWPFDocument(), moduleInputList);
		if(tableMaps.size()==0) {
			return;
		}
		
		// One module can own several tables. Deduplicating the ids means its dataResult is
		// computed once and then applied to each of those tables.
		List<String> moduleIds = tableMaps.stream().map( m-> m.get("moduleId").toString()).distinct().collect(Collectors.toList());
		for (String moduleId:moduleIds) {
			try {
				if(StringUtils.isEmpty(moduleId)) {
					continue;
				}
				
				// The id lookup ignores case and takes the first match. The filter on the next
				// step matches table entries with exact equals instead.
				JSONObject module = moduleInputList.stream().filter(m -> moduleId.equalsIgnoreCase(m.getString("id"))).findFirst().orElse(null);
				if(module==null) {
					continue;
				}
				
				String moduleType = module.getString("type");
				ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
				
				if(module==null) {
					log.warn("chapterId="+chapterId+",moduleId="+moduleId+" property is null");	
					continue;
				}
				
				
				// Modules without a computable data result are skipped, and their tables stay as
				// they are.
				JSONObject dataResult = ModuleDataGeneralHelper.getDataResultObject(module);
				if(dataResult==null) {
					continue;
				}
				
				List<Map<String, Object>> tableMap = tableMaps.stream().filter(m -> moduleId.equals(m.get("moduleId").toString())).collect(Collectors.toList());
				if(tableMap.size()==0) {
					continue;
				}
				
				String code = DisclosureJsonHelper.getValue(dataResult, "code", "0000");
				if(!"0000".equals(code)) {
					String errorStr = DisclosureJsonHelper.getValue(dataResult, "message", "");
					List<String[]> errorData = new ArrayList<>(2);
					errorData.add(new String[] { "error", errorStr });
					
					// On a failing code, every table of the module goes through
					// TablePoi.createChart with a null third argument. This happens for all three
					// table-like types, and the loop then moves on to the next module.
					for(Map<String, Object> item:tableMap) {
						XWPFTable table = (XWPFTable)item.get("table");
						TablePoi.createChart(table, module, null);
					}
					
					continue;
				}
				
				// Only TABLE and the two report-section types change a table here. Any other type
				// leaves it untouched.
				for(Map<String, Object> item:tableMap) {
					XWPFTable table = (XWPFTable)item.get("table");
					if(moduleEnum==ModuleEnum.TABLE) {
						TablePoi.reset(table, module);
					}else if(moduleEnum==ModuleEnum.REPORT_SECTION || moduleEnum==ModuleEnum.EB_REPORT_SECTION) {
						ReportSectionPoi.createChart(table, module, null);
					}
				}
			}catch(Exception e) {
				// A failure is logged per module, and the loop continues with the next module id.
				log.error("replaceData updateTableData chapterId="+chapterId+",moduleId="+moduleId+",error", e);
			}
		}
	}
	
	/**
     * 获取所有表格
     * @param document
     * @return
     */
    private static List<Map<String, Object>> getTableArrays(XWPFDocument document, List<JSONObject> moduleInputList) {
    	// Builds one entry per document table that carries a bookmark of a table-like module. Each
    	// entry holds "moduleId", the bookmarkStart found, and the XWPFTable itself.
    	List<Map<String, Object>> result = new ArrayList<>(2);
    	try {
    		Map<String, String> tableModuleList = new LinkedHashMap<>(2);
    		for(JSONObject module:moduleInputList) {
    			String moduleType = module.getString("type");
    			String moduleId = module.getString("id");
    			// The bookmark name comes from "bookmark.key" in the module JSON. When it is
    			// missing or empty, the module id is used, so for example module "m1" without a
    			// key is searched as "m1" twice.
    			String bookMarkKey = DisclosureJsonHelper.getValue(module, "bookmark", "key", moduleId);
    			ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
    			if(moduleEnum==ModuleEnum.TABLE|| moduleEnum==ModuleEnum.REPORT_SECTION || moduleEnum==ModuleEnum.EB_REPORT_SECTION) {
					tableModuleList.put(moduleId, StringUtils.isEmpty(bookMarkKey)?moduleId:bookMarkKey);
				}
    		}
    		
    		if(tableModuleList.size()==0) {
    			return result;
    		}
    		
    		// getTables returns only body-level tables. Tables nested inside cells or headers are
    		// not searched.
    		List<XWPFTable> tableList = document.getTables();
    		for (XWPFTable xwpfTable : tableList) {
    			// A table is assigned to at most one module: the first bookmark getTableKey finds
    			// decides it.
    			Map<String, Object> findKey = getTableKey(xwpfTable, tableModuleList);
    			if(findKey!=null) {
    				String moduleId = findKey.get("moduleId").toString();
    				Map<String, Object> item = new HashMap<>(2);
    				item.put("moduleId", moduleId);
    				// The key is spelled "bookmarkkStart" here and in getTableKey. Both spellings
    				// must stay in step.
    				item.put("bookmarkkStart", findKey.get("bookmarkkStart"));
    				item.put("table", xwpfTable);
    				result.add(item);
    			}
    		}
		}catch(Exception e) {
			log.error("replaceData getTableArrays error", e);
			throw e;
		}
		return result;
    }
    
    /**
     * Scans rows, then cells, then paragraphs in document order. For each paragraph it tries every
     * module in insertion order, looking for a bookmark named after either the module id or its
     * bookmark key. It returns on the first hit, or null if the table holds none.
     */
    private static Map<String, Object> getTableKey(XWPFTable xwpfTable, Map<String, String> tableModuleList) {
    	List<XWPFTableRow> rows = xwpfTable.getRows();
    	for (XWPFTableRow xwpfTableRow : rows) {
    		List<XWPFTableCell> tableCells = xwpfTableRow.getTableCells();
    		for (XWPFTableCell xwpfTableCell : tableCells) {
    			List<XWPFParagraph> paragraphs = xwpfTableCell.getParagraphs();
    			for (XWPFParagraph x : paragraphs) {
    				CTP ctp = x.getCTP();
    				for(Map.Entry<String,String> item:tableModuleList.entrySet()) {
    					CTBookmark bookmark = PoiHelper.findBookMark(ctp, new String[] { item.getKey(), item.getValue() });
        				if (bookmark != null) {
        					Map<String, Object> result = new LinkedHashMap<>(2);
        					result.put("moduleId", item.getKey());
        					result.put("bookmarkkStart", bookmark);
        					return result;
        				}
    				}
    			}
    		}
    	}
    	return null;
    }
	
	/**
	 * Rewrites the Word fields bound to modules: chart-like and table modules get new content from
	 * their Poi bind, while variable, report-info and unsupported modules get plain text. Errors
	 * are written into the field instead of being thrown.
	 */
	private static void updateTextData(XWPFDocument document, List<JSONObject> moduleInputList) {
		// The map is used only to return early when there is no non-null module.
		Map<String, JSONObject> allModuleList = filterModule(moduleInputList);
		if(allModuleList.size()==0) {
			return;
		}
		
		// Every module id is passed in, so getFormulaList can collect the fields of all module
		// types in one document pass.
		List<String> moduleIds = moduleInputList.stream().map( m-> m.getString("id") ).collect(Collectors.toList());
		List<FormularCTText> formularReuslt = WordFormulaHelper.getFormulaList(document, moduleIds);
		if(formularReuslt.size()==0) {
			return;
		}
		
		for(JSONObject module:moduleInputList) {
			String moduleType = module.getString("type");
			String moduleId = module.getString("id");
			String moduleName = module.getString("name");
			
			if(StringUtils.isEmpty(moduleId)) {
				continue;
			}
			
			JSONObject dataResult = ModuleDataGeneralHelper.getDataResultObject(module);
			if(dataResult==null) {
				continue;
			}
			
			FormularCTText formularCTText = WordFormulaHelper.findFormula(formularReuslt, moduleId);
			if(formularCTText==null) {
				continue;
			}
			
			String errorStr = "";
			// A failing code counts as an error only when its message is non-empty. A failing code
			// with an empty message falls through to normal binding below.
			String code = DisclosureJsonHelper.getValue(dataResult, "code", "0000");
			if(!"0000".equals(code)) {
				errorStr = DisclosureJsonHelper.getValue(dataResult, "message", "");
			}
			
			//有问题统一处理
			if(!StringUtils.isEmpty(errorStr)) {
				resetVarModule(moduleId, errorStr, formularCTText);
				continue;
			}
			
			XWPFRun run = null;
			try {
				// Each chart or table branch first removes the field's current content and takes a
				// run to bind into. When no run comes back, the field is left as it is.
				if (ModuleEnum.PIE.getType().equalsIgnoreCase(moduleType)) {
					run = WordFormulaHelper.removeAndGetContentNode(formularCTText);
					if(run!=null) {
						PiePoi.bind(run, module);
					}
				} else if (ModuleEnum.STACKED_COLUMNAR.getType().equalsIgnoreCase(moduleType) 
						|| ModuleEnum.STACKED_BAR.getType().equalsIgnoreCase(moduleType)
						|| ModuleEnum.CLUSTERED_COLUMNAR.getType().equalsIgnoreCase(moduleType)
						|| ModuleEnum.CLUSTERED_BAR.getType().equalsIgnoreCase(moduleType)) {
					
					run = WordFormulaHelper.removeAndGetContentNode(formularCTText);
					if(run!=null) {
						BarPoi.bind(run, module);
					}
				} else if (ModuleEnum.LINE.getType().equalsIgnoreCase(moduleType)) {
					run = WordFormulaHelper.removeAndGetContentNode(formularCTText);
					if(run!=null) {
						LinePoi.bind(run, module);
					}
				} else if (ModuleEnum.DOUGHNUT.getType().equalsIgnoreCase(moduleType)) {
					run = WordFormulaHelper.removeAndGetContentNode(formularCTText);
					if(run!=null) {
						DoughnutPoi.bind(run, module);
					}
				} else if (ModuleEnum.AREA.getType().equalsIgnoreCase(moduleType)) {
					run = WordFormulaHelper.removeAndGetContentNode(formularCTText);
					if(run!=null) {
						AreaPoi.bind(run, module);
					}
				} else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equalsIgnoreCase(moduleType)
						|| ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equalsIgnoreCase(moduleType)) {
					run = WordFormulaHelper.removeAndGetContentNode(formularCTText);
					if(run!=null) {
						LineColumnarPoi.bind(run, module);
					}
				} else if (ModuleEnum.TABLE.getType().equalsIgnoreCase(moduleType)) {
					run = WordFormulaHelper.removeAndGetContentNode(formularCTText);
					if(run!=null) {
						TablePoi.bind(run, module);
					}
				} else if (ModuleEnum.REPORT_SECTION.getType().equalsIgnoreCase(moduleType) || ModuleEnum.EB_REPORT_SECTION.getType().equalsIgnoreCase(moduleType)) {
					run = WordFormulaHelper.removeAndGetContentNode(formularCTText);
					if(run!=null) {
						ReportSectionPoi.bind(run, module);
					}
				}else if(ModuleEnum.VAR.getType().equalsIgnoreCase(moduleType)) {
					// A variable module's field gets the text from VarPoi's result, written
					// through the same path that writes error text.
					String varMsg = VarPoi.getVar(module).getResult();
					resetVarModule(moduleId, varMsg, formularCTText);
				}else if (ModuleEnum.REPORT_INFO.getType().equalsIgnoreCase(moduleType)) {
					// Report info comes from dataResult.data.text, with an empty string when that
					// path is absent.
					String reportInfo = DisclosureJsonHelper.getValue(dataResult, "data", "text", "");
					resetVarModule(moduleId, reportInfo, formularCTText);                                                                                                             
				}else {
					String notFind = ResManager.loadKDString("暂未实现本组件的数据更新操作。",
							"WpsModuleResetHelper_1", "epm-far-business", new Object[0]);
					resetVarModule(moduleId, notFind, formularCTText);
				}
			}catch(KDBizException kdEx) {
				resetVarModule(moduleId, kdEx.getMessage(), formularCTText);
			}catch(Exception ex) {
				String msg = String.format(ResManager.loadKDString("%s:组件渲染错误，请检查组件格式设置或异常日志信息。", "FidmCalculate_9", "epm-far-business", new Object[0]), moduleName);
				log.error("dm updateTextData bind "+msg+" error:", ex);
				resetVarModule(moduleId, msg, formularCTText);
			}
		}
	}
	
	/**
	 * Writes plain text into a formula field. The first instrText of the preserve run is rebuilt
	 * by VarPoi.getFormularString from the module id and message, and the displayed content
	 * becomes the message.
	 */
	private static void resetVarModule(String moduleId, String message, FormularCTText formularCTText) {
		// Without a preserve run that holds at least one instrText, only the displayed content is
		// changed.
		if(formularCTText.getPreserve() != null && formularCTText.getPreserve().getCTR() != null && formularCTText.getPreserve().getCTR().getInstrTextArray().length > 0) {
			CTText ctText = formularCTText.getPreserve().getCTR().getInstrTextArray(0);
			String formularStr = VarPoi.getFormularString(moduleId, message);
			ctText.setStringValue(formularStr);
		}
		
		// The first content run takes the message at text position 0. With three content runs, for
		// example, run 0 gets the text, then runs 2 and 1 are removed in that order.
		if(formularCTText.getContents().size()>0) {
			XWPFRun run = (XWPFRun)formularCTText.getContents().get(0);
			run.setText(message,0);
			
			for (int i = formularCTText.getContents().size() - 1; i > 0; i--) {
                WordNodeTextHelper.removeRun((XWPFRun) formularCTText.getContents().get(i));
            }
		}
	}
	
	/**
	 * Replaces the content of bookmarks named after VAR module ids, both in body paragraphs and in
	 * paragraphs of body-level table cells. Bookmark names are compared to ids case-sensitively.
	 */
	private static void updateVarDataByBookmark(XWPFDocument document, List<JSONObject> moduleInputList) {
		Map<String, JSONObject> varModuleList = filterModule(moduleInputList, ModuleEnum.VAR);
		if(varModuleList.size()==0) {
			return;
		}
		
		List<XWPFParagraph> paragraphList = new ArrayList<>(2);
		List<String> bookmarks = new ArrayList<>(2);
		// A paragraph is added once per matching bookmark it holds. So a paragraph with two
		// variable bookmarks appears twice in the list.
		for (XWPFParagraph xwpfParagraph : document.getParagraphs()) {
			CTP ctp = xwpfParagraph.getCTP();
			for (CTBookmark bookmark : ctp.getBookmarkStartArray()) {
				if(varModuleList.containsKey(bookmark.getName())){
					bookmarks.add(bookmark.getName());
					paragraphList.add(xwpfParagraph);
				}
			}
		}
		
		// Only direct cell paragraphs of body-level tables are scanned, not tables nested in
		// cells.
		List<XWPFTable> tableList = document.getTables();
		for (XWPFTable xwpfTable : tableList) {
			List<XWPFTableRow> rows = xwpfTable.getRows();
			for (XWPFTableRow xwpfTableRow : rows) {
				List<XWPFTableCell> tableCells = xwpfTableRow.getTableCells();
				for (XWPFTableCell xwpfTableCell : tableCells) {
					List<XWPFParagraph> cellParagraphs = xwpfTableCell.getParagraphs();
					for (XWPFParagraph x : cellParagraphs) {
						CTP ctp = x.getCTP();
						for (int dwi = 0; dwi < ctp.sizeOfBookmarkStartArray(); dwi++) {
							CTBookmark bookmark = ctp.getBookmarkStartArray(dwi);
							if(varModuleList.containsKey(bookmark.getName())){
								bookmarks.add(bookmark.getName());
								paragraphList.add(x);
							}
                        }
					}
				}
			}
		}
		
		// Without any matching bookmark there is nothing to replace, so the data results are not
		// computed.
		if(bookmarks.size()==0) {
			return;
		}
		
		// Maps module id to the text to put in its bookmark. Modules without a data result get no
		// entry, and their bookmarks are left untouched.
		Map<String,String> bookTagMap = new LinkedHashMap<>(2);
		for(Map.Entry<String,JSONObject> varEntity:varModuleList.entrySet()) {
			JSONObject dataResult = ModuleDataGeneralHelper.getDataResultObject(varEntity.getValue());
			if(dataResult==null) {
				continue;
			}
			
			String errorStr = "";
			String code = DisclosureJsonHelper.getValue(dataResult, "code", "0000");
			if(!"0000".equals(code)) {
				errorStr = DisclosureJsonHelper.getValue(dataResult, "message", "");
				
			}
			// A module with code "0000" maps to the empty string, so its bookmark content is
			// cleared. A failing module maps to its message.
			bookTagMap.put(varEntity.getKey(), errorStr);
		}
		
		replaceBookTag(paragraphList, bookTagMap);
	}
	
	/**
	 * For every bookmarkStart in each given paragraph whose name is in the map, the content
	 * between it and its bookmarkEnd is replaced by a single run holding the mapped text.
	 */
	private static void replaceBookTag(List<XWPFParagraph> paragraphList, Map<String,String> bookTagMap) {
		for (XWPFParagraph xwpfParagraph : paragraphList) {
			CTP ctp = xwpfParagraph.getCTP();
			for (int dwI = 0; dwI < ctp.sizeOfBookmarkStartArray(); dwI++) {
				CTBookmark bookmark = ctp.getBookmarkStartArray(dwI);
				if(bookTagMap.containsKey(bookmark.getName())) {
					//移除原生书签内的内容
					Node firstNode = bookmark.getDomNode();
					Node nextNode = firstNode.getNextSibling();
					
					// The runs in the siblings after bookmarkStart up to bookmarkEnd (to the paragraph end
					// if there is none) are removed through the run list; other markup stays. The new run
					// goes in front of the first run after the bookmark and bookmarkEnd is moved behind it.
					List<Node> inner = new ArrayList<>(2);
					List<Node> before = new ArrayList<>(2);
					// Siblings before the bookmarkStart mark runs that must stay ahead of the new
					// run.
					for (Node n = firstNode.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
						before.add(n);
					}
					// The scan stops at the first bookmarkEnd among the following siblings.
					// nextNode then holds that end node, or null when the paragraph has none.
					while(nextNode != null) {
						String nodeName = nextNode.getNodeName();
						if (nodeName.equals("w:bookmarkEnd")) {
							break;
						}
						
						inner.add(nextNode);
						nextNode = nextNode.getNextSibling();
					}
					int pos = 0;
					// Runs are walked from last to first so removeRun(i) does not shift indexes
					// still to be visited. Each run is lifted to its top-level ancestor in the
					// paragraph, since a run may sit inside other markup.
					for (int i = xwpfParagraph.getRuns().size() - 1; i >= 0; i--) {
						Node top = xwpfParagraph.getRuns().get(i).getCTR().getDomNode();
						while (top.getParentNode() != ctp.getDomNode()) {
							top = top.getParentNode();
						}
						if (inner.contains(top)) {
							xwpfParagraph.removeRun(i);
						} else if (before.contains(top)) {
							// pos ends as one past the last run lying before the bookmark.
							// Example: runs A, B, C with only B inside the bookmark give: C kept,
							// B removed, A sets pos to 1, so the new run is inserted between A and
							// C.
							pos = Math.max(pos, i + 1);
						}
					}
					
					//将赋值后的内容放入书签内
					XWPFRun run = xwpfParagraph.insertNewRun(pos);
					run.setText(bookTagMap.get(bookmark.getName()));
					// DOM insertBefore with a null reference appends at the end, so the
					// bookmarkEnd goes last when the new run has no following sibling.
					if(nextNode!=null) {
						ctp.getDomNode().insertBefore(nextNode, run.getCTR().getDomNode().getNextSibling());
					}
				}
			}
		}
		return;
	}
	
	
	/**
	 * Rebuilds one chart from its module's data. It returns true when the chart was replaced with
	 * an error placeholder, and false when it was rebuilt or left untouched.
	 */
	private static boolean updateWordChartData(XWPFChart chart, Long chapterId, List<JSONObject> moduleInputList) {
		String msg = "";
		JSONObject dataResult = null;
		boolean isNeedRemove = false;
		try {
			// A chart with no related parts has no embedded workbook from which to read a module
			// id, so it is skipped.
			if(chart.getRelations().size() == 0) {
				log.warn("replaceData updateWordChartData chapterId="+chapterId+",chart.getRelations().size()=0");
				return isNeedRemove;
			}
			
			// An empty id, for example when the workbook cannot be read, leaves the chart
			// unchanged.
			String moduleId = getModuleIdFromChart(chart, "chapterId="+chapterId);
			if(StringUtils.isEmpty(moduleId)) {
				return isNeedRemove;
			}
			
			JSONObject module = moduleInputList.stream().filter(m -> moduleId.equalsIgnoreCase(m.getString("id"))).findFirst().orElse(null);
			if(module==null) {
				log.warn("replaceData updateWordChartData  chapterId="+chapterId+",moduleId="+moduleId+" not moduleList.containsKey(moduleId)");
				return isNeedRemove;
			}
			
			String moduleType = module.getString("type");
			ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
			
			// A null data result leaves the chart unchanged, and no error is drawn.
			dataResult = ModuleDataGeneralHelper.getDataResultObject(module);
			if(dataResult==null) {
				return isNeedRemove;
			}
			
			// The code and message are read from the module's stored "dataResult" path, not from
			// the object returned just above.
			String code = DisclosureJsonHelper.getValue(module, "dataResult", "code", "0000");
			if(!"0000".equals(code)) {
				msg = DisclosureJsonHelper.getValue(module, "dataResult", "message", "");
				createChartError(chart, msg);
				isNeedRemove = true;
				return isNeedRemove;
			}
			
			// The chart is cleared before the switch, so a module type with no case is left as an
			// empty chart.
			chart.clear();
			switch (moduleEnum) {
				case PIE:
					PiePoi.createChart(chart, module);
					break;
				case STACKED_COLUMNAR:
				case STACKED_BAR:
				case CLUSTERED_COLUMNAR:
				case CLUSTERED_BAR:
					BarPoi.createChart(chart, module);
                    break;
                case LINE:
                	LinePoi.createChart(chart, module);
                    break;
                case DOUGHNUT:
                	DoughnutPoi.createChart(chart, module);
                    break;
                case AREA:
                	AreaPoi.createChart(chart, module);
                    break;
                case LINE_STACKED_COLUMNAR:
                case LINE_CLUSTERED_COLUMNAR:
                	LineColumnarPoi.createChart(chart, module);
                    break;
                default:
                	break;
			}
			
		}catch(Exception ex) {
			// The error placeholder is drawn only when dataResult was already obtained. That
			// covers any failure from the code check onward, including the chart builders. Earlier
			// failures leave the chart untouched.
			msg = ResManager.loadKDString("数据重置异常，详情请查看日志", "ModuleDataGeneralHelper_10", 
					"epm-far-business", new Object[0]);
			log.error("replaceData updateWordChartData  chapterId="+chapterId+","+msg+",error", ex);
			if(dataResult!=null) {
				createChartError(chart, msg);
				isNeedRemove = true;
			}
		}
		
		return isNeedRemove;
	}
	
	/**
	 * Reads the module id stored in cell A1 of the first sheet of the chart's first related part,
	 * which is opened as an XLSX workbook. Any missing row, cell or read failure yields the empty
	 * string.
	 */
	private static String getModuleIdFromChart(XWPFChart chart, String logTitle) {
		String moduleId = "";
		try {
			if(chart.getRelations().size() == 0) {
				log.warn("replaceData getModuleIdFromChart  logTitle="+logTitle+",chart.getRelations().size()=0");
				return moduleId;
			}
			
			// The first relation is taken to be the embedded workbook. A part that is not a valid
			// XLSX throws and is caught below.
			POIXMLDocumentPart xlsPart = chart.getRelations().get(0);
			
			try (InputStream xlsin = xlsPart.getPackagePart().getInputStream();
					XSSFWorkbook workbook = new XSSFWorkbook(xlsin)) {
				XSSFSheet sheet = workbook.getSheetAt(0);
				XSSFRow row = sheet.getRow(0);
				if(row==null) {
					log.warn("replaceData getModuleIdFromChart logTitle="+logTitle+",row=null");
					return moduleId;
				}
			
				XSSFCell cell = row.getCell(0);
				if(cell==null || StringUtils.isEmpty(cell.getStringCellValue())) {
					log.warn("replaceData getModuleIdFromChart logTitle="+logTitle+",row=null");
					return moduleId;
				}
			
				// getStringCellValue throws for a numeric cell, which ends in the catch below with
				// an empty id.
				moduleId = cell.getStringCellValue();
			}
		}catch(Exception ex) {
			// Failures are only logged, so the caller simply sees an empty id and skips the chart.
			log.error("replaceData getModuleIdFromChart  logTitle="+logTitle+",error", ex);
		}
		return moduleId;
	}
	
	/**
	 * Replaces the chart with a one-slice pie whose title shows the error text at 11 points,
	 * overlaid on the plot. The slice has category "Error" and value 1.
	 */
	private static void createChartError(XWPFChart chart, String errorStr){
		chart.clear();
		chart.setTitleText(errorStr);
		((XDDFTextRun) chart.getTitle().getBody().getParagraphs().get(0).getTextRuns().get(0)).setFontSize(new Double(11));
		chart.setTitleOverlay(true);
		
		// createData adds a pie chart to the plot area. Because of that, getPieChartArray(0) below
		// refers to it.
		XDDFPieChartData data = (XDDFPieChartData) chart.createData(ChartTypes.PIE, null, null);
		data.setVaryColors(true);
		
		List<String> bottomData = new ArrayList<>(2);
		List<BigDecimal> leftData = new ArrayList<>(2);
		bottomData.add("Error");
		leftData.add(new BigDecimal(1));
		
		// rownum is 1: one category and one value. It sizes both data ranges and the data-point
		// color loop.
		int rownum = bottomData.size();
        
        // Categories are bound to column index 0 of the chart's data sheet and values to column
        // index 1, each over rownum rows.
        XDDFCategoryDataSource bottomDataSource =
                XDDFDataSourcesFactory.fromArray(bottomData.toArray(new String[]{}), PoiHelper.setDataSheetRange(chart, rownum, 0), 0);
        XDDFNumericalDataSource<Number> leftDataSource =
                XDDFDataSourcesFactory.fromArray(leftData.toArray(new BigDecimal[]{}), PoiHelper.setDataSheetRange(chart, rownum, 1), 1);
		
		
		data.addSeries(bottomDataSource, leftDataSource);
		
		// The series must already have been added through addSeries, otherwise getSerArray(0) has
		// nothing to return.
		CTPieSer ser = chart.getCTChart().getPlotArea().getPieChartArray(0).getSerArray(0);
		for (int cIndex = 0; cIndex < rownum; cIndex++) {
            CTDPt dpt = ser.addNewDPt();
            dpt.addNewIdx().setVal(cIndex);
            // Each slice gets the solid fill that PoiHelper gives its index, so the single error
            // slice uses the color for index 0.
            dpt.addNewSpPr().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(cIndex));
        }
		
		// plot writes the series into the chart XML and its data sheet. Until it runs, the
		// placeholder is not part of the document.
		chart.plot(data);
	}
	
	/**
	 * Builds the preview payload for the reset chapter from the chapter's stored module list,
	 * swapping in reset modules by id. The page config points at the new temp file URL.
	 */
	public static JSONObject moduleResetReturn(ModuleResetResult moduleResetResult) {
		Long dmModelId = moduleResetResult.getInput().getDmModelId();
		Long chapterId = moduleResetResult.getInput().getChapterId();
		String url = moduleResetResult.getNewTempWordUrl();
		String fileName = moduleResetResult.getInput().getFileName();
		List<JSONObject> itemList = moduleResetResult.getModuleList();
		
		// The default page config is widened to 640 and kept at that minimum width.
		JSONObject pageConfig = WpsPluginServiceHelper.getDefaultPageConfig(chapterId, fileName, url, false);
		pageConfig.put("width", 640);
		pageConfig.put("minWidth", 640);
		
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		
		List<Map<String, Object>> dimList = DimensionUtils.dimConvertToMap(modelStrategyEx.getDim().getDimList());
		// getDataInit supplies the stored modules of the chapter. Their order decides the order of
		// the merged list.
		Map<String, Object> dataInit = DisclosureDesignHelper.getDataInit(dmModelId, chapterId, false, new ArrayList<>(10));
		
		List<JSONObject> realModules = (List<JSONObject>)dataInit.get("itemList");
		
		JSONArray newItemList = new JSONArray();
		// Each stored module is replaced by the reset module with the same id, compared ignoring
		// case, when one exists. Reset modules whose id is not stored are dropped, and stored
		// modules without an id are skipped.
		for(JSONObject oldItem:realModules) {
			String moduleId = oldItem.getString("id");
			if(StringUtils.isEmpty(moduleId)) {
				continue;
			}
			JSONObject find = itemList.stream().filter(m -> moduleId.equalsIgnoreCase(m.getString("id"))).findFirst().orElse(null);
			if(find!=null) {
				newItemList.add(find);
			}else {
				newItemList.add(oldItem);
			}
		}
		
		Object report = ReportChapterHelper.getReport(moduleResetResult.getInput().getReportId());
		Object chapters = ReportChapterHelper.getChapterInfoByReportAndPerm(dmModelId, moduleResetResult.getInput().getReportId());
		
		// The merged list serves both as the item list and, through convertToBookList, as the
		// bookmark list. The resulting view object is then converted to the returned file payload.
		JSONObject dataVueObj = DisclosureVueHelper.dataChapterPreviewResult(report, chapters, newItemList, DisclosureDesignHelper.convertToBookList(newItemList), pageConfig, null, dimList, DisclosureDesignHelper.getI18n());
		return DisclosureDesignHelper.convertVueToFile(dataVueObj);
	}
	
	
}
