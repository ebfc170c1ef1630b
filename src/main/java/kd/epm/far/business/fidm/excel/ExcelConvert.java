/*
 * Turns the first sheet of an .xlsx workbook into a Word table node tree, with one row node per
 * sheet row and one cell node per column, carrying text, fonts, fills, borders, alignment and
 * merged spans. The constructor parses the bytes and fixes the options and the selected area.
 * createReportSection then runs a fixed pipeline over one shared table: build a grid of tagged
 * cell wrappers, spread merged regions, crop to the selection, drop hidden and (optionally) empty
 * rows and columns, unwrap the wrappers, and set widths and fonts. The wrappers' tag strings
 * ("RowSpan.Begin", "ColumnSpan.Middle" and so on) tell a merge's top-left cell from the cells it
 * covers. So every step that reads them must run before the unwrapping step.
 */
package kd.epm.far.business.fidm.excel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.excel.dto.SelectedAreaInfo;
import kd.epm.far.business.fidm.excel.dto.TableConvertParam;
import kd.epm.far.business.fidm.excel.format.ExcelCellData;
import kd.epm.far.business.fidm.excel.format.ExcelDataFormatter;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellBorders;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNodeEx;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.helper.ColorStyleHelper;
import kd.epm.far.business.fidm.word.helper.WordFontHelper;
import kd.epm.far.business.fidm.word.helper.WordNodeHelper;
import kd.epm.far.business.fidm.word.helper.WordNodeJsonHelper;
import kd.epm.far.business.fidm.word.helper.WordWidthHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;

/**
 * Holds one parsed sheet plus the conversion options; the selection and options are fixed at
 * construction and read by most steps of createReportSection.
 */
