/*
 * Replaces formula placeholders in disclosure HTML with their evaluated results, and resets table
 * formulas in a design template. resetHtmlData parses the HTML with Jsoup and sends each direct
 * body child to updateTable or updateParagraph. Both walk the nodes through updateNode, which
 * writes a result in place when a node's text is a key of the expression map, or queues list-typed
 * float formulas. After a table's cells are scanned, updateFloatTable grows the table with extra
 * columns and cloned rows for the queued formulas; rows with merged cells get a tip instead.
 * getHtmlNode loads the template and resets each table's formulas through
 * WordTableExpressionHelper, using refreshHtml as its callback.
 */
package kd.epm.far.business.fidm.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.PreviewFormType;
import kd.epm.far.business.common.expression.base.ExpressionResultTypeEnum;
import kd.epm.far.business.common.expression.base.ExpressionUtils;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSTextHelper;
import kd.epm.far.business.common.expression.dto.ExpressionResult;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.fidm.design.dto.PreviewInput;
import kd.epm.far.business.fidm.html.HtmlConvert;
import kd.epm.far.business.fidm.html.dto.HtmlNode;
import kd.epm.far.business.fidm.html.helper.HtmlSpecilCharHelper;
import kd.epm.far.business.fidm.html.helper.HtmlTableHelper;
import kd.epm.far.business.fidm.html.helper.HtmlTextHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.expression.CellDataFill;
import kd.epm.far.business.fidm.word.helper.WordTableExpressionHelper;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * web端公式处理过程
 */
