/*
 * Converts a table node with merged cells into a full grid and back. expand lays every source cell
 * onto a grid of columnMax columns, with one RowCalEntity per grid row, and writes a
 * WordTableCellNodeEx into each slot that a merge covers. It then fills empty slots with
 * borderless blank cells and sets column widths through calWidth. Each wrapper carries a tag in
 * bing that says whether the slot holds the start of a cell or a slot covered by a row or column
 * span. shrink reads those tags to keep only start slots, so it expects rows in the form expand
 * produces.
 */
package kd.epm.far.business.fidm.word.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellBorders;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNodeEx;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.w3c.dom.Node;

public class WordNodeHelper {
    /**
     * Tags stored in bing. A slot can hold two tags joined by JoinString, e.g.
     * "RowSpan.Begin;ColumnSpan.Begin" for a cell merged both ways. Begin tags mark a source
     * cell's own slot and are kept by shrink; Middle tags mark covered slots, which shrink and
     * calWidth skip.
     */
    public final static String RowSpanBegin = "RowSpan.Begin";
    public final static String ColumnSpanBegin = "ColumnSpan.Begin";//开始的不参与合并 不计算
    public final static String ColumnSpanMiddle = "ColumnSpan.Middle";//参与合并的需要计算
    public final static String RowSpanMiddle = "RowSpan.Middle";//参与合并的需要计算
    public final static String JoinString = ";";

    /**
     * One grid row under construction. cells has columnMax slots, where null means free. rowNode
     * is the source row, or a zero-size row for grid rows reached only through a row span.
     */
    private static class RowCalEntity {
        public WordTableCellNodeEx[] cells;
        public WordTableRowNode rowNode;
    }
    /**
     * 展开合并，合并的单元格成了普通的单元格
     *
     * @param tableNode
     */
    public static void expand(WordTableNode tableNode) {
        try
        {
            // columnMax fixes the slot count of every grid row; rowMax only sizes the map.
            Tuple<Integer, Integer> max = getMax(tableNode);
            int columnMax = max.item1;
            int rowMax = max.item2;

            //创建前原始虚拟的行
            Map<Integer, RowCalEntity> rowMap = new LinkedHashMap<Integer, RowCalEntity>(rowMax);

            //真实的行号始终只++，不回滚
            int realRowIndex = 0;
            for (int rowIndex = 0; rowIndex < tableNode.getChilds().size(); rowIndex++) {
                WordTableRowNode rowNode = (WordTableRowNode) tableNode.getChilds().get(rowIndex);

                //找出当前行虚拟行数据
                RowCalEntity rowCalEntity = getRow(rowMap, rowNode, realRowIndex, columnMax);
                // realRowIndex is the grid row this source row lands in. A row created earlier by
                // a row span is reused and takes this source row as its rowNode. An empty source
                // row does not advance realRowIndex, so the next source row takes over the same
                // grid row.
                rowCalEntity.rowNode = rowNode;

                //空行不参与计算
                if (rowNode.getChilds().size() != 0) {
                    //从开头开始对齐，real列号始终只++，不回滚
                    int realColumnIndex = 0;

                    for (int cellIndex = 0; cellIndex < rowNode.getChilds().size(); cellIndex++) {
                        // bing records the cell's own merges, e.g. rowSpan 2 and columnSpan 3 give
                        // "RowSpan.Begin;ColumnSpan.Begin", while a cell with no merge gets "".
                        String bing = "";
                        if (rowNode.getChilds().get(cellIndex) instanceof WordTableCellNode) {
                            WordTableCellNode cellNode = (WordTableCellNode) rowNode.getChilds().get(cellIndex);
                            //原始设置写入 bing属性
                            if (cellNode.getRowSpan() > 1) {
                                bing = RowSpanBegin;
                            }
                            if (cellNode.getColumnSpan() > 1) {
                                bing += (StringUtils.isNotEmpty(bing) ? JoinString : "") + ColumnSpanBegin;
                            }

                            //获取真实的单元格位置，不在合并单元格里面
                            realColumnIndex = getIndexNullItem(rowCalEntity.cells, realColumnIndex);
                            // The cell goes to the first free slot at or after realColumnIndex,
                            // skipping slots filled by spans from rows above. A start past the
                            // last column ends the row and drops its remaining cells. -1 means no
                            // slot is free from there on, so this cell is not placed and the next
                            // cell searches again from column 0.
                            if (realColumnIndex != -1) {
                                if (realColumnIndex < columnMax) {
                                    rowCalEntity.cells[realColumnIndex] = new WordTableCellNodeEx(cellNode, bing);
                                    //主要用于row合并的时候，记住上一次的单元格位置
                                    int realColumnIndexForNextRow = realColumnIndex;
                                    //存在列合并
                                    if (cellNode.getColumnSpan() > 1) {
                                        // The column span fills the next columnSpan-1 slots and
                                        // realColumnIndex jumps over them, e.g. span 3 at slot 0
                                        // fills slots 1 and 2, and the next cell starts searching
                                        // at 3.
                                        createColumnSpan(rowCalEntity.cells, cellNode, columnMax, realColumnIndex + 1, ColumnSpanMiddle);

                                        //列号++，只++
                                        realColumnIndex += cellNode.getColumnSpan() - 1;
                                    }

                                    //存在行合并，行合并需要在列合并之后 查找
                                    if (cellNode.getRowSpan() > 1) {
                                        //因为开始已经记录，所以从1开始
                                        for (int i = 1; i < cellNode.getRowSpan(); i++) {
                                            //下一行位置
                                            int curRowIndex = realRowIndex + i;
                                            // Each grid row below that the row span covers is
                                            // fetched or created ahead of time. It gets this cell
                                            // at the same starting column, tagged RowSpan.Middle,
                                            // and "RowSpan.Middle;ColumnSpan.Middle" across the
                                            // column span.
                                            RowCalEntity nextRowEntity = getRow(rowMap, null, curRowIndex, columnMax);
                                            //设置合并后续行的位置
                                            nextRowEntity.cells[realColumnIndexForNextRow] = new WordTableCellNodeEx(cellNode, RowSpanMiddle);
                                            if (cellNode.getColumnSpan() > 1) {
                                                createColumnSpan(nextRowEntity.cells, cellNode, columnMax, realColumnIndexForNextRow + 1, RowSpanMiddle + JoinString + ColumnSpanMiddle);
                                            }
                                        }
                                    }

                                    realColumnIndex++;
                                } else {
                                    break;
                                }
                            } else {
                                realColumnIndex = 0;
                            }
                        }
                    }
                    // After a row ends, grid rows already filled from column 0 by row spans are
                    // skipped, so the next source row lands in the first grid row that has a free
                    // slot.
                    realRowIndex++;//单元格完结一行了 行号才++
                    // 跳过已被行合并占满的行
                    realRowIndex = nextRowAutoFill(rowMap, realRowIndex, 0);
                }
            }

            // Example: rows [A(rowSpan 2), B] and [C] give grid row 0 = A, B and grid row 1 = A
            // tagged RowSpan.Middle, then C, because C takes the first free slot, column 1.
            tableNode.setChilds(converToRowList(rowMap));

            //计算宽度
            calWidth(tableNode);
        }catch (Exception ex){
            throw  ex;
        }
    }

