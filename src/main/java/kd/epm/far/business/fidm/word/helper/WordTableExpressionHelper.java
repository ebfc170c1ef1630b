/*
 * Fills in incomplete data-source expressions in Word table cells from the complete expression
 * that heads their block, then passes the per-cell results to a caller-supplied refresh. reset
 * lays the table out and then builds a map of one CellDataFill per cell, keyed "row-cell".
 * getCellDataFillMap walks each row left to right. A cell with a complete source opens a region:
 * getRowRange finds how far down the region reaches, and the region's right edge is the next
 * complete source, a "#END;" marker or the row's end. fillRange then fills the region's interior.
 * Every pass reads and writes the same map, and each entry's checkOver flag makes sure a cell is
 * filled only once.
 */
package kd.epm.far.business.fidm.word.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.expression.base.AbstractExpressionConditionItem;
import kd.epm.far.business.common.expression.base.AbstractExpressionEval;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSSplitHelper;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSCondition;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.dto.WordTableCellNodeEx;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.business.fidm.word.dto.expression.CellDataFill;
import kd.epm.far.business.fidm.word.dto.expression.CellDataFillMain;

public class WordTableExpressionHelper {

    /**
     * 展开表格,补全单元格数据源后交给操作刷新
     *
     * @return 是否有刷新
     */
    public static boolean reset(WordTableNode tableNode, WordTableExpressionHelper.IOperation operation) {
        boolean isTableChange = false;

        // The map's row and cell indices refer to the table as it is laid out after
        // WordNodeHelper.expand, so refreshTable has to run before shrink is called.
        WordNodeHelper.expand(tableNode);
        //解决跨行跨列数据源填充
        Map<String, CellDataFill> cellDataFillMap = getCellDataFillMap(tableNode);
        // The operation decides what to write back into the table; only its result decides the
        // return value, and every path ends in shrink.
        boolean isChange = operation.refreshTable(cellDataFillMap);
        if (isChange) {
            isTableChange = true;
        }
        WordNodeHelper.shrink(tableNode);



        return isTableChange;
    }

