package kd.epm.far.common.common.util;

import org.apache.poi.ss.util.CellReference;

/**
 * A rectangular Excel area such as "A1:C5", with inclusive 0-based bounds: x is the column, y the
 * row. A single cell "B2" is a one-cell area.
 */
public class RangeModel {

    private int x_start;
    private int y_start;
    private int x_end;
    private int y_end;

    public RangeModel(String area) {
        String[] cells = area.split(":");
        int[] start = ExcelUtils.pos2XY(cells[0]);
        int[] end = cells.length > 1 ? ExcelUtils.pos2XY(cells[1]) : start;
        x_start = start[0];
        y_start = start[1];
        x_end = end[0];
        y_end = end[1];
    }

    public String getAreaRangeStr() {
        return new CellReference(y_start, x_start).formatAsString() + ":" + new CellReference(y_end, x_end).formatAsString();
    }

    public int getX_start() {
        return x_start;
    }

    public void setX_start(int x_start) {
        this.x_start = x_start;
    }

    public int getY_start() {
        return y_start;
    }

    public void setY_start(int y_start) {
        this.y_start = y_start;
    }

    public int getX_end() {
        return x_end;
    }

    public void setX_end(int x_end) {
        this.x_end = x_end;
    }

    public int getY_end() {
        return y_end;
    }

    public void setY_end(int y_end) {
        this.y_end = y_end;
    }
}