    /**
     * 将合并后的行落地
     *
     * @param tableNode
     */
    public static void shrink(WordTableNode tableNode) {
        // Reverses expand. Each row keeps, in column order, the source of every slot tagged "" or
        // carrying a Begin tag, so in the example above row 1 shrinks back to just C. Blank
        // fillers from expand are tagged "" and remain as cells.
        List<WordNode> rowsNodes = new ArrayList<WordNode>(tableNode.getChilds().size());
        for (int i = 0; i < tableNode.getChilds().size(); i++) {
            WordTableRowNode rowNode = (WordTableRowNode) tableNode.getChilds().get(i);
            List<WordNode> cellNodes = new ArrayList<WordNode>(rowNode.getChilds().size());

            for (int j = 0; j < rowNode.getChilds().size(); j++) {
                // Every child must be a WordTableCellNodeEx, as expand leaves them.
                WordTableCellNodeEx cellNode = (WordTableCellNodeEx) rowNode.getChilds().get(j);
                if (cellNode != null &&
                        ("".equals(cellNode.getBing()) ||
                                cellNode.getBing().contains(RowSpanBegin) ||
                                cellNode.getBing().contains(ColumnSpanBegin))) {
                    cellNodes.add(cellNode.getSource());
                }
            }

            rowNode.setChilds(cellNodes);

            rowsNodes.add(rowNode);
        }
        tableNode.setChilds(rowsNodes);
    }

    private static List<WordNode> converToRowList(Map<Integer, RowCalEntity> rowMap) {
        List<WordNode> rowNodeList = new ArrayList<WordNode>(rowMap.size());
        // Rows are read by key 0, 1, 2 and so on, so output follows grid row index. Grid rows
        // created only by a row span are included with their zero-size row node.
        for (int i = 0; i < rowMap.size(); i++) {
            RowCalEntity rowCalEntity = rowMap.get(i);
            if (rowCalEntity != null) {
                rowCalEntity.rowNode.setChilds(convertToChild(rowCalEntity.cells));
                rowNodeList.add(rowCalEntity.rowNode);
            }
        }
        return rowNodeList;
    }