    /**
     * Builds the map row by row; a region's head can only start in a row scan, while fillRange and
     * getRowRange fill cells in later rows ahead of time and mark them checked. Example row:
     * [complete D1, partial, partial ending "#END;", text]. Cell 0 becomes the head. Cell 1 is
     * filled from it. Cell 2 is filled, the region is closed at cell 2 and fillRange runs. Cell 3
     * is plain text with no open region, so it is left alone.
     */
    private static Map<String, CellDataFill> getCellDataFillMap(WordTableNode tableNode) {
        Map<String, CellDataFill> cellDataFillMap = new HashMap<>(2000);
        for (int rowIndex = 0; rowIndex < tableNode.getChilds().size(); rowIndex++) {
            WordTableRowNode rowNode = (WordTableRowNode) tableNode.getChilds().get(rowIndex);
            //当前行的合并起点
            CellDataFillMain curMainCell = null;
            for (int cellIndex = 0; cellIndex < rowNode.getChilds().size(); cellIndex++) {
                WordTableCellNodeEx cellNode = (WordTableCellNodeEx) rowNode.getChilds().get(cellIndex);

                // Entries already created by getRowRange or fillRange for a lower row are reused,
                // so a cell they have handled comes back with checkOver set and is skipped.
                CellDataFill cellDataFill = createCellFill(cellDataFillMap, cellNode, curMainCell, rowIndex, cellIndex);
                if (cellDataFill.isCheckOver()) {
                    continue;
                }
                cellDataFill.setCheckOver(true);
                // Decided against the open head, so a source whose flag type differs from the
                // head's counts as a new complete source even if the cell alone would be partial.
                boolean isCompleteDs = isCompleteDs(cellDataFill, curMainCell);
                if (curMainCell != null) {
                    if (isCompleteDs) {
                        // A new complete source closes the open region just before itself, and the
                        // interior of that region is filled before the region is replaced.
                        curMainCell.setEndCellIndex(cellIndex - 1);
                        //填充可合并的单元格
                        fillRange(tableNode, cellDataFillMap, curMainCell);
                        //切换当前合并
                        if (cellDataFill.isEndChar()) {
                            //结尾标记,结束当前合并
                            curMainCell = null;
                            continue;
                        }
                        //当前是新的数据源,作为新的合并起点
                        CellDataFillMain mainCell = new CellDataFillMain();
                        mainCell.setMainCell(cellDataFill);
                        // The region's right edge is set to one before the head's own column. It
                        // is then only moved by a later end marker, a later complete source or the
                        // end of the row.
                        mainCell.setEndCellIndex(cellIndex - 1);
                        //获取可合并的行索引
                        mainCell.setEndRowIndex(getRowRange(cellDataFillMap, tableNode, mainCell));
                        curMainCell = mainCell;
                    } else {
                        //填充当前数据源
                        cellDataFill.setChange(dsFill(curMainCell.getMainCell(), cellDataFill.getDs()));
                        if (cellDataFill.isEndChar()) {
                            curMainCell.setEndCellIndex(cellIndex);
                            //填充可合并的单元格
                            fillRange(tableNode, cellDataFillMap, curMainCell);
                            //切换当前合并
                            curMainCell = null;
                        }
                    }
                } else {
                    // With no open region, only a complete source can start one; partial sources
                    // and text before the first head are left as they are.
                    if (isCompleteDs) {
                        //当前是数据源的头
                        CellDataFillMain mainCell = new CellDataFillMain();
                        mainCell.setMainCell(cellDataFill);
                        mainCell.setEndCellIndex(cellIndex);
                        //获取可合并的行索引
                        mainCell.setEndRowIndex(getRowRange(cellDataFillMap, tableNode, mainCell));
                        curMainCell = mainCell;
                    }
                    // When the head was created just above, this dsFill call is given the head's
                    // own source, and it returns false without changing anything.
                    if (curMainCell != null) {
                        curMainCell.setEndCellIndex(cellIndex);
                        cellDataFill.setChange(dsFill(curMainCell.getMainCell(), cellDataFill.getDs()));
                    }
                }

            }
            //行处理完成,合并区域延伸到行尾
            if (curMainCell != null) {
                // A region still open at the end of the row reaches to the row's last cell before
                // its interior is filled.
                curMainCell.setEndCellIndex(rowNode.getChilds().size() - 1);
                //填充可合并的单元格
                fillRange(tableNode, cellDataFillMap, curMainCell);
            }
        }

        return cellDataFillMap;
    }

    /**
     * Fills the block below and to the right of the head, from the head's row + 1 to endRowIndex
     * and from the head's column + 1 to endCellIndex. The head's own row is handled by the row
     * scan and its own column by getRowRange, so both are left out here. A head at (2,1) with
     * endRowIndex 4 and endCellIndex 3 visits rows 3–4 and cells 2–3.
     */
    private static void fillRange(WordTableNode tableNode, Map<String, CellDataFill> cellDataFillMap, CellDataFillMain curMainCell) {
        for (int rowIndex = curMainCell.getMainCell().getRowIndex() + 1; rowIndex <= curMainCell.getEndRowIndex(); rowIndex++) {
            WordTableRowNode rowNode = (WordTableRowNode) tableNode.getChilds().get(rowIndex);
            for (int cellIndex = curMainCell.getMainCell().getCellIndex() + 1; cellIndex <= curMainCell.getEndCellIndex(); cellIndex++) {
                WordTableCellNodeEx cellNode = (WordTableCellNodeEx) rowNode.getChilds().get(cellIndex);

                CellDataFill cellDataFill = createCellFill(cellDataFillMap, cellNode, curMainCell, rowIndex, cellIndex);
                if (cellDataFill.isCheckOver()) {
                    continue;
                }
                cellDataFill.setCheckOver(true);
                // Cells holding a complete source of their own are marked checked but keep their
                // source unchanged.
                boolean isCompleteDs = isCompleteDs(cellDataFill, curMainCell);
                if (!isCompleteDs) {
                    // A missing dsNumber is taken from the head. The money set comes first from
                    // the row header (the head's column in this row), then from the column header
                    // (the head's row in this column), then from the head. Conditions are merged
                    // in that same priority order.
                    cellDataFill.setChange(dsFill(curMainCell.getMainCell().getDs(),
                            cellDataFillMap.get(getCellKey(rowIndex, curMainCell.getMainCell().getCellIndex())),
                            cellDataFillMap.get(getCellKey(curMainCell.getMainCell().getRowIndex(), cellIndex)),
                            cellDataFill.getDs()));
                }

            }
        }
    }

