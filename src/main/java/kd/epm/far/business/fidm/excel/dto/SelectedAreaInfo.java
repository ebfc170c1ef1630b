package kd.epm.far.business.fidm.excel.dto;

import java.io.Serializable;

import kd.bos.util.StringUtils;
import kd.epm.far.common.common.util.ExcelUtils;

/**
 * 选中的Excel区域信息
 */
public class SelectedAreaInfo implements Serializable {
    protected int rowStartIndex = -1;
    protected int rowEndIndex = -1;
    protected int columnStartIndex = -1;
    protected int columnEndIndex = -1;
    protected String selectedArea;
    protected boolean isALL = true;

    /**
     * 通过选中区域初始化
     *
     * @param selectedArea A7:G18
     */
    public SelectedAreaInfo(String selectedArea) {
        // An empty value or "ALL" (in any case) means the whole sheet: all indices stay -1 and
        // isALL stays true.
        if (StringUtils.isEmpty(selectedArea) || "ALL".equalsIgnoreCase(selectedArea)) {
            initDefault();
            return;
        }
        // Any parse failure, such as a missing colon or a bad cell reference, falls back to the
        // whole sheet instead of throwing.
        try {
            String[] split = selectedArea.split(":");
            int[] startXY = ExcelUtils.pos2XY(split[0]);
            int[] endXY = ExcelUtils.pos2XY(split[1]);
            // pos2XY returns {column, row}, so element 1 is the row and element 0 is the column.
            this.rowStartIndex = startXY[1];
            this.rowEndIndex = endXY[1];
            this.columnStartIndex = startXY[0];
            this.columnEndIndex = endXY[0];
            this.isALL = false;
        } catch (Exception ex) {
            initDefault();
        }
    }

    /**
     * Puts the object back into the whole-sheet state that the field initialisers also give.
     */
    private void initDefault() {
        this.rowStartIndex = -1;
        this.rowEndIndex = -1;
        this.columnStartIndex = -1;
        this.columnEndIndex = -1;
        this.selectedArea = null;
        this.isALL = true;
    }

    public boolean getIsALL() {
        return this.isALL;
    }

    public String getSelectedArea() {
        return this.selectedArea;
    }

    public int getRowStartIndex() {
        return this.rowStartIndex;
    }

    public int getRowEndIndex() {
        return this.rowEndIndex;
    }

    public int getColumnStartIndex() {
        return this.columnStartIndex;
    }

    public int getColumnEndIndex() {
        return this.columnEndIndex;
    }
}
