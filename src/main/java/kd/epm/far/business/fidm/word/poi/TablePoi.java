/*
 * Renders a module at a placeholder run either as text or as a table. bind first tries the two
 * text cases: a non-empty error message, then a "displayTextNode". Both are written through
 * VarPoi. Otherwise it inserts an empty table and fills it through createChart, whose callback
 * strips the placeholder paragraph's bookmarks. reset re-renders a table already in the document.
 * If the data now calls for text, it swaps the table for a new paragraph and runs bind there;
 * otherwise it refills the table in place.
 */
package kd.epm.far.business.fidm.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.util.Map;
import java.util.function.Function;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.word.WordConvert;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.helper.WordBookmarkHelper;
import kd.epm.far.business.fidm.word.helper.WordNodeJsonHelper;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

public class TablePoi extends AbstractPoi {

	public static void bind(XWPFRun where, JSONObject moduleProperties) {
		String moduleId = moduleProperties.getString("id");
		String resultCode = getDataCode(moduleProperties);
		// An error with an empty message does not return here. It falls through and, unless a
		// display text applies, ends up as the error cell that createChart builds.
		if (!"0000".equals(resultCode)) {
			//出错信息替换到占位符位置
			String message = getDataMessage(moduleProperties);
			if (StringUtils.isNotEmpty(message)) {
				VarPoi.bind(where, LongUtil.toLong(moduleId), message, null);
				return;
			}
		}
		Map<String, Object> dataObject = getData(moduleProperties);
		// A display text takes precedence over any tableNode.
		if (null != dataObject && dataObject.get("displayTextNode") != null) {
			String displayTextStr = dataObject.get("displayTextNode").toString();
			WordTextNode textNode = DisclosureJsonHelper.convert(displayTextStr, WordTextNode.class);
			if (textNode != null) {
				VarPoi.bind(where, LongUtil.toLong(moduleId), textNode);
				return;
			}
		}
		// From here on the flow is the table path: align, blank the placeholder, insert the table
		// at the paragraph, then fill it.
		int alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", 2);
		String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", moduleId);
		XWPFDocument document = where.getDocument();
		XWPFParagraph paragraph = where.getParagraph();

		paragraph.setAlignment(ParagraphAlignment.valueOf(alignment));

		//清空占位符
		where.setText("", 0);
		XmlCursor cursor = paragraph.getCTP().newCursor();
		XWPFTable xwpfTable = document.insertNewTbl(cursor);
		xwpfTable.setTableAlignment(PoiHelper.tableAlignment(alignment));

		//移除段落上的原书签
		Function<String, Boolean> callBack = oldText -> {
			PoiHelper.removeBookMark(paragraph.getCTP(), new String[]{moduleId, bookMarkKey});
			return true;
		};
		// 构建表格
		createChart(xwpfTable, moduleProperties, callBack);
	}

	/**
	 * needRemove uses the same two tests as the text branches in bind, so that the bind call below
	 * takes a text branch rather than inserting another table.
	 */
	public static void reset(XWPFTable table, JSONObject moduleProperties) {
		boolean needRemove = false;
		String resultCode = getDataCode(moduleProperties);
		if (!"0000".equals(resultCode)) {
			//出错信息替换到占位符位置
			String message = getDataMessage(moduleProperties);
			if (StringUtils.isNotEmpty(message)) {
				needRemove = true;
			}
		}
		Map<String, Object> dataObject = getData(moduleProperties);
		if (null != dataObject && dataObject.get("displayTextNode") != null) {
			String displayTextStr = dataObject.get("displayTextNode").toString();
			WordTextNode textNode = DisclosureJsonHelper.convert(displayTextStr, WordTextNode.class);
			if (textNode != null) {
				needRemove = true;
			}
		}
		if (needRemove) {
			// The new paragraph is inserted at the table's position before the table is removed,
			// so the text takes the table's place.
			XmlCursor xmlCursor = table.getCTTbl().newCursor();
			XWPFDocument document = table.getBody().getXWPFDocument();
			XWPFParagraph paragraph = document.insertNewParagraph(xmlCursor);
			document.removeBodyElement(document.getPosOfTable(table));//删除表格
			// Here the key defaults to "" rather than the module id, so no bookmark is added
			// unless bookmark.key is configured.
			String bookmarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", "");
			BigInteger bookmarkId = null;//NOSONAR
			if (StringUtils.isNotEmpty(bookmarkKey)) {
				// The bookmark start is created before bind and its end after, both with this
				// generated id, so the pair brackets what bind writes.
				bookmarkId = BigInteger.valueOf(GlobalIdUtil.genGlobalLongId());
				CTBookmark newBookMark = paragraph.getCTP().addNewBookmarkStart();
				newBookMark.setName(bookmarkKey);
				newBookMark.setId(bookmarkId);
			}
			XWPFRun where = paragraph.insertNewRun(0);
			bind(where, moduleProperties);
			if (bookmarkId != null) {
				paragraph.getCTP().addNewBookmarkEnd().setId(bookmarkId);
			}
		} else {
			// The table stays in place, so no callback is passed because there is no placeholder
			// paragraph whose bookmarks need stripping.
			createChart(table, moduleProperties, null);
		}
	}

	/**
	 * Follows the same steps as ReportSectionPoi.createChart: an error cell with a bookmark for
	 * any result code other than "0000", otherwise a rebuild from "tableNode" when one is present.
	 */
	public static void createChart(XWPFTable table, JSONObject moduleProperties, Function callBack) {
		String moduleId = moduleProperties.getString("id");
		String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", moduleId);
		String resultCode = getDataCode(moduleProperties);
		if (!"0000".equals(resultCode)) {
			PoiHelper.deleteTable(table);
			//出错信息显示
			String message = getDataMessage(moduleProperties);
			XWPFTableCell targetCell = table.insertNewTableRow(0).addNewTableCell();
			CTTblWidth cellW = targetCell.getCTTc().addNewTcPr().addNewTcW();
			cellW.setType(STTblWidth.AUTO);
			//设置单元格自动水平竖直居中
			targetCell.getCTTc().getTcPr().addNewVAlign().setVal(STVerticalJc.CENTER);
			((CTP) targetCell.getCTTc().getPList().get(0)).addNewPPr().addNewJc().setVal(STJc.CENTER);
			targetCell.setText(message);
			//设置书签
			String newBookmarkKey = WordBookmarkHelper.createBookmarName(bookMarkKey, 0, 0);
			PoiHelper.insertBookMark((XWPFParagraph) targetCell.getParagraphs().get(0), moduleId, newBookmarkKey);
			return;
		}
		Map<String, Object> dataObject = getData(moduleProperties);
		if (null != dataObject && dataObject.get("tableNode") != null) {
			PoiHelper.deleteTable(table);
			// A null callback, as passed from reset, skips bookmark removal.
			if (callBack != null) {
				callBack.apply(null);
			}
			WordTableNode tableNode = (WordTableNode) WordNodeJsonHelper.parseObject(dataObject.get("tableNode").toString());

			// The parsed node takes the bookmark key as its id and the module id as its data
			// module id, only when parsing yields a node.
			if (tableNode != null) {
				tableNode.setId(bookMarkKey);//书签设置为实体的bookmark编号
				tableNode.setDataModeuleId(moduleId);
			}
			new WordConvert().toTableWord(tableNode, table);
		}
	}

}