    /**
     * Walks down the head's column and returns the last row of the region. Every cell it passes is
     * filled from the head and marked checked, so the row scan skips it later. Example: head at
     * (0,0), with rows 1 and 2 holding partial sources and row 3 a complete one, returns 2.
     */
    private static int getRowRange(Map<String, CellDataFill> cellDataFillMap, WordTableNode tableNode, CellDataFillMain curMainCell) {
        int cellIndex = curMainCell.getMainCell().getCellIndex();
        int realRowIndex = curMainCell.getMainCell().getRowIndex();

        for (int rowIndex = curMainCell.getMainCell().getRowIndex() + 1; rowIndex < tableNode.getChilds().size(); rowIndex++) {
            WordTableRowNode rowNode = (WordTableRowNode) tableNode.getChilds().get(rowIndex);
            // Rows too short to reach the head's column are passed over and do not move the
            // returned row.
            if (rowNode.getChilds().size() <= cellIndex) {
                //当前行没有主格子
                continue;
            }
            WordTableCellNodeEx cellNode = (WordTableCellNodeEx) rowNode.getChilds().get(cellIndex);
            CellDataFill cellDataFill = createCellFill(cellDataFillMap, cellNode, curMainCell, rowIndex, cellIndex);
            // Cells already checked are skipped without extending realRowIndex, so the region's
            // lower edge stays at the last cell filled here.
            if (cellDataFill.isCheckOver()) {
                continue;
            }
            cellDataFill.setCheckOver(true);
            boolean isCompleteDs = isCompleteDs(cellDataFill, curMainCell);
            if (isCompleteDs) {
                //说明到合并结束地方
                cellDataFill.setCheckOver(false);
                return realRowIndex;
            } else {
                //填充
                cellDataFill.setChange(dsFill(curMainCell.getMainCell(), cellDataFill.getDs()));
                // A filled cell that ends with "#END;" closes the region on its own row.
                if (cellDataFill.isEndChar()) {
                    //当前是数据源,结尾
                    realRowIndex = rowIndex;
                    return realRowIndex;
                }
            }
            realRowIndex = rowIndex;
        }

        return realRowIndex;
    }

    /**
     * Returns true when the cell's source has a different flag type from the head's source,
     * compared without regard to case. Otherwise it returns the cell's own completeness flag, and
     * returns false for cells with no source.
     */
    private static boolean isCompleteDs(CellDataFill cellDataFill, CellDataFillMain main) {
        if (main != null && main.getMainCell().getDs() != null &&
                cellDataFill.getDs() != null &&
                !main.getMainCell().getDs().getDsFlagType().equalsIgnoreCase(cellDataFill.getDs().getDsFlagType())) {
            return true;
        }
        return cellDataFill.getDs() != null && cellDataFill.isCompleteDs();
    }

