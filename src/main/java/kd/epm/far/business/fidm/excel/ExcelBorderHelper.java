/*
 * Works out the border of each table cell when Excel cells or selected table areas become Word
 * table nodes, so that two cells sharing an edge agree on one border. getCellBorder and
 * setCellBorder turn a POI cell style into WordTableCellBorders. getCellBorderEx then reconciles a
 * cell with its four sheet neighbours, and resetCellBorder does the same for cells on the edge of
 * a selection against the surrounding source rows. Each reconciliation goes through checkBorder,
 * which picks the stronger of the two facing borders, and the losing side is overwritten in place
 * on the shared border objects.
 */
package kd.epm.far.business.fidm.excel;

import com.google.common.base.Objects;

import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.excel.dto.SelectedAreaInfo;
import kd.epm.far.business.fidm.word.base.WordConstants.WordBorderAlignment;
import kd.epm.far.business.fidm.word.base.WordConstants.WordBorderType;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellBorder;
import kd.epm.far.business.fidm.word.dto.WordTableCellBorders;
import kd.epm.far.business.fidm.word.dto.WordTableCellNodeEx;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.business.fidm.word.helper.WordNodeJsonHelper;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ExcelBorderHelper {

	/**
	 * 重置选区边缘单元格与相邻单元格的边框
	 * @param selectedAreaInfo 选区范围
	 * @param sourceRowsNodes 原文档行节点
	 * @param splitRowsNodes 选区内行节点
	 */
	public static void resetCellBorder(SelectedAreaInfo selectedAreaInfo, List<WordNode> sourceRowsNodes, List<WordNode> splitRowsNodes) {
		// A selection covering the whole table has no outside neighbours, so nothing is
		// reconciled.
		if (selectedAreaInfo.getIsALL()) {
			return;
		}
		//行
		int rowNodeCount = splitRowsNodes.size();
		// Only cells on the outer ring of the selection are compared, and a one-row, one-column
		// selection checks its cell against all four neighbours. Source positions are the loop
		// indexes shifted by the selection's start row and column, taken as indices into
		// sourceRowsNodes. For example, with start row 3 and start column 2, cell r=0,c=0 is
		// compared with source row 2, column 2 above and source row 3, column 1 to the left.
		for (int r = 0; r < rowNodeCount; r++) {
			WordTableRowNode rowNode = (WordTableRowNode) splitRowsNodes.get(r);
			//列
			int cellNodeCount = rowNode.getChilds().size();
			for(int c = 0; c < cellNodeCount; ++c) {
				WordTableCellNodeEx cellNode = (WordTableCellNodeEx)rowNode.getChilds().get(c);
				//如果需要处理的单元格使用默认样式，则忽略处理
				if (cellNode.getSource().getBorders().isDefault()) {
					continue;
				}
				//当前节点在选区中的顶行
				if (r == 0) {
					resetCellBorderSingle(cellNode, sourceRowsNodes, r + selectedAreaInfo.getRowStartIndex() - 1, c + selectedAreaInfo.getColumnStartIndex(), WordBorderAlignment.Top);
				}
				//当前节点在选区中的底行
				if (r == rowNodeCount -1) {
					resetCellBorderSingle(cellNode, sourceRowsNodes, r + selectedAreaInfo.getRowStartIndex() + 1, c + selectedAreaInfo.getColumnStartIndex(), WordBorderAlignment.Bottom);
				}
				//当前节点在选区中的左列
				if (c == 0) {
					resetCellBorderSingle(cellNode, sourceRowsNodes, r + selectedAreaInfo.getRowStartIndex(), c + selectedAreaInfo.getColumnStartIndex() - 1, WordBorderAlignment.Left);
				}
				//当前节点在选区中的右列
				if (c == cellNodeCount - 1) {
					resetCellBorderSingle(cellNode, sourceRowsNodes, r + selectedAreaInfo.getRowStartIndex(), c + selectedAreaInfo.getColumnStartIndex() + 1, WordBorderAlignment.Right);
				}
			}
		}
	}
	
	/*
	 * 单个单元格边框重置
	 */
	private static void resetCellBorderSingle(WordTableCellNodeEx splitCellNode, List<WordNode> sourceRowsNodes, int nearRowIndex, int nearColumnIndex, WordBorderAlignment alignment)
	{
		if(splitCellNode == null) {
			return;
		}
		// Null comes back when the neighbour index lies outside the source rows, for example above
		// the first row, and then the edge keeps its own border.
		WordTableCellNodeEx nearCellNode = getCellNodeFromSource(sourceRowsNodes, nearRowIndex, nearColumnIndex);
		if(nearCellNode == null) {
			return;
		}
		WordTableCellBorders current = splitCellNode.getSource().getBorders();
		WordTableCellBorders near = nearCellNode.getSource().getBorders();
		
		// In every branch the first argument of checkBorder decides the sign: positive gives its
		// border to the other side, negative does the reverse, and zero leaves both. The winning
		// border is passed through WordNodeJsonHelper.copyEx before it is set. Both current and
		// near are the nodes' own border sets, so a source cell outside the selection can change
		// too.
		if (alignment == WordBorderAlignment.Left)
		{
			int checkResult = checkBorder(near.getRight(), current.getLeft());
			if (checkResult > 0)
				current.setLeft(WordNodeJsonHelper.copyEx(near.getRight(), WordTableCellBorder.class));
			else if (checkResult < 0)
				near.setRight(WordNodeJsonHelper.copyEx(current.getLeft(), WordTableCellBorder.class));
		}
		else if (alignment == WordBorderAlignment.Right)
		{
			int checkResult = checkBorder(current.getRight(), near.getLeft());
			if (checkResult > 0)
				near.setLeft(WordNodeJsonHelper.copyEx(current.getRight(), WordTableCellBorder.class));
			else if (checkResult < 0)
				current.setRight(WordNodeJsonHelper.copyEx(near.getLeft(), WordTableCellBorder.class));
		}
		else if (alignment == WordBorderAlignment.Top)
		{
			int checkResult = checkBorder(near.getBottom(), current.getTop());
			if (checkResult > 0)
				current.setTop(WordNodeJsonHelper.copyEx(near.getBottom(), WordTableCellBorder.class));
			else if (checkResult < 0)
				near.setBottom(WordNodeJsonHelper.copyEx(current.getTop(), WordTableCellBorder.class));
		}
		else if (alignment == WordBorderAlignment.Bottom)
		{
			int checkResult = checkBorder(current.getBottom(), near.getTop());
			if (checkResult > 0)
				near.setTop(WordNodeJsonHelper.copyEx(current.getBottom(), WordTableCellBorder.class));
			else if (checkResult < 0)
				current.setBottom(WordNodeJsonHelper.copyEx(near.getTop(), WordTableCellBorder.class));
		}
	}
	
	/*
	 * 边框权重评估
	 */
	private static int checkBorder(WordTableCellBorder first, WordTableCellBorder second)
	{
		// Returns positive when first should win, negative when second should, and zero when
		// either will do. The rules apply in order: equal borders, both None, a lone None loses,
		// the wider one wins, then the lower type value wins. For example, first width 1.5 against
		// second width 0.5, both not None, gives 1.
		if (sameCellBorder(first, second))
			return 0;

		//均无边框，两个效果一样
		if (first.getType() == WordBorderType.None.getType()
				&& second.getType() == WordBorderType.None.getType())
			return 0; 
		//第二个有边框，第一个没有，以第二个为主
		if (first.getType() == WordBorderType.None.getType())
			return -1; 
		//第一个有边框，第二个没有，以第一个为主
		if (second.getType() == WordBorderType.None.getType())
			return 1; 

		//均有边框，再比较
		if (first.getWidth() > second.getWidth())
			return 1; 
		else if (first.getWidth() < second.getWidth())
			return -1; 

		// With equal widths, the larger type number loses. Equal type and width with different
		// colors falls through to 1, so the first border wins.
		if (first.getType() > second.getType())
			return -1;
		else if (first.getType() < second.getType())
			return 1;
		return 1; // 类型与宽度相同，取第一个
	}

	/*
	 * 比较边框是否相同
	 */
	private static boolean sameCellBorder(WordTableCellBorder first, WordTableCellBorder second)
	{
		// A missing border on either side counts as equal, so checkBorder returns 0 and nothing
		// changes.
		if (first == null || second == null)
			return true;
		if(second == null)
			return false;
		// Colors are compared with Objects.equal, so two null colors count as equal.
		return first.getType() == second.getType()
				&& Objects.equal(first.getColor(), second.getColor())
				&& first.getWidth() == second.getWidth();
	}

	/*
	 * 从原文档中获取单元格
	 */
	private static WordTableCellNodeEx getCellNodeFromSource(List<WordNode> sourceRowsNodes, int rowIndex, int columnIndex)
	{
		WordTableCellNodeEx find = null;
		// The column is checked against the row's own cell count further down, because rows may
		// hold different numbers of cells.
		if(rowIndex < 0 || sourceRowsNodes.size() <= rowIndex || columnIndex < 0) {
			return find;
		}
		WordTableRowNode rowNode = (WordTableRowNode)sourceRowsNodes.get(rowIndex);
		if (rowNode.getChilds().size() <= columnIndex)
			return find;
		find = (WordTableCellNodeEx)rowNode.getChilds().get(columnIndex);
		return find;
	}
	
	/**
	 * Same reconciliation as resetCellBorderSingle, but on border sets passed in directly, as
	 * getCellBorderEx does for sheet neighbours. Neither set is checked for null, so both must be
	 * present.
	 */
	public static void resetBorder(WordTableCellBorders current,WordTableCellBorders near, WordBorderAlignment alignment) {
		
		if (alignment == WordBorderAlignment.Left)
		{
			int checkResult = checkBorder(near.getRight(), current.getLeft());
			if (checkResult > 0)
				current.setLeft(WordNodeJsonHelper.copyEx(near.getRight(), WordTableCellBorder.class));
			else if (checkResult < 0)
				near.setRight(WordNodeJsonHelper.copyEx(current.getLeft(), WordTableCellBorder.class));
		}
		else if (alignment == WordBorderAlignment.Right)
		{
			int checkResult = checkBorder(current.getRight(), near.getLeft());
			if (checkResult > 0)
				near.setLeft(WordNodeJsonHelper.copyEx(current.getRight(), WordTableCellBorder.class));
			else if (checkResult < 0)
				current.setRight(WordNodeJsonHelper.copyEx(near.getLeft(), WordTableCellBorder.class));
		}
		else if (alignment == WordBorderAlignment.Top)
		{
			int checkResult = checkBorder(near.getBottom(), current.getTop());
			if (checkResult > 0)
				current.setTop(WordNodeJsonHelper.copyEx(near.getBottom(), WordTableCellBorder.class));
			else if (checkResult < 0)
				near.setBottom(WordNodeJsonHelper.copyEx(current.getTop(), WordTableCellBorder.class));
		}
		else if (alignment == WordBorderAlignment.Bottom)
		{
			int checkResult = checkBorder(current.getBottom(), near.getTop());
			if (checkResult > 0)
				near.setTop(WordNodeJsonHelper.copyEx(current.getBottom(), WordTableCellBorder.class));
			else if (checkResult < 0)
				current.setBottom(WordNodeJsonHelper.copyEx(near.getTop(), WordTableCellBorder.class));
		}
	}

    /**
     * 根据单元格获得单元格Border
     * 
     * @param cell
     * @return WordTableCellBorders
     */
	public static WordTableCellBorders getCellBorder(XSSFCell cell) {
		
		// The borders are read from the cell's style. setCellBorder fills the side objects
		// returned by the getters of a new WordTableCellBorders, so it relies on those getters
		// giving non-null objects.
		XSSFCellStyle cellStyle = cell.getCellStyle();          
        
        WordTableCellBorders borders = new WordTableCellBorders();      
        
		setCellBorder(cellStyle.getBorderLeft(), cellStyle.getLeftBorderXSSFColor(),borders.getLeft());
        setCellBorder(cellStyle.getBorderRight(), cellStyle.getRightBorderXSSFColor(),borders.getRight());
        setCellBorder(cellStyle.getBorderTop(), cellStyle.getTopBorderXSSFColor(),borders.getTop());
        setCellBorder(cellStyle.getBorderBottom(), cellStyle.getBottomBorderXSSFColor(),borders.getBottom());
		
        
		setCellBorder(cellStyle.getBorderLeft(), cellStyle.getLeftBorderXSSFColor(),borders.getLeft());
		
  
		return borders;
	}

    /**
     * 根据borderStyle,xssColor设置边框宽度、边框颜色
     * 
     * @param borderStyle
     * @param xssfColor
     * @param wordTableCellBorder
     */
	public static void   setCellBorder(BorderStyle borderStyle, XSSFColor xssfColor, WordTableCellBorder wordTableCellBorder) {
		
		// Width stays 0.5 for every style except MEDIUM (1.5) and DOUBLE or THICK (3.0), including
		// NONE and a null style. The type set below is what marks those as having no border.
		double width=0.5;
		 if (borderStyle != null) { 		 
			 wordTableCellBorder.setType(getCellBorderType(borderStyle));
			 
	            if (borderStyle == BorderStyle.MEDIUM) {
	            	width=1.5;
				} else if (borderStyle == BorderStyle.DOUBLE ||borderStyle == BorderStyle.THICK ) {
					width=3.0;
				} 	  
		}
		wordTableCellBorder.setType(getCellBorderType(borderStyle));
		// The color is set only when convertColor yields a non-empty string, so an unset or
		// unmapped color leaves the border's existing color in place.
		String boderColor = ExcelConvertHelper.convertColor(xssfColor);		
        if(StringUtils.isNotEmpty(boderColor)) {
        	wordTableCellBorder.setColor(boderColor);
        }			 
		wordTableCellBorder.setWidth(width);
	}
	
	/**
	 * 
	 * 获得边框类型
	 * @param borderStyle
	 * @return
	 */
	private static int getCellBorderType(BorderStyle borderStyle) {

		// Maps POI styles onto Word types: null and NONE to None; MEDIUM, DOUBLE and THICK to
		// Medium; HAIR, DASHED, DASH_DOT and DASH_DOT_DOT to Dashed; DOTTED to Dotted. Any other
		// style, such as THIN, maps to Solid.
		int borderType=WordBorderType.None.getType();
		if (borderStyle != null)
		{        
			if (borderStyle == BorderStyle.NONE)
			{
				borderType = WordBorderType.None.getType(); 
			}			  
			else if (borderStyle == BorderStyle.MEDIUM)
			{
				borderType = WordBorderType.Medium.getType(); 
			}
			else if (borderStyle == BorderStyle.DOUBLE||borderStyle == BorderStyle.THICK)
			{
				borderType = WordBorderType.Medium.getType(); 
			}
			else if (borderStyle == BorderStyle.HAIR ||
			        borderStyle == BorderStyle.DASH_DOT ||
			        borderStyle == BorderStyle.DASH_DOT_DOT ||
			        borderStyle == BorderStyle.DASHED)
			{
				borderType = WordBorderType.Dashed.getType(); 
			} 
			else if (borderStyle == BorderStyle.DOTTED)
			{
				borderType = WordBorderType.Dotted.getType();
			}
			else
			{
				borderType = WordBorderType.Solid.getType();
			}

		}
		else
		{
			 borderType = WordBorderType.None.getType(); 
		} 
		
		return borderType; 
	}
	   
    /**
     * 根据单元格获得单元格Border,综合考虑与左、右、上、下单元格的Border
     * @param xssSheet 单元格所在的sheet
     * @param cell 正在解析中的单元格
     * @return WordTableCellBorders
     */
	public static WordTableCellBorders getCellBorderEx(XSSFSheet xssSheet, XSSFCell cell) {
		
		//获得初始边框样式
		WordTableCellBorders current = getCellBorder(cell);
			
		//获取左侧单元格
		XSSFCell leftCell = ExcelConvertHelper.getSheetCell(xssSheet, cell.getRowIndex(), cell.getColumnIndex() - 1);
		
		// Neighbour borders are built fresh from their own styles each time, so any change
		// resetBorder makes to them is dropped and only current keeps the outcome. getSheetCell
		// returns null at the sheet edge or for an absent row or cell, and that side keeps its own
		// border.
		if(leftCell!=null)
			resetBorder(current, getCellBorder(leftCell), WordBorderAlignment.Left);
		
		//获取右侧单元格
		XSSFCell rightCell = ExcelConvertHelper.getSheetCell(xssSheet, cell.getRowIndex(), cell.getColumnIndex() + 1);
		
		if(rightCell!=null)
			resetBorder(current, getCellBorder(rightCell), WordBorderAlignment.Right);
		
		//获取上侧单元格
		XSSFCell topCell = ExcelConvertHelper.getSheetCell(xssSheet, cell.getRowIndex() -1, cell.getColumnIndex()  );
		
		if(topCell!=null)
			resetBorder(current, getCellBorder(topCell), WordBorderAlignment.Top);
		
		//获取下侧单元格
		XSSFCell bottomCell = ExcelConvertHelper.getSheetCell(xssSheet, cell.getRowIndex() + 1, cell.getColumnIndex()  );
		
		if(bottomCell!=null)
			resetBorder(current, getCellBorder(bottomCell), WordBorderAlignment.Bottom);
		
		// The result reflects four comparisons in the order left, right, top, bottom, and each of
		// them touches a different side of current.
		return current;
	}
}
