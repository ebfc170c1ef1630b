package kd.epm.far.common.common.util;

import org.apache.poi.ss.util.CellReference;

/**
 * Excel cell references.
 */
public class ExcelUtils {

    /**
     * "A7" gives {0, 6}: the 0-based column and row.
     */
    public static int[] pos2XY(String cellRef) {
        CellReference ref = new CellReference(cellRef.trim());
        if (ref.getRow() < 0 || ref.getCol() < 0) {
            throw new IllegalArgumentException(cellRef);
        }
        return new int[]{ref.getCol(), ref.getRow()};
    }
}