    /**
     * 用主数据源及行头、列头单元格补全当前数据源
     *
     * @return 是否有修改
     */
    private static boolean dsFill(ExpressionDSEval main, CellDataFill first, CellDataFill second, ExpressionDSEval currentDs) {
        // Helper for fillRange. currentDs is changed in place, and a missing head source or a
        // missing cell source leaves the cell as it is.
        if (main == null || currentDs == null) {
            return false;
        }
        boolean isChange = false;
        // Only an empty dsNumber is replaced, so a cell that names its own data set keeps it.
        if (StringUtils.isEmpty(currentDs.getDsNumber())) {
            currentDs.setDsNumber(main.getDsNumber());
            isChange = true;
        }
        List<String> moneySet = new ArrayList<>(2);
        // The money set is filled only when it is empty. It comes from the first candidate whose
        // original money set is non-empty: row header, then column header, then the head's current
        // set.
        if (currentDs.getMoneySet().size() == 0) {
            if (first != null && first.getDs() != null && first.getSourceMoneySet().size() > 0) {
                moneySet = first.getSourceMoneySet();
            } else if (second != null && second.getDs() != null && second.getSourceMoneySet().size() > 0) {
                moneySet = second.getSourceMoneySet();
            } else if (main != null && main.getMoneySet().size() > 0) {
                moneySet = main.getMoneySet();
            }
            if (moneySet.size() > 0) {
                currentDs.setMoneySet(moneySet);
                isChange = true;
            }

        }
        // Conditions are collected here before any are added. For each column number, the first
        // source in the order row header, column header, head decides which condition is used, and
        // the cell's own conditions on that column always win.
        List<ExpressionDSCondition> newConditions = new ArrayList<>(10);
        if (first != null && first.getDs() != null && first.getSourceConditions().size() > 0) {
            for (ExpressionDSCondition condition : first.getSourceConditions()) {
                ExpressionDSCondition find = currentDs.getConditions().stream()
                        .filter(m -> m.getColumnNumber().equalsIgnoreCase(condition.getColumnNumber())).findFirst().orElse(null);
                if (find != null) {
                    continue;
                }
                // A condition with any item that DatasetSpecialVarHelper.isContainAllVar reports
                // as holding the all-data-set variable is never passed on to another cell.
                AbstractExpressionConditionItem findItem = condition.getItems().stream().filter(m -> DatasetSpecialVarHelper.isContainAllVar(m.getSource())).findFirst().orElse(null);
                if (findItem != null) {
                    //存在全数据集参数,不复制
                    continue;
                }
                //判断需要添加的里面是否存在这一个
                ExpressionDSCondition newFind = newConditions.stream()
                        .filter(m -> m.getColumnNumber().equalsIgnoreCase(condition.getColumnNumber())).findFirst().orElse(null);
                if (newFind == null) {
                    newConditions.add(condition);
                }

            }
        }

        if (second != null && second.getDs() != null && second.getSourceConditions().size() > 0) {
            for (ExpressionDSCondition condition : second.getSourceConditions()) {
                ExpressionDSCondition find = currentDs.getConditions().stream()
                        .filter(m -> m.getColumnNumber().equalsIgnoreCase(condition.getColumnNumber())).findFirst().orElse(null);
                if (find != null) {
                    continue;
                }
                AbstractExpressionConditionItem findItem = condition.getItems().stream().filter(m -> DatasetSpecialVarHelper.isContainAllVar(m.getSource())).findFirst().orElse(null);
                if (findItem != null) {
                    //存在全数据集参数,不复制
                    continue;
                }
                //判断需要添加的里面是否存在这一个
                ExpressionDSCondition newFind = newConditions.stream()
                        .filter(m -> m.getColumnNumber().equalsIgnoreCase(condition.getColumnNumber())).findFirst().orElse(null);
                if (newFind == null) {
                    newConditions.add(condition);
                }

            }
        }
        for (ExpressionDSCondition condition : main.getConditions()) {
            ExpressionDSCondition find = currentDs.getConditions().stream()
                    .filter(m -> m.getColumnNumber().equalsIgnoreCase(condition.getColumnNumber())).findFirst().orElse(null);
            if (find != null) {
                continue;
            }
            AbstractExpressionConditionItem findItem = condition.getItems().stream().filter(m -> DatasetSpecialVarHelper.isContainAllVar(m.getSource())).findFirst().orElse(null);
            if (findItem != null) {
                //存在全数据集参数,不复制
                continue;
            }
            //判断需要添加的里面是否存在这一个
            ExpressionDSCondition newFind = newConditions.stream()
                    .filter(m -> m.getColumnNumber().equalsIgnoreCase(condition.getColumnNumber())).findFirst().orElse(null);
            if (newFind == null) {
                newConditions.add(condition);
            }
        }

        // Each collected condition is added to the cell through DisclosureJsonHelper.copyEntity,
        // and every addition sets the change flag.
        for (ExpressionDSCondition condition : newConditions) {
            ExpressionDSCondition newCondition = DisclosureJsonHelper.copyEntity(condition, ExpressionDSCondition.class);
            currentDs.getConditions().add(newCondition);
            isChange = true;
        }
        return isChange;
    }

