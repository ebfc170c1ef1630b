/*
 * Converts Word documents to and from a tree of WordRootNode and WordNode objects, using
 * NiceXWPFDocument over Apache POI. Reading walks the default header, the default footer and the
 * body. Paragraphs become paragraph and text nodes carrying images, charts, page breaks, bookmarks
 * and list data, and tables become row and cell nodes with spans, widths and colours. Writing goes
 * the other way: toWord fills a new document from the content, head and foot roots, adds section
 * settings, repairs it and returns its bytes. The instance keeps list state between calls:
 * numStrMap is filled while reading, and numIdMap with its counter is filled while writing.
 * changeWordCotnent instead passes every paragraph of an existing document to an IWordOperation.
 */
package kd.epm.far.business.fidm.word;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.IWordOperation;
import kd.epm.far.business.fidm.word.dto.WordImageNode;
import kd.epm.far.business.fidm.word.dto.WordModuleNode;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordPageBreakNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNodeEx;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.helper.ColorStyleHelper;
import kd.epm.far.business.fidm.word.helper.WordModuleNodeHelper;
import kd.epm.far.business.fidm.word.helper.WordNodeHelper;
import kd.epm.far.business.fidm.word.helper.WordNodeJsonHelper;
import kd.epm.far.business.fidm.word.helper.WordRepairHelper;
import kd.epm.far.business.fidm.word.helper.WordStyleHelper;
import kd.epm.far.business.fidm.word.helper.WordTableHelper;
import kd.epm.far.business.fidm.word.poi.VarPoi;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.GlobalIdUtil;


import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFNum;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumn;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STDocGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.impl.CTShdImpl;
import org.w3c.dom.Node;

/**
 * word转换类
 */
public class WordConvert {

