/*
 * Records a main data-source cell and the row and cell index where its fill range ends, so a range
 * can be described by one object. The main cell is a `CellDataFill`, which can in turn refer back
 * to this object.
 */
package kd.epm.far.business.fidm.word.dto.expression;

/**
 * 数据源填充元数据
 */
public class CellDataFillMain {
    //主数据源单元格
    private CellDataFill mainCell;

    /**
     * Defaults to 0 until set, the same as `endRowIndex`, so an unset end position looks like the
     * first row and cell.
     */
    private int endCellIndex;

    private int endRowIndex;

    public CellDataFill getMainCell() {
        return mainCell;
    }

    public void setMainCell(CellDataFill mainCell) {
        this.mainCell = mainCell;
    }

    public int getEndCellIndex() {
        return endCellIndex;
    }

    public void setEndCellIndex(int endCellIndex) {
        this.endCellIndex = endCellIndex;
    }

    public int getEndRowIndex() {
        return endRowIndex;
    }

    public void setEndRowIndex(int endRowIndex) {
        this.endRowIndex = endRowIndex;
    }
}