    /**
     * Completes currentDs from a single source cell, either the region head or a cell in the
     * head's row or column. Its dsNumber and money set are used only when the target lacks them,
     * and its original conditions are added for each column the target does not already have.
     */
    private static boolean dsFill(CellDataFill first, ExpressionDSEval currentDs) {
        if (first == null || first.getDs() == null || currentDs == null) {
            return false;
        }
        // This happens when the head is passed its own source: the call returns false and changes
        // nothing.
        if (first.getDs() == currentDs) {
            return false;
        }

        boolean isChange = false;
        if (StringUtils.isEmpty(currentDs.getDsNumber())) {
            currentDs.setDsNumber(first.getDs().getDsNumber());
            isChange = true;
        }
        // An empty money set takes the source's current money set, and the change is reported even
        // if that set is empty too.
        if (currentDs.getMoneySet().size() == 0) {
            currentDs.setMoneySet(first.getDs().getMoneySet());
            isChange = true;
        }
        // Reads the conditions the source cell held when it was parsed, so conditions that other
        // fills added to the source are not passed on again.
        for (ExpressionDSCondition condition : first.getSourceConditions()) {
            ExpressionDSCondition find = currentDs.getConditions().stream()
                    .filter(m -> m.getColumnNumber().equalsIgnoreCase(condition.getColumnNumber())).findFirst().orElse(null);
            if (find != null) {
                continue;
            }
            AbstractExpressionConditionItem findItem = condition.getItems().stream().filter(m -> DatasetSpecialVarHelper.isContainAllVar(m.getSource())).findFirst().orElse(null);
            if (findItem != null) {
                //存在全数据集参数,不复制
                continue;
            }
            ExpressionDSCondition newCondition = DisclosureJsonHelper.copyEntity(condition, ExpressionDSCondition.class);
            currentDs.getConditions().add(newCondition);
            isChange = true;
        }
        return isChange;
    }

