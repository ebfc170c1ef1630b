/*
 * Replaces a placeholder run with a table built from a module's data. bind aligns the run's
 * paragraph, blanks the run and inserts an empty table at the paragraph, then passes it to
 * createChart. When the result code is not "0000", createChart turns the table into a single
 * centred error cell with a bookmark. Otherwise, when a "tableNode" is present, it rebuilds the
 * table from that node through WordConvert and first runs the callback, which strips the
 * placeholder paragraph's old bookmarks. If neither case applies, the inserted table is left as it
 * is.
 */
package kd.epm.far.business.fidm.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.function.Function;

import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.word.WordConvert;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.helper.WordBookmarkHelper;
import kd.epm.far.business.fidm.word.helper.WordNodeJsonHelper;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

public class ReportSectionPoi extends AbstractPoi {

	/**
	 * 用表格替换占位符
	 */
	public static void bind(XWPFRun where, JSONObject moduleProperties) {
		// The alignment code, 2 when absent, drives both the paragraph and the table alignment.
		int alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", 2);
		String moduleId = moduleProperties.getString("id");
		// The bookmark key falls back to the module id when bookmark.key is not set.
		String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", moduleId);
		XWPFDocument document = where.getDocument();
		XWPFParagraph paragraph = where.getParagraph();

		paragraph.setAlignment(ParagraphAlignment.valueOf(alignment));

		//清空占位符
		where.setText("", 0);
		// The cursor sits at the placeholder paragraph, so the new table is inserted at that point
		// in the body.
		XmlCursor cursor = paragraph.getCTP().newCursor();
		XWPFTable xwpfTable = document.insertNewTbl(cursor);
		xwpfTable.setTableAlignment(PoiHelper.tableAlignment(alignment));

		where.setText("", 0);

		//移除段落上的原书签
		Function<String, Boolean> callBack = oldText -> {
			PoiHelper.removeBookMark(paragraph.getCTP(), new String[]{moduleId, bookMarkKey});
			return true;
		};
		// 构建表格
		createChart(xwpfTable, moduleProperties, callBack);
	}

	public static void createChart(XWPFTable table, JSONObject moduleProperties, Function callBack) {
		String moduleId = moduleProperties.getString("id");
		String bookMarkKey = DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", moduleId);
		String resultCode = getDataCode(moduleProperties);
		// Any code other than "0000", including null, counts as an error.
		if (!"0000".equals(resultCode)) {
			PoiHelper.deleteTable(table);
			//出错信息显示
			String message = getDataMessage(moduleProperties);
			// After the table is emptied, one row with one auto-width cell is created to hold the
			// message.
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
			if (callBack != null) {
				callBack.apply(null);
			}
			WordTableNode tableNode = (WordTableNode) WordNodeJsonHelper.parseObject(dataObject.get("tableNode").toString());

			// The table takes the configured bookmark key as its id, so the bookmarks it creates
			// use that key.
			if (tableNode != null) {
				tableNode.setId(bookMarkKey);//书签设置为实体的bookmark编号
				tableNode.setDataModeuleId(moduleId);
			}
			new WordConvert().toTableWord(tableNode, table);
		}
	}

}