	/**
	 * Used only by toPageBreakWord and toImageWord, which log a failure and carry on, so one bad
	 * break or picture does not abort the whole document.
	 */
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WordConvert.class);

	/**
	 * 自定义生成书签范围
	 */
	private List<String> bookmarkLimits = new ArrayList<String>(2);

	/**
	 * An empty limit list makes createBookmarks accept every bookmark name it finds.
	 */
	public WordConvert() {
		bookmarkLimits = new ArrayList<String>(2);
	}

	/**
	 * The list must not be null, because createBookmarks calls size() on it for every bookmark.
	 * When it is non-empty, only bookmarks whose names are in it are attached to text nodes.
	 */
	public WordConvert(List<String> bookmarkLimits) {
		this.bookmarkLimits = bookmarkLimits;
	}

	/**
	 * Reads the same three roots as fromWord, but builds the body tables with isAddElement true,
	 * so each body cell node keeps its live XWPFTableCell in userFlag. For that reason the
	 * document is returned open inside the tuple, and the caller must close it. The third tuple
	 * slot is always null here. Header and footer tables are read without cell references.
	 */
	public Tuple<List<WordRootNode>, NiceXWPFDocument, String> getDatafromWord(InputStream in) throws IOException {
		List<WordRootNode> rootNodes = new ArrayList<WordRootNode>(2);
		NiceXWPFDocument newDoc = new NiceXWPFDocument(in);
		// A document with no header/footer policy skips straight to the body, so the result then
		// holds only the content root.
		if (newDoc.getHeaderFooterPolicy() != null) {
			// 页眉
			XWPFHeader header = newDoc.getHeaderFooterPolicy().getDefaultHeader();
			if (header != null) {
				WordRootNode headRootNode = createRootNode(WordConstants.WordContentType.Head.getType(),
						header.getBodyElements(), false);
				if (headRootNode != null) {
					rootNodes.add(headRootNode);
				}
			}
			// 页脚
			XWPFFooter footer = newDoc.getHeaderFooterPolicy().getDefaultFooter();
			if (footer != null) {
				WordRootNode footRootNode = createRootNode(WordConstants.WordContentType.Foot.getType(),
						footer.getBodyElements(), false);
				if (footRootNode != null) {
					rootNodes.add(footRootNode);
				}
			}
		}
		// 正文
		WordRootNode contentRootNode = createRootNode(WordConstants.WordContentType.Content.getType(),
				newDoc.getBodyElements(), true);
		if (contentRootNode != null) {
			rootNodes.add(contentRootNode);
		}
		return new Tuple<List<WordRootNode>, NiceXWPFDocument, String>(rootNodes, newDoc, null);
	}

	/**
	 * Reads the default header, default footer and body into up to three roots, in that order. No
	 * element references are kept (isAddElement is false throughout), so the document can be
	 * closed before returning.
	 */
	public List<WordRootNode> fromWord(InputStream in) throws IOException {
		List<WordRootNode> rootNodes = new ArrayList<WordRootNode>(2);
		NiceXWPFDocument newDoc = new NiceXWPFDocument(in);
		if (newDoc.getHeaderFooterPolicy() != null) {
			// 页眉
			XWPFHeader header = newDoc.getHeaderFooterPolicy().getDefaultHeader();
			if (header != null) {
				WordRootNode headRootNode = createRootNode(WordConstants.WordContentType.Head.getType(),
						header.getBodyElements(), false);
				if (headRootNode != null) {
					rootNodes.add(headRootNode);
				}
			}
			// 页脚
			XWPFFooter footer = newDoc.getHeaderFooterPolicy().getDefaultFooter();
			if (footer != null) {
				WordRootNode footRootNode = createRootNode(WordConstants.WordContentType.Foot.getType(),
						footer.getBodyElements(), false);
				if (footRootNode != null) {
					rootNodes.add(footRootNode);
				}
			}
		}
		// 正文
		WordRootNode contentRootNode = createRootNode(WordConstants.WordContentType.Content.getType(),
				newDoc.getBodyElements(), false);
		if (contentRootNode != null) {
			rootNodes.add(contentRootNode);
		}
		// Closed here because no returned node points back into the document.
		newDoc.close();
		return rootNodes;
	}

	/**
	 * 创建根节点
	 * 
	 * @param contentType
	 * @param bodyElementList
	 * @param isAddElement
	 * @return
	 */
	private WordRootNode createRootNode(int contentType, List<IBodyElement> bodyElementList, boolean isAddElement) {
		// Always returns a root, which is empty when the list has no paragraphs or tables. Body
		// elements of any other kind, such as content controls, are skipped without error.
		WordRootNode root = new WordRootNode(contentType);
		for (IBodyElement bodyElement : bodyElementList) {
			if (bodyElement instanceof XWPFParagraph) {
				XWPFParagraph paragraph = (XWPFParagraph) bodyElement;
				// One Word paragraph may come back as several nodes, because a text-wrapping line
				// break starts a new paragraph node.
				List<WordParagraphNode> paragraphNodes = createParagraphNode(paragraph);
				if ((paragraphNodes != null) && (paragraphNodes.size() > 0)) {
					root.getChilds().addAll(paragraphNodes);
				}
			} else if (bodyElement instanceof XWPFTable) {
				XWPFTable table = (XWPFTable) bodyElement;
				// isAddElement only matters for tables: it decides whether cell nodes keep their
				// POI cell and whether the table bookmark is written back into the source.
				WordTableNode tableNode = createTableNode(table, isAddElement);
				if (tableNode != null) {
					root.getChilds().add(tableNode);
				}
			}
		}
		return root;
	}

	/**
	 * 节点转换Word
	 * 
	 * @param rootNodes
	 * @return
	 * @throws IOException
	 */
	public byte[] toWord(List<WordRootNode> rootNodes) throws IOException {

		// Any of the three roots may be absent. toWordByType returns early on null, so a list
		// without a content root produces a document with no body content.
		WordRootNode rootNode = WordRootNode.getFirst(rootNodes, WordConstants.WordContentType.Content.getType());
		WordRootNode headRootNode = WordRootNode.getFirst(rootNodes, WordConstants.WordContentType.Head.getType());
		WordRootNode footRootNode = WordRootNode.getFirst(rootNodes, WordConstants.WordContentType.Foot.getType());
		byte[] fileData = null;

		try (
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			// The document is created inside the try block, but only the byte stream is a try
			// resource; the bytes are taken before leaving the block.
			NiceXWPFDocument newDoc = new NiceXWPFDocument();
			// Styles are set up before any paragraph or table is added.
			WordStyleHelper.initCustomStyle(newDoc.getXWPFDocument(), 6);
			// The list state is reset before writing, so ordered-list numbering ids start again at
			// 1 for each document. Without this, a second call on the same instance would reuse
			// numIds created in an earlier document that do not exist in this one.
			numIdMap.clear();
			abstractNumIdStartIndex = 1;
			// The body is written before the header and footer. The section properties that
			// headerFooterStyle edits are only touched once at least one of them exists.
			toWordByType(rootNode, newDoc);
			boolean isCreatePageSect = false;
			if (headRootNode != null && headRootNode.getChilds().size() > 0) {
				XWPFHeader header = newDoc.createHeader(HeaderFooterType.DEFAULT);
				toWordByType(headRootNode, header);
				isCreatePageSect = true;
			}
			if (footRootNode != null && footRootNode.getChilds().size() > 0) {
				XWPFFooter footer = newDoc.createFooter(HeaderFooterType.DEFAULT);
				toWordByType(footRootNode, footer);
				isCreatePageSect = true;
			}
			// Column and document-grid settings are added only when a header or footer was
			// actually created with content.
			if (isCreatePageSect) {
				headerFooterStyle(newDoc);
			}
			// The repair step runs on the finished document, after header and footer, just before
			// serialisation.
			WordRepairHelper.repair(newDoc);
			newDoc.write(outputStream);
			fileData = outputStream.toByteArray();
		} catch (Exception ex) {
			throw ex;
		}
		return fileData;
	}

	/**
	 * 页眉设置
	 * 
	 * @param newDoc
	 */
	private void headerFooterStyle(NiceXWPFDocument newDoc) {
		// Uses the body's section properties, creating them when the new document has none. It
		// then adds a cols element with one column of spacing 720, and a document grid of type
		// "lines" with character spacing 0 and line pitch 312. OOXML gives these in twentieths of
		// a point.
		CTSectPr sectPr = newDoc.getDocument().getBody().getSectPr();
		if (sectPr == null) {
			sectPr = newDoc.getDocument().getBody().addNewSectPr();
		}
		CTColumn ctColumn = sectPr.addNewCols().addNewCol();
		ctColumn.setSpace("720");
		CTDocGrid ctDocGrid = sectPr.addNewDocGrid();
		ctDocGrid.setType(STDocGrid.Enum.forString("lines"));
		ctDocGrid.setCharSpace(BigInteger.valueOf(0));
		ctDocGrid.setLinePitch(BigInteger.valueOf(312));
	}

	/**
	 * 按节点类型写入文档、页眉或页脚
	 * 
	 * @param rootNode
	 * @param parentObject
	 */
	@SuppressWarnings("all")
	private void toWordByType(WordRootNode rootNode, Object parentObject) {
		// parentObject may be a NiceXWPFDocument, an XWPFHeader or an XWPFFooter; any other type
		// makes the loop write nothing. Child nodes whose type is neither paragraph nor table are
		// skipped.
		if (rootNode == null || rootNode.getChilds().size() == 0 || parentObject == null) {
			return;
		}
		for (WordNode node : rootNode.getChilds()) {
			if (node.getType() == WordConstants.WordNodeType.Paragraph.getType()) {
				WordParagraphNode paragraphNode = (WordParagraphNode) node;
				if (paragraphNode == null) {
					continue;
				}
				// Each paragraph node gets a fresh paragraph appended to whichever container is
				// being written.
				if (parentObject instanceof NiceXWPFDocument) {
					toParagraphWord(paragraphNode, ((NiceXWPFDocument) parentObject).createParagraph());
				} else if (parentObject instanceof XWPFHeader) {
					toParagraphWord(paragraphNode, ((XWPFHeader) parentObject).createParagraph());
				} else if (parentObject instanceof XWPFFooter) {
					toParagraphWord(paragraphNode, ((XWPFFooter) parentObject).createParagraph());
				}
			} else if (node.getType() == WordConstants.WordNodeType.Table.getType()) {
				WordTableNode tableNode = (WordTableNode) node;
				if (tableNode == null) {
					continue;
				}

				// Every new table starts with one row and one cell; toTableWord reuses that first
				// row and first cell before creating more.
				if (parentObject instanceof NiceXWPFDocument) {
					toTableWord(tableNode, ((NiceXWPFDocument) parentObject).createTable());
				} else if (parentObject instanceof XWPFHeader) {
					toTableWord(tableNode, ((XWPFHeader) parentObject).createTable(1, 1));
				} else if (parentObject instanceof XWPFFooter) {
					toTableWord(tableNode, ((XWPFFooter) parentObject).createTable(1, 1));
				}
			}
		}
	}

	/**
	 * 表格转换word
	 * 
	 * @param sourceTableNode
	 * @param table
	 */
	public void toTableWord(WordTableNode sourceTableNode, XWPFTable table) {
		// Works on a copy because WordNodeHelper.expand rewrites the tree into WordTableCellNodeEx
		// entries. The caller's table node is left as it was, and a failed copy writes nothing.
		WordTableNode tableNode = (WordTableNode) WordNodeJsonHelper.copy(sourceTableNode);
		if (tableNode == null) {
			return;
		}
		// 样式、对齐与宽度
		table.setStyleID("t1");
		// toTableAlignment maps 2 to centre, 3 to right and anything else to left.
		table.setTableAlignment(toTableAlignment(tableNode));
		toTableWordSetWidth(tableNode, table);
		// 扩展虚拟节点
		WordNodeHelper.expand(tableNode);
		int rowIndex = 0;
		for (WordNode rowNodeItem : tableNode.getChilds()) {
			WordTableRowNode rowNode = (WordTableRowNode) rowNodeItem;
			if (rowNode == null) {
				continue;
			}
			XWPFTableRow row = null;
			// Rows are matched by index: the first row already exists in a new table, and later
			// rows are created. For example, a 3-row node fills row 0 and creates rows 1 and 2.
			if (table.getRows().size() > rowIndex) {
				row = table.getRow(rowIndex);
			} else {
				row = table.createRow();
			}
			// 行高
			if (rowNode.getHeight() > 0) {
				// Height is truncated to whole units; for example, 300.7 is written as 300. A
				// height of zero or less keeps the default.
				row.setHeight((int) rowNode.getHeight());
			}
			int cellIndex = 0;
			// cellIndex counts physical Word cells written in this row, not grid positions.
			// Skipped positions do not advance it, so cells stay packed from the left.
			for (WordNode cellNodeItem : rowNode.getChilds()) {
				WordTableCellNodeEx cellNode = (WordTableCellNodeEx) cellNodeItem;
				if (cellNode == null) {
					continue;
				}
				// Only a plain cell (empty bing), a row-span start, a column-span start or a
				// vertical middle gets a physical cell. Every other marker is skipped, so
				// getBing() must be non-null for each expanded cell.
				if ("".equals(cellNode.getBing()) || cellNode.getBing().contains("RowSpan.Begin")
						|| cellNode.getBing().contains("ColumnSpan.Begin")
						|| cellNode.getBing().equalsIgnoreCase("RowSpan.Middle")) {
					// 其余被合并的单元格跳过，由合并起始单元格设置
				} else {
					continue;
				}
				XWPFTableCell cell = null;
				if (row.getTableCells().size() > cellIndex) {
					cell = row.getCell(cellIndex);
				} else {
					cell = row.createCell();
				}
				// Fetches or creates the cell properties once, so the merge settings below and
				// toTableCellWord both edit the same object.
				CTTcPr ctTcPr = getTableCellCTTcPr(cell);
				boolean isEmpty = false;
				// A vertical span starts with vMerge "restart". The cells below it continue the
				// span through the RowSpan.Middle branch.
				if (cellNode.getBing().contains("RowSpan.Begin")) {
					CTVMerge ctvMerge = CTVMerge.Factory.newInstance();
					ctvMerge.setVal(STMerge.RESTART);
					ctTcPr.setVMerge(ctvMerge);
				}
				// Example: a source cell with columnSpan 2 gets gridSpan 2 and tcW type auto.
				// toTableCellWord runs afterwards and may set the width again if the source cell
				// has one.
				if (cellNode.getBing().contains("ColumnSpan.Begin")) {
					CTDecimalNumber ctDecimalNumber = ctTcPr.getGridSpan();
					if (ctDecimalNumber == null) {
						ctDecimalNumber = ctTcPr.addNewGridSpan();
					}
					ctDecimalNumber.setVal(BigInteger.valueOf(cellNode.getSource().getColumnSpan()));
					CTTblWidth ctTblWidth = CTTblWidth.Factory.newInstance();
					ctTblWidth.setType(STTblWidth.Enum.forString("auto"));
					ctTcPr.setTcW(ctTblWidth);
				}
				if (cellNode.getBing().equalsIgnoreCase("RowSpan.Middle")) {
					CTVMerge ctvMerge = CTVMerge.Factory.newInstance();
					ctvMerge.setVal(STMerge.CONTINUE);
					ctTcPr.setVMerge(ctvMerge);
					// isEmpty stops toTableCellWord from writing paragraphs, because a continued
					// vertical cell shows the content of its start cell.
					isEmpty = true;
					// 合并列
					// x行x列的Continue合并单元格，需要向列方向合并，在xml中展现是一个w:gridSpan标识xml内容为：<w:gridSpan
					// w:val="2"></w:gridSpan>
					if (cellNode.getSource().getColumnSpan() > 1) {
						CTDecimalNumber ctDecimalNumber = ctTcPr.getGridSpan();
						if (ctDecimalNumber == null) {
							ctDecimalNumber = ctTcPr.addNewGridSpan();
						}
						ctDecimalNumber.setVal(BigInteger.valueOf(cellNode.getSource().getColumnSpan()));
					}
				}
				toTableCellWord(cellNode.getSource(), cell, isEmpty);
				cellIndex++;
			}
			// POI gives a newly created row as many cells as the first row. A row that needed
			// fewer, for example 3 cells under a 4-cell first row because of one 2-column span,
			// has its extra trailing cells removed here.
			if (row.getTableCells().size() > cellIndex) {
				int removeSize = row.getTableCells().size() - cellIndex;
				for (int i = 0; i < removeSize; i++) {
					row.removeCell(row.getTableCells().size() - 1);
				}
			}
			rowIndex++;
		}
		// 书签
		toTableBookmark(tableNode, table);
	}

	/**
	 * 表格宽度设置
	 * 
	 * @param tableNode
	 * @param table
	 */
	private void toTableWordSetWidth(WordTableNode tableNode, XWPFTable table) {
		// 宽度
		if ((table.getCTTbl() != null)
				&& (table.getCTTbl().getTblPr() != null)) {
			// Percentage tables use autofit and a percentage width string; for example, a node
			// width of 0.8 is written as "80.0%", and 0 or less becomes "100%". Absolute tables
			// only get a fixed layout here; their size comes from the cell widths.
			CTTblLayoutType tblLayoutType = CTTblLayoutType.Factory.newInstance();
			if (WordConstants.WordWidthType.Percentage.getType() == tableNode.getWidthType()) {
				tblLayoutType.setType(STTblLayoutType.Enum.forString("autofit"));
				table.getCTTbl().getTblPr().setTblLayout(tblLayoutType);
				if ((tableNode.getWidth() > 0)) {
					table.setWidth(tableNode.getWidth() * 100 + "%");
				} else {
					table.setWidth("100%");
				}
			} else {
				tblLayoutType.setType(STTblLayoutType.Enum.forString("fixed"));
				table.getCTTbl().getTblPr().setTblLayout(tblLayoutType);
			}
			// 描述
			if (StringUtils.isNotEmpty(tableNode.getDataModeuleId())) {
				CTString ctString = CTString.Factory.newInstance();
				ctString.setVal(tableNode.getDataModeuleId());
				table.getCTTbl().getTblPr().setTblDescription(ctString);
			}
		}
		// 左缩进
		WordTableHelper.toTableLeftInd(tableNode, table);
		// 表格边距
		WordTableHelper.toTableMargin(tableNode, table);
	}

	/**
	 * 表格书签
	 * 
	 * @param tableNode
	 * @param table
	 */
	private void toTableBookmark(WordTableNode tableNode, XWPFTable table) {
		// Tables without an id get no bookmark. The start and end share one generated id, so Word
		// pairs them.
		if (StringUtils.isEmpty(tableNode.getId())) {
			return;
		}
		// 书签起点放在首个单元格的首个段落中，终点放在表格末尾
		if ((table.getRows().size() > 0) && (table.getRows().get(0).getTableCells().size() > 0)
				&& (table.getRows().get(0).getCell(0).getParagraphs().size() > 0)
				&& (table.getRows().get(0).getCell(0).getParagraphs().get(0).getCTP() != null)) {
			// Each call makes a new global id. Calling this twice on the same table, once while
			// reading and once while writing, gives separate bookmark pairs.
			long bookmarkId = GlobalIdUtil.genGlobalLongId();
			CTBookmark newBookMark = table.getRows().get(0).getCell(0).getParagraphs().get(0).getCTP()
					.addNewBookmarkStart();
			newBookMark.setName(tableNode.getId());
			newBookMark.setId(BigInteger.valueOf(bookmarkId));
			// The end is appended to the table element after the existing rows, so the bookmark
			// covers the whole table.
			table.getCTTbl().addNewBookmarkEnd().setId(BigInteger.valueOf(bookmarkId));
		}
	}

	/**
	 * 获取表格对齐方式
	 * 
	 * @param tableNode
	 * @return
	 */
	private TableRowAlign toTableAlignment(WordTableNode tableNode) {
		// Any alignment value other than 2 or 3, including 0 and 1, gives LEFT.
		TableRowAlign tableRowAlign = TableRowAlign.LEFT;
		if (tableNode.getAlignment() == 2) {
			tableRowAlign = TableRowAlign.CENTER;
		} else if (tableNode.getAlignment() == 3) {
			tableRowAlign = TableRowAlign.RIGHT;
		}
		return tableRowAlign;
	}

	/**
	 * 表格单元格转本地
	 * 
	 * @param cellNode
	 * @param cell
	 * @param isEmpty
	 */
	private void toTableCellWord(WordTableCellNode cellNode, XWPFTableCell cell, boolean isEmpty) {
		// Taken first so that tcPr exists; the later getTcPr() calls on the cell then return this
		// same object.
		CTTcPr ctTcPr = getTableCellCTTcPr(cell);

		// 宽度
		if (cellNode.getWidth() > 0) {
			// Example: a percentage width of 0.25 is written as "25.0%", and an absolute width of
			// 1500.6 is written as "1500". A width of zero keeps the cell's current width, such as
			// the auto width set for a column span.
			if (WordConstants.WordWidthType.Percentage.getType() == cellNode.getWidthType()) {
				cell.setWidth(cellNode.getWidth() * 100 + "%");
			} else {
				cell.setWidth(String.valueOf((int) cellNode.getWidth()));
			}
		}
		// 设置底色
		if (StringUtils.isNotEmpty(cellNode.getFontColor())) {
			// fontColor and hightlightColor share one shading element: the first fills its color
			// attribute and the second its fill attribute. A leading '#' is stripped, so "#FF0000"
			// becomes "FF0000". createTableNode reads the same two attributes back.
			CTShd shd = ctTcPr.getShd();
			if (shd == null) {
				shd = cell.getCTTc().getTcPr().addNewShd();
			}
			shd.setColor(cellNode.getFontColor().replace("#", ""));
		}
		// 高亮颜色
		if (StringUtils.isNotEmpty(cellNode.getHightlightColor())) {
			CTShd shd = ctTcPr.getShd();
			if (shd == null) {
				shd = cell.getCTTc().getTcPr().addNewShd();
			}
			shd.setFill(cellNode.getHightlightColor().replace("#", ""));
		}

		// 边框
		WordTableHelper.toTableCellBorders(cellNode, cell);

		// 单元格对齐方式
		CTVerticalJc ctVerticalJc = CTVerticalJc.Factory.newInstance();
		// Vertical alignment is always centre, whatever the source cell had.
		ctVerticalJc.setVal(STVerticalJc.Enum.forString("center"));
		ctTcPr.setVAlign(ctVerticalJc);

		// 段落
		if (!isEmpty) {
			// A new cell already holds one empty paragraph. Reusing paragraphs by index fills that
			// one first, so no blank paragraph is left above the content.
			int paragraphIndex = 0;
			for (WordNode paragraphItemNode : cellNode.getChilds()) {
				WordParagraphNode paragraphNode = (WordParagraphNode) paragraphItemNode;
				if (paragraphNode == null) {
					continue;
				}
				XWPFParagraph paragraph = null;
				if (cell.getParagraphs().size() > paragraphIndex) {
					paragraph = cell.getParagraphs().get(paragraphIndex);
				} else {
					paragraph = cell.addParagraph();
				}
				toParagraphWord(paragraphNode, paragraph);
				paragraphIndex++;
			}
		}
	}

	/**
	 * 获取元素的属性
	 * 
	 * @param cell
	 * @return
	 */
	private CTTcPr getTableCellCTTcPr(XWPFTableCell cell) {
		// Shared by toTableWord and toTableCellWord so that neither needs to check for missing
		// cell properties.
		CTTcPr ctTcPr = cell.getCTTc().getTcPr();
		if (ctTcPr == null) {
			ctTcPr = cell.getCTTc().addNewTcPr();
		}
		return ctTcPr;
	}

	/**
	 * 段落转换word
	 * 
	 * @param paragraphNode
	 * @param paragraph
	 */
	private void toParagraphWord(WordParagraphNode paragraphNode, XWPFParagraph paragraph) {
		// Numbering is applied before indentation and line spacing, and all paragraph-level
		// settings come before the runs are added. Only child nodes of text type are written;
		// other child types are ignored.
		paragraph.setAlignment(paragraphNode.getAlignment());
		// 插入编号
		toParagraphWordForNumber(paragraphNode, paragraph);
		// 左缩进
		setLeftChars(paragraph, paragraphNode);
		// 标题样式
		if (paragraphNode.getTitleStyle() > 0) {
			// Heading levels are stored one lower than the style id. For example, titleStyle 2 is
			// written as style "3", and createParagraphNode turns style "3" back into 2.
			paragraph.setStyle(String.valueOf(paragraphNode.getTitleStyle() + 1));
		}
		// 高亮颜色
		if (StringUtils.isNotEmpty(paragraphNode.getHightlightColor())&&(paragraph.getCTPPr()!=null)) {
			CTShd shd = paragraph.getCTPPr().getShd();
			if (shd == null) {
				shd = paragraph.getCTPPr().addNewShd();
			}
			shd.setFill(paragraphNode.getHightlightColor().replace("#", ""));
		}
		// 段落主题色
		if (StringUtils.isNotEmpty(paragraphNode.getFontColor())&&(paragraph.getCTPPr()!=null)) {
			CTShd shd = paragraph.getCTPPr().getShd();
			if (shd == null) {
				shd = paragraph.getCTPPr().addNewShd();
			}
			shd.setColor(paragraphNode.getFontColor().replace("#", ""));
		}
		for (WordNode textNode : paragraphNode.getChilds()) {
			if (textNode.getType() == WordConstants.WordNodeType.Text.getType()) {
				toTextWord((WordTextNode) textNode, paragraph);
			}
		}
	}

	/**
	 * 处理列表
	 * 
	 * @param paragraphNode
	 * @param paragraph
	 */
	private void toParagraphWordForNumber(WordParagraphNode paragraphNode, XWPFParagraph paragraph) {
		// The list level comes from the node's left value, the same value setLeftChars uses for
		// indentation. For example, left 2 gives level 2 and an indent of 840. Any list without
		// the "ol" prefix keeps numId 1.
		if (StringUtils.isNotEmpty(paragraphNode.getNumIdStr())) {
			if (paragraphNode.getLeft() > 0) {
				paragraph.setNumILvl(BigInteger.valueOf(paragraphNode.getLeft()));
			} else {
				paragraph.setNumILvl(BigInteger.valueOf(0));
			}
			paragraph.setNumID(BigInteger.valueOf(1));
			// 有序列表：每个列表标识只创建一次样式
			if (paragraphNode.getNumIdStr().startsWith("ol")) {
				if (numIdMap.get(paragraphNode.getNumIdStr()) == null) {
					numIdMap.put(paragraphNode.getNumIdStr(), WordStyleHelper.addOrderListStyle(paragraph.getDocument(),
							BigInteger.valueOf(abstractNumIdStartIndex)));
					abstractNumIdStartIndex++;
				}
				paragraph.setNumID(numIdMap.get(paragraphNode.getNumIdStr()));
			}
		}
	}

	/**
	 * numStrMap lives on the instance, so "ol-" keys carry over between reads; numIdMap and this
	 * counter start again for every document toWord writes.
	 */
	private int abstractNumIdStartIndex = 1;

	/**
	 * Maps a reader-side list key such as "ol-…" to the numId created for it in the document being
	 * written. It is insertion-ordered and is cleared by toWord.
	 */
	private Map<String, BigInteger> numIdMap = new LinkedHashMap<String, BigInteger>(2);

	/**
	 * 文本转换本地
	 * 
	 * @param textNode
	 * @param paragraph
	 */
	private void toTextWord(WordTextNode textNode, XWPFParagraph paragraph) {
		// The bookmark start is added before the run and the end after it, so the bookmark covers
		// the text and any image, page break or module added to this run. Only the last key is
		// written; toTableBookmark and this method each generate their own ids.
		BigInteger bookmarkId = null;
		if (textNode.getBookMarkKeys().size() > 0) {
			bookmarkId = BigInteger.valueOf(GlobalIdUtil.genGlobalLongId());
			String bookmarkKey = textNode.getBookMarkKeys().get(textNode.getBookMarkKeys().size() - 1);
			CTBookmark newBookMark = paragraph.getCTP().addNewBookmarkStart();
			newBookMark.setName(bookmarkKey);
			newBookMark.setId(bookmarkId);
		}
		XWPFRun run = paragraph.createRun();
		if (StringUtils.isNotEmpty(textNode.getFontFamily())) {
			run.setFontFamily(textNode.getFontFamily());
		}
		// Sizes of zero or less, such as an unset size from the reader, leave the run at its style
		// default.
		if (textNode.getFontSize() > 0) {
			run.setFontSize(textNode.getFontSize());
		}
		if (StringUtils.isNotEmpty(textNode.getFontColor())) {
			run.setColor(textNode.getFontColor().replace("#", ""));
		}
		if (StringUtils.isNotEmpty(textNode.getHightlightColor())) {
			// 颜色中包含#时写入底纹，生成的XML为fill="FFFFFF"而不是fill="#FFFFFF"
			// 否则作为预置的文本高亮色使用
			String hightlightColor = ColorStyleHelper.getHexadecimalColor(textNode.getHightlightColor());
			if (StringUtils.isNotEmpty(hightlightColor)) {
				if (hightlightColor.contains("#")) {
					CTRPr runCTRPr = run.getCTR().getRPr();
					if (runCTRPr == null) {
						runCTRPr = run.getCTR().addNewRPr();
					}
					if ((runCTRPr.getShdList() == null || runCTRPr.getShdList().size() == 0)
							&& StringUtils.isNotEmpty(hightlightColor)) {
						runCTRPr.addNewShd().setFill(hightlightColor.replace("#", ""));
					}
				} else {
					if (StringUtils.isNotEmpty(hightlightColor)) {
						run.setTextHighlightColor(hightlightColor.replace("#", ""));
					}
				}
			}
		}
		// Bold, italic and strike are only switched on, never written as off. Underline, by
		// contrast, is always written, either as single or as none.
		if (textNode.getBold()) {
			run.setBold(textNode.getBold());
		}
		if (textNode.getItalic()) {
			run.setItalic(textNode.getItalic());
		}
		if (textNode.getStrikeThrough()) {
			run.setStrikeThrough(textNode.getStrikeThrough());
		}
		if (textNode.getUnderline()) {
			run.setUnderline(UnderlinePatterns.SINGLE);
		} else {
			run.setUnderline(UnderlinePatterns.NONE);
		}
		// The node holds "baseline", "superscript" or "subscript", as produced by
		// convertToSTVerticalAlignRunEnum.
		run.setVerticalAlignment(textNode.getVerticalAlignment());
		run.setText(textNode.getContent());
		// Child content is added to the same run after its text, in node order.
		for (WordNode node : textNode.getChilds()) {
			if (node.getType() == WordConstants.WordNodeType.Image.getType()) {
				toImageWord((WordImageNode) node, run);
			} else if (node.getType() == WordConstants.WordNodeType.PageBreak.getType()) {
				toPageBreakWord(run);
			} else if (node.getType() == WordConstants.WordNodeType.Module.getType()) {
				WordModuleNodeHelper.toModuleWord((WordModuleNode) node, run);
			}
		}
		if (bookmarkId != null) {
			paragraph.getCTP().addNewBookmarkEnd().setId(bookmarkId);
		}
	}

	/**
	 * 分页转换本地
	 * 
	 * @param run
	 */
	private void toPageBreakWord(XWPFRun run) {
		try {
			// Any failure while adding the break is only logged, and writing continues.
			run.addBreak(BreakType.PAGE);
		} catch (Exception ex) {
			logger.error("dm wordconvert fail", ex);
		}
	}

	/**
	 * 图片转换本地
	 * 
	 * @param imageNode
	 * @param run
	 */
	private void toImageWord(WordImageNode imageNode, XWPFRun run) {
		// A node without data adds nothing. The bytes are always registered as JPEG under the name
		// image.jpg. Width and height are treated as points, the unit the reader takes from
		// XWPFPicture, and converted to EMU; for example, 100 points becomes 1,270,000. Errors are
		// logged, not thrown.
		try {
			if (imageNode.getData() == null) {
				return;
			}
			InputStream inputStream = new ByteArrayInputStream(imageNode.getData());
			run.addPicture(inputStream, Document.PICTURE_TYPE_JPEG, "image.jpg", Units.toEMU(imageNode.getWidth()),
					Units.toEMU(imageNode.getHeight()));
		} catch (Exception ex) {
			logger.error("dm wordconvert fail", ex);
		}
	}

	/**
	 * 设置段落缩进
	 * 
	 * @param paragraph
	 * @param paragraphNode
	 */
	private void setLeftChars(XWPFParagraph paragraph, WordParagraphNode paragraphNode) {

		// Without paragraph properties, no indent or line spacing is written.
		if(paragraph.getCTPPr()==null) {
			return;
		}
		CTInd ctInd = paragraph.getCTPPr().getInd();
		if (paragraph.getCTPPr().getInd() == null) {
			ctInd = paragraph.getCTPPr().addNewInd();
		}
		// Example: leftChars 2 is written as 200. getParagraphLeftChars divides by 100 again when
		// reading.
		if (paragraphNode.getLeftChars() > 0) {
			// leftChars的单位为百分之字符
			ctInd.setLeftChars(BigInteger.valueOf(100 * paragraphNode.getLeftChars()));
		}
		// Example: left 2 is written as 840. The reader divides by 420 and truncates, so 900 also
		// reads back as 2.
		if (paragraphNode.getLeft() > 0) {
			// left的单位为缇
			ctInd.setLeft(BigInteger.valueOf(420 * paragraphNode.getLeft()));
		}
		// 段落行上下间距，单倍行距为240
		if (paragraphNode.getLineHegiht() > 0 && paragraphNode.getLineHegiht() != 1) {
			CTSpacing spacing = paragraph.getCTPPr().getSpacing();
			if (spacing == null) {
				spacing = paragraph.getCTPPr().addNewSpacing();
			}
			spacing.setLine(BigInteger.valueOf((int) (paragraphNode.getLineHegiht() * 240)));
		}
	}

	/**
	 * 创建表格节点
	 * 
	 * @param table
	 * @return
	 */
	public WordTableNode createTableNode(XWPFTable table) {
		// Builds the node without keeping POI cell references or writing the bookmark back.
		return createTableNode(table, false);
	}

	/**
	 * 创建表格节点
	 * 
	 * @param table
	 * @param isAddElement
	 * @return
	 */
	public WordTableNode createTableNode(XWPFTable table, boolean isAddElement) {
		// Width starts at 0 and is only replaced after all rows are measured.
		WordTableNode tableNode = new WordTableNode();
		tableNode.setWidth(0);
		tableNode.setAlignment(WordTableHelper.getTableAlignment(table));
		tableNode.setId(WordTableHelper.getTableBookmark(table));
		// 纵向合并的起始单元格，按列位置记录
		Map<Integer, WordTableCellNode> rowSpanBeginMap = new HashMap<>(2);
		// 最长行
		double maxRowWidth = 0;
		// Declared outside the row loop, so once any cell is a percentage width, this row and
		// every later row are marked as percentage.
		boolean isPercentageLength = false;
		for (XWPFTableRow row : table.getRows()) {
			WordTableRowNode rowNode = new WordTableRowNode();
			// 列内容
			double rowWidth = 0;
			int columnIndex = 0;
			// 单元格边框
			CTTblBorders rowBorders = null;
			if ((row.getCtRow() != null) && (row.getCtRow().getTblPrEx() != null)) {
				rowBorders = row.getCtRow().getTblPrEx().getTblBorders();
			}
			for (XWPFTableCell cell : row.getTableCells()) {
				WordTableCellNode cellNode = new WordTableCellNode();
				// 底色与高亮颜色
				if ((cell.getCTTc() != null) && (cell.getCTTc().getTcPr() != null)
						&& (cell.getCTTc().getTcPr().getShd() != null)) {
					// The shading color attribute becomes fontColor and the fill becomes
					// hightlightColor, matching the way toTableCellWord writes them back.
					CTShdImpl shd = (CTShdImpl) cell.getCTTc().getTcPr().getShd();
					if ((shd != null) && (shd.xgetColor() != null)) {
						Object color = shd.xgetColor().getStringValue();
						cellNode.setFontColor(ColorStyleHelper.getHexadecimalColor(color));
					}
					if ((shd != null) && (shd.xgetFill() != null)) {
						Object hightlightColor = shd.xgetFill().getStringValue();
						cellNode.setHightlightColor(ColorStyleHelper.getHexadecimalColor(hightlightColor));
					}
				}
				for (XWPFParagraph paragraph : cell.getParagraphs()) {
					List<WordParagraphNode> paragraphNodes = createParagraphNode(paragraph);
					if ((paragraphNodes != null) && (paragraphNodes.size() > 0)) {
						cellNode.getChilds().addAll(paragraphNodes);
					}
				}
				// 宽度
				if ((cell.getCTTc().getTcPr() != null) && (cell.getCTTc().getTcPr().isSetTcW())
						&& (cell.getCTTc().getTcPr().getTcW().getW() != null)) {
					if (cell.getWidthType() == TableWidthType.PCT) {
						// Example: a percentage cell whose decimal width is 25.0 is stored as
						// 0.25. Absolute widths are stored as POI reports them.
						cellNode.setWidth(cell.getWidthDecimal() / 100);
						cellNode.setWidthType(WordConstants.WordWidthType.Percentage.getType());
						isPercentageLength = true;
					} else {
						cellNode.setWidth(cell.getWidth());
						cellNode.setWidthType(WordConstants.WordWidthType.Absolute.getType());
					}
				}
				rowWidth += cellNode.getWidth();
				// 横向合并
				if ((cell.getCTTc().getTcPr() != null) && (cell.getCTTc().getTcPr().getGridSpan() != null)
						&& (cell.getCTTc().getTcPr().getGridSpan().getVal() != null)) {
					cellNode.setColumnSpan(cell.getCTTc().getTcPr().getGridSpan().getVal().intValue());
				}
				// Example: cells with spans 1, 2 and 1 give column counts 1, 3 and 4.
				columnIndex += cellNode.getColumnSpan();
				// 纵向合并
				if ((cell.getCTTc().getTcPr() != null) && (cell.getCTTc().getTcPr().getVMerge() != null)) {
					if (cell.getCTTc().getTcPr().getVMerge().getVal() == STMerge.RESTART) {
						// Example: a restart cell sets map[1] = A. In the next row, a continue
						// cell at count 1 increments A's row span and is dropped, so only the
						// start cell stays in the tree. Its width and span have already been
						// counted in the row totals.
						rowSpanBeginMap.put(columnIndex, cellNode);
					} else {
						WordTableCellNode cellRowSpanNode = rowSpanBeginMap.get(columnIndex);
						if ((cellRowSpanNode != null)) {
							cellRowSpanNode.setRowSpan(cellRowSpanNode.getRowSpan() + 1);
							continue;
						}
					}
				} else if (rowSpanBeginMap.containsKey(columnIndex)) {
					rowSpanBeginMap.remove(columnIndex);
				}
				// 边框
				cellNode.setBorders(WordTableHelper.createWordCellBorders(cell, rowBorders));
				if (isAddElement) {
					// With isAddElement, the node keeps its live POI cell, which ties it to the
					// still-open document returned by getDatafromWord.
					cellNode.setUserFlag(cell);
				}
				rowNode.getChilds().add(cellNode);
			}
			rowNode.setWidth(rowWidth);
			rowNode.setWidthType(isPercentageLength ? WordConstants.WordWidthType.Percentage.getType()
					: WordConstants.WordWidthType.Absolute.getType());
			rowNode.setHeight(row.getHeight());
			tableNode.getChilds().add(rowNode);
			if (rowWidth > maxRowWidth) {
				maxRowWidth = rowWidth;
			}
		}
		// 宽度
		if (table.getWidthType() == TableWidthType.PCT) {
			// Example: a percentage table with decimal width 80 is stored as 0.8. A zero or
			// missing value falls back to 0.99.
			if (table.getWidthDecimal() > 0) {
				tableNode.setWidth(table.getWidthDecimal() / 100);
			} else {
				tableNode.setWidth((double) 0.99);
			}
			tableNode.setWidthType(WordConstants.WordWidthType.Percentage.getType());
		} else {
			// Absolute tables take the widest row total; for example, rows of 2000 + 3000 and 4000
			// give 5000. With no measured widths, the width stays 0.
			if (maxRowWidth > 0) {
				tableNode.setWidth(maxRowWidth);
			}
			tableNode.setWidthType(WordConstants.WordWidthType.Absolute.getType());
		}
		// 边距
		WordTableHelper.createTableMargin(tableNode, table);
		// Reading took the table bookmark out of the document; a document kept for editing gets it back.
		if (isAddElement && tableNode.getId() != null) {
			toTableBookmark(tableNode, table);
		}
		return tableNode;
	}

	/**
	 * 创建段落节点
	 * 
	 * @param paragraph
	 * @return
	 */
	private List<WordParagraphNode> createParagraphNode(XWPFParagraph paragraph) {
		// The list always ends with at least one node, even for a paragraph with no runs.
		List<WordParagraphNode> list = new ArrayList<>(100);
		WordParagraphNode paragraphNode = new WordParagraphNode();
		paragraphNode.setAlignment(paragraph.getAlignment());
		// 标题
		if (StringUtils.isNotEmpty(paragraph.getStyle())) {
			// Example: style "3" gives titleStyle 2. Style "1", or any value not above 1, leaves
			// the paragraph without a heading level.
			int styleLevel = TypeUtils.convertValueToInt(paragraph.getStyle());
			if (styleLevel > 1) {
				paragraphNode.setTitleStyle(styleLevel - 1);
			}
		}
		// 编号列表
		createParagraphNodeForNumId(paragraphNode, paragraph);
		paragraphNode.setLeft(getParagraphLeftChars(paragraph, "Left"));
		paragraphNode.setLeftChars(getParagraphLeftChars(paragraph, "LeftChars"));
		// 段落行上下间距
		if (paragraph.getCTPPr() != null) {
			if ((paragraph.getCTPPr().getSpacing() != null) && (paragraph.getCTPPr().getSpacing().getLine() != null)) {
				// The line value is divided by 240; for example, 360 becomes a line height of 1.5.
				paragraphNode.setLineHegiht(TypeUtils.convertValueToDoule(paragraph.getCTPPr().getSpacing().getLine()
						.toString()) / 240);
			}
		}
		// 段落底色与高亮颜色
		if ((paragraph.getCTPPr() != null) && (paragraph.getCTPPr().getShd() != null)) {
			CTShdImpl shd = (CTShdImpl) paragraph.getCTPPr().getShd();
			if ((shd != null) && (shd.xgetColor() != null)) {
				Object color = shd.xgetColor().getStringValue();
				paragraphNode.setFontColor(ColorStyleHelper.getHexadecimalColor(color));
			}
			if ((shd != null) && (shd.xgetFill() != null)) {
				Object hightlightColor = shd.xgetFill().getStringValue();
				paragraphNode.setHightlightColor(ColorStyleHelper.getHexadecimalColor(hightlightColor));
			}
		}
		// Word重复多个相同书签问题
		JSONObject lastBookMark = new JSONObject();
		List<XWPFRun> runs = paragraph.getRuns();
		for (XWPFRun run : runs) {
			// 处理换行标签
			boolean needNewParagraph = false;
			// Only the first break of a run is checked. If it is a text-wrapping break, everything
			// from this run on goes into a new node. Page breaks are handled by
			// createPageBreakNode instead.
			if ((run.getCTR() != null) && (run.getCTR().getBrArray().length > 0)
					&& run.getCTR().getBrArray(0).getType() == STBrType.Enum.forString("textWrapping")) {
				needNewParagraph = true;
			}
			if (needNewParagraph) {
				// 将之前内容装入
				mergeBookMarkKey(paragraphNode, null, lastBookMark);
				list.add(paragraphNode);
				// 将之后内容重新装入新节点中
				lastBookMark = new JSONObject();
				// The copy keeps the paragraph-level settings, such as alignment, list, indent and
				// colours, but starts with no children. For example, runs "A", then a break with
				// "B", give two nodes: [A] and [B].
				WordParagraphNode newParagraphNode = (WordParagraphNode) WordNodeJsonHelper.copy(paragraphNode);
				newParagraphNode.getChilds().clear();
				paragraphNode = newParagraphNode;
			}
			WordTextNode text = createTextNode(run, paragraphNode);
			paragraphNode.getChilds().add(text);
			// 重复书签合并
			mergeBookMarkKey(paragraphNode, text, lastBookMark);
		}
		// A final flush merges any group still open at the end of the paragraph.
		mergeBookMarkKey(paragraphNode, null, lastBookMark);
		list.add(paragraphNode);
		return list;
	}

	/**
	 * Maps an abstract numbering id to a generated "ol-" key. Paragraphs of the same ordered list
	 * therefore share one key, and toWord later gives them one numId.
	 */
	private Map<BigInteger, String> numStrMap = new LinkedHashMap<BigInteger, String>(2);

	/**
	 * 处理段落中编号内容
	 * 
	 * @param paragraphNode
	 * @param paragraph
	 */
	private void createParagraphNodeForNumId(WordParagraphNode paragraphNode, XWPFParagraph paragraph) {
		// 查看段落是否布置了列表
		if (paragraph.getCTPPr() != null) {
			// Any numbered paragraph is first marked "ul". It only becomes "ol-…" when the lookup
			// chain finds the abstract numbering, and each early return keeps the "ul" mark.
			if ((paragraph.getCTPPr().getNumPr() != null) && (paragraph.getCTPPr().getNumPr().getNumId() != null)) {
				// 默认无序列表
				paragraphNode.setNumIdStr("ul");
				// 获取列表样式,找到抽象列表ID
				BigInteger numId = paragraph.getCTPPr().getNumPr().getNumId().getVal();
				if (numId == null) {
					return;
				}
				// 获取抽象列表ID实体
				XWPFNum xwpfNum = null;
				if (paragraph.getDocument().getNumbering() != null) {
					xwpfNum = paragraph.getDocument().getNumbering().getNum(numId);
				}
				if ((xwpfNum == null) || (xwpfNum.getCTNum() == null) || (xwpfNum.getCTNum().getAbstractNumId() == null))
				{
					return;
				}
				// 获取抽象列表ID
				BigInteger abstractNumId = xwpfNum.getCTNum().getAbstractNumId().getVal();
				if (abstractNumId == null) {
					return;
				}
				// 获取抽象列表
				XWPFAbstractNum abstractNum = paragraph.getDocument().getNumbering().getAbstractNum(abstractNumId);
				if(abstractNum==null) {
					return;
				}
				// 根据抽象列表设置段落numIDstr,有序列表
				if ((abstractNum != null) && (abstractNum.getCTAbstractNum() != null)
						&& (abstractNum.getCTAbstractNum().getLvlArray().length > 0)) {
					// 首级编号格式为"%1."时视为有序列表
					if ("%1.".equals(abstractNum.getCTAbstractNum().getLvlArray(0).getLvlText().getVal())) {
						if (numStrMap.get(abstractNumId) == null) {
							numStrMap.put(abstractNumId, "ol-" + GlobalIdUtil.genGlobalLongId());
						}
						paragraphNode.setNumIdStr(numStrMap.get(abstractNumId));
					}
				}
			}
		}
	}

	/**
	 * 合并相同书签的文本节点
	 * 
	 * @param paragraphNode
	 * @param text
	 * @param lastBookMark
	 */
	private void mergeBookMarkKey(WordParagraphNode paragraphNode, WordTextNode text, JSONObject lastBookMark) {
		// The previous key and group are read before lastBookMark is changed, so the merge at the
		// end acts on the group that has just ended, not on the new one.
		String lastBookMarkKey = lastBookMark.getString("key");
		// 记录相同的节点
		@SuppressWarnings("unchecked")
		List<WordTextNode> nodes = (List<WordTextNode>) lastBookMark.get("textNodes");
		if (nodes == null) {
			nodes = new ArrayList<WordTextNode>(2);
		}
		// 判断当前节点哪些未处理的Key值
		if (text != null) {
			// A text node with children, such as an image, chart or page break, never joins a
			// group. Merging would drop those children along with the removed nodes.
			if (text.getChilds().size() > 0) {
				// 清除
				lastBookMark.clear();
			} else if (text.getBookMarkKeys().size() > 0) {
				String bookMark = text.getBookMarkKeys().get(text.getBookMarkKeys().size() - 1);
				// bookkey存在
				if (bookMark.equalsIgnoreCase(lastBookMarkKey)) {
					// 添加到bookkey集合
					nodes.add(text);
					lastBookMark.put("textNodes", nodes);
					lastBookMark.put("key", bookMark);
					return;
				} else {
					List<WordTextNode> newNodes = new ArrayList<WordTextNode>(2);
					newNodes.add(text);
					lastBookMark.put("textNodes", newNodes);
					lastBookMark.put("key", bookMark);
				}
			} else {
				lastBookMark.clear();
			}
		}
		// 将相同书签的内容合并到最后一个节点
		if ((!StringUtils.isEmpty(lastBookMarkKey)) && (nodes.size() > 1)) {
			StringBuilder newContent = new StringBuilder();
			for (WordTextNode item : nodes) {
				newContent.append(item.getContent());
			}
			WordTextNode textNode = nodes.get(nodes.size() - 1);
			textNode.setContent(newContent.toString());
			nodes.remove(textNode);
			paragraphNode.getChilds().removeAll(nodes);
		}

	}

	/**
	 * 获取左侧距离
	 * 
	 * @param paragraph
	 * @return
	 */
	private int getParagraphLeftChars(XWPFParagraph paragraph, String operType) {
		// Example for "Left": 630 divided by 420 gives 1. Values that come out zero or negative,
		// such as a negative indent, give 0. Any other operType reads leftChars in hundredths, so
		// 250 gives 2.
		if (paragraph.getCTPPr() == null || paragraph.getCTPPr().getInd() == null) {
			return 0;
		}
		CTInd ctInd = paragraph.getCTPPr().getInd();
		if ("Left".equals(operType)) {
			BigInteger left = (BigInteger) ctInd.getLeft();
			if (left != null) {
				BigInteger result = left.divide(BigInteger.valueOf((long) 420));
				return result.intValue() > 0 ? result.intValue() : 0;
			}
		} else {
			BigInteger leftChars = ctInd.getLeftChars();
			if (leftChars != null) {
				// leftChars的单位为百分之字符
				BigInteger result = leftChars.divide(BigInteger.valueOf((long) 100));
				return result.intValue() > 0 ? result.intValue() : 0;
			}
		}
		return 0;
	}

	/**
	 * 创建文本节点
	 * 
	 * @param run
	 * @param paragraphNode
	 * @return
	 */
	private WordTextNode createTextNode(XWPFRun run, WordParagraphNode paragraphNode) {
		// A missing font family becomes an empty string, so the node never carries null there.
		WordTextNode textNode = new WordTextNode();
		String fontfamily = run.getFontFamily();
		if (fontfamily == null) {
			fontfamily = "";
		}
		double fontSize = run.getFontSize();
		boolean bold = run.isBold();
		// A highlight of "none" counts as no highlight. Only then is the run's first shading fill
		// used, so text shaded as a colour block still gets a hightlightColor.
		String hightlightColor = run.getTextHightlightColor().toString();
		textNode.setFontFamily(fontfamily);
		// Only positive sizes are kept, so a run without an explicit size keeps the node's default
		// size.
		if (fontSize > 0) {
			textNode.setFontSize(fontSize);
		}
		textNode.setFontColor(ColorStyleHelper.getHexadecimalColor(run.getColor()));
		if (hightlightColor == null || hightlightColor.equalsIgnoreCase("none")) {
			hightlightColor = "";
		}
		// 来判断是否是色块内容
		if (StringUtils.isEmpty(hightlightColor) && (run.getCTR() != null) && (run.getCTR().getRPr() != null)
				&& (run.getCTR().getRPr().getShdList() != null)) {
			List<CTShd> shds = run.getCTR().getRPr().getShdList();
			if ((shds.size() > 0) && (shds.get(0).xgetFill() != null)) {
				hightlightColor = shds.get(0).xgetFill().getStringValue();
			}
		}
		if (StringUtils.isNotEmpty(hightlightColor)) {
			textNode.setHightlightColor(ColorStyleHelper.getHexadecimalColor(hightlightColor));
		}
		textNode.setBold(bold);
		textNode.setItalic(run.isItalic());
		textNode.setStrikeThrough(run.isStrikeThrough());
		textNode.setUnderline(run.getUnderline() != UnderlinePatterns.NONE);
		textNode.setVerticalAlignment(convertToSTVerticalAlignRunEnum(run.getVerticalAlignment()));
		// Only the run's first text element is read.
		String content = run.getText(0);
		if (StringUtils.isNotEmpty(content)) {
			textNode.setContent(content);
		}
		// In a Word field, the runs go: begin, instruction, separate, result. For the result run,
		// the instruction sits two runs earlier. The original text is kept as instrText, and an
		// upper-cased trimmed copy is used only to find the data module id.
		String instrText = getInstrText(run);
		if (StringUtils.isNotEmpty(instrText)) {
			textNode.setInstrText(instrText);
			instrText = instrText.trim().toUpperCase();
			String id = VarPoi.getIdFromFormularString(instrText);
			if (StringUtils.isNotEmpty(id)) {
				textNode.setDataModeuleId(id);
			}
		}
		// 图片
		List<WordImageNode> images = createImageNode(run);
		if (images.size() > 0) {
			textNode.getChilds().addAll(images);
		}
		// 图表
		List<WordModuleNode> charts = WordModuleNodeHelper.creatCharts(run);
		if (charts.size() > 0) {
			textNode.getChilds().addAll(charts);
		}
		// 分页符
		List<WordNode> breakNodes = createPageBreakNode(run);
		if (breakNodes.size() > 0) {
			textNode.getChilds().addAll(breakNodes);
		}
		// 书签
		createBookmarks(run, textNode);
		return textNode;
	}

	/**
	 * 创建书签
	 * 
	 * @param run
	 * @param textNode
	 */
	private void createBookmarks(XWPFRun run, WordTextNode textNode) {
		// Runs with no text and no children get no bookmark, so empty runs never join a bookmark
		// group.
		if (StringUtils.isEmpty(textNode.getContent()) && (textNode.getChilds().size() == 0)) {
			return;
		}
		// Every bookmark start in the paragraph is checked, so a run inside nested bookmarks
		// collects several keys in document order, and setId ends up with the last one.
		for (CTBookmark bookStart : run.getParagraph().getCTP().getBookmarkStartArray()) {
			String bookStartId = String.valueOf(bookStart.getId());
			String bookKey = WordNodeHelper.getNodeValue(bookStart.getDomNode(), "w:name");
			if (StringUtils.isEmpty(bookStartId) || StringUtils.isEmpty(bookKey)) {
				continue;
			}
			if (bookmarkLimits.size() > 0 && !bookmarkLimits.contains(bookKey)) {
				continue;
			}
			// Walks forward from the bookmark start for at most 1000 siblings. The run counts only
			// if it is reached before the bookmark's own end, so a bookmark that starts in an
			// earlier paragraph is not seen here.
			Node nextSibling = bookStart.getDomNode().getNextSibling();
			int maxCount = 1000;
			while (nextSibling != null && maxCount > 0) {
				// 书签之后找到当前文本
				maxCount--;
				if (nextSibling.equals(run.getCTR().getDomNode())) {
					textNode.getBookMarkKeys().add(bookKey);
					textNode.setId(bookKey);
					break;
				}
				// 书签在当前文本之前已结束
				if (nextSibling.getNodeName() != null && nextSibling.getNodeName().equals("w:bookmarkEnd")) {
					String bookEndId = WordNodeHelper.getNodeValue(nextSibling, "w:id");
					if (bookStartId.equalsIgnoreCase(bookEndId)) {
						break;
					}
				}
				nextSibling = nextSibling.getNextSibling();
			}
		}
	}

	/**
	 * 创建图片节点
	 * 
	 * @param run
	 * @return
	 */
	private List<WordImageNode> createImageNode(XWPFRun run) {
		List<WordImageNode> images = new ArrayList<>(2);
		// Pictures without data are skipped. Width and depth are taken in points, which
		// toImageWord converts back to EMU.
		for (int i = 0; i < run.getEmbeddedPictures().size(); i++) {
			XWPFPicture picture = run.getEmbeddedPictures().get(i);
			if (picture.getPictureData() != null) {
				if (picture.getPictureData().getData() != null) {
					WordImageNode imageNode = new WordImageNode();
					imageNode.setName(picture.getPictureData().getFileName());
					imageNode.setData(picture.getPictureData().getData());
					imageNode.setWidth(picture.getWidth());
					imageNode.setHeight(picture.getDepth());
					imageNode.setDescription(picture.getDescription());
					images.add(imageNode);
				}
			}
		}
		return images;
	}

	/**
	 * 创建分页节点
	 * 
	 * @param run
	 * @return
	 */
	private List<WordNode> createPageBreakNode(XWPFRun run) {
		List<WordNode> breakNodes = new ArrayList<>(2);
		// One node is made for each page-type break in the run. Breaks of other types, or without
		// a type, make no node here.
		for (int i = 0; i < run.getCTR().getBrArray().length; i++) {
			CTBr br = run.getCTR().getBrArray()[i];
			if (br.getType() != null && br.getType().toString().equals(STBrType.Enum.forString("page").toString())) {
				WordPageBreakNode breakNode = new WordPageBreakNode();
				breakNodes.add(breakNode);
			}
		}
		return breakNodes;
	}

	/**
	 * 获取域代码：取当前run之前第二个run的instrText
	 * 
	 * @param run
	 * @return
	 */
	private String getInstrText(XWPFRun run) {
		String instrText = "";
		XWPFParagraph paragraph = run.getParagraph();
		int index = paragraph.getRuns().indexOf(run);
		// The first two runs of a paragraph can never be a field result, so they get an empty
		// string.
		if ((index - 2) < 0) {
			return instrText;
		}

		CTText[] ctTexts = paragraph.getRuns().get((index - 2)).getCTR().getInstrTextArray();
		// Returns the first non-empty instruction text of that run, or an empty string if there is
		// none.
		for (int j = 0; j < ctTexts.length; j++) {
			String specail = ctTexts[j].getStringValue();
			if (StringUtils.isNotEmpty(specail)) {
				instrText = specail;
				break;
			}
		}

		return instrText;
	}

	/**
	 * Vertical Enum Convert
	 * 
	 * @param verticalAlignment
	 * @return
	 */
	private String convertToSTVerticalAlignRunEnum(STVerticalAlignRun.Enum verticalAlignment) {
		// Anything other than superscript or subscript, including null, becomes "baseline".
		String verticalAlignmentStr = "baseline";
		if (verticalAlignment == STVerticalAlignRun.Enum.forString("superscript")) {
			verticalAlignmentStr = "superscript";
		} else if (verticalAlignment == STVerticalAlignRun.Enum.forString("subscript")) {
			verticalAlignmentStr = "subscript";
		}
		return verticalAlignmentStr;
	}

	/**
	 * 操作节点内容
	 * 
	 * @param in
	 * @param operation
	 * @return
	 * @throws IOException
	 */
	public NiceXWPFDocument changeWordCotnent(InputStream in, IWordOperation operation) throws IOException {
		// The same three areas as fromWord are visited. The document is returned open and
		// unwritten, so the caller must write and close it.
		NiceXWPFDocument newDoc = new NiceXWPFDocument(in);
		if (newDoc.getHeaderFooterPolicy() != null) {
			// 页眉
			XWPFHeader header = newDoc.getHeaderFooterPolicy().getDefaultHeader();
			if (header != null) {
				changeBodyElement(header.getBodyElements(), operation);
			}
			// 页脚
			XWPFFooter footer = newDoc.getHeaderFooterPolicy().getDefaultFooter();
			if (footer != null) {
				changeBodyElement(footer.getBodyElements(), operation);
			}
		}
		// 正文
		changeBodyElement(newDoc.getBodyElements(), operation);
		return newDoc;
	}

	/**
	 * 修改节点
	 * 
	 * @param bodyElementList
	 * @param operation
	 */
	private void changeBodyElement(List<IBodyElement> bodyElementList, IWordOperation operation) {
		// Paragraphs directly in the list and paragraphs in each table cell are passed to the
		// operation. Tables nested inside cells are not visited, and a null operation walks
		// everything without changing it.
		for (IBodyElement bodyElement : bodyElementList) {
			if (bodyElement instanceof XWPFParagraph) {
				XWPFParagraph paragraph = (XWPFParagraph) bodyElement;
				if (operation != null) {
					operation.changeParagraph(paragraph);
				}
			} else if (bodyElement instanceof XWPFTable) {
				XWPFTable table = (XWPFTable) bodyElement;
				// Tables without rows are skipped, so an empty table never reaches the row loop.
				if (table == null || table.getRows() == null || table.getRows().size() == 0) {
					continue;
				}
				for (XWPFTableRow row : table.getRows()) {
					for (XWPFTableCell cell : row.getTableCells()) {
						for (XWPFParagraph paragraph : cell.getParagraphs()) {
							if (operation != null) {
								operation.changeParagraph(paragraph);
							}
						}
					}
				}
			}
		}
	}
}