    private static int nextRowAutoFill(Map<Integer, RowCalEntity> rowMap, int realRowIndex, int realColumnIndex) {
        //下一行
        int nexRow = realRowIndex;
        while (rowMap.containsKey(nexRow)) {
            RowCalEntity nextCalEntity = rowMap.get(nexRow);
            nexRow++;
            if (nextCalEntity == null) {
                break;
            }
            //找不到单元格 新的临时单元格重起行号，向后一行排列
            int rowResult = getIndexNullItem(nextCalEntity.cells, realColumnIndex);
            if (rowResult == -1) {
                realRowIndex++;
            } else {
                break;
            }
        }
        return realRowIndex;
    }


    private static RowCalEntity getRow(Map<Integer, RowCalEntity> rowMap, WordTableRowNode rowNode, int realRowIndex, int columnMax) {
        // Returns the grid row at realRowIndex, creating and storing one with columnMax empty
        // slots when it is absent. When no source row is given, a row node with height and width 0
        // is made.
        RowCalEntity rowCalEntity = rowMap.get(realRowIndex);
        if (rowCalEntity == null) {
            if (rowNode == null) {
                rowNode = new WordTableRowNode();
                rowNode.setHeight(0.0);
                rowNode.setWidth(0.0);
            }
            rowCalEntity = new RowCalEntity();
            rowCalEntity.cells = new WordTableCellNodeEx[columnMax];
            rowCalEntity.rowNode = rowNode;
            rowMap.put(realRowIndex, rowCalEntity);

        }
        return rowCalEntity;
    }

