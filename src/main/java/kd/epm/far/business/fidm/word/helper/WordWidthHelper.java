/*
 * Adjusts the widths of a WordTableNode's rows and cells, working only on the node tree with no
 * POI calls. resetTableCellZeroWidth fills cells that have no width from the table's width.
 * calcWordTableMaxRowWidth sums cell widths per row and returns the largest sum. resetTableWidth
 * uses that maximum either to turn every width into a fraction or to scale widths by a factor and
 * then refit the table width. Cells with zero width count as 0 in the maximum, so a caller that
 * wants them counted must fill them before resetTableWidth.
 */
package kd.epm.far.business.fidm.word.helper;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;

public class WordWidthHelper {

    /**
     * 宽度为0的单元格均分表格剩余宽度
     * @param tableNode
     */
    public static void resetTableCellZeroWidth(WordTableNode tableNode) {
        // With a table width of zero or less there is nothing to share out, so the method returns
        // without changes.
        double tableWidth = tableNode.getWidth();
        if (tableWidth <= 0) {
            return;
        }
        if (tableNode.getChilds().size() == 0) {
            return;
        }
        for (WordNode node : tableNode.getChilds()) {
            WordTableRowNode rowNode = (WordTableRowNode)node;
            if (rowNode == null) {
                continue;
            }
            // Rows are handled independently. Each row's positive widths are summed, and the
            // remainder is split evenly among its cells with width zero or less. For example,
            // table width 100 with cells 30, 0, 0 gives the two empty cells 35 each.
            List<WordTableCellNode> zeroList = new ArrayList<>(rowNode.getChilds().size());
            double rowWith  = 0;
            for (WordNode cell : rowNode.getChilds()) {
                WordTableCellNode cellNode = (WordTableCellNode)cell;
                if (cellNode == null) {
                    continue;
                }
                if (cellNode.getWidth() <= 0) {
                    zeroList.add(cellNode);
                } else {
                    rowWith += cellNode.getWidth();
                }
            }
            // If a row already fills or exceeds the table width, its zero-width cells are left
            // unchanged.
            if (zeroList.size() > 0 && tableWidth - rowWith > 0) {
                double realCellWidth = (tableWidth - rowWith) / zeroList.size();
                for (WordTableCellNode cellNode : zeroList) {
                    cellNode.setWidth(realCellWidth);
                }
            }
        }
    }

    /**
     * 计算表格的最大行宽
     * @param tableNode
     * @return
     */
    public static double calcWordTableMaxRowWidth(WordTableNode tableNode) {
        double maxRowWidth = 0;

        // Only cell widths are summed, not the row's own width field. A table with no rows gives
        // 0.
        for (WordNode row : tableNode.getChilds()) {
            double rowWidth = 0;
            for (WordNode cell : row.getChilds()) {
                rowWidth += ((WordTableCellNode) cell).getWidth();
            }
            if (rowWidth > maxRowWidth) {
                maxRowWidth = rowWidth;
            }
        }
        return maxRowWidth;
    }

    /**
     * 根据系数重置表格的宽度
     * @param tableNode
     * @param widthType
     * @param widthRate
     */
    public static void resetTableWidth(WordTableNode tableNode,
                                       WordConstants.WordWidthType widthType,
                                       double widthRate) {
        // widthRate is not read on this path.
        if (widthType == WordConstants.WordWidthType.Percentage) {
            double rowMaxWidth = calcWordTableMaxRowWidth(tableNode);
            // Every row and cell width is divided by the widest row's sum, so that row's cells add
            // up to 1.0. For example, cells 200 and 300 become 0.4 and 0.6, and a narrower row of
            // 250 sums to 0.5. With a maximum of 0, nothing changes.
            if (rowMaxWidth > 0) {
                for (WordNode rowItem : tableNode.getChilds()) {
                    WordTableRowNode row = (WordTableRowNode)rowItem;
                    //宽度的百分比化数据
                    row.setWidth(row.getWidth() / rowMaxWidth);
                    //高度的百分比化数据
                    row.setHeight(row.getHeight() / rowMaxWidth);
                    row.setWidthType(WordConstants.WordWidthType.Percentage.getType());
                    for (WordNode cellItem : row.getChilds()) {
                        WordTableCellNode cell = (WordTableCellNode) cellItem;
                        cell.setWidth(cell.getWidth() / rowMaxWidth);
                        cell.setWidthType(WordConstants.WordWidthType.Percentage.getType());
                    }
                }
                //表格宽度设为99%
                tableNode.setWidth(0.99);
                tableNode.setWidthType(WordConstants.WordWidthType.Percentage.getType());
            }
        } else {
            //非百分比时用当前宽度乘以系数作为新的宽度值
            if (widthRate <= 0) {
                return;
            }
            // Rows and cells are scaled first, and the table width is then taken from the widest
            // scaled row. For example, rate 0.5 on a widest row of 600 sets the table width to
            // 300.
            for (WordNode rowItem : tableNode.getChilds()) {
                WordTableRowNode row = (WordTableRowNode)rowItem;
                //宽度按系数缩放
                row.setWidth(row.getWidth() * widthRate);
                //高度按系数缩放
                row.setHeight(row.getHeight() * widthRate);
                row.setWidthType(WordConstants.WordWidthType.Absolute.getType());
                for (WordNode cellItem : row.getChilds()) {
                    WordTableCellNode cell = (WordTableCellNode) cellItem;
                    cell.setWidth(cell.getWidth() * widthRate);
                    cell.setWidthType(WordConstants.WordWidthType.Absolute.getType());
                }
            }
            double rowMaxWidth = calcWordTableMaxRowWidth(tableNode);
            if (rowMaxWidth > 0) {
                tableNode.setWidth(rowMaxWidth);
                tableNode.setWidthType(WordConstants.WordWidthType.Absolute.getType());
            }
        }
    }
}