public class ExcelConvert {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExcelConvert.class);
    /**
     * First sheet of the workbook; later steps also read row heights, hidden columns and merged
     * regions from it, so table indices must be mapped back to sheet indices correctly at each
     * step.
     */
    private XSSFSheet xssSheet;
    /**
     * Built from the parameter's selected-area value; the crop treats a negative start or end
     * index on either axis as an open side, and getIsALL turns off the range widening in
     * getMaxRange.
     */
    private SelectedAreaInfo selectedAreaInfo;
    private TableConvertParam tableConvertParam;
    /**
     * Number format fragment that, when found inside a numeric cell's format string, forces that
     * cell's paragraph to right alignment.
     */
    private String accountNumberFormatStr = new String(ExcelConstants.AccountNumberFormat);

    /**
     * Rejects null bytes with a localized business exception before parsing. A null parameter is
     * replaced by a default TableConvertParam, so later steps read options without null checks.
     * The selected area must be built here, because getMaxRange reads it during
     * createReportSection.
     */
    public ExcelConvert(byte[] exceldata, TableConvertParam tableConvertParam)
    {
        if (exceldata == null)
        {
            String msg = ResManager.loadKDString("报表切片来源的报表模板解析无效。", "ModuleDataGeneralHelper_16", "epm-far-business");
            throw new KDBizException(msg);
        }
        xssSheet = getXssSheet(exceldata);
        this.tableConvertParam = tableConvertParam;
        if (this.tableConvertParam == null) {
            this.tableConvertParam = new TableConvertParam();
        }
        this.selectedAreaInfo = new SelectedAreaInfo(this.tableConvertParam.getSelectedarea());
    }

    /**
     * Builds the grid, then reshapes it in place, and the order of steps matters. Merge spreading
     * uses table indices as sheet indices, so it must run before cropping. The hidden-row check
     * adds the selection start back to each table index, so it must run after cropping and before
     * any row is removed. Both removal passes need the tagged wrappers, so they come before
     * validWordTableNode, which replaces wrappers with plain cell nodes.
     */
    public WordTableNode createReportSection()
    {
        WordTableNode tableNode = new WordTableNode();
        // Heights are kept in twentieths of a point: a 15pt default row gives 300.
        double defaultRowHeight = xssSheet.getDefaultRowHeightInPoints() * 20.0D;
        Tuple<Integer, Integer> rangMax = getMaxRange(xssSheet);
        int coumnCount = rangMax.item2.intValue();
        int rowIndex = 0;
        while (rowIndex < rangMax.item1.intValue()) {
            XSSFRow row = xssSheet.getRow(rowIndex);
            WordTableRowNode rowNode = new WordTableRowNode();
            rowNode.setHeight(defaultRowHeight);
            if (row != null) {
                // A row flagged zero-height gets height 0 instead of its stored height; the
                // hidden-row pass later removes such rows.
                rowNode.setHeight(row.getZeroHeight() ? 0.0D : row.getHeightInPoints() * 20.0D);
                for (int j = 0; j < coumnCount; j++) {
                    XSSFCell cell = row.getCell(j);
                    WordTableCellNodeEx cellNodeEx = createWordTableCellNode(cell);
                    // A null return means the cell is covered by a merged region but is not its
                    // top-left; a default cell stands in until resetCellMerged points it at the
                    // region's top-left node.
                    if (cellNodeEx == null) {
                        cellNodeEx = WordNodeHelper.createDefaultCellNode();
                    }
                    // Each cell in column j gets the sheet's pixel width for that column scaled by
                    // 14, so all rows carry the same width per column.
                    cellNodeEx.getSource().setWidth(xssSheet.getColumnWidthInPixels(j) * 14.0D);
                    rowNode.getChilds().add(cellNodeEx);
                }
            } else {
                // A row absent from the sheet still gets one default cell per column, so every row
                // holds exactly coumnCount wrappers, which the column passes below rely on.
                for (int j = 0; j < coumnCount; j++) {
                    WordTableCellNodeEx cellNodeEx = WordNodeHelper.createDefaultCellNode();
                    cellNodeEx.getSource().setWidth(xssSheet.getColumnWidthInPixels(j) * 14.0D);
                    rowNode.getChilds().add(cellNodeEx);
                }
            }
            tableNode.getChilds().add(rowNode);


            rowIndex++;
        }
        resetCellMerged(tableNode);

        splitWordTableNode(tableNode);

        removeHiddenRowsAndCol(tableNode);

        removeEmptyRowsAndCol(tableNode);

        validWordTableNode(tableNode);

        resetTableWidth(tableNode);

        resetCellFont(tableNode);
        return tableNode;
    }

    /**
     * Font fitting applies only when the column type is "1" (compared ignoring case) and the
     * cell-font-fit option is on; otherwise fonts stay as read from the sheet.
     */
    private void resetCellFont(WordTableNode tableNode) {
        if ("1".equalsIgnoreCase(tableConvertParam.getColumnType())) {
            if (tableConvertParam.getCellFontFit()) {
                WordFontHelper.resetCellFont(tableNode);
            }
        }
    }

    /**
     * Works in two passes. First, each wrapper tagged with a Begin marker that spans more than one
     * row or column spreads its region to the cells it covers. Second, walking bottom-up, any row
     * made up entirely of Middle cells gives its height to the row above and drops to 0. Because
     * the walk is bottom-up, chains add up: with rows 2 and 3 all Middle at height 300 under a 400
     * row 1, row 2 becomes 600 and then row 1 becomes 1000.
     */
    private void resetCellMerged(WordTableNode tableNode)
    {
        for (int i = 0; i < tableNode.getChilds().size(); i++) {
            WordTableRowNode rowNode = (WordTableRowNode)tableNode.getChilds().get(i);
            for (int j = 0; j < rowNode.getChilds().size(); j++) {
                WordTableCellNodeEx cellNode = (WordTableCellNodeEx)rowNode.getChilds().get(j);
                // Table indices still equal sheet indices here, since the table starts at sheet
                // row 0 and column 0 and nothing has been cropped yet.
                if ((cellNode != null) && (cellNode.getBing().contains("Begin")) && (
                        (cellNode.getSource().getColumnSpan() > 1) || (cellNode.getSource().getRowSpan() > 1))) {
                    setCellMergedEmpty(tableNode, cellNode.getSource(), i, i + cellNode.getSource().getRowSpan() - 1, j, j + cellNode.getSource().getColumnSpan() - 1);
                }
            }
        }
        for (int i = tableNode.getChilds().size() - 1; i >= 0; i--) {
            WordTableRowNode rowNode = (WordTableRowNode)tableNode.getChilds().get(i);
            int middleCellCount = 0;
            for (int j = 0; j < rowNode.getChilds().size(); j++) {
                WordTableCellNodeEx cellNode = (WordTableCellNodeEx)rowNode.getChilds().get(j);
                if ((cellNode != null) && (cellNode.getBing().contains("Middle"))) {
                    middleCellCount++;
                }
            }
            // Row 0 never gives up its height, since there is no row above it.
            if ((middleCellCount == rowNode.getChilds().size()) && (i > 0)) {
                WordTableRowNode preRowNode = (WordTableRowNode)tableNode.getChilds().get(i - 1);
                preRowNode.setHeight(rowNode.getHeight() + preRowNode.getHeight());
                rowNode.setHeight(0.0D);
            }
        }
    }

    /**
     * Every cell of the region except the top-left is made to share firstCellNode as its source
     * and is tagged by position. For a region starting at row 1, column 0 and ending at row 2,
     * column 1: (1,1) shares the start row and becomes ColumnSpan.Middle, (2,0) shares the start
     * column and becomes RowSpan.Middle, and (2,1) gets both markers. The loop bounds stop at the
     * table's row count and each row's length, so a region running past the built range is
     * clipped.
     */
    private void setCellMergedEmpty(WordTableNode tableNode, WordTableCellNode firstCellNode, int startRowIndex, int endRowIndex, int startColIndex, int endColIndex)
    {
        for (int i = startRowIndex; (i <= endRowIndex) && (i < tableNode.getChilds().size()); i++) {
            WordTableRowNode rowNode = (WordTableRowNode)tableNode.getChilds().get(i);
            for (int j = startColIndex; j <= endColIndex; j++) {
                if (rowNode.getChilds().size() > j) {
                    WordTableCellNodeEx cellNode = (WordTableCellNodeEx)rowNode.getChilds().get(j);
                    if ((cellNode != null) &&
                            ((i != startRowIndex) || (j != startColIndex)))
                    {
                        cellNode.setSource(firstCellNode);
                        if (startColIndex == j) {
                            cellNode.setBing("RowSpan.Middle");
                        } else if (startRowIndex == i) {
                            cellNode.setBing("ColumnSpan.Middle");
                        } else {
                            cellNode.setBing("RowSpan.Middle;ColumnSpan.Middle");
                        }
                        // The region's outer right and bottom borders are read from the sheet's
                        // bottom-right cell of the region and written onto the shared top-left
                        // node's borders; this reads the sheet by table index, which matches only
                        // before cropping.
                        if ((i == endRowIndex) && (j == endColIndex) && (xssSheet.getRow(endRowIndex) != null))
                        {
                            XSSFCell mergedCell = xssSheet.getRow(endRowIndex).getCell(endColIndex);
                            if ((mergedCell != null) && (mergedCell.getCellStyle() != null)) {
                                ExcelBorderHelper.setCellBorder(mergedCell.getCellStyle().getBorderRight(), mergedCell.getCellStyle().getRightBorderXSSFColor(), firstCellNode.getBorders().getRight());
                                ExcelBorderHelper.setCellBorder(mergedCell.getCellStyle().getBorderBottom(), mergedCell.getCellStyle().getBottomBorderXSSFColor(), firstCellNode.getBorders().getBottom());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns (row count, column count) to convert. Trailing empty rows are trimmed from the
     * bottom up to the first non-empty row, and the lowest index reached while trimming becomes
     * the last row: with lastRowNum 10, rows 10 and 9 empty and row 8 filled, the count is 10
     * (rows 0 to 9). The column count is the largest lastCellNum among rows from that non-empty
     * row upward. It is then widened to cover merged regions, trimmed of trailing empty columns,
     * and optionally widened to the selection.
     */
    private Tuple<Integer, Integer> getMaxRange(XSSFSheet sheet)
    {
        int maxRowIndex = sheet.getLastRowNum();
        int maxColumnCount = 0;
        boolean rowContinue = true;
        for (int i = sheet.getLastRowNum(); i >= 0; i--) {
            XSSFRow row = sheet.getRow(i);
            if (rowContinue)
            {
                if (isEmptyRow(row)) {
                    maxRowIndex = i;
                } else {
                    rowContinue = false;
                }
            }
            if ((!rowContinue) && (row != null) && (maxColumnCount < row.getLastCellNum())) {
                maxColumnCount = row.getLastCellNum();
            }
        }
        // Empty-column trimming runs only if no merged region widened the count. For example, with
        // a count of 5, columns 4 and 3 empty and column 2 filled, the count becomes 3.
        boolean columnContinue = true;
        for (CellRangeAddress address : xssSheet.getMergedRegions()) {
            if (maxColumnCount < address.getLastColumn() + 1) {
                maxColumnCount = address.getLastColumn() + 1;
                columnContinue = false;
            }
        }
        int maxColumnCountEx = maxColumnCount;
        for (int columnIndex = maxColumnCountEx - 1; columnIndex >= 0; columnIndex--) {
            if (columnContinue)
            {
                if (isEmptyColumn(sheet, maxRowIndex, columnIndex)) {
                    maxColumnCount = columnIndex;
                } else {
                    columnContinue = false;
                }
            }
        }
        // Applied again so that no merged region ends beyond the final column count.
        for (CellRangeAddress address : xssSheet.getMergedRegions()) {
            if (maxColumnCount < address.getLastColumn() + 1) {
                maxColumnCount = address.getLastColumn() + 1;
            }
        }
        // When a specific area is selected, the range grows to reach its end row and end column
        // even if those sheet cells are empty; a negative end leaves the computed range as it is.
        if (!this.selectedAreaInfo.getIsALL())
        {
            if ((this.selectedAreaInfo.getRowEndIndex() >= 0) && (this.selectedAreaInfo.getRowEndIndex() > maxRowIndex)) {
                maxRowIndex = this.selectedAreaInfo.getRowEndIndex();
            }
            if ((this.selectedAreaInfo.getColumnEndIndex() >= 0) && (this.selectedAreaInfo.getColumnEndIndex() + 1 > maxColumnCount)) {
                maxColumnCount = this.selectedAreaInfo.getColumnEndIndex() + 1;
            }
        }
        return new Tuple(Integer.valueOf(maxRowIndex + 1), Integer.valueOf(maxColumnCount));
    }

    /**
     * A missing row counts as empty; otherwise the row is empty only if each of its cells passes
     * isEmptyCell.
     */
    private boolean isEmptyRow(XSSFRow row)
    {
        if (row != null) {
            for (int j = 0; j < row.getLastCellNum(); j++) {
                XSSFCell cell = row.getCell(j);
                if ((cell != null) && (!isEmptyCell(cell))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A cell counts as non-empty if it has text, any of the four borders, or a background fill
     * that converts to a non-empty color. A missing cell or missing style counts as empty. Border
     * or fill formatting alone therefore keeps a row or column inside the range.
     */
    private boolean isEmptyCell(XSSFCell cell)
    {
        if (cell == null) {
            return true;
        }
        if (cell.getCellStyle() == null) {
            return true;
        }
        if (StringUtils.isNotEmpty(cell.toString())) {
            return false;
        }
        if ((cell.getCellStyle().getBorderTop() == BorderStyle.NONE) && (cell.getCellStyle().getBorderBottom() == BorderStyle.NONE) && (cell.getCellStyle().getBorderLeft() == BorderStyle.NONE) && (cell.getCellStyle().getBorderRight() == BorderStyle.NONE))
        {
            if (cell.getCellStyle().getFillBackgroundColorColor() != null) {
                String backColor = ExcelConvertHelper.convertColor(cell.getCellStyle().getFillBackgroundXSSFColor());
                if (StringUtils.isNotEmpty(backColor)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks rows 0 through maxRowIndex inclusive, skipping missing rows and cells.
     */
    private boolean isEmptyColumn(XSSFSheet sheet, int maxRowIndex, int columnIndex)
    {
        for (int i = 0; i < maxRowIndex + 1; i++) {
            XSSFRow row = sheet.getRow(i);
            if (row != null) {
                XSSFCell cell = row.getCell(columnIndex);
                if ((cell != null) && (!isEmptyCell(cell))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Column type "2" means percentage widths at a fixed rate of 1; any other type uses absolute
     * widths scaled by the parameter's width rate.
     */
    private void resetTableWidth(WordTableNode tableNode)
    {
        WordConstants.WordWidthType wordLengthType = WordConstants.WordWidthType.Absolute;
        double widthRate = 1.0D;
        if ("2".equals(this.tableConvertParam.getColumnType())) {
            wordLengthType = WordConstants.WordWidthType.Percentage;
        } else {
            widthRate = this.tableConvertParam.getWidthRate();
        }
        WordWidthHelper.resetTableWidth(tableNode, wordLengthType, widthRate);
    }

    /**
     * Crops to the selected area. A row is kept when its index lies between the start and end row
     * indices, and a cell when its column lies between the column bounds; a negative bound leaves
     * that side open. For example, rows 2..4 and columns 1..3 of a 6x6 grid leave a 3x3 table.
     * Kept rows are built with WordNodeJsonHelper.copyEx and given the original wrapper objects as
     * children, so merge tags and shared sources carry over.
     */
    private void splitWordTableNode(WordTableNode tableNode)
    {
        List<WordNode> splitRowsNodes = new ArrayList(tableNode.getChilds().size());
        for (int i = 0; i < tableNode.getChilds().size(); i++) {
            WordTableRowNode rowNode = (WordTableRowNode)tableNode.getChilds().get(i);
            if (((this.selectedAreaInfo.getRowStartIndex() < 0) || (i >= this.selectedAreaInfo.getRowStartIndex())) &&
                    ((this.selectedAreaInfo.getRowEndIndex() < 0) || (i <= this.selectedAreaInfo.getRowEndIndex())))
            {
                List<WordNode> cellNodes = new ArrayList(rowNode.getChilds().size());
                for (int j = 0; j < rowNode.getChilds().size(); j++) {
                    WordTableCellNodeEx cellNode = (WordTableCellNodeEx)rowNode.getChilds().get(j);
                    if ((cellNode != null) && ((this.selectedAreaInfo.getColumnStartIndex() < 0) ||
                            (j >= this.selectedAreaInfo.getColumnStartIndex())) && (
                            (this.selectedAreaInfo.getColumnEndIndex() < 0) || (j <= this.selectedAreaInfo.getColumnEndIndex()))) {
                        cellNodes.add(cellNode);
                    }
                }
                WordTableRowNode splitRowsNode = (WordTableRowNode)WordNodeJsonHelper.copyEx(rowNode, WordTableRowNode.class);
                splitRowsNode.setChilds(cellNodes);
                splitRowsNodes.add(splitRowsNode);
            }
        }
        // The border helper receives both the uncropped and the cropped rows, so it must run
        // before the table's children are replaced.
        ExcelBorderHelper.resetCellBorder(this.selectedAreaInfo, tableNode.getChilds(), splitRowsNodes);
        tableNode.setChilds(splitRowsNodes);
    }



    /**
     * After cropping, table row i maps to sheet row rowStart + i and table column j to sheet
     * column columnStart + j, with a negative start treated as 0. A row is hidden when it exists
     * in the sheet and has the zero-height flag or a non-positive height; a row absent from the
     * sheet is never hidden. A column is hidden when the sheet marks it hidden or its width is not
     * positive. Indices are gathered from high to low.
     */
    private void removeHiddenRowsAndCol(WordTableNode tableNode)
    {
        Integer rowStartIndex = Integer.valueOf(this.selectedAreaInfo.getRowStartIndex() >= 0 ? this.selectedAreaInfo.getRowStartIndex() : 0);
        int columnStartIndex = this.selectedAreaInfo.getColumnStartIndex() >= 0 ? this.selectedAreaInfo.getColumnStartIndex() : 0;

        List<Integer> needDeleteRowList = new ArrayList(tableNode.getChilds().size());
        int columMax = 0;
        // The column count is read from the first row, since every built row holds the same number
        // of wrappers and cropping keeps the same columns in each row.
        if (tableNode.getChilds().size() > 0) {
            columMax = ((WordNode)tableNode.getChilds().get(0)).getChilds().size();
        }
        List<Integer> needDeleteColumnList = new ArrayList(columMax > 0 ? columMax : 100);
        for (int rowIndex = tableNode.getChilds().size() - 1; rowIndex >= 0; rowIndex--) {
            XSSFRow row = xssSheet.getRow(rowStartIndex.intValue() + rowIndex);
            boolean hidden = false;
            if (row == null)
            {
                hidden = false;
            } else if ((row.getZeroHeight()) || (row.getHeight() <= 0)) {
                hidden = true;
            } else {
                hidden = false;
            }
            if (hidden) {
                needDeleteRowList.add(Integer.valueOf(rowIndex));
            }
        }
        for (int cellIndex = columMax - 1; cellIndex >= 0; cellIndex--) {
            boolean hidden = false;
            if (xssSheet.isColumnHidden(columnStartIndex + cellIndex)) {
                hidden = true;
            }
            if (xssSheet.getColumnWidth(columnStartIndex + cellIndex) <= 0) {
                hidden = true;
            }
            if (hidden) {
                needDeleteColumnList.add(Integer.valueOf(cellIndex));
            }
        }
        removeHiddenRows(tableNode, needDeleteRowList);

        removeHiddenColumn(tableNode, needDeleteColumnList);
    }

    /**
     * Runs only when the remove-empty-cell option is on. A row is dropped when every wrapper in it
     * is empty according to isEmptyWordCellNode. A column is dropped when the wrapper at that
     * index is empty in every row. The same routines used for hidden rows and columns then do the
     * removal and adjust merged spans.
     */
    private void removeEmptyRowsAndCol(WordTableNode tableNode)
    {
        if (!this.tableConvertParam.getRemoveEmptyCell()) {
            return;
        }
        List<Integer> needDeleteRowList = new ArrayList(tableNode.getChilds().size());
        int columMax = 0;
        if (tableNode.getChilds().size() > 0) {
            columMax = ((WordNode)tableNode.getChilds().get(0)).getChilds().size();
        }
        List<Integer> needDeleteColumnList = new ArrayList(columMax > 0 ? columMax : 100);
        for (int rowIndex = tableNode.getChilds().size() - 1; rowIndex >= 0; rowIndex--) {
            WordTableRowNode rowNode = (WordTableRowNode)tableNode.getChilds().get(rowIndex);
            boolean needDelete = true;
            for (int j = 0; j < rowNode.getChilds().size(); j++) {
                WordTableCellNodeEx cellNodeEx = (WordTableCellNodeEx)rowNode.getChilds().get(j);
                if (!isEmptyWordCellNode(cellNodeEx))
                {
                    needDelete = false;
                    break;
                }
            }
            if (needDelete) {
                needDeleteRowList.add(Integer.valueOf(rowIndex));
            }
        }
        for (int cellIndex = columMax - 1; cellIndex >= 0; cellIndex--) {
            boolean needDelete = true;
            for (int rowIndex = tableNode.getChilds().size() - 1; rowIndex >= 0; rowIndex--) {
                WordTableRowNode rowNode = (WordTableRowNode)tableNode.getChilds().get(rowIndex);
                // Indexes each row with the first row's column count, relying on all rows still
                // having equal length at this point.
                WordTableCellNodeEx cellNodeEx = (WordTableCellNodeEx)rowNode.getChilds().get(cellIndex);
                if (!isEmptyWordCellNode(cellNodeEx))
                {
                    needDelete = false;
                    break;
                }
            }
            if (needDelete) {
                needDeleteColumnList.add(Integer.valueOf(cellIndex));
            }
        }
        removeHiddenRows(tableNode, needDeleteRowList);

        removeHiddenColumn(tableNode, needDeleteColumnList);
    }

    /**
     * A wrapper counts as empty when it is null, or when it has no Middle tag and none of its
     * paragraphs holds a text node with content or any node with children. Middle cells always
     * count as non-empty, so a row or column whose only content is a merge's covered area is not
     * removed by this pass.
     */
    private boolean isEmptyWordCellNode(WordTableCellNodeEx cellNodeEx)
    {
        if (cellNodeEx == null) {
            return true;
        }
        if ((StringUtils.isNotEmpty(cellNodeEx.getBing())) && (cellNodeEx.getBing().contains("Middle"))) {
            return false;
        }
        for (WordNode paragraph : cellNodeEx.getSource().getChilds()) {
            for (WordNode node : paragraph.getChilds()) {
                if ((node instanceof WordTextNode)) {
                    WordTextNode text = (WordTextNode)node;
                    if (StringUtils.isNotEmpty(text.getContent())) {
                        return false;
                    }
                }
                if (node.getChilds().size() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the row list without the listed indices and fixes the row spans of merges that
     * cross removed rows. The walk is bottom-up, so lastVaildRowIndex is the nearest kept row
     * below the current one. In a removed row, each RowSpan.Middle cell shortens its shared
     * source's span by one (not below 1) and counts the removal in hadRowsSpan. A RowSpan.Begin
     * cell whose region reaches the nearest kept row hands the begin role to that row's cell. Kept
     * rows are collected bottom-up and reversed at the end.
     */
    private void removeHiddenRows(WordTableNode tableNode, List<Integer> needDeleteRowList)
    {
        List<WordNode> rowsNodes = new ArrayList(tableNode.getChilds().size());

        int lastVaildRowIndex = -1;

        Map<WordTableCellNode, Integer> hadRowsSpan = new LinkedHashMap(100);
        for (int rowIndex = tableNode.getChilds().size() - 1; rowIndex >= 0; rowIndex--) {
            WordTableRowNode rowNode = (WordTableRowNode)tableNode.getChilds().get(rowIndex);
            if (!needDeleteRowList.contains(Integer.valueOf(rowIndex))) {
                rowsNodes.add(rowNode);
                lastVaildRowIndex = rowIndex;
            }
            else
            {
                for (int j = 0; j < rowNode.getChilds().size(); j++) {
                    WordTableCellNodeEx cellNodeEx = (WordTableCellNodeEx)rowNode.getChilds().get(j);
                    if (cellNodeEx != null) {
                        if (cellNodeEx.getBing().contains("RowSpan.Middle")) {
                            int rowSpan = cellNodeEx.getSource().getRowSpan() - 1;
                            cellNodeEx.getSource().setRowSpan(rowSpan > 1 ? rowSpan : 1);

                            // Cells of one merge in a row share one source, so skipping the rest
                            // of its column span stops the same source from being shortened once
                            // per covered column.
                            j += cellNodeEx.getSource().getColumnSpan() - 1;
                            hadRowsSpan.put(cellNodeEx.getSource(), hadRowsSpan.get(cellNodeEx.getSource()) == null ?
                                    Integer.valueOf(1) : Integer.valueOf(((Integer)hadRowsSpan.get(cellNodeEx.getSource())).intValue() + 1));
                        }
                        // Example: a region begins at row 2 with span 4, and rows 2 and 3 are
                        // removed. Row 3's Middle cell cuts the span to 3 and records 1. At row 2
                        // the nearest kept row is 4, and 4 <= 2 + 3, so row 4's cell becomes the
                        // beginning with span 2 + 3 - 4 + 1 = 2, covering rows 4 and 5.
                        if ((cellNodeEx.getBing().contains("RowSpan.Begin")) && (lastVaildRowIndex >= 0) &&
                                (lastVaildRowIndex <= rowIndex + cellNodeEx.getSource().getRowSpan()))
                        {
                            WordTableRowNode lastVaildRow = (WordTableRowNode)tableNode.getChilds().get(lastVaildRowIndex);
                            if (lastVaildRow != null) {
                                WordTableCellNodeEx lastVaildCellNodeEx = (WordTableCellNodeEx)lastVaildRow.getChilds().get(j);
                                if ((lastVaildCellNodeEx != null) && (lastVaildCellNodeEx.getBing().contains("RowSpan.Middle"))) {
                                    int offsetValue = 0;
                                    // The recorded count is added back because the span read here
                                    // has already been shortened by the Middle rows removed below
                                    // this Begin row.
                                    if ((hadRowsSpan.get(lastVaildCellNodeEx.getSource()) != null) && (hadRowsSpan.get(cellNodeEx.getSource()) != null)) {
                                        offsetValue = ((Integer)hadRowsSpan.get(cellNodeEx.getSource())).intValue();
                                    }
                                    int newRowSpan = rowIndex + cellNodeEx.getSource().getRowSpan() - lastVaildRowIndex + offsetValue;
                                    lastVaildCellNodeEx.getSource().setRowSpan(newRowSpan);

                                    // The kept cell takes over the Begin cell's tag while it still
                                    // spans rows or columns. Otherwise only the RowSpan.Begin
                                    // marker is stripped, which can leave an empty tag that
                                    // validWordTableNode keeps as a plain cell.
                                    if (lastVaildCellNodeEx.getSource().getRowSpan() > 1) {
                                        lastVaildCellNodeEx.setBing(cellNodeEx.getBing());
                                    } else if (cellNodeEx.getSource().getColumnSpan() > 1) {
                                        lastVaildCellNodeEx.setBing(cellNodeEx.getBing());
                                    } else {
                                        lastVaildCellNodeEx.setBing(cellNodeEx.getBing().replace("RowSpan.Begin", ""));
                                    }
                                    // A row whose height was moved up by resetCellMerged has
                                    // height 0; when it becomes a merge's first row, it takes the
                                    // removed row's height instead.
                                    if (lastVaildRow.getHeight() == 0.0D) {
                                        lastVaildRow.setHeight(rowNode.getHeight());
                                    }
                                    j += cellNodeEx.getSource().getColumnSpan() - 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Rows were collected bottom-up, so they are reversed here to restore top-down order.
        List<WordNode> newRowNodes = new ArrayList(tableNode.getChilds().size());
        for (int rowIndex = rowsNodes.size() - 1; rowIndex >= 0; rowIndex--) {
            newRowNodes.add(rowsNodes.get(rowIndex));
        }
        tableNode.setChilds(newRowNodes);
    }

    /**
     * Removes the listed columns right to left, so removing a cell never shifts a column still to
     * be visited. lastVaildColIndex is the nearest kept column to the right. Each
     * ColumnSpan.Middle cell in a removed column shortens its source's column span by one (not
     * below 1). hadReduceMap is fresh for each column, so a source covering several rows is
     * shortened only once per removed column. Example: for a region over columns 2-4 with column 2
     * removed, column 3 is kept and 3 <= 2 + 3, so the cell at column 3 becomes the beginning with
     * span 2 + 3 - 3 = 2.
     */
    private void removeHiddenColumn(WordTableNode tableNode, List<Integer> needDeleteColumnList)
    {
        if (tableNode.getChilds().size() == 0) {
            return;
        }
        int columMax = ((WordNode)tableNode.getChilds().get(0)).getChilds().size();
        if (columMax == 0) {
            return;
        }
        int lastVaildColIndex = -1;
        for (int cellIndex = columMax - 1; cellIndex >= 0; cellIndex--)
        {
            boolean hidden = needDeleteColumnList.contains(Integer.valueOf(cellIndex));
            if (hidden)
            {
                Map<WordTableCellNode, Integer> hadReduceMap = new HashMap(columMax);
                for (int rowIndex = tableNode.getChilds().size() - 1; rowIndex >= 0; rowIndex--) {
                    WordTableRowNode rowNode = (WordTableRowNode)tableNode.getChilds().get(rowIndex);
                    WordTableCellNodeEx cellNodeEx = (WordTableCellNodeEx)rowNode.getChilds().get(cellIndex);
                    if (cellNodeEx != null) {
                        if (cellNodeEx.getBing().contains("ColumnSpan.Middle")) {
                            if (!hadReduceMap.containsKey(cellNodeEx.getSource()))
                            {
                                int columnSpan = cellNodeEx.getSource().getColumnSpan() - 1;
                                cellNodeEx.getSource().setColumnSpan(columnSpan > 1 ? columnSpan : 1);
                                hadReduceMap.put(cellNodeEx.getSource(), Integer.valueOf(cellNodeEx.getSource().getColumnSpan()));
                            }
                        }
                        // A Begin cell hands its role to the nearest kept column only when its
                        // region reaches that column.
                        if ((cellNodeEx.getBing().contains("ColumnSpan.Begin")) && (lastVaildColIndex >= 0) &&
                                (lastVaildColIndex <= cellIndex + cellNodeEx.getSource().getColumnSpan()))
                        {
                            WordTableCellNodeEx lastVaildCellNodeEx = (WordTableCellNodeEx)rowNode.getChilds().get(lastVaildColIndex);
                            if (lastVaildCellNodeEx == null) {
                                continue;
                            }
                            if (lastVaildCellNodeEx.getBing().contains("ColumnSpan.Middle")) {
                                lastVaildCellNodeEx.getSource().setColumnSpan(cellIndex + cellNodeEx.getSource().getColumnSpan() - lastVaildColIndex);
                                // While the new beginning still spans columns, it takes the Begin
                                // cell's tag; otherwise it takes that tag with any
                                // ColumnSpan.Middle markers removed.
                                if (lastVaildCellNodeEx.getSource().getColumnSpan() > 1) {
                                    lastVaildCellNodeEx.setBing(cellNodeEx.getBing());
                                } else {
                                    lastVaildCellNodeEx.setBing(cellNodeEx.getBing().replace("ColumnSpan.Middle;", "").replace("ColumnSpan.Middle", ""));
                                }
                            }
                        }
                        rowNode.getChilds().remove(cellNodeEx);
                    }
                }
            } else {
                lastVaildColIndex = cellIndex;
            }
        }
    }

    /**
     * Unwraps each row. It keeps the source node of wrappers tagged "" or carrying a RowSpan.Begin
     * or ColumnSpan.Begin marker, and drops nulls and pure Middle cells, which are the cells a
     * merge covers. Afterwards rows hold WordTableCellNode objects rather than wrappers, so later
     * steps must not cast them back to wrappers.
     */
    private void validWordTableNode(WordTableNode tableNode)
    {
        List<WordNode> rowsNodes = new ArrayList(tableNode.getChilds().size());
        for (int i = 0; i < tableNode.getChilds().size(); i++) {
            WordTableRowNode rowNode = (WordTableRowNode)tableNode.getChilds().get(i);
            List<WordNode> cellNodes = new ArrayList(rowNode.getChilds().size());
            for (int j = 0; j < rowNode.getChilds().size(); j++) {
                WordTableCellNodeEx cellNode = (WordTableCellNodeEx)rowNode.getChilds().get(j);
                if ((cellNode != null) &&
                        (("".equals(cellNode.getBing())) || (cellNode.getBing().contains("RowSpan.Begin")) || (cellNode.getBing().contains("ColumnSpan.Begin"))))
                {
                    cellNodes.add(cellNode.getSource());
                }
            }
            rowNode.setChilds(cellNodes);
            rowsNodes.add(rowNode);
        }
        tableNode.setChilds(rowsNodes);
    }

    /**
     * Builds one cell's node and its tag. Returns null for a cell inside a merged region other
     * than its top-left. For a top-left cell, spans come from the region, and the tag lists
     * "RowSpan.Begin" and/or "ColumnSpan.Begin" joined by ";". For example, a region over rows 0-2
     * and columns 0-1 gives row span 3, column span 2 and tag "RowSpan.Begin;ColumnSpan.Begin".
     * Unmerged cells keep tag "".
     */
    private WordTableCellNodeEx createWordTableCellNode(XSSFCell cell)
    {
        String bing = "";

        WordTableCellNode cellNode = new WordTableCellNode();
        WordParagraphNode paragraphNode = new WordParagraphNode();
        cellNode.getChilds().add(paragraphNode);
        if (cell != null) {
            XSSFCellStyle cellStyle = cell.getCellStyle();
            // The fill color becomes the cell's highlight color only when it converts to a
            // non-empty string.
            String hightlightColor = ExcelConvertHelper.convertColor(cellStyle.getFillBackgroundXSSFColor());
            if (StringUtils.isNotEmpty(hightlightColor)) {
                cellNode.setHightlightColor(ColorStyleHelper.getHexadecimalColor(hightlightColor));
            }
            kd.epm.far.common.common.Tuple<Integer, CellRangeAddress, Integer> cellMerged = getCellMerged(cell.getRowIndex(), cell.getColumnIndex());
            if (cellMerged.p1.intValue() == 0) {
                return null;
            }
            // Spans are set only for a region's top-left; an unmerged cell keeps the node's own
            // default spans.
            if (cellMerged.p1.intValue() == 1)
            {
                int rowSpan = ((CellRangeAddress)cellMerged.p2).getLastRow() - ((CellRangeAddress)cellMerged.p2).getFirstRow() + 1;
                if (rowSpan > 0) {
                    cellNode.setRowSpan(rowSpan);
                    if (rowSpan > 1) {
                        bing = bing + (!Objects.equals(bing, "") ? ";" : "") + "RowSpan.Begin";
                    }
                }
                int columnSpan = ((CellRangeAddress)cellMerged.p2).getLastColumn() - ((CellRangeAddress)cellMerged.p2).getFirstColumn() + 1;
                if (columnSpan > 0) {
                    cellNode.setColumnSpan(columnSpan);
                    if (columnSpan > 1) {
                        bing = bing + (!Objects.equals(bing, "") ? ";" : "") + "ColumnSpan.Begin";
                    }
                }
            }
            cellNode.setBorders(ExcelBorderHelper.getCellBorderEx(xssSheet, cell));
            // Alignment depends on the cell type as well as the style, because general alignment
            // maps to right only for numeric cells.
            ParagraphAlignment paragraphAlignment = getAlignment(cell.getCellType(), cellStyle.getAlignment());
            paragraphNode.setAlignment(paragraphAlignment);
            paragraphNode.setLeftChars(cellStyle.getIndention());
        }
        else
        {
            // A missing cell gets no fill, alignment or indent, and all four borders are set to
            // none; it still receives an empty text node below.
            WordTableCellBorders headCellBorders = new WordTableCellBorders();
            headCellBorders.getLeft().setType(WordConstants.WordBorderType.None.getType());
            headCellBorders.getRight().setType(WordConstants.WordBorderType.None.getType());
            headCellBorders.getTop().setType(WordConstants.WordBorderType.None.getType());
            headCellBorders.getBottom().setType(WordConstants.WordBorderType.None.getType());
            cellNode.setBorders(headCellBorders);
        }
        WordTextNode textNode = createWordTextNode(cell, paragraphNode);
        if (textNode != null) {
            paragraphNode.getChilds().add(textNode);
        }
        // Also called for missing cells, where it returns early because their text node has no
        // content.
        splitWordTextNode(cellNode, paragraphNode, textNode);
        return new WordTableCellNodeEx(cellNode, bing);
    }

    /**
     * Turns a multi-line cell into several paragraphs. Content is split on "\n", each part is
     * trimmed and blank parts are dropped; nothing changes unless at least two parts remain. The
     * first part stays in the original text node. Each further part goes into a copied paragraph
     * holding a copied text node, so style and alignment carry over. For example, "Sales\n \n
     * Total " becomes the paragraphs "Sales" and "Total".
     */
    private void splitWordTextNode(WordTableCellNode cellNode, WordParagraphNode paragraphNode, WordTextNode textNode)
    {
        if ((cellNode == null) || (paragraphNode == null) || (textNode == null)) {
            return;
        }
        String soucreContent = textNode.getContent();
        if (StringUtils.isEmpty(soucreContent)) {
            return;
        }
        String[] strSplits = soucreContent.split("\n");
        if (strSplits.length <= 1) {
            return;
        }
        List<String> contents = new ArrayList(strSplits.length);
        for (String content : strSplits) {
            if (!StringUtils.isEmpty(content)) {
                content = content.trim();
                if (!StringUtils.isEmpty(content)) {
                    contents.add(content);
                }
            }
        }
        if (contents.size() <= 1) {
            return;
        }
        textNode.setContent((String)contents.get(0));
        for (int i = 1; i < contents.size(); i++)
        {
            WordParagraphNode newParagraphNode = (WordParagraphNode)WordNodeJsonHelper.copy(paragraphNode);

            WordTextNode newTextNode = (WordTextNode)WordNodeJsonHelper.copy(textNode);
            newTextNode.setContent((String)contents.get(i));

            // The copied paragraph still holds a copy of the original text node, so it is cleared
            // before the new one is added.
            newParagraphNode.getChilds().clear();
            newParagraphNode.getChilds().add(newTextNode);
            cellNode.getChilds().add(newParagraphNode);
        }
    }

    /**
     * Always returns a text node; for a missing cell it has no font settings and no content. Font
     * size is the font height, stored in twentieths of a point, divided by 20, so 220 gives 11pt.
     * Only underline code 1 (single underline) maps to underlined text.
     */
    private WordTextNode createWordTextNode(XSSFCell cell, WordParagraphNode paragraphNode)
    {
        WordTextNode textNode = new WordTextNode();
        if (cell != null) {
            XSSFCellStyle cellStyle = cell.getCellStyle();

            if (StringUtils.isNotEmpty(cellStyle.getFont().getFontName())) {
                textNode.setFontFamily(cellStyle.getFont().getFontName());
            }
            if (cellStyle.getFont().getFontHeightInPoints() > 0) {
                textNode.setFontSize(cellStyle.getFont().getFontHeight() / 20.0D);
            }
            String fontColor = ExcelConvertHelper.convertColor(cellStyle.getFont().getXSSFColor());
            if (StringUtils.isNotEmpty(fontColor)) {
                textNode.setFontColor(ColorStyleHelper.getHexadecimalColor(fontColor));
            }
            textNode.setBold(Boolean.valueOf(cellStyle.getFont().getBold()));
            textNode.setItalic(Boolean.valueOf(cellStyle.getFont().getItalic()));
            textNode.setStrikeThrough(Boolean.valueOf(cellStyle.getFont().getStrikeout()));
            textNode.setUnderline(Boolean.valueOf(cellStyle.getFont().getUnderline() == 1));

            setCellValue(cell, textNode, paragraphNode);
        }
        return textNode;
    }

    /**
     * Only string, numeric and formula cells produce content; booleans, blanks and errors leave
     * the text node empty. Numeric values go through the data formatter, which may also recolor
     * the text and right-align the paragraph. Any exception is logged and swallowed, so one bad
     * cell leaves its text unset without stopping the conversion.
     */
    private void setCellValue(XSSFCell cell, WordTextNode textNode, WordParagraphNode paragraphNode)
    {
        try {
            String content = null;
            switch (cell.getCellType()) {
                case STRING:
                    content = cell.getStringCellValue();
                    break;
                case NUMERIC:
                    // The raw stored value is passed as the fallback text, used when there is no
                    // style or formatting fails.
                    ExcelCellData cellData = getCellContentString(cell.getCellStyle(), cell.getNumericCellValue(), cell.getRawValue());
                    content = cellData.getDataString();

                    retsetCellFontColor(cell.getCellStyle(), textNode, cellData, paragraphNode);
                    break;
                case FORMULA:
                    content = "";
                    // Starts from "", so a formula with another result type still yields no text.
                    content = setCellValueByFormula(textNode, cell, content, paragraphNode);
            }
            if (StringUtils.isNotEmpty(content)) {
                textNode.setContent(content);
            }
        } catch (Exception ex) {
            logger.error("dm wordconvert reportsection setCellValue eroor", ex);
        }
    }

    /**
     * Evaluates the formula with an evaluator created for this call, then uses a string or numeric
     * result, formatting numbers as for numeric cells but with "" as the fallback. A null result
     * or another result type returns the incoming content, and errors are logged and swallowed.
     */
    private String setCellValueByFormula(WordTextNode textNode, XSSFCell cell, String content, WordParagraphNode paragraphNode) {
        try {
            FormulaEvaluator evaluator = xssSheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
            CellValue cellVal = evaluator.evaluate(cell);
            if (cellVal == null) {
                return content;
            }
            switch (cellVal.getCellType()) {
                case STRING:
                    content = cellVal.getStringValue();
                    break;
                case NUMERIC:
                    ExcelCellData cellData = getCellContentString(cell.getCellStyle(), cellVal.getNumberValue(), "");
                    content = cellData.getDataString();

                    retsetCellFontColor(cell.getCellStyle(), textNode, cellData, paragraphNode);
                    break;
            }
        } catch (Exception ex) {
            logger.error("dm wordconvert reportsection setCellValueByFormula eroor", ex);
        }
        return content;
    }

    /**
     * Shows a value in red when the formatter reports type 1, at least one color, and a value
     * below zero; this overrides the font color from the style. Separately, any format string
     * containing the account number format forces right alignment, even if the sheet aligns the
     * cell otherwise.
     */
    private void retsetCellFontColor(XSSFCellStyle cellStyle, WordTextNode textNode, ExcelCellData cellData, WordParagraphNode paragraphNode)
    {
        if ((cellData != null) && (cellData.getType() == 1) && (cellData.getColorList().size() > 0) &&
                (cellData.getData().compareTo(BigDecimal.ZERO) < 0)) {
            textNode.setFontColor("#ff0000");
        }
        if ((cellStyle != null) && (StringUtils.isNotEmpty(cellStyle.getDataFormatString())) &&
                (cellStyle.getDataFormatString().contains(this.accountNumberFormatStr))) {
            paragraphNode.setAlignment(ParagraphAlignment.RIGHT);
        }
    }

    /**
     * Starts from a default result holding the value, the fallback text and type 0. That default
     * is returned when the style is null or formatting throws; otherwise the formatter's result
     * for the style's format index and format string is used.
     */
    private ExcelCellData getCellContentString(XSSFCellStyle cellStyle, double realValue, String defaultContent)
    {
        ExcelCellData cellData = new ExcelCellData(BigDecimal.valueOf(realValue), defaultContent, 0);
        try {
            if (cellStyle == null) {
                return cellData;
            }
            ExcelDataFormatter dataFormatter = new ExcelDataFormatter();

            cellData = dataFormatter.format(BigDecimal.valueOf(realValue), cellStyle.getDataFormat(), cellStyle.getDataFormatString());
        }
        catch (Exception ex) {
            logger.error("dm wordconvert reportsection getCellContentString eroor", ex);
        }
        return cellData;
    }

    /**
     * Classifies a position against the sheet's merged regions, taking the first match in list
     * order. p1 is 1 with the region when the position is the region's top-left, 0 with the region
     * when it lies elsewhere inside, and -1 with no region when it is in none. The third item is 1
     * in every case and is not read in this class.
     */
    private kd.epm.far.common.common.Tuple<Integer, CellRangeAddress, Integer> getCellMerged(int row, int column)
    {
        for (CellRangeAddress address : xssSheet.getMergedRegions()) {
            if ((row == address.getFirstRow()) && (column == address.getFirstColumn())) {
                return new kd.epm.far.common.common.Tuple(Integer.valueOf(1), address, Integer.valueOf(1));
            }
            boolean result = address.isInRange(row, column);
            if (result) {
                return new kd.epm.far.common.common.Tuple(Integer.valueOf(0), address, Integer.valueOf(1));
            }
        }
        return new kd.epm.far.common.common.Tuple(Integer.valueOf(-1), null, Integer.valueOf(1));
    }

    /**
     * Maps center and center-across-selection to center, justify and fill to both, distributed to
     * distribute, and right to right. General alignment becomes right only for numeric cells, so a
     * formula cell with general alignment stays left even when it yields a number. Every other
     * case, including explicit left, is left.
     */
    private ParagraphAlignment getAlignment(CellType cellType, HorizontalAlignment horizontalAlignment)
    {
        ParagraphAlignment alignment = ParagraphAlignment.LEFT;
        switch (horizontalAlignment) {
            case CENTER:
            case CENTER_SELECTION:
                alignment = ParagraphAlignment.CENTER;
                break;
            case RIGHT:
                alignment = ParagraphAlignment.RIGHT;
                break;
            case JUSTIFY:
            case FILL:
                alignment = ParagraphAlignment.BOTH;
                break;
            case DISTRIBUTED:
                alignment = ParagraphAlignment.DISTRIBUTE;
                break;
            case GENERAL:
                if (cellType.equals(CellType.NUMERIC)) {
                    alignment = ParagraphAlignment.RIGHT;
                }
                break;
        }
        return alignment;
    }

    /**
     * Reads the workbook and returns its first sheet; any other sheets are ignored. The input
     * stream is closed in every path, and a close failure is attached as suppressed to a read
     * failure. An Exception while reading is logged and turned into a null return instead of being
     * thrown.
     */
    private XSSFSheet getXssSheet(byte[] exceldata)
    {
        if (exceldata == null) {
            return null;
        }
        try {
            InputStream in = new ByteArrayInputStream(exceldata);
            Throwable primaryException = null;
            try {
                XSSFWorkbook workbook = new XSSFWorkbook(in);
                return workbook.getSheetAt(0);
            } catch (Throwable readException) {
                primaryException = readException;
                throw readException;
            } finally {
                if (in != null) {
                    if (primaryException != null) {
                        try {
                            in.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        in.close();
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("dm reportsection read word eroor", ex);
            return null;
        }
    }
}