    private static void createColumnSpan(WordTableCellNodeEx[] realRowNode, WordTableCellNode cellNode, int columnMax, int startColumnIndex, String bing) {
        // Stops at columnMax, so a span-3 cell at slot 1 of a 3-column grid marks only slot 2.
        if (cellNode.getColumnSpan() > 1) {
            //起始单元格已记录，所以从1开始
            int i = 1;
            for (; i < cellNode.getColumnSpan(); i++) {
                if (startColumnIndex < columnMax) {
                    realRowNode[startColumnIndex] = new WordTableCellNodeEx(cellNode, bing);
                    startColumnIndex++;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * 获取最大列，最大行
     */
    private static Tuple<Integer, Integer> getMax(WordTableNode tableNode) {
        //最大列
        int columnMax = 0;
        //最大行
        int rowMax = 0;
        // columnMax is the largest sum of column spans in one row. Each counted row adds its first
        // cell's row span to rowMax, and the rows that span covers are skipped, so their column
        // sums are not counted. E.g. rows [A(rowSpan 2), B], [C] give columnMax 2 and rowMax 2.
        if (tableNode.getChilds().size() > 0) {
            for (int i = 0; i < tableNode.getChilds().size(); i++) {
                int rowSpan = 1;//行合并数量
                int rowColumn = 0;
                WordTableRowNode rowNode = (WordTableRowNode) tableNode.getChilds().get(i);
                if (rowNode != null && rowNode.getChilds().size() > 0) {
                    for (WordNode cellItem : rowNode.getChilds()) {
                        WordTableCellNode cellNode = (WordTableCellNode)cellItem;
                        if (cellNode == null) {
                            continue;
                        }
                        rowColumn += cellNode.getColumnSpan();
                    }
                    if (rowColumn > columnMax) {
                        columnMax = rowColumn;
                    }
                    WordTableCellNode cellNode = (WordTableCellNode) rowNode.getChilds().get(0);
                    //存在行合并 按首个单元格的行合并数跳过
                    rowSpan += (cellNode.getRowSpan() - 1);
                    i += (cellNode.getRowSpan() - 1);
                }
                rowMax += rowSpan;
            }
        }
        return new Tuple<Integer, Integer>(columnMax, rowMax);
    }

    private static int getIndexNullItem(WordTableCellNodeEx[] wordTableCellNodeExes, int startColumnIndex) {
        // A start at or past the end comes back unchanged, which lets expand detect that it ran
        // off the row. Otherwise the first null slot from start is returned, or -1 when all are
        // filled.
        if (startColumnIndex >= wordTableCellNodeExes.length) {
            return startColumnIndex;
        }

        for (int i = startColumnIndex; i < wordTableCellNodeExes.length; i++) {
            if (wordTableCellNodeExes[i] == null) {
                return i;
            }
        }
        return -1;
    }

    private static List<WordNode> convertToChild(WordTableCellNodeEx[] wordTableCellNodeExes) {
        List<WordNode> childs = new ArrayList<WordNode>(wordTableCellNodeExes.length);
        for (int i = 0; i < wordTableCellNodeExes.length; i++) {
            // Null slots are filled in place, so the array and the returned list share the same
            // wrappers.
            if (wordTableCellNodeExes[i] == null) {
                wordTableCellNodeExes[i] = createDefaultCellNode();
            }
            childs.add(wordTableCellNodeExes[i]);
        }

        return childs;
    }

    /**
     * Blank filler: a borderless cell with one left-aligned paragraph holding empty text, tagged
     * "" so that shrink keeps it.
     */
    public static WordTableCellNodeEx createDefaultCellNode() {
        WordTableCellNode cellNode = new WordTableCellNode();
        //单元格边框
        WordTableCellBorders headCellBorders = new WordTableCellBorders();
        headCellBorders.getLeft().setType(WordConstants.WordBorderType.None.getType());
        headCellBorders.getRight().setType(WordConstants.WordBorderType.None.getType());
        headCellBorders.getTop().setType(WordConstants.WordBorderType.None.getType());
        headCellBorders.getBottom().setType(WordConstants.WordBorderType.None.getType());
        cellNode.setBorders(headCellBorders);

        //段落增加
        WordParagraphNode paragraphNode = new WordParagraphNode();
        paragraphNode.setAlignment(ParagraphAlignment.LEFT);
        cellNode.getChilds().add(paragraphNode);

        //单元格
        WordTextNode textNode = new WordTextNode();
        textNode.setContent("");
        paragraphNode.getChilds().add(textNode);

        return new WordTableCellNodeEx(cellNode, "");
    }

    /**
     * 计算列宽
     *
     * @param tableNode
     */
    public static void calWidth(WordTableNode tableNode) {
        // The first pass maps grid column index to width, taken from cells whose source spans one
        // column. A later row overwrites known columns, and a row stops contributing once the map
        // holds as many columns as the row has cells.
        Map<Integer, Double> cellWidthMap = new HashMap<Integer, Double>(2);
        for (WordNode rowNodeItem : tableNode.getChilds()) {
            WordTableRowNode rowNode = (WordTableRowNode)rowNodeItem;
            if(rowNode ==null){
                continue;
            }
            int cellIndex = 0;
            for (WordNode cellNodeItem : rowNode.getChilds()) {
                if(!(cellNodeItem instanceof WordTableCellNodeEx)){
                    continue;
                }
                WordTableCellNodeEx cellNode =(WordTableCellNodeEx)cellNodeItem;
                if (cellNode == null) {
                    continue;
                }
                if(cellWidthMap.size() ==rowNode.getChilds().size() ){
                    break;
                }
                // Slots holding a wider merged cell add no width but still advance cellIndex,
                // which keeps indexes aligned with grid columns.
                if (cellNode.getSource().getColumnSpan() == 1) {
                    cellWidthMap.put(cellIndex, cellNode.getSource().getWidth());
                }
                cellIndex++;
            }
        }

        // Each slot not tagged Middle gets the summed widths of the columns its source spans, e.g.
        // widths 100 and 50 give a two-column cell 150. If any spanned column has no width, the
        // cell keeps its old width.
        for (WordNode rowNodeItem : tableNode.getChilds()) {
            WordTableRowNode rowNode = (WordTableRowNode)rowNodeItem;
            if(rowNode ==null){
                continue;
            }
            int cellIndex = 0;
            for (WordNode cellNodeItem : rowNode.getChilds()) {
                WordTableCellNodeEx cellNode =(WordTableCellNodeEx)cellNodeItem;
                if (cellNode == null) {
                    continue;
                }
                //跳过合并中间的单元格
                if (!cellNode.getBing().contains("Middle")) {
                    double width = 0d;
                    boolean isCalSuccess = true;
                    for (int i = 0; i < cellNode.getSource().getColumnSpan(); i++) {
                        if (!cellWidthMap.containsKey(cellIndex+i)) {
                            isCalSuccess = false;
                            break;
                        }
                        width += cellWidthMap.get(cellIndex+i);
                    }
                    if (isCalSuccess) {
                        cellNode.getSource().setWidth(width);
                    }
                }
                cellIndex++;
            }
        }
    }

    public static String getNodeValue(Node node, String nodeName) {
        // Returns the value of the first attribute whose name matches nodeName, ignoring case, or
        // "" when none matches.
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            if (node.getAttributes().item(i).getNodeName().equalsIgnoreCase(nodeName)) {
                return node.getAttributes().item(i).getNodeValue();
            }
        }
        return "";
    }
}