public class WebPluginExpressionHelper {
	/**
	 * Used only by resetHtmlData to log unexpected failures before they are wrapped.
	 */
	protected final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebPluginExpressionHelper.class);

	/**
	 * 获取原始HTML表格，用于前端重置公式
	 *
	 * @param previewInput 预览参数
	 */
	public static HtmlNode getHtmlNode(PreviewInput previewInput) {
		// A null input gives null rather than an empty node.
		if (previewInput == null) {
			return null;
		}
		WebHtmlService webHtmlService = new WebHtmlService();
		// 预览类型
		String previewFormType = previewInput.getPreviewFormType();
		// 原始模板
		HtmlNode sourceHtmlNode = new HtmlNode();

		// 章节ID
		Long chapterId = previewInput.getChapterId();
		// A positive chapter id loads the chapter's draft. Otherwise the node stays an empty
		// HtmlNode unless the module-repository branch below sets it.
		if (chapterId != null && chapterId > 0L) {
			// 设计草稿模式预览，设计态数据
			sourceHtmlNode = webHtmlService.getChapterDesginHtml(chapterId, previewInput.getDocUrl(), previewInput.getDocUrlIsTempFile());// 模板草稿数据
		}
		// This check runs after the chapter branch, so a module-repository preview takes its HTML
		// from the document URL even when a chapter id is also set.
		if (PreviewFormType.ModuleRepository.getType().equals(previewFormType)) {
			sourceHtmlNode = webHtmlService.getHtmlByUrl(previewInput.getDocUrl(), previewInput.getDocUrlIsTempFile());// 模板草稿数据
		}

		boolean htmlChange = false;

		//获取表格信息
		Tuple<List<WordTableNode>, Element, String> tableInfo = HtmlTableHelper.getTableNodes(sourceHtmlNode.getHtml());
		List<WordTableNode> tableNodes = tableInfo.p1;
		for (WordTableNode tableNode : tableNodes) {
			// WordTableExpressionHelper.reset calls this with the table's fill data; it returns
			// whether any cell text was rewritten.
			WordTableExpressionHelper.IOperation operation = (cellDataFillMap) -> {
				return refreshHtml(cellDataFillMap);
			};
			boolean isChange = WordTableExpressionHelper.reset(tableNode, operation);
			if (isChange) {
				htmlChange = true;
			}
		}
		// The HTML is only rebuilt when some table changed, so an unchanged template keeps its
		// original string.
		if (htmlChange) {
			sourceHtmlNode.setHtml(HtmlSpecilCharHelper.convertToHtmlBody(tableInfo.p2.html()));
		}

		return sourceHtmlNode;
	}

	/**
	 * Only fill entries marked changed whose cell flag is a Jsoup Element get new text, built from
	 * their data source; any other entry is skipped.
	 */
	private static boolean refreshHtml(Map<String, CellDataFill> cellDataFillMap) {
		boolean isChange = false;
		for (Map.Entry<String, CellDataFill> entry : cellDataFillMap.entrySet()) {
			CellDataFill cellDataFill = entry.getValue();
			if (cellDataFill.isChange() && cellDataFill.getCell().getUserFlag() instanceof Element) {
				HtmlTextHelper.setText((Element)cellDataFill.getCell().getUserFlag(), ExpressionDSTextHelper.getText(cellDataFill.getDs()));
				isChange = true;
			}
		}
		return isChange;
	}

	/**
	 * 获取HTML公式数据
	 *
	 * @param sourceHtmlNode 原始HTML
	 * @return WordRootNode 根节点
	 */
	public static WordRootNode getHtmlData(HtmlNode sourceHtmlNode) {
		// The source node is dereferenced without a check, so callers must pass a non-null node.
		HtmlConvert convert = new HtmlConvert();
		WordRootNode root = convert.fromHtml(sourceHtmlNode.getHtml(), WordConstants.WordContentType.Content.getType());
		return root;
	}

	/**
	 * HTML重置公式
	 *
	 * @param sourceHtmlNode 原始HTML模板
	 * @param expressionMap  公式
	 */
	public static HtmlNode resetHtmlData(HtmlNode sourceHtmlNode, Map<String, ExpressionResult> expressionMap) {
		// Null comes back for a null source, a null or empty map, or empty HTML (checked below).
		// Callers must read null as nothing to reset.
		if (sourceHtmlNode == null || expressionMap == null || expressionMap.isEmpty()) {
			return null;
		}

		// copy的内容，后续修改表达式内容
		String html = sourceHtmlNode.getHtml();
		if (StringUtils.isEmpty(sourceHtmlNode.getHtml())) {
			return null;
		}
		try {
			// Special characters are converted before parsing; convertToHtmlBody reverses this
			// after editing.
			html = HtmlSpecilCharHelper.convertToHtmlTextByEmptyChar(html);

			Document doc = Jsoup.parse(html);
			Element body = doc.body();
			// Only direct body children are dispatched. A table nested inside another element goes
			// through updateParagraph, so its float formulas are never expanded into rows.
			for (Element element : body.children()) {
				String tagName = element.tagName().toLowerCase();
				if ("table".equals(tagName)) {
					updateTable(element, expressionMap);
				} else {
					updateParagraph(element, expressionMap);
				}
			}

			String newHtml = HtmlSpecilCharHelper.convertToHtmlBody(body.html());
			return new HtmlNode(newHtml, sourceHtmlNode.getHeadHtml(), sourceHtmlNode.getFootHtml());
		} catch (KDBizException kdBizException) {
			throw kdBizException;
		} catch (Exception ex) {
			String message = ResManager.loadKDString("重置在线数据中的表达式结果失败，详情请查看日志。", "WpsPluginExpressionHelper_2", "epm-far-business");
			logger.error(message, ex);
			throw new KDBizException(message);
		}
	}

	/**
	 * 更新段落公式
	 *
	 * @param element       段落
	 * @param expressionMap 公式
	 */
	private static void updateParagraph(Element element, Map<String, ExpressionResult> expressionMap) {
		// A paragraph has no row, so the row is null and both indexes are -1.
		boolean isParagraphValiad = false;

		FloatCellDataCommon common = new FloatCellDataCommon();
		common.row = null;
		common.rowIndex = -1;
		common.cell = element;
		common.cellIndex = -1;
		common.floatCellDataList = new ArrayList<>(10);
		common.expressionMap = expressionMap;

		// 行单元格匹配度高
		ExpressionResult parentResult = expressionMap.get(element.text());
		if (parentResult != null && parentResult.isValiad()) {
			isParagraphValiad = true;
		}
		updateNode(common, element, isParagraphValiad);
	}

	/**
	 * 更新表格公式
	 *
	 * @param element       表格
	 * @param expressionMap 公式
	 */
	private static void updateTable(Element element, Map<String, ExpressionResult> expressionMap) {
		// Only the first direct tbody child is used; a table without one is left unchanged.
		Element tbody = element.children().stream().filter(m -> "tbody".equalsIgnoreCase(m.tagName())).findFirst().orElse(null);
		if (tbody == null) {
			return;
		}
		// getElementsByTag also returns rows of tables nested inside this one.
		Elements rowsList = tbody.getElementsByTag("tr");
		// 浮动单元格数据
		List<FloatCellData> floatCellDataList = new ArrayList<>(10);
		for (int i = 0; i < rowsList.size(); i++) {
			Element rowElement = rowsList.get(i);
			for (int j = 0; j < rowElement.children().size(); j++) {
				Element cellElement = rowElement.children().get(j);

				FloatCellDataCommon common = new FloatCellDataCommon();
				common.row = rowElement;
				common.rowIndex = i;
				common.cell = cellElement;
				common.cellIndex = j;
				common.floatCellDataList = floatCellDataList;
				common.expressionMap = expressionMap;

				boolean isCellValiad = false;
				// 行单元格匹配度高
				ExpressionResult parentResult = expressionMap.get(cellElement.text());
				if (parentResult != null && parentResult.isValiad()) {
					isCellValiad = true;
				}
				updateNode(common, cellElement, isCellValiad);
			}
		}

		// 更新浮动单元格
		updateFloatTable(tbody, floatCellDataList);
	}

	/**
	 * 更新公式
	 *
	 * @param common        浮动单元格公共信息
	 * @param parent        父节点
	 * @param isCellValiad  整个单元格（或段落）文本的公式校验结果
	 */
	private static boolean updateNode(FloatCellDataCommon common, Node parent, boolean isCellValiad) {
		// The walk is depth-first and matches children before the node itself, and a node's own
		// text is tried only when no descendant matched. For example, in a td holding a span whose
		// text is a map key, the span gets the result and the td keeps its other content.
		boolean isSuccess = false;

		// 单元格数据
		Map<String, ExpressionResult> expressionMap = common.expressionMap;
		for (Node node : parent.childNodes()) {
			if (updateNode(common, node, isCellValiad)) {
				isSuccess = true;
			}
		}
		if (!isSuccess) {
			String content = HtmlTextHelper.getText(parent);
			ExpressionResult expressionResult = expressionMap.get(content);
			// An invalid result is applied only when the enclosing cell or paragraph text was not
			// itself a valid formula.
			if (expressionResult != null && (expressionResult.isValiad() || !isCellValiad)) {
				ExpressionDSEval floatDs = ExpressionUtils.getFloatDs(expressionResult.getRoot());
				// A list-typed float result is queued together with its position, to be expanded
				// later by updateFloatTable. Any other result is written straight into the node's
				// text.
				if (floatDs != null && ExpressionResultTypeEnum.List.getType().equalsIgnoreCase(floatDs.getResultType())) {
					FloatCellData floatCellData = new FloatCellData();
					floatCellData.row = common.row;
					floatCellData.rowIndex = common.rowIndex;
					floatCellData.cell = common.cell;
					floatCellData.cellIndex = common.cellIndex;
					floatCellData.run = parent;
					floatCellData.expressionResult = expressionResult;
					floatCellData.floatDS = floatDs;

					common.floatCellDataList.add(floatCellData);
				} else {
					HtmlTextHelper.setText(parent, expressionResult.getResult());
				}

				// Success is set in both branches so that ancestor nodes do not match again and
				// overwrite this node.
				isSuccess = true;
			}
		}

		return isSuccess;
	}

	/**
	 * 更新浮动表格
	 *
	 * @param tbody             表格
	 * @param floatCellDataList 浮动单元格数据
	 */
	private static void updateFloatTable(Element tbody, List<FloatCellData> floatCellDataList) {
		// Computed before the loop and again after every column insertion.
		int rowCellMaxCount = getMaxColumns(tbody);
		String tips = "";
		for (FloatCellData floatCell : floatCellDataList) {
			List<Map<String, Object>> cellDatas = floatCell.floatDS.getListResult();
			int rowCount = cellDatas.size();
			// The width needed is the first data row's key count plus the start column. For
			// example, a float cell at index 2 with 3 keys needs 5 cells; a 4-cell row gets 1 more
			// column.
			int cloumnCount = cellDatas.size() > 0 ? cellDatas.get(0).size() : 0;
			cloumnCount += floatCell.cellIndex;
			// The merge check runs before the empty-data check, so a merged row gets its tip even
			// when the list is empty.
			if (isMergeRow(floatCell, rowCellMaxCount)) {
				continue;
			}
			if (rowCount <= 0 || cloumnCount <= 0) {
				continue;
			}
			if (cloumnCount > floatCell.row.children().size()) {
				if (isMergeColumn(tbody, floatCell)) {
					continue;
				}
				insertColumn(tbody, cloumnCount - floatCell.row.children().size());
				// Inserting columns widens every row, so the maximum is read again for the next
				// float cell's merge check.
				rowCellMaxCount = getMaxColumns(tbody);
			}

			// The first data row fills the existing row, and the remaining rows are cloned from it
			// after it has been filled.
			setCell(floatCell.row, cellDatas.get(0), floatCell.cellIndex);
			if (rowCount > 1) {
				insertRows(tbody, floatCell.row, cellDatas, floatCell.cellIndex);
			}
		}
	}

	/**
	 * 插入列
	 *
	 * @param tbody             表格（tbody）
	 * @param insertColumnCount 插入列数 大于0
	 */
	private static void insertColumn(Element tbody, int insertColumnCount) {
		// Every row gets its own last cell cloned the given number of times, keeping that cell's
		// style. Every row must therefore have at least one cell.
		Elements rowsList = tbody.getElementsByTag("tr");
		for (int i = 0; i < rowsList.size(); i++) {
			Element rowElement = rowsList.get(i);
			Element lastCellElement = rowElement.children().get(rowElement.children().size() - 1);
			for (int inc = 0; inc < insertColumnCount; inc++) {
				Element newCopyCell = lastCellElement.clone();
				rowElement.appendChild(newCopyCell);
			}
		}
	}

	/**
	 * 检测是否存在合并-是则不支持列插入
	 *
	 * @param tbody     表格
	 * @param floatCell 单元格
	 */
	private static boolean isMergeColumn(Element tbody, FloatCellData floatCell) {
		// Only each row's last cell is checked for a colspan over 1. When one is found, the float
		// node text becomes "#" plus the tip and no columns are added.
		boolean isMerge = false;
		Elements rowsList = tbody.getElementsByTag("tr");
		for (int i = 0; i < rowsList.size(); i++) {
			Element rowElement = rowsList.get(i);
			Element lastCellElement = rowElement.children().get(rowElement.children().size() - 1);
			int columnspan = TypeUtils.convertValueToInt(lastCellElement.attr("colspan"));
			if (columnspan > 1) {
				isMerge = true;
			}
		}
		if (isMerge) {
			String tips = ResManager.loadKDString("最后一列存在合并单元格，不支持浮动绑定公式扩充列。", "ExpressionDSHelper_17", "epm-far-business");
			if (floatCell.run instanceof Element) {
				((Element) floatCell.run).text("#" + tips);
			}
			if (floatCell.run instanceof TextNode) {
				((TextNode) floatCell.run).text("#" + tips);
			}
		}
		return isMerge;
	}

	/**
	 * 检测当前行是否存在合并单元格
	 *
	 * @param floatCell       浮动单元格数据
	 * @param rowCellMaxCount 表格最大单元格数量
	 */
	private static boolean isMergeRow(FloatCellData floatCell, int rowCellMaxCount) {
		boolean isMerge = false;
		// A row narrower than the widest row is treated as merged, since a colspan elsewhere
		// leaves it with fewer cells. Otherwise any cell with a rowspan over 1 counts as a merge.
		if (floatCell.row.children().size() < rowCellMaxCount) {
			// 行单元格不相等时,表示存在合并,不能执行浮动绑定公式
			isMerge = true;
		} else {
			// 检测是否存在合并
			for (int j = 0; j < floatCell.row.children().size(); j++) {
				Element cellElement = floatCell.row.children().get(j);

				int rowSpan = TypeUtils.convertValueToInt(cellElement.attr("rowspan"));
				if (rowSpan > 1) {
					isMerge = true;
				}
			}
		}
		if (isMerge) {
			String tips = ResManager.loadKDString("当前行存在合并单元格，不支持浮动绑定公式。", "ExpressionDSHelper_16", "epm-far-business");
			if (floatCell.run instanceof Element) {
				((Element) floatCell.run).text("#" + tips);
			}
			if (floatCell.run instanceof TextNode) {
				((TextNode) floatCell.run).text("#" + tips);
			}
		}
		return isMerge;
	}

	/**
	 * 设置单元格数据
	 *
	 * @param rowElement 表格行节点
	 * @param cellData   单元格数据
	 * @param cellIndex  初始列索引
	 */
	private static void setCell(Element rowElement, Map<String, Object> cellData, int cellIndex) {
		// A paragraph-level index of -1 is clamped to start at column 0.
		if (cellIndex < 0) {
			cellIndex = 0;
		}
		int cloumnCount = cellData.size();
		if (cloumnCount == 0) {
			return;
		}
		List<String> runData = new ArrayList<>(cellData.size());
		// Values go into cells in the map's iteration order, so column order follows the order of
		// its entries.
		for (Map.Entry<String, Object> item : cellData.entrySet()) {
			runData.add(item.getValue() == null ? "" : item.getValue().toString());
		}

		// Columns cellIndex to cellIndex+n-1 are written. With cellIndex 1 and 3 values, cells 1,
		// 2 and 3 are filled, and any index past the row's end is skipped.
		for (int j = cellIndex; j < cellIndex + cloumnCount; j++) {
			if (rowElement.children().size() <= j) {
				continue;
			}
			Element cellElement = rowElement.children().get(j);
			if (cellElement == null) {
				continue;
			}

			// 优先写入第一个 span，其次第一个 p，否则写入整个单元格
			String val = runData.get(j - cellIndex) == null ? "" : runData.get(j - cellIndex);
			Elements spans = cellElement.getElementsByTag("span");
			Elements ps = cellElement.getElementsByTag("p");
			if (spans.size() > 0) {
				spans.get(0).text(val);
			} else if (ps.size() > 0) {
				ps.get(0).text(val);
			} else {
				cellElement.text(val);
			}
		}
	}

	/**
	 * 插入多行
	 *
	 * @param tbody     表格
	 * @param row       单元格所在行
	 * @param cellDatas 浮动单元格数据
	 * @param cellIndex 浮动单元格列索引
	 */
	private static void insertRows(Element tbody, Element row, List<Map<String, Object>> cellDatas, int cellIndex) {
		// For n data rows, n-1 clones of the already filled row are made. Each clone is then
		// overwritten only in the bound columns, and its other cells keep the template row's
		// content.
		int insertRowCount = cellDatas.size() - 1;
		List<Element> rows = new ArrayList<>(insertRowCount);
		for (int i = 0; i < insertRowCount; i++) {
			Element newCopyRow = row.clone();
			setCell(newCopyRow, cellDatas.get(i + 1), cellIndex);
			rows.add(newCopyRow);
		}
		// The index is taken among childNodes, matching insertChildren's indexing. A row that is
		// not a direct tbody child gives -1, and then no rows are inserted.
		int index = tbody.childNodes().indexOf(row);
		if (index >= 0) {
			tbody.insertChildren(index + 1, rows);
		}
	}

	/**
	 * 获取表格最大列数
	 *
	 * @param tbody 表格
	 */
	private static int getMaxColumns(Element tbody) {
		// The widest row is counted by its direct children, so colspans are ignored. With no rows
		// the result is 0.
		Elements rowsList = tbody.getElementsByTag("tr");
		int cellCount = 0;
		for (int i = 0; i < rowsList.size(); i++) {
			Element rowElement = rowsList.get(i);
			if (rowElement.children().size() > cellCount) {
				cellCount = rowElement.children().size();
			}
		}
		return cellCount;
	}

	/**
	 * 浮动单元格公共信息
	 */
	private static class FloatCellDataCommon {
		/**
		 * 当前单元格所在行
		 */
		public Element row;
		/**
		 * 当前单元格所在行索引
		 */
		public int rowIndex;
		/**
		 * 当前单元格
		 */
		public Element cell;
		/**
		 * 当前单元格所在列索引
		 */
		public int cellIndex;
		/**
		 * 浮动单元格
		 */
		public List<FloatCellData> floatCellDataList;
		/**
		 * 单元格对应的公式内容
		 */
		public Map<String, ExpressionResult> expressionMap;
	}

	/**
	 * 浮动单元格数据
	 */
	private static class FloatCellData {
		/**
		 * 当前单元格所在行
		 */
		public Element row;
		/**
		 * 当前单元格所在行索引
		 */
		public int rowIndex;
		/**
		 * 当前单元格
		 */
		public Element cell;
		/**
		 * 当前单元格所在列索引
		 */
		public int cellIndex;
		/**
		 * 当前单元格的文本运行项
		 */
		public Node run;
		/**
		 * 公式运算结果
		 */
		public ExpressionResult expressionResult;
		/**
		 * 浮动公式信息
		 */
		public ExpressionDSEval floatDS;
	}
}