    /**
     * Gets or creates the map entry for a position and, unless the entry is checked or is the head
     * itself, parses the cell text again. It records the end marker, whether the cell is plain
     * text, its first data source with that source's original conditions and money set, and
     * whether the source is complete relative to mainCell.
     */
    private static CellDataFill createCellFill(Map<String, CellDataFill> cellDataFillMap, WordTableCellNodeEx cellNode,
                                               CellDataFillMain mainCell, int rowIndex, int cellIndex) {

        // Row 3, cell 12 gives "3-12". The dash keeps it apart from row 31, cell 2, which gives
        // "31-2".
        String cellKey = getCellKey(rowIndex, cellIndex);
        CellDataFill cellDataFill = cellDataFillMap.get(cellKey);
        if (cellDataFill == null) {
            cellDataFill = new CellDataFill();
            cellDataFill.setCell(cellNode.getSource());
            cellDataFill.setRowIndex(rowIndex);
            cellDataFill.setCellIndex(cellIndex);
            cellDataFillMap.put(cellKey, cellDataFill);
        }

        if (cellDataFill.isCheckOver()) {
            return cellDataFill;
        }
        // The head's entry is returned before it is parsed again, so its source and flags stay as
        // they were when the region opened.
        if (mainCell != null && cellDataFill == mainCell.getMainCell()) {
            return cellDataFill;
        }

        String cellContent = WordTableHelper.getCellString(cellNode.getSource());
        // The end marker is checked with TypeUtils.endsWithIgnore. Once set on an entry,
        // setEndChar(true) is never cleared.
        boolean isEndChar = TypeUtils.endsWithIgnore("#END;", cellContent);
        if (isEndChar) {
            cellDataFill.setEndChar(true);
        }
        List<AbstractExpressionEval> evalList = ExpressionDSSplitHelper.splitDefault(cellContent);
        //获取单元格中的数据源数量
        int dsSzie = ExpressionDSSplitHelper.getDsSize(evalList);
        // A cell without a data source is plain text. If it also carries the end marker, it is
        // linked to the open region instead.
        if (dsSzie == 0) {
            //可能是文本
            if (!cellDataFill.isEndChar()) {
                cellDataFill.setNormal(true);
            } else {
                //默认不填充
                cellDataFill.setMainCell(mainCell);
            }

            return cellDataFill;
        }

        // The first data source in the cell is the one used. The original conditions and money set
        // are kept as the source lists that dsFill reads later.
        cellDataFill.setDs(ExpressionDSSplitHelper.getDsFirst(evalList));
        if (cellDataFill.getDs() != null) {
            if (cellDataFill.getDs().getConditions() != null) {
                cellDataFill.setSourceConditions(DisclosureJsonHelper
                        .copyList(cellDataFill.getDs().getConditions(), ExpressionDSCondition.class));
            }
            if (cellDataFill.getDs().getMoneySet() != null) {
                cellDataFill.setSourceMoneySet(DisclosureJsonHelper.copyList(cellDataFill.getDs().getMoneySet(), String.class));
            }
        }

        cellDataFill.setNormal(false);
        // A partial source remembers the head that was open when it was parsed.
        if (isFullDs(cellDataFill, mainCell)) {
            //表示当前单元格是完整的数据源
            cellDataFill.setCompleteDs(true);
        } else {
            cellDataFill.setCompleteDs(false);
            cellDataFill.setMainCell(mainCell);
        }

        return cellDataFill;
    }

    private static String getCellKey(int rowIndex, int cellIndex) {
        return rowIndex + "-" + cellIndex;
    }

    /**
     * A cell is partial only when its source matches the head's source in both flag type and a
     * non-empty dsNumber (ignoring case), or when the source reports isDefault. A cell with no
     * source counts as full.
     */
    private static boolean isFullDs(CellDataFill cellDataFill, CellDataFillMain main) {
        if (cellDataFill == null || cellDataFill.getDs() == null) {
            return true;
        }
        if (main != null && main.getMainCell().getDs() != null &&
                cellDataFill.getDs() != null &&
                StringUtils.isNotEmpty(main.getMainCell().getDs().getDsNumber()) &&
                main.getMainCell().getDs().getDsFlagType().equalsIgnoreCase(cellDataFill.getDs().getDsFlagType()) &&
                main.getMainCell().getDs().getDsNumber().equalsIgnoreCase(cellDataFill.getDs().getDsNumber())) {
            return false;
        }
        if (cellDataFill.getDs().isDefault()) {
            return false;
        }
        return true;
    }

    /**
     * Callback from reset that receives the finished map, keyed "row-cell", and reports whether it
     * changed the table.
     */
    public interface IOperation {
        boolean refreshTable(Map<String, CellDataFill> cellDataFillMap);
    }
}
