/*
 * Holds the per-cell state used when filling a Word table cell from an expression data source: the
 * cell node, its row and cell position, the data source with its conditions and currency list, a
 * link to a `CellDataFillMain`, and progress flags. Every boolean flag starts false. The two lists
 * start empty rather than null, so callers can add to them straight away. The getters hand back
 * the live fields, so changes a caller makes to a returned list land in this object.
 */
package kd.epm.far.business.fidm.word.dto.expression;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.common.expression.dto.eval.ds.ExpressionDSCondition;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;

/**
 * `CellDataFillMain` also holds a `CellDataFill` in its own `mainCell` field, so two instances can
 * point at each other through these links.
 */
public class CellDataFill {
    //所在单元格
    private WordTableCellNode cell;
    //行索引
    private int rowIndex;
    //单元格索引
    private int cellIndex;
    //是否普通单元格
    private boolean normal = false;
    //是否末尾单元格
    private boolean isEndChar = false;
    //单元格指标集
    private ExpressionDSEval ds;
    //指标集是否完整
    private boolean isCompleteDs = false;
    //是否已检测
    private boolean isCheckOver = false;
    //主数据字段
    private CellDataFillMain mainCell;
    //数据源公式条件
    private List<ExpressionDSCondition> sourceConditions = new ArrayList<>(5);
    //指标集货币列表
    private List<String> sourceMoneySet = new ArrayList<>(2);
    //是否已转换
    private boolean isChange = false;

    public WordTableCellNode getCell() {
        return cell;
    }

    public void setCell(WordTableCellNode cell) {
        this.cell = cell;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public void setCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    public boolean isNormal() {
        return normal;
    }

    public void setNormal(boolean normal) {
        this.normal = normal;
    }

    public boolean isEndChar() {
        return isEndChar;
    }

    public void setEndChar(boolean endChar) {
        isEndChar = endChar;
    }

    public ExpressionDSEval getDs() {
        return ds;
    }

    public void setDs(ExpressionDSEval ds) {
        this.ds = ds;
    }

    public boolean isCompleteDs() {
        return isCompleteDs;
    }

    public void setCompleteDs(boolean completeDs) {
        isCompleteDs = completeDs;
    }

    public boolean isCheckOver() {
        return isCheckOver;
    }

    public void setCheckOver(boolean checkOver) {
        isCheckOver = checkOver;
    }

    public CellDataFillMain getMainCell() {
        return mainCell;
    }

    /**
     * Stores only the reference; it does not set this cell as the main cell's `mainCell` on the
     * other side, so callers must link both objects if both directions are needed.
     */
    public void setMainCell(CellDataFillMain mainCell) {
        this.mainCell = mainCell;
    }

    public boolean isChange() {
        return isChange;
    }

    public void setChange(boolean change) {
        isChange = change;
    }

    /**
     * Returns the stored list itself, not a copy: adding a condition to the result changes what
     * later callers see.
     */
    public List<ExpressionDSCondition> getSourceConditions() {
        return sourceConditions;
    }

    /**
     * Replaces the initial empty list outright, and a null argument is stored as given, so later
     * getters return null.
     */
    public void setSourceConditions(List<ExpressionDSCondition> sourceConditions) {
        this.sourceConditions = sourceConditions;
    }

    /**
     * Same ownership rule as the conditions list: the returned list is the one held here.
     */
    public List<String> getSourceMoneySet() {
        return sourceMoneySet;
    }

    public void setSourceMoneySet(List<String> sourceMoneySet) {
        this.sourceMoneySet = sourceMoneySet;
    }
}
